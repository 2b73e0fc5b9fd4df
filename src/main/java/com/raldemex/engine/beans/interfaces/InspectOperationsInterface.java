package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineInfo;

/**
 * Inspecting what an engine holds, once or by a polling thread that fires the
 * "engineInfo" property.
 */
public interface InspectOperationsInterface
{
	/**
	 * Starts the thread that inspects the engine periodically, connecting first if needed; does
	 * nothing if it runs already.
	 * @throws EngineException if connecting fails
	 */
	public void startInspectPollingThread()
		throws EngineException;

	/**
	 * Stops the inspection polling thread, if running.
	 */
	public void stopInspectPollingThread();

	/**
	 * Inspects the engine now.
	 * @throws EngineException if the engine cannot be inspected
	 */
	public EngineInfo getRemoteEngineInfo()
		throws EngineException;

	/**
	 * @return the most recent inspection of the polling thread, or null
	 */
	public EngineInfo getEngineInfo();

	/**
	 * @param milliseconds the time between inspections
	 */
	public void setInspectPollingInterval(int milliseconds);

	/**
	 * @return the time between inspections in milliseconds
	 */
	public int getInspectPollingInterval();
}
