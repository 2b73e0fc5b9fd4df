package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the proxies of the remote senders that the local receivers are connected to, one per
 * remote component, and disconnects them.
 */
public class MessageReceiverImpl
{
	private static final Logger logger = Logger.getLogger(MessageReceiverImpl.class);

	private static final Map<ComponentIDTuple, MessageSender_Proxy> senders = new HashMap<ComponentIDTuple, MessageSender_Proxy>();
	private static long nextConnectionId = 1;

	private MessageReceiverImpl()
	{
	}

	/**
	 * Records the proxy under the sender's IDs, gives it a connection id, makes it the sender of
	 * its control and message connections and has its acknowledgements sent.
	 */
	public static void registerConnection(ComponentIDTuple senderIds, MessageSender_Proxy proxy)
	{
		synchronized (MessageReceiverImpl.class) {
			proxy.connectionId = nextConnectionId++;
			senders.put(senderIds, proxy);
		}
		proxy.getControlConnection(null).setSenderProxy(proxy);
		proxy.getMessageConnection(null).setSenderProxy(proxy);
		Messaging.getAcknowledgementThread().addSender(senderIds, proxy);
		MessagingConnectionReaper.getInstance().addSender(senderIds, proxy);
		logger.debug("MessageReceiverImpl.registerConnection(" + senderIds + ") - connection " + proxy.connectionId);
	}

	/**
	 * Forgets the proxy if it is still the one registered under that connection id, and clears it
	 * from its connections.
	 *
	 * @return true if it was removed
	 */
	public static boolean removeSenderProxy(ComponentIDTuple senderIds, long connectionId)
	{
		MessageSender_Proxy proxy;
		synchronized (MessageReceiverImpl.class) {
			proxy = senders.get(senderIds);
			if (proxy == null || proxy.connectionId != connectionId) {
				return false;
			}
			senders.remove(senderIds);
		}
		Messaging.getAcknowledgementThread().removeSender(senderIds);
		MessagingConnectionReaper.getInstance().removeSender(senderIds);
		ControlConnection control = proxy.getControlConnection(null);
		MessageConnection message = proxy.getMessageConnection(null);
		message.setSenderProxy(null);
		try {
			if (control.getSender() == proxy) control.setSenderProxy(null);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	public static void disconnectSender(ComponentIDTuple senderIds, long connectionId, boolean clean, String reason)
		throws MessagingException
	{
		disconnectSender(senderIds, connectionId, clean, reason, true);
	}

	/**
	 * Disconnects the proxy registered under that connection id; nothing happens if another or
	 * none is registered.
	 */
	public static void disconnectSender(ComponentIDTuple senderIds, long connectionId, boolean clean, String reason, boolean notifyRemote)
		throws MessagingException
	{
		MessageSender_Proxy proxy;
		synchronized (MessageReceiverImpl.class) {
			proxy = senders.get(senderIds);
		}
		if (proxy == null || proxy.connectionId != connectionId) {
			logger.debug("MessageReceiverImpl.disconnectSender(" + senderIds + ", " + connectionId + ") - not connected");
			return;
		}
		logger.debug("MessageReceiverImpl.disconnectSender(" + senderIds + ") - " + reason);
		proxy.disconnect(clean, reason, notifyRemote);
	}
}
