package com.raldemex.correlator.generictransport;

/**
 * Lets callers ask a sender bridge how much work is still in flight.
 */
public interface StatusReportingSenderBridge {

	/**
	 * Get the number of outstanding events.
	 */
	long getOutstandingEvents();

}
