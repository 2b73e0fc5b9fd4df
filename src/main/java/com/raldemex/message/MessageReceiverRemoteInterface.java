package com.raldemex.message;

/**
 * A receiver in another process, reached over a message connection.
 */
public interface MessageReceiverRemoteInterface extends MessageReceiverInterface
{
	/**
	 * Messaging.disconnectSenderFromReceiver always calls this with graceful set to true.
	 */
	void disconnect(boolean graceful, String reason) throws MessagingException;

	String getRemoteProcessName();
}
