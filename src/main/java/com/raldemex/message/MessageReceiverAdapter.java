package com.raldemex.message;

/**
 * A receiver that does nothing with what it is sent; subclasses override what they need.
 */
public class MessageReceiverAdapter implements MessageReceiverInterface
{
	/**
	 * Takes this process's physical ID and a random logical ID.
	 */
	private final ComponentIDTuple ids = new ComponentIDTuple(ComponentIDTuple.getLocalProcessPhysicalID(), ComponentIDTuple.generatePhysicalID());

	public MessageReceiverAdapter()
	{
	}

	public ComponentIDTuple getComponentIDs()
	{
		return ids;
	}

	public void sendMessage(Message message) throws MessagingException
	{
	}

	/**
	 * Drops the message, ignoring any acknowledgement request.
	 */
	public void sendMessage(Message message, boolean requestAck) throws MessagingException
	{
	}
}
