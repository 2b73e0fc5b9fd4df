package com.raldemex.correlator.generictransport;

/**
 * Acknowledgements are cumulative: one call covers every event up to the given number.
 */
public interface EventAcknowledgmentListener {

	/**
	 * Acknowledge events up to and including sequenceNumber.
	 * @param sequenceNumber Sequence number of the last successfully 
	 *                       received item
	 */
	void acknowledgeEvents(long sequenceNumber);

}
