package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.event.DisconnectableEventConsumer;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.message.EventMessage;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverAdapter;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ConnectionCloseCallback;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The one receiver that the event consumers of a CorrelatorManagement_TCP share: a single message
 * connection from the engine, subscribed to the union of the consumers' channels (an empty
 * channel list is every channel). Each event that arrives goes to the consumers subscribed to its
 * channel; the last event of each message is then acknowledged.
 */
public class SharedReceiver
{
	private static final Logger logger = Logger.getLogger(SharedReceiver.class);

	/** One consumer and the channels it asked for; no channels means every channel. */
	class Subscription
	{
		final EventConsumer consumer;
		final Set<String> channels;

		Subscription(EventConsumer consumer, String[] channels)
		{
			this.consumer = consumer;
			this.channels = new LinkedHashSet<String>();
			if (channels != null) {
				for (String c : channels) {
					// Null channel names become "", matching how wants() looks them up.
					this.channels.add(c == null ? "" : c);
				}
			}
		}

		boolean wants(String channel)
		{
			// An empty set wants every channel.
			return channels.isEmpty() || channels.contains(channel == null ? "" : channel);
		}
	}

	/**
	 * subscriptions, proxy, subscribed and disconnecting are guarded by this. connected is
	 * volatile so isConnected can read it without the lock.
	 */
	private final List<Subscription> subscriptions = new ArrayList<Subscription>();
	private MessageSender_Proxy proxy = null;
	/** The channels the engine sends on this connection; empty is every channel. */
	private Set<String> subscribed = new LinkedHashSet<String>();
	private volatile boolean connected = false;
	private boolean disconnecting = false;

	public SharedReceiver()
	{
	}

	/**
	 * @return true while the message connection from the engine is up
	 */
	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Adds a consumer: opens the connection for the first one, otherwise widens the channels of
	 * the connection as needed.
	 */
	synchronized Subscription add(ControlConnection controlConnection, EventConsumer consumer, String[] channels, boolean disconnectSlow)
		throws MessagingException
	{
		Subscription s = new Subscription(consumer, channels);
		subscriptions.add(s);
		try {
			if (!connected) {
				// The first connection subscribes to the union of the channels of every consumer
				// present.
				subscribed = union();
				Messaging.initMessageTransfer();
				proxy = MessageSender_Proxy.connect(controlConnection, null, new Delivery(), subscribed.toArray(new String[0]),
						disconnectSlow, false, false, 0, new Messaging.ConnectSenderStatus());
				// Flags are set before the close callback is registered, so a close reported at
				// once is handled as remote.
				disconnecting = false;
				connected = true;
				// The callback ignores closes of an earlier proxy. After a remove and a new add,
				// proxy no longer equals the closed one.
				final MessageSender_Proxy opened = proxy;
				proxy.getMessageConnection(null).addCallback(new ConnectionCloseCallback() {
					public void connectionClosed(Connection c)
					{
						synchronized (SharedReceiver.this) {
							if (proxy != opened) {
								return;
							}
						}
						// Called outside the lock; remoteClosed takes it itself.
						remoteClosed();
					}
				});
			} else {
				updateChannels();
			}
		} catch (MessagingException e) {
			// Undoes the add, so a failed connect or channel change leaves no consumer behind.
			subscriptions.remove(s);
			throw e;
		}
		return s;
	}

	/**
	 * Removes a consumer: narrows the channels of the connection, or closes it after the last one.
	 */
	void remove(Subscription s) throws MessagingException
	{
		MessageSender_Proxy last;
		synchronized (this) {
			// Unknown subscriptions, and removals after a remote close, do nothing.
			if (!subscriptions.remove(s) || !connected) {
				return;
			}
			if (!subscriptions.isEmpty()) {
				updateChannels();
				return;
			}
			// disconnecting and the null proxy make the close callback ignore the close caused
			// here.
			disconnecting = true;
			connected = false;
			last = proxy;
			proxy = null;
		}
		// outside the lock: disconnecting waits for a delivery in progress, which takes the lock
		last.disconnect(true, "Event consumer disconnected");
	}

