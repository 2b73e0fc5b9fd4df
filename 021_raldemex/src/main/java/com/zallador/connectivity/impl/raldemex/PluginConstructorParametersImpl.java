/*
 * Holds the values given to a codec or transport constructor, and serves as all three parameter
 * interfaces. The constructor derives a logger named connectivity.<plugin>.<chain>. It builds a
 * status reporter on that logger and a plugin host on the chain pointer. After that, the getters
 * just return these fixed values.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.PluginConstructorParameters;
import com.zallador.connectivity.PluginHost;
import com.zallador.connectivity.StatusReporter;
import com.zallador.connectivity.chainmanagers.ManagedTransportConstructorParameters;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provides parameters at construction time for Transports and Codecs.
 */
class PluginConstructorParametersImpl implements PluginConstructorParameters.TransportConstructorParameters,
		PluginConstructorParameters.CodecConstructorParameters, ManagedTransportConstructorParameters {
	PluginConstructorParametersImpl(String pluginName, String chainId, Map<String, Object> config,
			String defaultChannelTowardsHost, List<String> subscribeChannels, long chainPtr) {
		this.config = config;
		this.chainId = chainId;
		this.pluginName=pluginName;
		// For plugin "myTransport" on chain "c1", the name is "connectivity.myTransport.c1".
		this.loggerName = "connectivity."+pluginName+"."+chainId;
		this.logger = LoggerFactory.getLogger(this.loggerName);
		this.defaultChannelTowardsHost = defaultChannelTowardsHost;

		// A null channel list becomes an empty list, so getSubscribeChannels never returns null. A
		// non-null list is wrapped as read-only, but changes the caller makes to the original list
		// stay visible through the wrapper.
		if(subscribeChannels==null) {
			subscribeChannels=Collections.emptyList();
		} else {
			subscribeChannels = Collections.unmodifiableList(subscribeChannels);
		}
		this.subscribeChannels = subscribeChannels;
		
		this.statusReporter = new StatusReporterImpl(this.logger);
		this.pluginHost = new PluginHostImpl(chainPtr);
	}

	private final StatusReporterImpl statusReporter;
	final String loggerName;
	private final Map<String,Object> config;
	private final String pluginName;
	private final String chainId;
	
	private final String defaultChannelTowardsHost;
	private final List<String> subscribeChannels;
	
	/**
	 * Package-visible, so that callers in this package can pass it straight to a plug-in
	 * constructor alongside these parameters.
	 */
	final Logger logger;
	final PluginHost pluginHost;

	@Override public Map<String,Object> getConfig() { return this.config; }

	@Override public String getPluginName() { return this.pluginName; } 
	
	@Override public String getChainId() { return this.chainId; } 

	@Override public StatusReporter getStatusReporter() { return this.statusReporter; }

	@Override public String getDefaultChannelTowardsHost() { return this.defaultChannelTowardsHost; }
	
	@Override public List<String> getSubscribeChannels() { return this.subscribeChannels; }
	
	@Override public PluginHost getPluginHost() { return pluginHost; }
}
