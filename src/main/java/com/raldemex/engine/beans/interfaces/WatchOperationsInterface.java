package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineStatus;

/**
 * Watching the status of an engine, once or by a polling thread that fires the
 * "status" property.
 */
public interface WatchOperationsInterface
{
	/**
	 * Starts the thread that fetches the status periodically, connecting first if needed; does
	 * nothing if it runs already.
	 * @throws EngineException if connecting fails
	 */
	public void startStatusPollingThread()
		throws EngineException;

	/**
	 * Stops the status polling thread, if running.
	 */
	public void stopStatusPollingThread();

	/**
	 * Fetches the status now.
	 * @throws EngineException if the status cannot be fetched
	 */
	public EngineStatus getRemoteStatus()
		throws EngineException;

	/**
	 * @return the most recent status of the polling thread, or null
	 */
	public EngineStatus getStatus();

	/**
	 * @param milliseconds the time between status polls
	 */
	public void setStatusPollingInterval(int milliseconds);

	/**
	 * @return the time between status polls in milliseconds
	 */
	public int getStatusPollingInterval();
}
