package com.zallador.connectivity.chainmanagers;

import com.zallador.connectivity.Direction;

/**
 * Told by the host when a channel whose name starts with a registered prefix comes into use or
 * goes out of use (see {@link ChainManagerHost#addChannelLifecycleListener}).
 */
public interface ChannelLifecycleListener {

	/**
	 * A channel is now in use.
	 *
	 * @param channel the channel name, including its prefix.
	 * @param direction {@link Direction#TOWARDS_HOST} when the host receives from the channel,
	 *            {@link Direction#TOWARDS_TRANSPORT} when the host sends to it.
	 */
	public void onChannelCreated(String channel, Direction direction);

	/**
	 * A channel is no longer in use in the given direction.
	 *
	 * @param channel the channel name, including its prefix.
	 * @param direction the direction that is no longer used.
	 */
	public void onChannelDestroyed(String channel, Direction direction);
}
