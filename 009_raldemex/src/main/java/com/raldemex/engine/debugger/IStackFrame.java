package com.raldemex.engine.debugger;

/**
 * Represents a context stack frame.
 */
public interface IStackFrame extends IDebugElement, IStep, ISuspendResume
{
	/**
	 * Returns the parent context in which the stack frame occurs.
	 *
	 * @return The context to which this stack frame belongs
	 */
	IContext getContext();

	/**
	 * Returns the owner for the context executor, or null if no such owner
	 * exists.  The owner corresponds to the value obtained as a result of evaluating
	 * <code>getOwnerName()</code>.
	 */
	IMonitor getMonitor();

	/**
	 * Retrieves a snapshot of all members currently defined
	 * in the stack frame context.
	 * 
	 * @return The members currently defined in the monitor
	 */
	IMember[] getMembers() throws DebugException;

	/**
	 * Returns whether there are members definitions associated with this context executor.
	 */
	boolean hasMembers() throws DebugException;

	
	/**
	 * Retrieves the location of the stack frame.
	 * 
	 * @return An IRuntimeLocation with information about the executing entity
	 */
	IRuntimeLocation getLocation() throws DebugException;

	/**
	 * Returns the name of the file in which the stack frame exists.
	 * @return The name of the file or a blank string if no file could
	 * be found
	 */
	String getFileName() throws DebugException;

	
	/**
	 * Returns CDP file name for this file.
	 * @return The name of the CDP file or a blank string if no file
	 * could be found.
	 */
	String getCDPFileName() throws DebugException;

	/**
	 * Returns the line number in the filename in which the context
	 * executor currently exists.
	 * 
	 * @return The line number currently being debugged
	 */
	long getLineNumber() throws DebugException;

	/**
	 * Returns the name of the action in which this stack frame exists.
	 *
	 * @return The name of the action or null if no name could be found
	 */
	String getActionName() throws DebugException;

	/**
	 * Returns an additional string detailing the context executor's owner type, 
	 * such as "Monitor" or "Event."
	 * 
	 * @return The name of the context executor's owner type, or null if the type could not be found
	 */
	String getOwnerType() throws DebugException;

	/**
	 * Returns a string detailing the context executor's owner.  This
	 * value may be a monitor instance name, a values chunk, or a file
	 * (if an init block is currently executing).  If no such string could be found,
	 * a blank string is returned.
	 *
	 * @return The name of the context executor's owner
	 */
	String getOwnerName() throws DebugException;
}
