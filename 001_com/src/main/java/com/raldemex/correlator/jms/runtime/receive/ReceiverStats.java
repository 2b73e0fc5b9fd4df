package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsReceiverSettings;
import com.raldemex.correlator.jms.runtime.connect.ConnectionStats;
import com.raldemex.correlator.jms.runtime.interfaces.AbstractStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-receiver statistics; poll folds these into the parent connection and global totals on each
 * status period.
 */
public class ReceiverStats extends AbstractStats<ConnectionStats> {
	private final boolean statusEnabled;
	private final boolean flowControlEnabled;

	private long lastMessagesReceived;

	/** Duplicate detector stats, or null if none have been set */
	private volatile DupDetectorStats dupDetectorStats;
	public void setDupDetectorStats(DupDetectorStats stats) {
		this.dupDetectorStats = stats;
	}

	public ReceiverStats(ConnectionStats connectionStats, JmsReceiver config) {
		super(connectionStats, "JMSReceiver "+config.getReceiverId());
		statusEnabled = (config.getReceiverSettings() instanceof JmsReceiverSettings && config.getReceiverSettings().getLogDetailedStatus());
		flowControlEnabled = (config.getReceiverSettings() instanceof JmsReceiverSettings && config.getReceiverSettings().getReceiverFlowControl());
	}


	/** The number of messages received by this receiver */
	public volatile long messagesReceived;
	
	/** The number of messages received which were JMS-redeliveries */
	public volatile long messagesRedelivered;
	/** Max delivery delay in milliseconds */
	public volatile long maxDeliveryDelayMillis;
	public volatile long receiverFlowControlReceived;
	public volatile long receiverFlowControlLimit;
	
	final AtomicLong messageReceiveErrors = new AtomicLong(); 
	public void incrementMessageReceiveErrors() { messageReceiveErrors.incrementAndGet(); }
	
	/** Once cleanup has been called, we should not lie about this receiver's stats any more, because some of 
	 * them may have been moved elsewhere (e.g. messagesReceived) */
	private volatile boolean cleanupCalled = false;
	
	@Override
	protected void poll(ConnectionStats parent, long periodMillis) {
		if (cleanupCalled) return;
		// Read the volatile once so the global total, the rate and lastMessagesReceived all use
		// the same value.
		long messagesReceived = this.messagesReceived; // our fields should only be accessed once by the same thread
		++parent.numberReceivers;
		parent.getGlobalStats().totalMessagesReceived += messagesReceived;
		parent.getGlobalStats().receivedRedeliveries += messagesRedelivered;
		if (maxDeliveryDelayMillis>parent.getGlobalStats().maxDeliveryDelayMillis)
			parent.getGlobalStats().maxDeliveryDelayMillis = maxDeliveryDelayMillis;
		
		
		// Remaining window is the limit minus messages received against it; reported only when
		// flow control is on, else -1 in the status line.
		long receiverFlowControlWindow = receiverFlowControlLimit-receiverFlowControlReceived;
		if (flowControlEnabled) {
			parent.getGlobalStats().reportReceiverFlowControlWindow(receiverFlowControlWindow);
		}
		
		if (this.statusEnabled) {
			String dupDetectorStatus = "";
			if (dupDetectorStats != null) {
				dupDetectorStatus = format("rDupsDet=%,d perSourceDupIds=%,d timeExpiryDupIds=%,d",
					dupDetectorStats.duplicatesDetected, dupDetectorStats.perSourceDupIds, dupDetectorStats.timeExpiryDupIds);
			}
			
			// The rate is messages since the last poll scaled to per second: 500 messages over
			// 2000ms gives 250; periodMillis must not be 0.
			parent.addChildStatusMessage(format("%s: rx=%,d rRate=%,d rWindow=%,d rRedel=%,d rMaxDeliverySecs=%,.1f msgErrors=%,d %s maxMsgKB=%,d",
					identifier,
					messagesReceived,
					1000*(messagesReceived-lastMessagesReceived)/periodMillis,
					flowControlEnabled ? receiverFlowControlWindow : -1,
					this.messagesRedelivered,
					this.maxDeliveryDelayMillis/1000f,
					this.messageReceiveErrors.get(),
					dupDetectorStatus,
					maxMsgKB));
		}
		
		if (dupDetectorStats != null) parent.addChildReliableReceiveProcessorStats(dupDetectorStats);
		lastMessagesReceived=messagesReceived;
	}
	/** Size in KB of max message received */
	public volatile long maxMsgKB;
	public void cleanup() {
		// set first so that poll stops reporting this receiver's stats
		cleanupCalled = true;
		
		// After cleanupCalled is set, the received count moves into the global shutdown total and
		// is zeroed so it isn't counted twice.
		setDupDetectorStats(dupDetectorStats);
		getParentStats().getGlobalStats().reportMessagesReceivedFromShutdownReceiver(messagesReceived);
		messagesReceived = 0;
		maxMsgKB = 0;
	}

}
