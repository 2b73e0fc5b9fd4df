package com.zallador.connectivity.chainmanagers;

import java.util.List;
import java.util.Map;

/**
 * The host's services for a chain manager.
 */
public interface ChainManagerHost {

	/**
	 * Creates a chain from a definition; the chain's transport is created through the manager's
	 * {@link AbstractChainManager#createTransport}.
	 *
	 * @param chainInstanceIdSuffix unique, non-empty part of the chain id ("manager-suffix").
	 * @param dynamicChainDefinition the plug-ins of the chain, host end first.
	 * @param substitutions values for the variables of the plug-in configurations (may be null).
	 * @param defaultChannelTowardsHost the channel messages towards the host go to when they name none (may be null).
	 * @param subscribeChannels the channels whose messages the chain receives from the host (may be null).
	 * @return the new chain, not yet started.
	 */
	public Chain createChain(String chainInstanceIdSuffix, ChainDefinition dynamicChainDefinition, Map<String, String> substitutions,
			String defaultChannelTowardsHost, List<String> subscribeChannels);

	/**
	 * Registers a listener told when channels whose name starts with the prefix are created or destroyed.
	 *
	 * @param listener the listener.
	 * @param channelPrefix the channel name prefix.
	 */
	public void addChannelLifecycleListener(ChannelLifecycleListener listener, String channelPrefix);
}
