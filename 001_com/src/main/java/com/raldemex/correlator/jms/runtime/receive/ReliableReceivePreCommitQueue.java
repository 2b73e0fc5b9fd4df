package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.runtime.interfaces.db.ReceivedEventInfo;
import com.raldemex.util.ObjectPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Not threadsafe; it's the user's responsibility to use it on the correct 
 * thread.
 *
 */
public class ReliableReceivePreCommitQueue {
	private final ReliableReceiveProcessor processor;

	public ReliableReceivePreCommitQueue(ReliableReceiveProcessor processor) {
		this.processor = processor;
	}

	/** 
	 * Events waiting to be committed; must only be accessed on the receive 
	 * database thread.
	 */
	private final List<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>> waitingToBeCommitted = new ArrayList<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>>(2000);

	/**
	 * the first ordinal in waitingToBeCommitted that will be committed later; or
	 * -1 if the queue is empty.
	 */
	private long firstWaitingToBeCommitted = -1;

	/**
	 * Add an event to waitingToBeCommitted - must only be called from the
	 * receive database thread.
	 * 
	 * @return The new size of the waitingToBeCommitted list.
	 */
	private int add(ReliableReceiveProcessingContext context, ReceivedEventInfo event) {
		// Callers must be on the receive database thread; the name check runs only with assertions
		// enabled.
		assert (Thread.currentThread().getName().contains("JMSReliableReceiveDatabase"));
		// Any value of 0 or below, including the -1 empty marker, is treated as empty, so the
		// first event added sets the batch start ordinal.
		if (firstWaitingToBeCommitted <= 0)
			firstWaitingToBeCommitted = event.eventOrdinal;
		waitingToBeCommitted.add(new ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>(context, event));
		return waitingToBeCommitted.size();
	}

	/**
	 * Adds an event to precommit queue and commits the entire precommit batch if
	 * it is time to do so - must only be called from the receive database
	 * thread.
	 * 
	 * @param context
	 * @param event
	 * @return true if the precommit batch was committed
	 * @see #addWaitingToBeCommitted(ReliableReceiveProcessingContext, ReceivedEventInfo)
	 */
	boolean addRecovered(ReliableReceiveProcessingContext context, ReceivedEventInfo event) {
		// During recovery a commit is forced after every 200 events added, using the latest
		// event's ordinal as committed.
		if ((add(context, event) % 200) == 0) {
			onCommitComplete(event.eventOrdinal);
			return true;
		}
		return false;
	}

	/**
	 * Just adds an event to precommit queue but does not commit the entire
	 * precommit batch - must only be called from the receive database
	 * thread.
	 * 
	 * @param context
	 * @param event
	 */
	void addWaitingToBeCommitted(ReliableReceiveProcessingContext context, ReceivedEventInfo event) {
		add(context, event);
	}

	/** onEventsCommitted will call into the appropriate processor. */
	void onCommitComplete(long committedEventOrdinal) {
		assert (Thread.currentThread().getName().contains("JMSReliableReceiveDatabase"));
		assert (firstWaitingToBeCommitted == -1) == waitingToBeCommitted.isEmpty();

		// Only commits when the committed ordinal covers the first waiting event; the whole list
		// is then handed on, assuming later entries are also covered.
		if ((firstWaitingToBeCommitted <= committedEventOrdinal) && firstWaitingToBeCommitted > 0) {

			assert waitingToBeCommitted.get(waitingToBeCommitted.size() - 1).object2.eventOrdinal <= committedEventOrdinal;

			processor.onEventsCommitted(waitingToBeCommitted);
			// Cleared after the hand-off, so the processor must not keep the list it was given.
			waitingToBeCommitted.clear();
			firstWaitingToBeCommitted = -1;
		}
		assert (firstWaitingToBeCommitted == -1) == waitingToBeCommitted.isEmpty();
	}

}
