package com.raldemex.engine.debugger;

/**
 * Represents a monitor in the engine.  An IMonitor object
 * is "alive" as long as an IDebugger is connected to the engine, and
 * its properties are static.  A monitor instance is uniquely identified
 * within a context, so the lifetime of a monitor is tied to the lifetime
 * of its parent context.
 */
public interface IMonitor extends IDebugElement
{
	/**
	 * Returns the ID of the IMonitor instance.
	 * 
	 * @return The unique identifier of the monitor
	 */
	long getID() throws DebugException;

	/**
	 * Returns the type of the monitor, such as "StrategyInfo".  Note that
	 * no packaging information is associated with this type.
	 * 
	 * @return The type of the monitor instance
	 */
	String getType() throws DebugException;

	/**
	 * Returns the package in which this type exists.
	 * 
	 * @return The package in which the type is defined
	 */
	String getPackage() throws DebugException;
	
	/**
	 * Returns an array of all members stored for the given monitor instance.
	 * @return An array of type IMember, or an empty array if the monitor has no members.
	 */
	IMember[] getMembers() throws DebugException;
	
	/**
	 *
	 * @return true if the type has members, false otherwise
	 */
	boolean hasMembers() throws DebugException;
}
