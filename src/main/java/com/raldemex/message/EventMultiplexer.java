package com.raldemex.message;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets the senders connected to it send through one remote receiver; a sender that has been
 * disconnected can send no more.
 */
public class EventMultiplexer
{
	private final MessageReceiverRemoteInterface receiver;
	/**
	 * A set, so a sender is kept once however often it connects, and one disconnect removes it.
	 */
	private final Set<MessageSenderInterface> senders = new HashSet<MessageSenderInterface>();

	public EventMultiplexer(MessageReceiverRemoteInterface receiver)
	{
		this.receiver = receiver;
	}

	public synchronized void connect(MessageSenderInterface sender)
	{
		senders.add(sender);
	}

	public synchronized void disconnect(MessageSenderInterface sender)
	{
		senders.remove(sender);
	}

	public void sendMessage(MessageSenderInterface sender, Message message, boolean requestAck) throws MessagingException
	{
		synchronized (this) {
			if (!senders.contains(sender)) {
				throw new MessagingException("Sender is not connected to the receiver");
			}
		}
		// Sent outside the lock, so a slow receiver does not hold up connect and disconnect.
		receiver.sendMessage(message, requestAck);
	}
}
