package com.raldemex.correlator.jms.runtime.send;

import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.correlator.jms.config.JmsSenderSettings;
import com.raldemex.correlator.jms.runtime.JmsController;
import com.raldemex.correlator.jms.runtime.MeanAggregator;
import com.raldemex.util.Logger;
import com.raldemex.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Logs performance breakdown on a per-sender basis. */
public class SenderPerformance {
	private static final Logger LOGGER = Logger.getLogger(SenderPerformance.class);
	
	private final TimeHelper time = TimeHelper.getInstance();
	private final long logPeriodNanos;
	private boolean firstBatch = true;
	
	/** All time items have a corresponding Item. */
	private enum Items {MAPPING(false), SENDING(false), JMS_COMMIT(true), WAITING(true), BATCHING(true), TOTAL(true);
		public boolean perBatch;
		Items(boolean perBatch) { this.perBatch=perBatch; }
	}
	
	private final long[] startTime = new long[Items.values().length];
	private final MeanAggregator[] aggregator = new MeanAggregator[Items.values().length];
	private MeanAggregator batchSize = new MeanAggregator();

	public SenderPerformance(JmsSender config) {
		assert config.getSenderSettings() instanceof JmsSenderSettings;
		assert config.getSenderSettings().getLogPerformanceBreakdown();
		
		// Seconds to nanoseconds with long arithmetic, so 60 secs gives 60,000,000,000 without int
		// overflow.
		logPeriodNanos = config.getSenderSettings().getLogPerformanceBreakdownIntervalSecs() * 1000L * 1000L * 1000L;
		for (int i = 0; i < Items.values().length; i++) {
			aggregator[i] = new MeanAggregator();
		}
	}

	private void done(Items item) {
		// A zero start time means start was not called for this item since the last done.
		assert startTime[item.ordinal()] > 0;
		aggregator[item.ordinal()].add(time.nanoTime() - startTime[item.ordinal()]);
		// The assignment sits inside an assert, so the slot is cleared only when assertions are
		// enabled; with them off the stale start time stays and the assert above never runs.
		assert (startTime[item.ordinal()] = 0) == 0; // clear it
	}
	
	private void start(Items item) {
		startTime[item.ordinal()] = time.nanoTime();
	}

	/** Call before mapping an object for sending. */
	public void mappingStart() {
		start(Items.MAPPING);
	}
	/** Call after mapping an object for sending. */
	public void mappingDone() {
		done(Items.MAPPING);
	}

	/** Call immediately before each send. */
	public void sendStart() {
		start(Items.SENDING);
	}
	/** Call immediately after each send. */
	public void sendDone() {
		done(Items.SENDING);
	}
	/** Call immediately before each JMS send commit. */
	public void jmsCommitStart() {
		start(Items.JMS_COMMIT);
	}
	/** Call immediately after each JMS send commit. */
	public void jmsCommitDone() {
		done(Items.JMS_COMMIT);
	}
	/** Call immediately before waiting to receive a new message in a new batch that is initially empty. */
	public void batchingStart() {
		// having this in a different method than batchingGotFirstItem ensures we do a nanotime() before and after
		// receive blocks
		if (startTime[Items.TOTAL.ordinal()]==0) {
			// batchingStart deals with a special case for the first message in the batch (there's no previous message use for the total time)
			start(Items.WAITING);
			// TOTAL shares WAITING's timestamp so the batch period includes the time blocked
			// waiting for the first message.
			startTime[Items.TOTAL.ordinal()] = startTime[Items.WAITING.ordinal()]; // we want the start time to be really before the first message arrives
		}
	}

	/** Call immediately after receiving a new message if that was the first message in the batch.*/
	public void batchingGotFirstItem() {
		assert startTime[Items.BATCHING.ordinal()]==0 : "batchingGotFirstItem must be called only once per batch";
		assert startTime[Items.WAITING.ordinal()]!=0 : "batchingGotFirstItem must be called after batchingStart";
		
		done(Items.WAITING);
		start(Items.BATCHING);
	} 
	
