package com.raldemex.message;

/**
 * The side of a message connection that receives messages.
 */
public interface MessageReceiverInterface
{
	ComponentIDTuple getComponentIDs();

	void sendMessage(Message message) throws MessagingException;

	/**
	 * EventDemultiplexer passes requestAck on to each of its receivers unchanged.
	 */
	void sendMessage(Message message, boolean requestAck) throws MessagingException;
}
