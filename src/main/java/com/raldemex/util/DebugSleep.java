package com.raldemex.util;

/**
 * Delays used to widen timing windows when reproducing problems. Each delay point has an id,
 * and it sleeps only when the system property of that name is "true"
 * (e.g. <code>-DAP_PSC96288=true</code>); otherwise it does nothing.
 */
public class DebugSleep {
	private static final Logger LOGGER = Logger.getLogger(DebugSleep.class);

	private DebugSleep() {}

	/**
	 * Sleep for the given time if the system property named id is "true".
	 * An interrupt ends the sleep and leaves the interrupt flag set.
	 */
	public static void DEBUG_SLEEP(String id, int millis) {
		// Boolean.getBoolean matches "true" ignoring case; any other value, or no property, skips
		// both the log line and the sleep.
		if (!Boolean.getBoolean(id)) return;
		LOGGER.info("Debug sleep "+id+" for "+millis+" ms");
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees the interrupt.
			Thread.currentThread().interrupt();
		}
	}
}
