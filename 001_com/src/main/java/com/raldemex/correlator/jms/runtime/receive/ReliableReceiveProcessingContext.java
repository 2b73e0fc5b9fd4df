package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.generictransport.EventAcknowledgmentListener;
import com.raldemex.correlator.generictransport.EventReceiver;
import com.raldemex.correlator.generictransport.InputBridgeInfo;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

class ReliableReceiveProcessingContext implements EventAcknowledgmentListener {

	private final static Logger LOGGER = Logger.getLogger(ReliableReceiveProcessingContext.class);

	public boolean isDupDetectionEnabled() {
		return dupDetectionDomainId != null;

	}

	public String getDupDetectionDomainId() {
		return dupDetectionDomainId;
	}

	private final String dupDetectionDomainId;
	private final String bridgeId;
	private final String receiverId;

	/** 
	 * Get the bridge-id. 
	 */
	public String getBridgeId() {
		return bridgeId;
	}
	
	/** 
	 * Get the receiver-id. 
	 */
	public String getReceiverId() {
		return receiverId;
	}

	/** Must only be accessed from the processor thread. */
	private final ProcessorContext processorContext = new ProcessorContext();

	/** 
	 * Must only be accessed from the processor thread, to avoid 
	 * synchronization overhead. 
	 * 
	 */
	public final ProcessorContext getProcessorContext() {
		assert (Thread.currentThread().getName().contains("Processor"));
		return processorContext;
	}

	/** Build a context with the specified processorHolder and bridge info. */
	public ReliableReceiveProcessingContext(ReliableReceiveDatabaseController.ReliableReceiveProcessorHolder reliableReceiveProcessorHolder, JmsReceiver receiverConfig, InputBridgeInfo inputBridgeInfo) {
		assert ((inputBridgeInfo != null) && (reliableReceiveProcessorHolder != null));
		this.inputBridgeInfo = inputBridgeInfo;
		this.reliableReceiveProcessorHolder = reliableReceiveProcessorHolder;
		// An empty or null domain id disables duplicate detection.
		this.dupDetectionDomainId = StringUtil.isEmptyString(receiverConfig.getDupDetectionDomainId()) ? null : receiverConfig.getDupDetectionDomainId();
		this.bridgeId = inputBridgeInfo.bridgeId;
		this.receiverId = receiverConfig.getReceiverId();
		
		//Mark already acknowledged events.
		acknowledgeEvents(inputBridgeInfo.getLastAcknowledgedSequenceNumber());
	}

	private final InputBridgeInfo inputBridgeInfo;

	private final ReliableReceiveDatabaseController.ReliableReceiveProcessorHolder reliableReceiveProcessorHolder;

	@Override
	/* Call back from correlator. */
	public void acknowledgeEvents(long eventOrdinal) {
		// Ordinal 0 means nothing acknowledged and is ignored; it is also the field's initial
		// value.
		if(eventOrdinal == 0)
		    return;
		synchronized (lastAcknowledgedEventOrdinalLock) {
			// Acknowledgements only move forward; older or repeated ordinals return without
			// notifying the processor.
			if (eventOrdinal <= lastAcknowledgedEventOrdinal)
				return;
			lastAcknowledgedEventOrdinal = eventOrdinal;
		}
		
		// The processor is notified outside the lock so the callback can't block other
		// acknowledgements.
		reliableReceiveProcessorHolder.processor.onEventsAcknowledged(this);
	}

	private volatile long lastAcknowledgedEventOrdinal = 0;
	private Object lastAcknowledgedEventOrdinalLock = new Object() {
	};

	/** To enable processing thread to get the latest seq that was acknowledged. */
	public long getLastAcknowledgedEventOrdinal() {
		return lastAcknowledgedEventOrdinal;
	}

	public ReliableReceiveDatabaseController.ReliableReceiveProcessorHolder getProcessorHolder() {
		return reliableReceiveProcessorHolder;
	}
	
	public DupDetectorStats getDupDetectorStats() {
		return reliableReceiveProcessorHolder.processor.getDupDetectorStats();
	}

	class ProcessorContext {
		/** 
		 * Event ordinals waiting to be acknowledged; only accessed on the 
		 * processing thread.
		 * 
		 * INVARIANT : This has to be a sorted list.
		 */

		private List<Long> waitingToBeAcknowledged = new ArrayList<Long>(2000);

		/** To be accessed only from processing thread */
		void addWaitingToBeAcknowledged(long eventOrdinal) {
			assert (Thread.currentThread().getName().contains("Processor"));
			waitingToBeAcknowledged.add(Long.valueOf(eventOrdinal));
		}
		
		/** To be accessed only from processing thread */
		boolean isWaitingToBeAcknowledgedQueueEmpty() {
			assert (Thread.currentThread().getName().contains("Processor"));
			if(LOGGER.debugEnabled()) {
				if(!waitingToBeAcknowledged.isEmpty())
					LOGGER.debug("isWaitingToBeAcknowledgedQueueEmpty: Sequence numbers waiting to be acknowledged: " + waitingToBeAcknowledged);
			}
			return waitingToBeAcknowledged.isEmpty();
		}

		/** 
		 * To be accessed only from processing thread 
		 * 
		 * Returns a view of the leading acknowledged part of the waiting list.
		 */
		List<Long> getAcknowledgedEventOrdinalSubList() {
			assert (Thread.currentThread().getName().contains("Processor"));
			long ackd = getLastAcknowledgedEventOrdinal();
			if (LOGGER.debugEnabled())
				LOGGER.debug("Processing acknowledgement: " + ackd);
			
			// Relies on the list being sorted: counts the leading ordinals up to the last
			// acknowledged one, stopping at the first larger one.
			int removeToIndex = 0;
			for (Long ordinal : waitingToBeAcknowledged) {
				if (ordinal > ackd)
					break;
				removeToIndex++;
			}
			
			// The sublist is a view backed by the list, so clearing it removes those ordinals from
			// waitingToBeAcknowledged.
			return waitingToBeAcknowledged.subList(0, removeToIndex);
		}
		

		EventReceiver getInputBridge() {
			return inputBridgeInfo.inputBridge;
		}

		/**
		 * Callback for when the waitingToBeAcknowledged queue is empty; only 
		 * accessed on the processing thread.
		 */

		private Runnable onWaitingToBeAcknowledgedQueueEmptyCallback;

		void setOnWaitingToBeAcknowledgedQueueEmptyCallback(Runnable onWaitingToBeAcknowledgedQueueEmptyCallback) {
			this.onWaitingToBeAcknowledgedQueueEmptyCallback = onWaitingToBeAcknowledgedQueueEmptyCallback;
		}

		Runnable getOnWaitingToBeAcknowledgedQueueEmptyCallback() {
			return onWaitingToBeAcknowledgedQueueEmptyCallback;
		}

	}

	/** For unit tests only */
	ReliableReceiveProcessor test_getProcessor() {
		return reliableReceiveProcessorHolder.processor;
	}

	/** For unit tests only */
	List<Long> test_getWaitingToBeAcknowledged() {
		return processorContext.waitingToBeAcknowledged;
	}

	@Override
	public String toString() {
		return "ReliableReceiveProcessingContext<" + receiverId + ", " + bridgeId + ">";
	}

}
