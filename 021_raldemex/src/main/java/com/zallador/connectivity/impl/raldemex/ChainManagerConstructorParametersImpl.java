/*
 * Holds the values a chain manager is constructed with: its config map, manager name, transport
 * plugin name, host, chain definitions and status reporter. Each getter returns the reference
 * passed to the constructor, and none of them copies or checks it.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.StatusReporter;
import com.zallador.connectivity.chainmanagers.ChainDefinition;
import com.zallador.connectivity.chainmanagers.ChainManagerConstructorParameters;
import com.zallador.connectivity.chainmanagers.ChainManagerHost;

import java.util.Collection;
import java.util.Map;

public class ChainManagerConstructorParametersImpl implements ChainManagerConstructorParameters {
	private final Map<String, Object> managerConfig;
	private final String managerName;
	private final String transportPluginName;
	private final ChainManagerHost services;
	private final Collection<ChainDefinition> chainDefs;
	private final StatusReporter statusReporter;
	
	/**
	 * Package-private, so only code in this package builds it; the map and collection are stored
	 * as given, so later changes by the caller show through the getters, and null arguments are
	 * accepted.
	 */
	ChainManagerConstructorParametersImpl(Map<String, Object> managerConfig, String managerName, String transportPluginName, 
			ChainManagerHost services, Collection<ChainDefinition> chainDefs, StatusReporter statusReporter) {
		super();
		this.managerConfig = managerConfig;
		this.managerName = managerName;
		this.transportPluginName = transportPluginName;
		this.services = services;
		this.chainDefs = chainDefs;
		this.statusReporter = statusReporter;
	}
	
	@Override
	public Map<String, Object> getManagerConfig() {
		return managerConfig;
	}

	@Override
	public String getManagerName() {
		return managerName;
	}

	@Override
	public String getTransportPluginName() {
		return transportPluginName;
	}

	@Override
	public ChainManagerHost getChainManagerHost() {
		// The field named services is what is handed out as the ChainManagerHost.
		return services;
	}

	@Override
	public Collection<ChainDefinition> getChainDefinitions() {
		return chainDefs;
	}

	@Override
	public StatusReporter getStatusReporter() {
		return statusReporter;
	}
}
