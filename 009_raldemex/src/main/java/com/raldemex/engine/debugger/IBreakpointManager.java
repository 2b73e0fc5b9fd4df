package com.raldemex.engine.debugger;

/**
 * Allows the retrieval, addition and deletion of breakpoints.
 */
public interface IBreakpointManager
{
	/**
	 * Specifies whether or not Breakpoint-on-error should be enabled.  If enabled, any exception thrown by the correlator
	 * will cause the engine to break.  All running
	 * contexts will be suspended in this case.  Note that you must have elevated access mode to perform this action.
	 * Note that for clients with elevated access mode, changing this property may not be reflected in the user interface.
	 * If you have enabled/disabled error breakpoints from the user interface, you need to manually refresh the interface
	 * in order for it to be updated.
	 *
	 * @param breakOnError True to enable breakpoint on error, false for disable
	 */
	void setBreakOnError(boolean breakOnError) throws DebugException;

	/**
	 * Returns whether or not breakpoint-on-error is currently enabled.  This perform a query to the correlator to retrieve
	 * this value.  Note that for clients with elevated access mode, breakpoint-on-error may be changed from other debugger instances,
	 * non-debugger components, the management interface, or from the command line.
	 * @return True if breakpoint on error is enabled, false otherwise
	 */
	boolean isBreakOnErrorEnabled() throws DebugException;

	/**
	 * Retrieves a list of all breakpoints currently set in the engine.
	 *
	 * @return An array of all current breakpoints
	 */
	IBreakpoint[] getBreakpoints() throws DebugException;

	/**
	 * Returns true if there are any breakpoints set in the engine; false otherwise.
	 * @return True if the engine has breakpoints set, false otherwise
	 */
	boolean hasBreakpoints() throws DebugException;

	/**
	 * Adds a line breakpoint (a breakpoint based on a cdp file
	 * location) to the set of breakpoints in the engine.  If breakOnce is true, the breakpoint will fire only
	 * once; it will then be automatically removed.
	 *
	 * @param filename The name of the source file
	 * @param lineNumber The line of the breakpoint in the source file
	 * @param breakOnce True if the breakpoint should only fire once and then be removed
	 */
	IBreakpoint[] addBreakpoint(String filename, long lineNumber, boolean breakOnce) throws DebugException;

	/**
	 * Adds a breakpoint to action (an owner name and an action name)
	 * to the set of breakpoints in the engine.  If breakOnce is true, the
	 * breakpoint will fire only once; it will then be removed.  This breakpoint will
	 * be set on the owner, but the jump locations will be adjusted throughout
	 * the application.
	 *
	 * @param ownerName The name of the owner in which to set the breakpoint
	 * @param actionName The name of the action in which to set the breakpoint
	 * @param lineNumber The line of the breakpoint in the source file
	 * @param breakOnce True if the breakpoint should only fire once and then be removed
	 */
	IBreakpoint[] addBreakpoint(String ownerName, String actionName, long lineNumber, boolean breakOnce) throws DebugException;

	/**
	 * Removes a breakpoint from the engine.
	 * @param breakpoint The breakpoint to remove
	 */
	void removeBreakpoint(IBreakpoint breakpoint) throws DebugException;

	/**
	 * Removes a breakpoint with a given id.
	 * @param breakpointId the id of the breakpoint to remove
	 */
	void removeBreakpoint(long breakpointId) throws DebugException;
}
