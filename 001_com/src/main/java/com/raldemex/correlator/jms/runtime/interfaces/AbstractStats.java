package com.raldemex.correlator.jms.runtime.interfaces;

import com.raldemex.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base for periodic statistics; each instance may reference a parent stats object whose
 * accumulators are read on every poll.
 */
public abstract class AbstractStats<P extends AbstractStats<?>> {
	protected final String identifier;
	private final TimeHelper time = TimeHelper.getInstance();
	private final P parentStats;
	private long lastPollTime;

	public AbstractStats(final P parent, final String identifier) {
		this.identifier = identifier;
		this.parentStats = parent;
		// Seeds the poll clock so the first period runs from construction rather than from the
		// epoch.
		this.lastPollTime = time.currentTimeMillis();
	}

	protected P getParentStats() {
		return parentStats;
	}

	/**
	 * Messages to be displayed under the Stats log line
	 * for this child.
	 * 
	 * These need to be cleared on each log interval.
	 */
	protected final List<String> childStatusMessages = new ArrayList<String>();
	/**
	 * Adds a message to be displayed under the Stats log line
	 * for this child.
	 */
	public void addChildStatusMessage(String statusMessage) {
		this.childStatusMessages.add(statusMessage);
	}
	
	/** You should not be overriding this, but perhap the poll(P, long) method */
	public final void poll() {
		final long now = time.currentTimeMillis();
		long period = now - this.lastPollTime;
		// Two polls in the same millisecond would give a zero period; MAX_VALUE makes any
		// per-period rate round to zero instead of dividing by zero.
		if (period==0) period = Long.MAX_VALUE; // avoid /0 problems
		this.lastPollTime = now;
		poll(parentStats, period);
		// Messages are cleared only after the subclass poll has had the chance to print them, so
		// each message appears in exactly one interval.
		childStatusMessages.clear();
	}
	
	/**
	 * Subclass implementors:<br/>
	 * Implement this instead of the final {@link #poll()} method, then get
	 * your re-usable statistics from the pollPeriod given.
	 * @param parentStats Use to get the value accumulators for the
	 * 	values you wish to output.
	 * @param pollPeriod The time frame over which this poll period
	 * 	refers to, that is, the rate of values accumulated should be
	 * 	output as an x-per-period value (typically seconds). It will
	 * 	never be zero but {@link Long#MAX_VALUE} instead (a zero
	 * 	time-frame will cause division by zero errors).
	 */
	protected abstract void poll(final P parentStats, final long pollPeriod);

	/**
	 * A common-locale reusable string formatter
	 * @param format		
	 * @param args
	 * @see {@link String#format(String, Object...)}
	 */
	protected static String format(final String format, final Object... args) {
		// A null locale means no localization is applied, so numbers are formatted the same
		// regardless of the default locale.
		return String.format((Locale)null, format, args);
	}
}
