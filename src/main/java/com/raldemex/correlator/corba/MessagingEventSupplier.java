package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.MessagingException;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.util.Arrays;

/**
 * Delivers the events of an engine to one event consumer, through the receiver its
 * CorrelatorManagement_TCP shares between its consumers.
 */
public class MessagingEventSupplier implements EventSupplier
{
	private static final Logger logger = Logger.getLogger(MessagingEventSupplier.class);

	private final CorrelatorManagement_TCP engine;
	private final SharedReceiver receiver;
	private final SharedReceiver.Subscription subscription;
	private final String[] channels;
	/**
	 * Guarded by this, so the subscription is removed at most once.
	 */
	private boolean disconnected = false;

	private MessagingEventSupplier(CorrelatorManagement_TCP engine, SharedReceiver receiver, SharedReceiver.Subscription subscription, String[] channels)
	{
		this.engine = engine;
		this.receiver = receiver;
		this.subscription = subscription;
		this.channels = channels;
	}

	/**
	 * Subscribes the consumer to the channels of the engine (none: every channel).
	 *
	 * @return the supplier that stops the delivery when disconnected
	 */
	public static EventSupplier connect(CorrelatorManagement_TCP engine, SharedReceiver receiver, EventConsumer consumer,
			ControlConnection controlConnection, String[] channels, boolean disconnectSlow)
		throws MessagingException
	{
		// If the receiver fails, it has already dropped the subscription and no supplier is made.
		SharedReceiver.Subscription s = receiver.add(controlConnection, consumer, channels, disconnectSlow);
		return new MessagingEventSupplier(engine, receiver, s, channels);
	}

	/**
	 * Stops the delivery to the consumer.
	 *
	 * @param validConnection whether the connection to the engine is still believed good
	 */
	public synchronized void disconnect(boolean validConnection) throws EngineException
	{
		if (disconnected) {
			return;
		}
		// Set before removing, so a later call does not retry a removal that failed.
		disconnected = true;
		try {
			receiver.remove(subscription);
		} catch (MessagingException e) {
			logger.debug("MessagingEventSupplier.disconnect(" + validConnection + ") - " + ExceptionUtil.getMessageFromException(e));
			// The failure surfaces only while the connection is believed good. Otherwise it is
			// logged at debug level and ignored.
			if (validConnection) {
				throw new EngineException("Failed to disconnect event consumer: " + ExceptionUtil.getMessageFromException(e), e);
			}
		}
	}

	@Override
	public String toString()
	{
		// Null channels print as "[]", the same as an empty list, since both mean every channel.
		return "MessagingEventSupplier<" + engine + ", channels " + (channels == null ? "[]" : Arrays.toString(channels)) + ">";
	}
}
