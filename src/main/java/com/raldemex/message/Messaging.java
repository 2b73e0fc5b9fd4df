package com.raldemex.message;

import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.util.Logger;

/**
 * Entry points of the messaging library: start-up, and connecting a local sender to a remote
 * receiver.
 */
public class Messaging
{
	private static final Logger logger = Logger.getLogger(Messaging.class);

	/**
	 * Created at most once, by getAcknowledgementThread under the class lock.
	 */
	private static MessageAcknowledgementThread ackThread = null;

	/**
	 * What connecting a sender to a receiver agreed.
	 */
	public static class ConnectReceiverStatus
	{
		public ComponentIDTuple receiverIDs;
		public boolean needsReplay;
		public boolean disconnectIfSlow;
		public boolean faultTolerant;
		public long newerThan;

		public ConnectReceiverStatus()
		{
		}
	}

	/**
	 * What connecting a receiver to a sender agreed.
	 */
	public static class ConnectSenderStatus
	{
		public ComponentIDTuple senderIDs;
		public boolean faultTolerant;

		public ConnectSenderStatus()
		{
		}
	}

	private Messaging()
	{
	}

	/**
	 * Fixes the physical ID of this process and starts the acknowledgement thread; later calls
	 * do nothing.
	 */
	public static void initMessageTransfer()
	{
		getAcknowledgementThread();
	}

	static synchronized MessageAcknowledgementThread getAcknowledgementThread()
	{
		if (ackThread == null) {
			// Reading the physical ID here fixes it for the process before any connection is made.
			logger.debug("Messaging.initMessageTransfer() - physical ID " + ComponentIDTuple.getLocalProcessPhysicalID());
			ackThread = new MessageAcknowledgementThread_TCP();
			Thread t = new Thread(ackThread, "Raldemex messaging acknowledgement thread");
			// A daemon thread, so it does not keep the JVM alive.
			t.setDaemon(true);
			t.start();
		}
		return ackThread;
	}

	/**
	 * Opens a message connection to the component at the other end of the control connection and
	 * connects the sender to its receiver.
	 *
	 * @param channels the channels the sender sends on; null for any
	 * @param status filled in with what the receiver answered
	 */
	public static MessageReceiverRemoteInterface connectSenderToReceiver_TCP(ControlConnection controlConnection,
			MessageSenderInterface sender, String[] channels, boolean faultTolerantSender, ConnectReceiverStatus status)
		throws MessagingException
	{
		// Makes sure the acknowledgement thread runs before the first connection. Repeat calls
		// only take the class lock.
		initMessageTransfer();
		return MessageReceiver_Proxy.connect(controlConnection, null, sender, channels, faultTolerantSender, status);
	}

	/**
	 * Disconnects the sender from the receiver it was connected to; a null receiver is ignored.
	 */
	public static void disconnectSenderFromReceiver(MessageSenderInterface sender, MessageReceiverRemoteInterface receiver)
		throws MessagingException
	{
		if (receiver == null) {
			return;
		}
		// Always graceful, and the reason names the sender through its toString.
		receiver.disconnect(true, "Sender " + sender + " disconnected");
	}
}
