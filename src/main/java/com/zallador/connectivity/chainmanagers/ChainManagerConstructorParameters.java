package com.zallador.connectivity.chainmanagers;

import com.zallador.connectivity.StatusReporter;

import java.util.Collection;
import java.util.Map;

/**
 * The values a chain manager's constructor receives.
 */
public interface ChainManagerConstructorParameters {

	/**
	 * @return the manager's configuration.
	 */
	public Map<String, Object> getManagerConfig();

	/**
	 * @return the name of this manager.
	 */
	public String getManagerName();

	/**
	 * @return the name of the transport plug-in the manager creates transports for.
	 */
	public String getTransportPluginName();

	/**
	 * @return the host's services for this manager.
	 */
	public ChainManagerHost getChainManagerHost();

	/**
	 * @return the chain definitions that use this manager's transport.
	 */
	public Collection<ChainDefinition> getChainDefinitions();

	/**
	 * @return the status reporter of this manager.
	 */
	public StatusReporter getStatusReporter();
}
