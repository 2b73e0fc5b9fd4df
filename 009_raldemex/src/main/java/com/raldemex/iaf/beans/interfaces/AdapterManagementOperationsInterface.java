package com.raldemex.iaf.beans.interfaces;

import com.raldemex.iaf.IAFManagementException;

/**
 * Internal interface containing all adapter management operations.
 * Not to be exposed to client code.
 */
public interface AdapterManagementOperationsInterface
{
	/**
	 * Reloads this adapter (config, mappings, codecs etc) from configuration
	 * files stored at the adapter.
	 * 
	 * @throws IAFManagementException if an error occurred
	 */
	public void reload() throws IAFManagementException;

	/**
	 * Shuts down this adapter.
	 * 
	 * @throws IAFManagementException if an error occurred
	 */
	public void shutdown() throws IAFManagementException;

	/**
	 * Suspends this IAF. Suspending an IAF prevents further events from passing
	 * between Raldemex and the transport and forces the IAF to go into a relatively
	 * inactive "suspend" state until it is resumed.
	 * 
	 * @throws IAFManagementException if an error occurred
	 */
	public void suspend() throws IAFManagementException;

	/**
	 * Resumes IAF event processing after a previous call to
	 * {@link #suspend()}.
	 * 
	 * @throws IAFManagementException if an error occurred
	 */
	public void resume() throws IAFManagementException;

}
