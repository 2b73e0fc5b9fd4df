package com.raldemex.engine.debugger;

/**
 * Represents a breakpoint in the engine.
 */
public interface IBreakpoint
{

	/**
	 * Returns the location of this breakpoint.
	 * 
	 * @return An object encapsulating the location
	 */
	ILocation getLocation();

	/**
	 * Whether this is an error breakpoint or not. Note that errors are
	 * global breakpoints, and enabling error breakpoints requires 
	 * elevated access. If you have enabled/disabled error breakpoints
	 * through the user interface, you need to manually refresh the interface.
	 * 
	 * @return True if this is an error breakpoint, and false otherwise
	 */
	boolean isError(); // elevated
	
	/**
	 * Whether the breakpoint will only fire once and then is removed. Only applicable
	 * to line breakpoints; false for all others.
	 * 
	 * @return True if this breakpoint will be removed after it suspends
	 */
	boolean isBreakOnce();

	/**
	 * Returns the id of this breakpoint.
	 */
	long getId();
}
