package com.raldemex.engine.debugger;

/**
 * Represents a location entry in an IBreakpoint.  A breakpoint can either be a line
 * breakpoint defined by a source file and line or an owner-based breakpoint
 * defined by an owner name (i.e. com.apamax.spm.ArrayStrategy) and
 * an action name (i.e. onStrategyCompleted).  The lineNumber parameter
 * is used in both of these contexts.  
 * <p>
 * For line breakpoints, the ILocation object contains the original filename as well as
 * information about how that filename corresponds to the Raldemex application.  The
 * CDP file name contains the name of the CDP file which the breakpoint was set in;
 * it usually corresponds to the file name parameter.  The line numbers are <i>not</i> necessarily
 * the same as the line number in the CDP file.
 * <p>
 * For action breakpoints, the ILocation object contains the name of the owner (i.e.
 * a monitor or event name), and the name of the action within that owner.  The
 * line number parameter is used to specify an initial line in that action in which
 * the breakpoint may be set.
 */
public interface ILocation
{

	/**
	 * Returns the name of the source file that owns the action to which this breakpoint
	 * corresponds to.  For line breakpoints, this returns the name of the file that
	 * the breakpoint was set in.  If breakpoints were set using an owner value,
	 * this value is null.
	 * 
	 * @return The name of the file in which this breakpoint was placed or null if an ownerName/actionName pair
	 * was used
	 */
	String getFileName();

	/**
	 * Returns the name of the target CDP file from
	 * which the location entry was fetched.  For
	 * owner-based (i.e. for action names) locations, this
	 * value is null.
	 * 
	 * @return The name of the CDP file in which
	 * this location's breakpoint appears or null if an ownerName/actionName pair
	 * was used
	 */
	String getCDPFileName();

	/**
	 * Returns the line number specified for the location.
	 * 
	 * @return The line number of this entry
	 */
	long getLineNumber();

	/**
	 * Returns the name of the action for the breakpoint.  For breakpoints
	 * that are set using an an owner name and an action name, this returns
	 * the action name that is associated with this breakpoint.
	 * If breakpoints were set using line numbers, this value is null.
	 * 
	 * @return The name of the action in which this breakpoint was placed
	 * or null if a filename or line number was used
	 */
	String getActionName();

	/**
	 * Returns the name of the owner for the breakpoint.  For breakpoints
	 * that are set using an an owner name and an action name, this returns
	 * the name of the owner.
	 * 
	 * @return The name of the owner in which this breakpoint was set
	 */
	String getOwnerName() throws DebugException; // elevated
}
