/*
 * Duplicate-detection counters that DupDetector updates; volatile, so other threads read current
 * values.
 */
package com.raldemex.correlator.jms.runtime.receive;

public class DupDetectorStats {
	public volatile long duplicatesDetected;
	public volatile long timeExpiryDupIds;
	public volatile long perSourceDupIds;
}
