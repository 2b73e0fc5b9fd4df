/*
 * Acts as one receiver that fans every message out to the receivers added to it, in the order they
 * were added.
 */
package com.raldemex.message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each message it is sent to every receiver added to it.
 */
public class EventDemultiplexer implements MessageReceiverInterface
{
	private final ComponentIDTuple ids = new ComponentIDTuple(ComponentIDTuple.getLocalProcessPhysicalID(), ComponentIDTuple.generatePhysicalID());
	/**
	 * Adds and removes made during a send do not disturb it, because each loop over a
	 * copy-on-write list iterates a snapshot.
	 */
	private final List<MessageReceiverInterface> receivers = new CopyOnWriteArrayList<MessageReceiverInterface>();

	public EventDemultiplexer()
	{
	}

	public void addReceiver(MessageReceiverInterface receiver)
	{
		receivers.add(receiver);
	}

	public void removeReceiver(MessageReceiverInterface receiver)
	{
		receivers.remove(receiver);
	}

	public int getNumReceivers()
	{
		return receivers.size();
	}

	public ComponentIDTuple getComponentIDs()
	{
		return ids;
	}

	public void sendMessage(Message message) throws MessagingException
	{
		sendMessage(message, false);
	}

	public void sendMessage(Message message, boolean requestAck) throws MessagingException
	{
		// The first receiver that throws ends the loop, so later ones miss that message, and a
		// receiver added twice gets it twice.
		for (MessageReceiverInterface r : receivers) {
			r.sendMessage(message, requestAck);
		}
	}
}
