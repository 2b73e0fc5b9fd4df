package com.raldemex.engine.debugger;

/**
 * Represents the root object for use inside a debug session.
 */
public interface IDebugger extends IDebugElement, ISuspendResume, IStep
{
	/**
	 * Connects to the correlator using the existing connection parameters.  This method will
	 * not block; the debugger may still be in the process of connecting.  To determine when
	 * it has connected, add a connection listener and listen for connection events.
	 */
	void connect() throws DebugException;
	
	/**
	 * Disconnects from the engine.
	 */
	void disconnect();
	
	/**
	 * Returns the name of this debugger.  There is no guarantee that the name is unique, and it is not
	 * used for identification purposes.
	 * 
	 * @return The name involved in creating this debugger
	 */
	String getName();
	
	/**
	 * The host to connect to.
	 * 
	 * @return The host
	 */
	String getHost();
	
	/**
	 * The port that the connection will occur at.
	 * 
	 * @return The port
	 */
	int getPort();
	
	/**
	 * Enables the debugger.
	 */
	void enable() throws DebugException;
	
	/**
	 * Disables the debugger.
	 */
	void disable() throws DebugException;
	
	/**
	 * Returns whether or not the debugger is currently enabled.
	 */
	boolean isEnabled() throws DebugException;

	/**
	 * Returns a BreakpointManager that allows you to set, remove and query for breakpoints.
	 * 
	 * @return An IBreakpointManager that you can use to query/set breakpoints
	 */
	IBreakpointManager getBreakpointManager();
	
	/**
	 * Returns a snapshot of the contexts in the engine.
	 * 
	 * @return A snapshot array of all the contexts in the engine at this point in time
	 */
	IContext[] getContexts() throws DebugException;
	
	/**
	 * Returns a specific context with the given id.
	 * 
	 * @return The context if the context currently exists in the engine; null otherwise
	 */
	IContext getContext(long id) throws DebugException;
	
	/**
	 * Adds an object to receive callbacks when debugging events occur.
	 * 
	 * @param l The object to receive callbacks when debugging events occur
	 */
	void addDebuggerEventListener(IDebuggerEventListener l);
	
	/**
	 * Removes a debugger event listener from this debugger.
	 * 
	 * @param l An existing listener to remove from this debugger
	 */
	void removeDebuggerEventListener(IDebuggerEventListener l);
	
	/**
	 * Returns a list of the hashes used for each file in the application.
	 * @return An array IFileHash of (fileName, hashValue) tuples
	 */
	IFileHash[] getHashList() throws DebugException;
}
