package com.raldemex.message;

/**
 * A sender in another process, reached over a message connection.
 */
public interface MessageSenderRemoteInterface extends MessageSenderInterface
{
	void disconnect(boolean clean, String reason) throws MessagingException;

	String getRemoteProcessName();
}
