/*
 * Keeps counters for one JMS connection and adds them into the global stats on each poll. The
 * sender and receiver counts are zeroed after each poll, so each poll adds only what was counted
 * since the one before.
 */
package com.raldemex.correlator.jms.runtime.connect;

import com.raldemex.correlator.jms.config.JmsConnection;
import com.raldemex.correlator.jms.runtime.GlobalStats;
import com.raldemex.correlator.jms.runtime.interfaces.AbstractStats;
import com.raldemex.correlator.jms.runtime.receive.DupDetectorStats;

public class ConnectionStats extends AbstractStats<GlobalStats> {

	public int numberReceivers;

	public int numberSenders;
	
	public volatile int connectionErrors;

	public volatile int sessionsCreated;
	
	public ConnectionStats(GlobalStats parent, JmsConnection config) {
		super(parent, "JMSConnection "+config.getConnectionId());
	}

	/**
	 * Passes the processor stats straight to the global stats; this object keeps no copy.
	 */
	public void addChildReliableReceiveProcessorStats(DupDetectorStats processorStats) {
		getParentStats().addChildReliableReceiveProcessorStats(processorStats);
	}
	
	public GlobalStats getGlobalStats() {
		return getParentStats();
	}
	
	@Override
	protected void poll(GlobalStats parent, long periodMillis) {
		parent.numberReceivers += numberReceivers;
		parent.numberSenders += numberSenders;
		parent.connectionErrors += connectionErrors;
		// The connection summary line and the indented child lines are added only when at least
		// one child message was collected.
		if (childStatusMessages.size()>0) {
			parent.addChildStatusMessage(format("    %s: s=%d r=%d connErr=%,d sessionsCreated=%,d", identifier, numberSenders, numberReceivers, connectionErrors, sessionsCreated));
			for (String s : childStatusMessages)
				parent.addChildStatusMessage("      "+s);
		}

		numberSenders=0;
		numberReceivers=0;
	}

}
