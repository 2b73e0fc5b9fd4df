package com.raldemex.engine.debugger;

/**
 * The location at which the engine is suspended, and why.
 */
public interface IRuntimeLocation extends ILocation
{
	/** Why the engine suspended. */
	enum SuspensionCause { REQUEST, BREAKPOINT, ERROR, STEP }

	/**
	 * Returns why the engine suspended here, or null if not known.
	 */
	SuspensionCause getCause() throws DebugException;

	/**
	 * Returns the context that is suspended here.
	 */
	IContext getContext() throws DebugException;

	/**
	 * Returns the monitor whose code is suspended here.
	 */
	IMonitor getMonitor() throws DebugException;
}
