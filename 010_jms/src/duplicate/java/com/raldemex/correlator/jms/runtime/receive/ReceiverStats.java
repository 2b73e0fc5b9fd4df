/*
 * Collects counters for one JMS receiver and folds them into its parent connection's stats on each
 * poll. Receiving code updates the volatile fields and the error counter, and poll adds them into
 * the connection and global totals. Detailed status lines are built only when enabled. Once
 * cleanup has run, poll adds nothing more, because cleanup has already handed the final received
 * count to the global stats.
 */
package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsReceiverSettings;
import com.raldemex.correlator.jms.runtime.connect.ConnectionStats;
import com.raldemex.correlator.jms.runtime.interfaces.AbstractStats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics for a single JMS receiver, reported to its parent connection.
 */
public class ReceiverStats extends AbstractStats<ConnectionStats /* the immediate connection we belong to */> {
	private final boolean statusEnabled, flowControlEnabled;
	private long lastMessagesReceived;
	private volatile DupDetectorStats dupDetectorStats;
	
	public ReceiverStats(ConnectionStats parent, JmsReceiver config) {
		super(parent, "JMSReceiver "+config.getReceiverId());
		// Both flags are false unless the receiver settings are a JmsReceiverSettings instance.
		this.statusEnabled =  config.getReceiverSettings() instanceof JmsReceiverSettings
								&& ((JmsReceiverSettings)config.getReceiverSettings()).getLogDetailedStatus();
		this.flowControlEnabled = config.getReceiverSettings() instanceof JmsReceiverSettings
								&& ((JmsReceiverSettings)config.getReceiverSettings()).getReceiverFlowControl();
	}
	
	public void setDupDetectorStats(DupDetectorStats stats) {
		this.dupDetectorStats = stats;
	}
	
	final AtomicLong messageReceiveErrors=new AtomicLong();
	public volatile long messagesReceived;
	public volatile long messagesRedelivered;
	public volatile long maxDeliveryDelayMillis;

	public volatile long receiverFlowControlReceived, receiverFlowControlLimit;
	
	public void incrementMessageReceiveErrors() {
		messageReceiveErrors.incrementAndGet();
	}

	private volatile boolean cleanupCalled=false;

	@Override
	protected void poll(ConnectionStats parent, long periodMillis) {
		// After cleanup the count has already been reported as coming from a shut-down receiver,
		// so adding it here again would count it twice.
		if (cleanupCalled) return;
		
		// Reads the volatile count once, so the totals, the rate and the stored baseline all use
		// the same value.
		final long messagesReceived = this.messagesReceived;
		
		parent.numberReceivers++;
		parent.getGlobalStats().totalMessagesReceived += messagesReceived;
		parent.getGlobalStats().receivedRedeliveries += this.messagesRedelivered;
		if (maxDeliveryDelayMillis > parent.getGlobalStats().maxDeliveryDelayMillis) parent.getGlobalStats().maxDeliveryDelayMillis = maxDeliveryDelayMillis;
		
		// Flow-control window is the limit minus the messages received, e.g. a limit of 1000 with
		// 600 received leaves 400.
		long receiverFlowControlWindow = receiverFlowControlLimit-receiverFlowControlReceived;
		if (flowControlEnabled) parent.getGlobalStats().reportReceiverFlowControlWindow(receiverFlowControlWindow);
		
		if (statusEnabled) {
			String dupDetectorStatus = "";
			if (dupDetectorStats!=null) {
				dupDetectorStatus = format("rDupsDet=%,d perSourceDupIds=%,d timeExpiryDupIds=%,d", dupDetectorStats.duplicatesDetected, dupDetectorStats.perSourceDupIds, dupDetectorStats.timeExpiryDupIds);
			}
			// The rate is messages per second since the last poll, e.g. 500 new messages over a
			// 2000 ms period gives 1000*500/2000 = 250.
			parent.addChildStatusMessage(format("%s: rx=%,d rRate=%,d rWindow=%,d rRedel=%,d rMaxDeliverySecs=%,.1f msgErrors=%,d %s",
				identifier, messagesReceived, 1000*(messagesReceived-lastMessagesReceived)/periodMillis, 
				flowControlEnabled?receiverFlowControlWindow:-1, // negative number means feature disabled
				messagesRedelivered, maxDeliveryDelayMillis/(float)1000, messageReceiveErrors.get(), dupDetectorStatus));
		}
		if (dupDetectorStats!=null) parent.addChildReliableReceiveProcessorStats(dupDetectorStats);
		
		// Becomes the baseline for the next poll's rate.
		lastMessagesReceived = messagesReceived;
	}

	/** Should be called when the receiver is shut down. */
	public void cleanup() {
		this.cleanupCalled = true;
		
		setDupDetectorStats(dupDetectorStats);
		getParentStats().getGlobalStats().reportMessagesReceivedFromShutdownReceiver(messagesReceived);
		// Zeroed so the count handed over above is not reported again.
		messagesReceived=0;
	}
	
}
