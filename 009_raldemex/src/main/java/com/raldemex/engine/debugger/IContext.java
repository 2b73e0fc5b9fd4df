package com.raldemex.engine.debugger;

/**
 * Represents a context in the engine.  A context
 * is "alive" as long as an IDebugger is connected to the engine, and
 * its properties are static.  For example, suppose the engine has two contexts,
 * "x" and "y".  An IContext object is created for both of these contexts.
 * Context x may then be "completed" or "destroyed" while y remains active.
 * However, the context object for x remains valid, and is simply marked as
 * "inactive."  If x were made active again by the engine, the same context object
 * would then be syntactically correct.
 */
public interface IContext extends IDebugElement, ISuspendResume, IStep
{
	/**
	 * Returns the (case sensitive) name of the context.
	 */
	String getName();
	
	/**
	 * Returns the unique ID assigned to this context by the correlator.
	 */
	long getID();	
	
	/**
	 * Retrieves a list of all the monitors contained in this context.
	 * @return An array of all monitors contained in this object
	 */
	IMonitor[] getMonitors() throws DebugException;
	
	/**
	 * Retrieves a specific monitor from this context with the specified id.
	 * @return The IMonitor with the given id, or null if there was no monitor with that id in this context.
	 */
	IMonitor getMonitor(long id) throws DebugException;

	/**
	 * Retrieves a snapshot of the stack frames for this context.  This
	 * snapshot is only valid when the context is suspended.
	 *
	 * @return An array of all the current stack frames associated with
	 * the context.
	 */
	public IStackFrame[] getStackFrames() throws DebugException;

	/**
	 * Returns whether this context has at least one stack frame associated with it.
	 *
	 * @return True if this context has at least one stack frame, false otherwise
	 */
	public boolean hasStackFrames() throws DebugException;

	/**
	 * Retrieves the top stack frame for this context.  This
	 * snapshot is only valid when the context is suspended.
	 *
	 * @return The top stack frame
	 */
	public IStackFrame getTopStackFrame() throws DebugException;

	/**
	 * Unlike the other getters in this interface, this declares no DebugException, so an
	 * implementation must return its breakpoints without making a failing remote query. Like the
	 * stack frame snapshots, the result should be treated as a point-in-time view.
	 */
	IBreakpoint[] getBreakpoints();
}
