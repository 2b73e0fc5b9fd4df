package com.raldemex.message;

/**
 * Sends the acknowledgements of the local receivers to their remote senders in the background.
 */
public interface MessageAcknowledgementThread extends Runnable
{
	void addSender(ComponentIDTuple id, MessageSenderInterface sender);

	void removeSender(ComponentIDTuple id);

	/**
	 * Sends what is waiting now rather than at the next period.
	 */
	void immediateAck();

	/**
	 * Messaging runs this on a daemon thread of its own.
	 */
	void run();

	void stop();
}
