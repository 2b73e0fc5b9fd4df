/*
 * Checks and normalises the arguments to createChain, flattens the chain definition into a list of
 * single-entry maps from plugin name to configuration, and builds the chain id from the manager
 * name and suffix. It passes these to the native createChainImpl and wraps the plugin it returns
 * in a ChainImpl that points back to this host. ChainImpl then calls startChain and destroyChain
 * with that plugin, and these, like addChannelLifecycleListener, log and hand off to native
 * methods.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.ConnectivityPlugin;
import com.zallador.connectivity.chainmanagers.Chain;
import com.zallador.connectivity.chainmanagers.ChainDefinition;
import com.zallador.connectivity.chainmanagers.ChainManagerHost;
import com.zallador.connectivity.chainmanagers.ChannelLifecycleListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Delegates chain creation, lifecycle and channel listeners to the native implementation
public class ChainManagerHostImpl implements ChainManagerHost
{
	private static Logger LOGGER = LoggerFactory.getLogger(ChainManagerHostImpl.class); 
	private String managerName;
	
	public ChainManagerHostImpl(String manager)
	{
		LOGGER.debug("Creating ChainManagerHost interface for manager "+manager);
		this.managerName = manager;
	}

	@Override
	public Chain createChain(String chainInstanceIdSuffix, ChainDefinition dynamicChainDefinition, Map<String, String> substitutions, String defaultChannelTowardsHost, List<String> subcribeChannels)
	{
		// Rejects a null or empty suffix, which would otherwise give an id ending in a bare "-".
		if(chainInstanceIdSuffix == null || chainInstanceIdSuffix.isEmpty())
		{
			throw new IllegalArgumentException("Invalid chainInstanceIdSuffix, cannot create chain");
		}
		if(dynamicChainDefinition == null)
		{
			throw new NullPointerException("Cannot create chain without specifying chain definition");
		}
		// Null substitutions and subscribe channels become empty collections, so the native layer
		// receives non-null values; defaultChannelTowardsHost is passed on unchecked.
		if(substitutions == null)
		{
			substitutions = Collections.emptyMap();
		}
		if(subcribeChannels == null)
		{
			subcribeChannels = Collections.emptyList();
		}
		LOGGER.debug("Creating chain "+chainInstanceIdSuffix+" for manager "+managerName+" subscribed to "+subcribeChannels+" with default channel '"+defaultChannelTowardsHost+"', chain definition "+dynamicChainDefinition+
				" and substitutions "+substitutions);
		// Each plugin becomes its own single-entry map, in definition order, so plugins A then B
		// give [{A: configA}, {B: configB}] and a plugin name that appears twice keeps both
		// entries.
		List<Map<String,Map<String,Object>>> def = dynamicChainDefinition.getPlugins().stream().map(p -> Collections.singletonMap(p.getPluginName(),p.getConfiguration())).collect(Collectors.toList());
		
		// Manager "mgr" with suffix "1" gives the id "mgr-1".
		String chainId = managerName+"-"+chainInstanceIdSuffix;
		return new ChainImpl(chainId, createChainImpl(chainId, managerName, def, substitutions, defaultChannelTowardsHost, subcribeChannels), this);
	}
	
	void startChain(ConnectivityPlugin endpoint)
	{
		LOGGER.debug("starting chain for manager "+managerName);
		startChainImpl(endpoint);
	}
	
	void destroyChain(ConnectivityPlugin endpoint)
	{
		LOGGER.debug("Destroying chain for manager "+managerName);
		destroyChainImpl(endpoint);
	}
	
	@Override
	public void addChannelLifecycleListener(ChannelLifecycleListener listener, String channelPrefix)
	{
		// Both arguments are checked before the native call.
		if(listener == null) throw new RuntimeException("Null ChannelLifecycleListener passed for chain manager \""+managerName+"\"");
		if(channelPrefix == null) throw new RuntimeException("Null channelPrefix passed for chain manager \""+managerName+"\"");
		LOGGER.debug("Adding channel lifecycle listener for manager "+managerName+" for channels starting with \""+channelPrefix+"\"");
		addChannelLifecycleListenerImpl(listener, channelPrefix);
	}
	
	
	/* Native methods */
	private native void destroyChainImpl(ConnectivityPlugin endpoint);
	private native void startChainImpl(ConnectivityPlugin endpoint);
	/**
	 * Returns the endpoint plugin that ChainImpl later hands back to startChainImpl and
	 * destroyChainImpl.
	 */
	private native ConnectivityPlugin createChainImpl(String chainId, String chainManager, List<Map<String,Map<String,Object>>> chainDefinition, Map<String, String> substitutions, String defaultChannelTowardsHost, List<String> subcribeChannels);
	private native void addChannelLifecycleListenerImpl(ChannelLifecycleListener listener, String channelPrefix);
}