	/** Call at end of each batch. */
	public void batchingDone(int eventsInBatch) {
		// An empty batch never started BATCHING, so there is nothing to time and it adds no sample
		// to the batch size statistics.
		if (eventsInBatch != 0) {
			done(Items.BATCHING);
			batchSize.add(eventsInBatch);
		} else {
			assert startTime[Items.BATCHING.ordinal()]==0 : "eventsInBatch==0 but batchingGotFirstItem was called";
		}
	}
	
	/**
	 * Logs the performance breakdown as date/time-prefixed message lines (if the log limit has been reached).
	 * @return the logged lines (not prefixed with date time), if the logging limit has been reached; null otherwise
	 */
	public List<String> maybeLog() {
		if (!LOGGER.infoEnabled()) return null;
		// Logs only once the summed batch durations reach the period, so the interval counts
		// measured batch time, not wall-clock time.
		if (aggregator[Items.TOTAL.ordinal()].getTotal() >= logPeriodNanos) {
			List<String> message = getLogMessage();
			// Prevent multiple lines getting mixed up if other threads/loggers log to the same output
			synchronized (JmsController.MULTI_LINE_STATUS_LOGGING_LOCK) {
				for (String line : message) LOGGER.info(line);
			}
			reset();
			// reset sets firstBatch to true; clearing it here keeps the next endBatch from
			// discarding a whole batch's figures.
			firstBatch = false;
			return message;
		}
		return null;
	}
	
	private void resetPerBatchFields() {
		// Collect the TOTAL time period (includes time spent committing to JMS)
		aggregator[Items.TOTAL.ordinal()].add(startTime[Items.TOTAL.ordinal()] > 0 ? (time.nanoTime() - startTime[Items.TOTAL.ordinal()]) : 0);
		startTime[Items.TOTAL.ordinal()] = 0;
	}
	
	private static final float NANOS_TO_SECS = 1E9F;
	
	/** Call at end of each batch, just before waiting for the next batch to start. */
	public void endBatch() {
		// The first batch after construction or reset is discarded, so its startup costs do not
		// skew the figures.
		if (firstBatch) { reset(); firstBatch = false; } else resetPerBatchFields();
	}
	
	/**
	 * @return a human readable version of the breakdown.
	 */
	List<String> getLogMessage() {
		List<String> result = new ArrayList<>();
		long periodNanos = aggregator[Items.TOTAL.ordinal()].getTotal();
		// Clamped to 1 ns so the rate and percentages below stay finite when nothing has been
		// recorded.
		if (periodNanos<=0) periodNanos=1; // avoid divide by zero
		
		result.add(format("Performance breakdown over %,.3f secs: throughput rate is %,.1f msg/sec; events=%,d; batches=%,d; batchSize min,mean,max = %,d, %,.1f, %,d", 
					periodNanos/NANOS_TO_SECS, 
					((float)batchSize.getTotal()) / (periodNanos/NANOS_TO_SECS), 
					batchSize.getTotal(), batchSize.getSamples(),
					batchSize.getMin(), batchSize.getMean(), batchSize.getMax()));
		String prefix = "    ";
		
		for (Items item : Items.values()) {
			// JMS_COMMIT is omitted when no commits were timed; every other item is always listed.
			if (item == Items.JMS_COMMIT && aggregator[Items.JMS_COMMIT.ordinal()].getSamples() == 0) continue; // skip empty columns
			
			MeanAggregator agg = aggregator[item.ordinal()];
			// percentage of the wallclock this item takes
			result.add(format("%s%3.0f%% %-11s min,mean,max secs %s = %.6f, %.6f, %.6f", 
					prefix, 100F*agg.getTotal()/periodNanos, 
					item.name()+":", item.perBatch?"per batch":"per message",
					agg.getMin()/NANOS_TO_SECS, agg.getMean()/NANOS_TO_SECS, agg.getMax()/NANOS_TO_SECS));
		}
		return result;
	}
	public void reset() {
		resetPerBatchFields();
		for (Items item : Items.values()) {
			aggregator[item.ordinal()] = new MeanAggregator();
		}
		batchSize = new MeanAggregator();
		firstBatch = true;
	}
	
	protected static String format(String format, Object... args) {
		// A null locale means no localisation, so the separators and decimal points do not follow
		// the platform default locale.
		return String.format((Locale)null, format, args);
	}
}
