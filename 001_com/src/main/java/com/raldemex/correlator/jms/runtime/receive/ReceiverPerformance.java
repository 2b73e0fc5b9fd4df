package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsReceiverSettings;
import com.raldemex.correlator.jms.config.ReceiverReliability;
import com.raldemex.correlator.jms.runtime.JmsController;
import com.raldemex.correlator.jms.runtime.MeanAggregator;
import com.raldemex.util.Logger;
import com.raldemex.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ReceiverPerformance {


	private static final Logger LOGGER = Logger.getLogger(ReceiverPerformance.class);
	private final TimeHelper time = TimeHelper.getInstance();

	private final boolean isReliable;
	private final boolean isFlowControl;
	private final long logPeriodNanos;
	private final boolean isAppControlledReceiving;

	private boolean firstBatch = true;
	
	/**
	 * perBatch marks items whose min/mean/max are reported per batch; the rest are timed once per
	 * message received, mapped or added.
	 */
	private static enum Items {
		RECEIVING(false),
		MAPPING(false),
		DB_ADD(false),
		
		DB_WAIT(true),
		DB_COMMIT(true),
		ENQUEUING(true),
		JMS_ACK(true),
		R_TIMEOUTS(true),
		FLOW_CONTROL(true),
		APP_CONTROLLED_BLOCKING(true),
		TOTAL(true);
		public boolean perBatch;
		Items(boolean perBatch) { this.perBatch = perBatch; }
	}

	/** Time (TimeHelper.getInstance().nanoTime()) that items were started.
	 * 
	 * 0 means not started, or already done 
	 */
	private final long[] startTime = new long[Items.values().length];
	/** Aggregated time taken by each item. */

	private final MeanAggregator[] aggregator = new MeanAggregator[Items.values().length];
	private MeanAggregator batchSize = new MeanAggregator();
	
	// since R_TIMEOUTS is worth splitting out cumulatively for the batch 
	// (otherwise you can't tell if it was lots of receive attempts of the same 
	// amount) but not for the whole log period, we'll accumulate it in this 
	// field instead
	private long receiveWaitTimeInThisBatch;
	private long numberReceivedInThisBatch;

	/** The flowControlTime for the current batch (which has not finished yet!) */
	private long flowControlTimeBeforeThisBatch;
	
	/** The appControlledBlockingTime for the current batch (which has not finished yet!) */
	private long appControlledBlockingBeforeThisBatch;
	
	/** 
	 * Constructs a ReceiverPerformance for the given receiver configuration. 
	 * The maybeLog method can be used to log the messages describing the 
	 * performance of each receiver thread.
	 * 
	 * @param config
	 */
	public ReceiverPerformance(JmsReceiver config) {
		// The assert only runs with assertions enabled; otherwise a receiver without a performance
		// breakdown still gets an instance.
		assert(config.getReceiverSettings() instanceof JmsReceiverSettings 
				&& config.getReceiverSettings().getLogPerformanceBreakdown());
		// Seconds to nanoseconds, as long arithmetic so large intervals don't overflow int: 10
		// secs gives 10,000,000,000.
		logPeriodNanos = config.getReceiverSettings().getLogPerformanceBreakdownIntervalSecs()*1000L*1000L*1000L;
		this.isReliable = config.isPersistent();
		this.isFlowControl = config.getReceiverSettings().getReceiverFlowControl();
		this.isAppControlledReceiving = (config.getReceiverReliability() == ReceiverReliability.APP_CONTROLLED);

		for (int i=0; i<Items.values().length; i++){
			aggregator[i] = new MeanAggregator();
		}
	}

	private void done(Items item) {
		assert startTime[item.ordinal()] > 0;
		aggregator[item.ordinal()].add(time.nanoTime()-startTime[item.ordinal()]);
		// The reset to 0 sits inside the assert, so startTime is only cleared when assertions are
		// enabled; the 0 == comparison always holds and never fires.
		assert 0 == (startTime[item.ordinal()] = 0);
	}

	private void start(Items item) {
		startTime[item.ordinal()] = time.nanoTime();
	}
	
	public void mappingStart()  { start(Items.MAPPING); }
	public void mappingDone()   { done(Items.MAPPING); }

	public void dbAddStart()    { start(Items.DB_ADD); }
	public void dbAddDone()     { done(Items.DB_ADD); }
	
	public void receiveStart()  { start(Items.RECEIVING); }
	public void receiveDone(boolean success)   { 
		// The batch TOTAL clock starts at the first receive attempt of the batch, backdated to
		// when that receive began.
		if (startTime[Items.TOTAL.ordinal()] == 0)
			startTime[Items.TOTAL.ordinal()] = startTime[Items.RECEIVING.ordinal()];
		if (success) {
			done(Items.RECEIVING); 
			numberReceivedInThisBatch += 1;
		} else {
			// A failed receive is a timeout, so its wait goes into the per-batch R_TIMEOUTS sum
			// instead of the RECEIVING per-message stats.
			receiveWaitTimeInThisBatch += time.nanoTime()-startTime[Items.RECEIVING.ordinal()];
		}
	}
	
	public void dbCommitStart() { start(Items.DB_WAIT); }
	/**
	 * @param actualCommitTimeNanos  The time which was actually spent performing 
	 *  a database commit, for more accuracy wrt the amount of time spent 
	 *  doing this versus waiting for it to happen. If this is 0 then no 
	 *  commit time is recorded.
	 */
	public void dbCommitDone(long actualCommitTimeNanos) { 
		if (actualCommitTimeNanos>0)
			aggregator[Items.DB_COMMIT.ordinal()].add(actualCommitTimeNanos);
		// Everything between start and done that was not actual commit work counts as waiting:
		// 50ms elapsed with 20ms commit records 30ms DB_WAIT.
		long waitTime = time.nanoTime()-startTime[Items.DB_WAIT.ordinal()];
		waitTime -= actualCommitTimeNanos;
		aggregator[Items.DB_WAIT.ordinal()].add(waitTime);
	}

	public void correlatorSendStart() { start(Items.ENQUEUING); }
	public void correlatorSendDone() { done(Items.ENQUEUING); }
	
	public void jmsAckStart()  { start(Items.JMS_ACK); }
	public void jmsAckDone()   { done(Items.JMS_ACK); }
	
	public void flowControlBlockingStart() { start(Items.FLOW_CONTROL); }
	public void flowControlBlockingDone() { 
		// just add the time to the counter for this batch, diff from the other timers
		flowControlTimeBeforeThisBatch += time.nanoTime()-startTime[Items.FLOW_CONTROL.ordinal()];

		// If flow control blocks before any receive, the batch clock starts when blocking began so
		// that time is part of TOTAL.
		if (startTime[Items.TOTAL.ordinal()] == 0)
			startTime[Items.TOTAL.ordinal()] = startTime[Items.FLOW_CONTROL.ordinal()];
	}
	
	public void appControlledBlockingStart() { start(Items.APP_CONTROLLED_BLOCKING); }
	public void appControlledBlockingDone() { 
		appControlledBlockingBeforeThisBatch += time.nanoTime()-startTime[Items.APP_CONTROLLED_BLOCKING.ordinal()];
	}

	/** Checks whether enough time has passed that it is worth logging, and 
	 * returns the message to be logged if so (or null if not).
	 *  
	 */
	public List<String> maybeLog() {
		if (!LOGGER.infoEnabled()) return null;
		// Logging is driven by accumulated batch time, not wall-clock time, so idle periods with
		// no ended batches never trigger a log.
		if (aggregator[Items.TOTAL.ordinal()].getTotal()>=logPeriodNanos) {
			// synchronize so the multi-line log message isn't split up
			List<String> message = getLogMessage();
			// The lock is shared with other status logging so lines from different threads don't
			// interleave.
			synchronized (JmsController.MULTI_LINE_STATUS_LOGGING_LOCK) {
				for (String line : message) LOGGER.info(line);
			}
			// After logging, every aggregator restarts so each message covers only its own period.
			reset();
			firstBatch = false;
			return message;
		} else {
			return null;
		}
	}
	
	private void resetBatchFields() {
		// A batch that never started its clock adds 0 to TOTAL but still counts as a sample.
		aggregator[Items.TOTAL.ordinal()].add(
				startTime[Items.TOTAL.ordinal()] > 0 ? 
						time.nanoTime()-startTime[Items.TOTAL.ordinal()] : 0);
		startTime[Items.TOTAL.ordinal()] = 0;
		batchSize.add(numberReceivedInThisBatch);
		numberReceivedInThisBatch = 0;

		aggregator[Items.R_TIMEOUTS.ordinal()].add(receiveWaitTimeInThisBatch);	
		aggregator[Items.FLOW_CONTROL.ordinal()].add(flowControlTimeBeforeThisBatch);	
		aggregator[Items.APP_CONTROLLED_BLOCKING.ordinal()].add(appControlledBlockingBeforeThisBatch);	
		
		receiveWaitTimeInThisBatch = 0;
		flowControlTimeBeforeThisBatch = 0;
		appControlledBlockingBeforeThisBatch = 0;
	}

	
	/** 
	 * call this each time the app commits a batch
	 */
	public void endBatch() {
		// The first batch after construction or reset is discarded, since its timers may include
		// startup or time before logging began.
		if (firstBatch) {
			reset();
			firstBatch = false;
		} else {
			resetBatchFields();
		}
	}
	
	List<String> getLogMessage() {
		List<String> result = new ArrayList<String>();
		long periodNanos = aggregator[Items.TOTAL.ordinal()].getTotal();
		// Guards the division by periodNanos below against zero.
		if (periodNanos<=0) periodNanos=1;
		result.add(format("Performance breakdown over %,.3f secs: throughput rate is %,.1f msg/sec; messages=%,d; batches=%,d; batchSize min,mean,max = %,d, %,.1f, %,d",
				periodNanos/1e9f, 
				batchSize.getTotal()/(periodNanos/1e9f),
				batchSize.getTotal(),
				batchSize.getSamples(),
				batchSize.getMin(),
				batchSize.getMean(),
				batchSize.getMax()));
		String prefix = "    ";
	
		for (Items item: Items.values()) {
			// Reliable receivers report database steps instead of ENQUEUING; non-reliable ones
			// skip the database steps.
			if ((isReliable && item == Items.ENQUEUING) 
					|| (!isReliable && (item == Items.DB_ADD || item == Items.DB_WAIT || item == Items.DB_COMMIT)))
				continue;
			if (!isFlowControl && item == Items.FLOW_CONTROL)
				continue;
			
			if (!isAppControlledReceiving && item == Items.APP_CONTROLLED_BLOCKING)
				continue;
			
			MeanAggregator agg = aggregator[item.ordinal()];
			result.add(format("%s%3.0f%% %-13s min,mean,max secs %s = %.6f, %.6f, %.6f",
				prefix, 
				100f*agg.getTotal()/periodNanos, 
				item.name()+":", item.perBatch?"per batch":"per message",
				agg.getMin()/1e9f, agg.getMean()/1e9f, agg.getMax()/1e9f));
		}
		

		return result;
	}
	/** Throw away anything up until now and start recording statistics again. 
	 */
	public void reset() {
		// Flushes and clears the per-batch counters before the aggregators are replaced, so their
		// values are dropped too.
		resetBatchFields();

		for (Items item: Items.values()) aggregator[item.ordinal()] = new MeanAggregator();
		batchSize = new MeanAggregator();

		firstBatch = true;
	}

	// formats with a null locale, i.e. without localization
	protected static String format(String format,Object... args) { 
		// A null locale gives unlocalized digits and separators whatever the default locale is.
		return String.format((Locale)null, format, args); 
	}
	
	private static final float NANOS_TO_SECS = 1.0e+9f;
	
}
