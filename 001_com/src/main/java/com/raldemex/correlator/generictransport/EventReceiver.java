package com.raldemex.correlator.generictransport;

/**
 * An object that receives batches of events and signals acknowledgements
 * through an EventAcknowledgmentListener.
 */
public interface EventReceiver {

	/**
	 * Set the listener used to send acknowledgements.
	 * 
	 * @param eventSender Listener to use to send acknowledgements to 
	 */
	public void setAcknowledgementListener(EventAcknowledgmentListener eventSender);

	/**
	 * Called when receiving events from some source. 
	 * 
	 * @param events An array of stringified events.
	 * @param firstSequenceNumberInBatch First sequence number in batch.
	 *  
	 * @throws InterruptedException If interrupted
	 */
	void handleEvents(String[] events, long firstSequenceNumberInBatch) throws InterruptedException;

}
