package com.raldemex.message;

import com.raldemex.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the proxies of the remote receivers that the local senders are connected to, one per
 * remote component, and disconnects them.
 */
public class MessageSenderImpl
{
	private static final Logger logger = Logger.getLogger(MessageSenderImpl.class);

	private static final Map<ComponentIDTuple, MessageReceiver_Proxy> receivers = new HashMap<ComponentIDTuple, MessageReceiver_Proxy>();

	private MessageSenderImpl()
	{
	}

	/**
	 * Records the proxy under the receiver's IDs, gives it a connection id and makes it the
	 * receiver of its control and message connections.
	 */
	public static void registerConnection(ComponentIDTuple receiverIds, MessageReceiver_Proxy proxy)
	{
		synchronized (MessageSenderImpl.class) {
			proxy.connectionId = MessageReceiver_Proxy.nextConnectionId++;
			receivers.put(receiverIds, proxy);
		}
		proxy.controlConnection.setReceiverProxy(proxy);
		proxy.messageConnection.setReceiverProxy(proxy);
		MessagingConnectionReaper.getInstance().addReceiver(receiverIds, proxy);
		logger.debug("MessageSenderImpl.registerConnection(" + receiverIds + ") - connection " + proxy.connectionId);
	}

	/**
	 * Forgets the proxy if it is still the one registered under that connection id.
	 *
	 * @return true if it was removed
	 */
	public static boolean removeReceiverProxy(ComponentIDTuple receiverIds, long connectionId)
	{
		synchronized (MessageSenderImpl.class) {
			MessageReceiver_Proxy proxy = receivers.get(receiverIds);
			if (proxy == null || proxy.connectionId != connectionId) {
				return false;
			}
			receivers.remove(receiverIds);
		}
		MessagingConnectionReaper.getInstance().removeReceiver(receiverIds);
		return true;
	}

	/**
	 * @return the registered proxy, locked, or null if there is none; the caller unlocks it
	 */
	public static MessageReceiver_Proxy getLockedReceiverProxy(ComponentIDTuple receiverIds)
	{
		MessageReceiver_Proxy proxy;
		synchronized (MessageSenderImpl.class) {
			proxy = receivers.get(receiverIds);
		}
		if (proxy != null) {
			proxy.lock();
		}
		return proxy;
	}

	public static void disconnectReceiver(ComponentIDTuple receiverIds, long connectionId, boolean normalExit, String reason)
		throws MessagingException
	{
		disconnectReceiver(receiverIds, connectionId, normalExit, reason, true);
	}

	/**
	 * Disconnects the proxy registered under that connection id (nothing happens if another or
	 * none is registered) and tells its sender, if the sender asked to be told.
	 *
	 * @param notifyRemote whether this was decided locally rather than asked for by the remote end
	 */
	public static void disconnectReceiver(ComponentIDTuple receiverIds, long connectionId, boolean normalExit, String reason, boolean notifyRemote)
		throws MessagingException
	{
		MessageReceiver_Proxy proxy;
		synchronized (MessageSenderImpl.class) {
			proxy = receivers.get(receiverIds);
		}
		if (proxy == null || proxy.connectionId != connectionId) {
			logger.debug("MessageSenderImpl.disconnectReceiver(" + receiverIds + ", " + connectionId + ") - not connected");
			return;
		}
		logger.debug("MessageSenderImpl.disconnectReceiver(" + receiverIds + ") - " + reason);
		proxy.disconnect(normalExit, reason, notifyRemote);
		MessageSenderInterface sender = proxy.getSenderCallback();
		if (sender instanceof MessageSenderRemoteDisconnectCallback) {
			((MessageSenderRemoteDisconnectCallback) sender).onSenderRemoteDisconnect(proxy, normalExit, reason);
		}
	}
}
