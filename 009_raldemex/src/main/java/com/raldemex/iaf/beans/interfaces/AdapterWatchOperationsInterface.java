package com.raldemex.iaf.beans.interfaces;

import com.raldemex.iaf.IAFManagementException;
import com.raldemex.iaf.IAFStatus;

/**
 * Contains methods and properties used by various status beans.
 * Not to be exposed to client code.
 */
public interface AdapterWatchOperationsInterface
{
	/**
	 * Polling period in milliseconds used until setStatusPollingInterval is called; zero or less
	 * disables polling without discarding the last status.
	 */
	public static final int DEFAULT_STATUS_POLLING_INTERVAL = 1000;

	/**
	 * Property names under which a bean publishes changes, so listeners must match these strings
	 * exactly.
	 */
	public static final String PROPERTY_STATUS_POLLING_INTERVAL = "statusPollingInterval";
	public static final String PROPERTY_STATUS = "status";

	/**
	 * Starts polling remote adapter to retrieve status. If the status polling
	 * thread has previously been stopped with {@link #stopStatusPollingThread()},
	 * this method can be called to restart it.
	 * <p>
	 * This call is asynchronous and has no effect if the status polling thread
	 * has already been started.
	 * 
	 * @throws IAFManagementException if an error occurred
	 */
	public void startStatusPollingThread() throws IAFManagementException;

	/**
	 * Stops the thread which polls remote adapter to retrieve status. This will
	 * prevent the bean from updating its properties. This call blocks until
	 * the polling thread is stopped.
	 * <p>
	 * This call can be useful to temporarily suspend monitoring to avoid generating
	 * additional load on the target adapter. If used for a status bean, the status
	 * polling interval can be set to zero instead of using this method.
	 */
	public void stopStatusPollingThread();

	/**
	 * Updates this object with the latest remote adapter status.
	 * <p>
	 * Update polling task will be rescheduled to start after the duration
	 * given by {@link #getStatusPollingInterval()}, or from now if that
	 * is <= 0.
	 * 
	 * @return latest adapter status
	 * @throws IAFManagementException if an error occurred
	 */
	public IAFStatus getRemoteStatus() throws IAFManagementException;

	/**
	 * Sets the frequency in milliseconds at which status polling occurs. If this
	 * is set to zero, no polling occurs, but the local status object remains
	 * valid.
	 * <p>
	 * If the thread has been stopped, no polling is performed but after a
	 * subsequent call to {@link #startStatusPollingThread} use of the new polling
	 * interval will resume.
	 * 
	 * @param intervalMillis Interval in milliseconds, defaults to DEFAULT_STATUS_POLLING_INTERVAL
	 */
	public void setStatusPollingInterval(final int intervalMillis);

	/**
	 * Returns the frequency in milliseconds at which status polling occurs.
	 * @return Interval in milliseconds
	 */
	public int getStatusPollingInterval();

	/**
	 * Returns the IAF status which was most recently retrieved.
	 * 
	 * @return IAF status, or <code>null</code> if no status has been
	 * successfully retrieved
	 * @see #getRemoteStatus()
	 */
	public IAFStatus getStatus();

}
