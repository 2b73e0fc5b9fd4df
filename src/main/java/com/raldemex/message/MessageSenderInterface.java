package com.raldemex.message;

/**
 * The side of a message connection that sends: a receiver calls it back to acknowledge, to
 * report errors and to change the channels it wants.
 */
public interface MessageSenderInterface
{
	/**
	 * Receivers name the sender by these IDs, and ComponentIDTuple equality needs both IDs to
	 * match.
	 */
	ComponentIDTuple getComponentIDs();

	void addChannels(String[] channels) throws MessagingException;

	void removeChannels(String[] channels) throws MessagingException;

	void removeAllChannels() throws MessagingException;

	void sendAck(long lastSequenceNumber) throws MessagingException;

	/**
	 * @param isNak true to ask for messages to be sent again from lowestToReplay
	 */
	void sendAck(long lastSequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException;

	/**
	 * @param errorLevel 3 and above is an error, 2 a warning
	 */
	void sendError(long sequenceNumber, int errorLevel, String message) throws MessagingException;
}