	/**
	 * A consumer with no channels wants every channel, so the union is empty: {a} and {} give {};
	 * {a} and {b, a} give {a, b}.
	 */
	private Set<String> union()
	{
		Set<String> all = new LinkedHashSet<String>();
		for (Subscription s : subscriptions) {
			if (s.channels.isEmpty()) {
				return new LinkedHashSet<String>();
			}
			all.addAll(s.channels);
		}
		return all;
	}

	private void updateChannels() throws MessagingException
	{
		Set<String> wanted = union();
		if (wanted.equals(subscribed)) {
			return;
		}
		// Cases follow the rule that empty is every channel. Moving to every channel drops the
		// list; moving from every channel sends the full list.
		if (wanted.isEmpty()) {
			proxy.removeAllChannels();
		} else if (subscribed.isEmpty()) {
			proxy.addChannels(wanted.toArray(new String[0]));
		} else {
			// Only the differences are sent: {a, b} to {b, c} adds c and removes a.
			Set<String> added = new LinkedHashSet<String>(wanted);
			added.removeAll(subscribed);
			Set<String> removed = new LinkedHashSet<String>(subscribed);
			removed.removeAll(wanted);
			if (!added.isEmpty()) proxy.addChannels(added.toArray(new String[0]));
			if (!removed.isEmpty()) proxy.removeChannels(removed.toArray(new String[0]));
		}
		// Stored only after the proxy calls succeed, so after a failure the next comparison is
		// against the old set.
		subscribed = wanted;
	}

	/**
	 * The connection went down without being asked to: the consumers that can be told are told.
	 */
	private void remoteClosed()
	{
		List<Subscription> gone;
		synchronized (this) {
			// A close that remove() asked for, or a second notice, does nothing.
			if (disconnecting || !connected) {
				return;
			}
			connected = false;
			gone = new ArrayList<Subscription>(subscriptions);
			// Cleared so a later add opens a new connection with fresh channels.
			subscriptions.clear();
		}
		// Consumers are told outside the lock.
		for (Subscription s : gone) {
			if (s.consumer instanceof DisconnectableEventConsumer) {
				((DisconnectableEventConsumer) s.consumer).disconnect("Connection to the engine closed");
			}
		}
	}

	/**
	 * Hands the events of each message to the consumers and acknowledges it.
	 */
	private class Delivery extends MessageReceiverAdapter
	{
		@Override
		public void sendMessage(Message message) throws MessagingException
		{
			sendMessage(message, false);
		}

		@Override
		public void sendMessage(Message message, boolean requestAck) throws MessagingException
		{
			MessageSender_Proxy p;
			List<Subscription> subs;
			synchronized (SharedReceiver.this) {
				// A snapshot under the lock. Consumers then run without it, so remove() is not
				// blocked by a slow consumer.
				p = proxy;
				subs = new ArrayList<Subscription>(subscriptions);
			}
			if (message.getType() == Message.MESSAGETYPE_SEND_EVENTS && message.getEventSeq() != null) {
				// Only the first getNumber() entries of the array are events.
				EventMessage[] events = Arrays.copyOf(message.getEventSeq().getEventMessages(), message.getEventSeq().getNumber());
				for (Subscription s : subs) {
					List<Event> mine = new ArrayList<Event>();
					for (EventMessage e : events) {
						if (s.wants(e.getChannel())) {
							mine.add(new Event(e.getText(), e.getChannel()));
						}
					}
					if (!mine.isEmpty()) {
						// A failing consumer is logged and the rest still get their events; the
						// message is acknowledged anyway.
						try {
							s.consumer.sendEvents(mine.toArray(new Event[mine.size()]));
						} catch (EngineException e) {
							logger.warn("SharedReceiver: event consumer " + s.consumer + " failed: " + ExceptionUtil.getMessageFromException(e));
						} catch (RuntimeException e) {
							logger.warn("SharedReceiver: event consumer " + s.consumer + " failed: ", e);
						}
					}
				}
			}
			// Acknowledged whether or not requestAck is set, but not once remove() has taken the
			// proxy away.
			if (p != null) {
				p.sendAck(message.getLastSequenceNumber());
			}
		}
	}
}
