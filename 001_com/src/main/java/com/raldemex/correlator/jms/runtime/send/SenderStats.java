/*
 * Gathers one JMS sender's periodic statistics into its connection's stats. Each poll reads the
 * outstanding-event count from an optional status reporter and snapshots the sent counter. It then
 * adds the sender count, sent messages and outstanding events to the parent's totals. It may also
 * add a per-sender status line with the send rate. After cleanup, polls add nothing, and the final
 * sent count goes to the global stats once.
 */
package com.raldemex.correlator.jms.runtime.send;

import com.raldemex.correlator.generictransport.StatusReportingSenderBridge;
import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.correlator.jms.config.JmsSenderSettings;
import com.raldemex.correlator.jms.runtime.connect.ConnectionStats;
import com.raldemex.correlator.jms.runtime.interfaces.AbstractStats;

public class SenderStats extends AbstractStats<ConnectionStats> {
	private final boolean statusEnabled;
	
	public SenderStats(ConnectionStats parent, JmsSender config) {
		super(parent, "JMSSender   "+config.getSenderId());
		// True only when the settings are JmsSenderSettings and detailed status logging is turned
		// on; otherwise no per-sender line is added.
		statusEnabled = config.getSenderSettings() instanceof JmsSenderSettings
				&& config.getSenderSettings().getLogDetailedStatus();
	}
	
	private long lastMessagesSent;
	
	public volatile long messageSendErrors;
	
	public volatile long messagesSent;
	private StatusReportingSenderBridge statusReporter;

	public void setStatusReporter(StatusReportingSenderBridge statusReporter) {
		synchronized (statusReporterLock) {
			this.statusReporter = statusReporter;
		}
	}
	
	/**
	 * Guards statusReporter so that poll never reads the reporter while cleanup or the setter is
	 * replacing it.
	 */
	private Object statusReporterLock=new Object() {};
	private volatile boolean cleanupCalled;
	
	@Override
	protected void poll(ConnectionStats parent, long periodMillis) {
		long outstanding = 0;
		synchronized (statusReporterLock) {
			if (statusReporter != null) {
				outstanding = statusReporter.getOutstandingEvents();
			}
		}	
		
		long messagesSent = this.messagesSent; // take a copy to avoid races
		// Once cleanup has started, this sender is no longer counted in the parent's totals.
		if (cleanupCalled) return;
		
		parent.numberSenders++;
		parent.getGlobalStats().totalMessagesSent += messagesSent;
		parent.getGlobalStats().sentOutstandingEvents += outstanding;
		if (statusEnabled) {
			// The rate is messages per second over the poll period; for example, 500 new messages
			// in 2000 ms gives 1000*500/2000 = 250, using integer division.
			parent.addChildStatusMessage(format("%s: tx=%,d sRate=%,d sOutst=%,d msgErrors=%,d", 
					identifier,
					messagesSent,
					(1000*(messagesSent-lastMessagesSent))/periodMillis,
					outstanding,
					messageSendErrors));				
		}
		// Updated only on polls that got past the cleanup check, so the next rate is measured from
		// this snapshot.
		lastMessagesSent = messagesSent;
	}
	
	public void cleanup() {
		// Set before the reporter is cleared and the total is handed over, so a concurrent poll
		// returns early.
		cleanupCalled = true;
		 // Shutting down - null this here in a thread-safe way
		synchronized (statusReporterLock) {
			statusReporter = null;
		}
		
		// hand the final total over to the global stats so it is kept after this sender is gone
		getParentStats().getGlobalStats().reportMessagesSentFromShutdownSender(messagesSent);
		messagesSent = 0;

	}
}
