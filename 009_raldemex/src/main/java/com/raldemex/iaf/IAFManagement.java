package com.raldemex.iaf;

/**
 * An application should call IAFManagementFactory.connectToAdapter(...) to get a handle to an instance of this object which will provide access to the IAF Management operations.
 */
public interface IAFManagement {
	/**
	 * Gets the full status of the adapter
	 * @return the full status of the adapter
	 * @throws IAFManagementException on error
	 */
	IAFStatus getStatus() throws IAFManagementException;
	
	
	/**
	 * Instructs the adapter to attempt a reconfiguration
	 * @throws IAFManagementException on error
	 */
	void reload() throws IAFManagementException;

	
	/**
	 * Instructs the adapter to shut down
	 * @throws IAFManagementException on error
	 */
	void shutdown() throws IAFManagementException;
	
	
	/**
	 * Instructs the adapter to suspend the passing of messages between components
	 * @throws IAFManagementException on error
	 */
	void suspend() throws IAFManagementException;
	

	/**
	 * Instructs the adapter to resume the passing of messages between components
	 * @throws IAFManagementException on error
	 */
	void resume() throws IAFManagementException;
	

	/**
	 * Attempt to ping the adapter to ensure if it is still up.
	 * @throws IAFManagementException on error
	 */
	void ping() throws IAFManagementException;
}
