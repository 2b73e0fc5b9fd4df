/*
 * Collects JMS sender and receiver counters reported between polls. Each poll formats them into
 * one status line, followed by the child status lines, then zeroes most counters for the next
 * period. Message rates are per second, taken from the change since the previous poll.
 * Duplicate-detector figures are summed over the processors registered during the period.
 * getStatusMessages triggers a poll and returns the list that poll filled.
 */
package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.jms.runtime.interfaces.AbstractStats;
import com.raldemex.correlator.jms.runtime.receive.DupDetectorStats;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class GlobalStats extends AbstractStats<AbstractStats<?>> {

	private MemoryMXBean memoryBean; 
	public GlobalStats() {
		super(null, "Correlator-JMS");
	}
	/**
	 * Callers write these public counters during a period; poll zeroes all of them except
	 * maxDeliveryDelayMillis, which it leaves as it is.
	 */
	public int numberSenders;
	public int numberReceivers;
	public long totalMessagesSent;
	private long lastMessagesSent;
	public long sentOutstandingEvents;
	public long totalMessagesReceived;
	private long lastMessagesReceived;
	public long receivedRedeliveries;
	public int connectionErrors;
	public long maxDeliveryDelayMillis;
	
	public void reportReceiverFlowControlWindow(long window) {
		// -1 means no window has been reported yet; the first report turns it into 0, then
		// positive windows are summed and others are ignored. poll resets it to 0, not -1.
		if (receiverFlowControlWindow==-1) receiverFlowControlWindow=0;
		if (window > 0) receiverFlowControlWindow += window;
	}
	private long receiverFlowControlWindow = -1;

	private final Set<DupDetectorStats> processors = new HashSet<DupDetectorStats>();
	public void addChildReliableReceiveProcessorStats(DupDetectorStats processorStats) {
		processors.add(processorStats);
	}
	
	/**
	 * Running sums that poll never resets, so their full value is added to each period's totals.
	 */
	private final AtomicLong messagesReceivedFromShutdownReceivers = new AtomicLong();
	public void reportMessagesReceivedFromShutdownReceiver(long total) {
		messagesReceivedFromShutdownReceivers.addAndGet(total);
	}
	private final AtomicLong messagesSentFromShutdownSenders = new AtomicLong();

	public void reportMessagesSentFromShutdownSender(long total) {
		messagesSentFromShutdownSenders.addAndGet(total);
	}
	
	/* read without holding a lock; when false the status line reports that the application is not yet initialized */
	volatile boolean enableSendingEventsToCorrelator;

	private static final String FORMAT = "JMS Status: s=%,d tx=%,d sRate=%,d sOutst=%,d r=%,d rx=%,d rRate=%,d rWindow=%,d rRedel=%,d rMaxDeliverySecs=%,.1f rDupsDet=%,d rDupIds=%,d connErr=%,d jvmMB=%,d%s";
	
	@Override
	protected void poll(AbstractStats<?> parent, long periodMillis) {
		
		DupDetectorStats aggregateDupStats = new DupDetectorStats(); 
		// The set is cleared at the end of poll, so processors must register again each period to
		// be counted.
		for (DupDetectorStats ps : processors) {
			aggregateDupStats.duplicatesDetected += ps.duplicatesDetected;
			aggregateDupStats.perSourceDupIds += ps.perSourceDupIds;
			aggregateDupStats.timeExpiryDupIds += ps.timeExpiryDupIds;
		}
		
		totalMessagesReceived += messagesReceivedFromShutdownReceivers.get();
		totalMessagesSent += messagesSentFromShutdownSenders.get();
		
		// Rates are per second: 5,000 sent now and 3,000 at the last poll over 2,000 ms gives
		// 1000*2000/2000 = 1,000. Delivery delay is shown in seconds with one decimal.
		String statusMessage = format(FORMAT, 
				numberSenders, 
				totalMessagesSent, 
				1000L * (totalMessagesSent - lastMessagesSent)/periodMillis, 
				sentOutstandingEvents, 
				numberReceivers, 
				totalMessagesReceived, 
				1000L * (totalMessagesReceived - lastMessagesReceived)/periodMillis, 
				receiverFlowControlWindow,
				receivedRedeliveries,
				maxDeliveryDelayMillis/1000.0f,
				aggregateDupStats.duplicatesDetected, 
				aggregateDupStats.perSourceDupIds+aggregateDupStats.timeExpiryDupIds, 
				connectionErrors, 
				getJvmFreeMemory()/1024/1024,
				enableSendingEventsToCorrelator ? "" : " <waiting for onApplicationInitialized>");
				
		statusMessages.clear();
		statusMessages.add(statusMessage);
		statusMessages.addAll(childStatusMessages);
		
		numberReceivers=0;
		numberSenders=0;
		sentOutstandingEvents=0;
		connectionErrors=0;
		// The totals become the baseline for the next rate and are then zeroed.
		lastMessagesSent=totalMessagesSent;
		totalMessagesSent=0;
		lastMessagesReceived=totalMessagesReceived;
		totalMessagesReceived=0;
	
		receivedRedeliveries=0;
		receiverFlowControlWindow=0;
		
		processors.clear();
	}

	/**
	 * The same list is returned each time and is refilled by the next poll.
	 */
	private List<String> statusMessages = new ArrayList<String>();
	/** Can be called by a different thread. Not thread safe, must be called slowly. */
	public List<String> getStatusMessages() {
		poll();
		return statusMessages;
	}

	/** Returns the heap plus non-heap memory currently in use, in bytes. */
	protected long getJvmFreeMemory() {
		if(memoryBean==null) memoryBean = ManagementFactory.getMemoryMXBean();
		// Returns used heap plus used non-heap bytes; the status line divides by 1024 twice to
		// show megabytes.
		return memoryBean.getHeapMemoryUsage().getUsed()+memoryBean.getNonHeapMemoryUsage().getUsed();
	}

}
