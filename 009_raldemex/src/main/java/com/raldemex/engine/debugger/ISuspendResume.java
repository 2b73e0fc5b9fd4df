package com.raldemex.engine.debugger;

/**
 * Indicates an object that can be suspended and resumed.
 */
public interface ISuspendResume
{
	/**
	 * Returns whether the underlying object is suspended and can be resumed.
	 *
	 * @return True if the object is suspended and not terminated; false otherwise
	 */
	boolean canResume() throws DebugException;

	/**
	 * Returns whether the underlying object can be suspended.
	 *
	 * @return True if the object is not suspended and not terminated; false otherwise
	 */
	boolean canSuspend() throws DebugException;

	/**
	 * Returns true if the object is suspended (i.e. paused).
	 *
	 * @return True if the object is suspended; false otherwise
	 */
	boolean isSuspended() throws DebugException;

	/**
	 * Resumes a suspended context.  This has no effect on the object
	 * if it is currently not suspended.
	 * This method will not block; if this is required then 
	 * {@link #waitForSuspension(long)} should be called after this method.
	 */
	void resume() throws DebugException;

	/**
	 * Suspends a running context.  This has no effect on the object
	 * if it is already suspended.
	 * This method will not block; if this is required then 
	 * {@link #waitForSuspension(long)} should be called after this method.
	 */
	void suspend() throws DebugException;

	/**
	 * Wait for the source to suspend before proceeding. This method will
	 * return immediately if the source is already suspended.
	 * 
	 * @param timeoutMillis the timeout in milliseconds. 0 to wait indefinitely.
	 * @return The location at which the source suspended
	 * @throws DebugException if the timeout expires before suspension
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	IRuntimeLocation waitForSuspension(long timeoutMillis) throws DebugException, InterruptedException;
}
