package com.zallador.connectivity.chainmanagers;

import com.zallador.connectivity.PluginConstructorParameters;

/**
 * The parameters of a transport created by a chain manager.
 */
public interface ManagedTransportConstructorParameters extends PluginConstructorParameters.TransportConstructorParameters {

	/**
	 * @return the channel messages towards the host go to when they name none (may be null).
	 */
	public String getDefaultChannelTowardsHost();

	/**
	 * @return the channels whose messages the chain receives from the host (never null).
	 */
	public java.util.List<String> getSubscribeChannels();
}
