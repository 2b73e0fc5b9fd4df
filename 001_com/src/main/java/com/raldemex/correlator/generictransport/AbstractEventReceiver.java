package com.raldemex.correlator.generictransport;

/**
 * Abstract base class that handles the acknowledgeEvents/setAcknowledgementListener functionality,
 * and deals with thread safety issues that arise as a result.
 */
public abstract class AbstractEventReceiver implements EventReceiver {
	
	/**
	 * Every field access goes through this one monitor, so the listener hand-off and the
	 * remembered sequence number change together.
	 */
	private Object fieldsLock = new Object(){}; // protects access to all fields

	private EventAcknowledgmentListener eventSender;
	
	public abstract void handleEvents(String[] events,
			long firstSequenceNumberInBatch) throws InterruptedException;
	
	public AbstractEventReceiver() {
	}

	/**
	 * Sets the listener used to send acknowledgements. If a sequence number has
	 * already been acknowledged before the <code>eventSender</code> was set, it is
	 * passed on straight away, consequently this method may block.
	 */
	public void setAcknowledgementListener(EventAcknowledgmentListener eventSender) {
		long seqNo;
		synchronized (fieldsLock) {
			if (this.eventSender != null) {
				throw new RuntimeException("Event acknowledgement listener has already been set.");
			}
			this.eventSender = eventSender;
			// The pending number is read under the same lock that sets the listener, so an
			// acknowledgement arriving concurrently either lands here or goes straight to the new
			// listener.
			seqNo = lastAckdSequenceNumber;
		}
		// can acknowledge events from outside lock
		if (seqNo >= 0 && eventSender != null) {
			eventSender.acknowledgeEvents(seqNo);
		}
	}
	
	/**
	 * -1 means nothing has been acknowledged yet; only values above it are kept, so it only ever
	 * rises while no listener is set.
	 */
	private long lastAckdSequenceNumber = -1;
	/** 
	 * If eventSender is set will call through to it. Before eventSender has been
	 * set, the highest sequence number is remembered instead.
	 * 
	 * @param sequenceNumberToAcknowledge Sequence number to acknowledge.
	 */
	protected void acknowledgeEventsToSender(long sequenceNumberToAcknowledge) {
		// Reading the field without the lock is the fast path once a listener is set; the null
		// case is checked again under the lock.
		EventAcknowledgmentListener eventSender = this.eventSender;
		if (eventSender == null) {
			synchronized (fieldsLock) {
				eventSender = this.eventSender;
				if (eventSender == null) {
					// Only the highest number is kept, e.g. acknowledging 7 then 5 leaves 7 to
					// pass on later.
					if ( sequenceNumberToAcknowledge > this.lastAckdSequenceNumber) {
						this.lastAckdSequenceNumber = sequenceNumberToAcknowledge;
					}
				}
			}
		}
		if (eventSender != null) {
			eventSender.acknowledgeEvents( sequenceNumberToAcknowledge);
		}
	}

	private static final EventAcknowledgmentListener NULL_LISTENER = new EventAcknowledgmentListener() {
		public void acknowledgeEvents(long sequenceNumber) {
			// Do nothing
		}
	};
	
	/**
	 * 
	 * @return An acknowledgment listener that does nothing.
	 */
	public static EventAcknowledgmentListener getNullEventAcknowledgmentListener() {
		return NULL_LISTENER;
	}
}
