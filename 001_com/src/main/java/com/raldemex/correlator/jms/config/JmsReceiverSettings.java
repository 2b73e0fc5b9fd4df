package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.runtime.RuntimeUtils;

import org.springframework.beans.factory.InitializingBean;

/** Detailed settings for a JMS receiver.
 */
public class JmsReceiverSettings implements InitializingBean {
	private boolean logJmsMessages = false;
	/** Optionally log JMS messages (defaults to false).
	 * @return logJmsMessages
	 */
	public boolean getLogJmsMessages() {
		return logJmsMessages;
	}
	/** Optionally log JMS messages (defaults to false). */	
	public void setLogJmsMessages(boolean logJmsMessages) {
		this.logJmsMessages = logJmsMessages;
	}
	
	private boolean logJmsMessageBodies = false;
	/** Whether JMS receivers should log JMS message bodies.
	 * <p>Defaults to false.
	 * @return Whether JMS message bodies will be logged
	 */
	public boolean getLogJmsMessageBodies() {
		return logJmsMessageBodies;
	}
	
	/** Whether JMS receivers should log JMS message bodies.
	 * <p>Defaults to false.
	 *
	 * @param logJmsMessageBodies The setting for logging JMS message bodies
	 */
	public void setLogJmsMessageBodies(boolean logJmsMessageBodies) {
		this.logJmsMessageBodies = logJmsMessageBodies;
	}

	private boolean logProductMessages = false;
	/** Optionally log product messages (defaults to false).
	 * <br>
	 * Also available under the <tt>logRaldemexEvents</tt> name.
	 * @return Whether or not to log product messages
	 */
	public boolean getLogProductMessages() { return logProductMessages; }
	
	/** Optionally log product messages (defaults to false).
	 * <br>
	 * Also available under the <tt>logRaldemexEvents</tt> name.
	 */	
	public void setLogProductMessages(boolean logProductMessages) {
		this.logProductMessages = logProductMessages;
	}

	/** Alias for the logProductMessages property */
	public boolean getLogRaldemexEvents() { return getLogProductMessages(); }
	
	/** Alias for the logProductMessages property */
	public void setLogRaldemexEvents(boolean logProductMessages) { setLogProductMessages(logProductMessages); }
	
	/**
	 * Validated in afterPropertiesSet, which rejects zero or negative values.
	 */
	private long receiveTimeoutMillis=300;
	
	/**
	 * The time to wait for a message from a provider.
	 * <p>
	 * Defaults to 300ms; must be greater than zero.
	 *
	 * @return The time to wait for a message from a provider.
	 */
	public long getReceiveTimeoutMillis() {
		return receiveTimeoutMillis;
	}
	
	/**
	 * The time to wait for a message from a provider.
	 *
	 * @param receiveTimeoutMillis The time to wait for a message from a provider
	 */
	public void setReceiveTimeoutMillis(long receiveTimeoutMillis) {
		this.receiveTimeoutMillis = receiveTimeoutMillis;
	}

	/**
	 * Zero or less disables the per-source window, but only when the time-based expiry is
	 * positive.
	 */
	private int dupDetectionPerSourceExpiryWindowSize=2000;
	
	/**
	 * The number of message ids kept for duplicate detection per source.
	 * <p>
	 * Defaults to 2000.
	 * @return The per-source duplicate detection expiry window size.
	 */
	public int getDupDetectionPerSourceExpiryWindowSize() {
		return dupDetectionPerSourceExpiryWindowSize;
	}

	/**
	 * Sets the per-source duplicate detection expiry window size.
	 * 
	 * @see #getDupDetectionPerSourceExpiryWindowSize()
	 * @param windowSize The window size.
	 */
	public void setDupDetectionPerSourceExpiryWindowSize(int windowSize) {
		this.dupDetectionPerSourceExpiryWindowSize = windowSize;
	}

	/**
	 * At least one of this and the per-source window must be positive; negative values are reset
	 * to 0.
	 */
	private long dupDetectionExpiryTimeSecs=240;
	
	/**
	 * {@link #setDupDetectionExpiryTimeSecs(long)}
	 *
	 * @return The length of time to keep duplicate keys in memory for.
	 */
	public long getDupDetectionExpiryTimeSecs() {
		return dupDetectionExpiryTimeSecs;
	}
	
	/**
	 * The length of time in seconds to keep duplicate keys in memory.
	 * <p>
	 * Set to 0 to disable duplicate detection based on time.<br/>
	 * Defaults to 240 seconds (4 minutes).
	 *
	 * @param dupDetectionExpiryTimeSecs The length of time to keep
	 *            duplicate keys in memory.
	 */
	public void setDupDetectionExpiryTimeSecs(
			long dupDetectionExpiryTimeSecs) {
		this.dupDetectionExpiryTimeSecs = dupDetectionExpiryTimeSecs;
	}

	/**
	 * Exposed under the sessionRetryIntervalMillis property name, not the field name.
	 */
	private long receiverCreationRetryTimeoutMillis = RuntimeUtils.SHORT_RETRY_TIMEOUT;
	
	/**
	 * If an attempt to configure a JMS session fails, this is how long we wait before we try again.
	 * @return The retry interval in milliseconds
	 */
	public long getSessionRetryIntervalMillis() {
		return receiverCreationRetryTimeoutMillis;
	}
	/**
	 * If an attempt to configure a JMS session fails, this is how long we wait before we try again.
	 *
	 * @param receiverCreationRetryTimeoutMillis The value to set.
	 */
	public void setSessionRetryIntervalMillis(
			long receiverCreationRetryTimeoutMillis) {
		this.receiverCreationRetryTimeoutMillis = receiverCreationRetryTimeoutMillis;
	}

	private DefaultReceiverBatchingPolicy batchingPolicy = new DefaultReceiverBatchingPolicy();	

	/** The batching policy used by the receiver.
	 * 
	 * @return The batching policy instance
	 */
	public DefaultReceiverBatchingPolicy getBatchingPolicy() {
		return batchingPolicy;
	}
	
	/** The batching policy used by the receiver. Must not be null.
	 *  
	 * @param batchingPolicy The batching policy instance */
	public void setBatchingPolicy(DefaultReceiverBatchingPolicy batchingPolicy) {
		this.batchingPolicy = batchingPolicy;
	}

	/**
	 * Values of zero or less mean the provider default is used; see
	 * JmsReceiver.getEffectiveMaxBatchSize.
	 */
	private int maxBatchSize = -1;
	
	/** The maximum number of messages to process as a batch.
	 * <p>Optional: Defaults to -1; zero or less uses the provider-specific default.
	 *
	 * @return int: The maximum batch size
	 */
	public int getMaxBatchSize() {
		return maxBatchSize;
	}
	
	/** The maximum number of messages to process as a batch.
	 * <p>Optional: Defaults to -1; zero or less uses the provider-specific default.
	 *
	 * @param maxBatchSize The maximum batch size
	 */
	public void setMaxBatchSize(int maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}
	
	private long maxBatchIntervalMillis = 500;
	/** The maximum duration a batch may last, in milliseconds.
	 * <p>Optional: Defaults to 500ms. Must be greater than zero.
	 * 
	 * @return The maximum batch interval in milliseconds.
	 */
	public long getMaxBatchIntervalMillis() { return maxBatchIntervalMillis; }

	/** The maximum duration a batch may last, in milliseconds.
	 * @param maxBatchIntervalMillis The maximum batch interval in milliseconds
	 */
	public void setMaxBatchIntervalMillis(long maxBatchIntervalMillis) { this.maxBatchIntervalMillis = maxBatchIntervalMillis; }
	
	/**
	 * Non-zero is only accepted when the effective batch size is greater than 1; the check happens
	 * in the receiver, not here.
	 */
	private int maxExtraMappingThreads=0;

	/** The maximum number of extra threads to allocate to mapping messages.
	 * <p>Optional. Defaults to 0.
	 * 
	 * @return The maximum number of extra mapping threads.
	 */
	public int getMaxExtraMappingThreads() {
		return maxExtraMappingThreads;
	}

	/** The maximum number of extra threads to allocate to mapping messages.
	 * <p>Can only be non-zero when the maximum batch size is greater than 1.
	 *
	 * @param maxExtraMappingThreads The maximum number of extra mapping threads.
	 */
	public void setMaxExtraMappingThreads(int maxExtraMappingThreads) {
		this.maxExtraMappingThreads = maxExtraMappingThreads;
	}

	
	private boolean logDetailedStatus;
	public boolean getLogDetailedStatus() {
		return logDetailedStatus;
	}
	public void setLogDetailedStatus(boolean logDetailedStatus) {
		this.logDetailedStatus = logDetailedStatus;
	}
	
	private boolean logPerformanceBreakdown;
	/**
	 * Whether to periodically log a breakdown of the time spent by this receiver.
	 * 
	 * @return Whether or not logging of receiver performance breakdowns is
	 *         enabled.
	 */
	public boolean getLogPerformanceBreakdown() { return logPerformanceBreakdown; }
	
	/**
	 * Whether to periodically log a breakdown of the time spent by this receiver.
	 */
	public void setLogPerformanceBreakdown(boolean logPerformanceBreakdown) { this.logPerformanceBreakdown = logPerformanceBreakdown; }
	
	private int logPerformanceBreakdownIntervalSecs=60;
	/**
	 * The interval in seconds between performance breakdown log messages.<br>
	 * Set {@link #setLogPerformanceBreakdown(boolean)} to true to enable logging of performance breakdowns.
	 * 
	 * @return The interval in seconds between performance breakdowns.
	 */
	public int getLogPerformanceBreakdownIntervalSecs() {
		return logPerformanceBreakdownIntervalSecs;
	}
	
	/**
	 * The interval in seconds between performance breakdown log messages.<br>
	 * Set {@link #setLogPerformanceBreakdown(boolean)} to true to enable logging of performance breakdowns.
	 * <p>
	 * Defaults to 60 seconds.
	 * 
	 * @param interval The interval in seconds between performance breakdowns.
	 */
	public void setLogPerformanceBreakdownIntervalSecs(int interval) {
		this.logPerformanceBreakdownIntervalSecs = interval;
	}

	private boolean receiverFlowControl = false;
	/**
	 * Whether receiver flow control is enabled.
	 * <p>
	 * Defaults to <strong>false</strong>.
	 * 
	 * @return Whether receiver flow control is enabled.
	 */
	public boolean getReceiverFlowControl() {
		return receiverFlowControl;
	}
	
	/**
	 * Whether receiver flow control is enabled.
	 * <p>
	 * Defaults to false.
	 * 
	 * @param manageOverCapacity
	 *            Whether receiver flow control is enabled.
	 */
	public void setReceiverFlowControl(boolean manageOverCapacity) { this.receiverFlowControl = manageOverCapacity; }

	@Override
	public void afterPropertiesSet() throws IllegalArgumentException {
		if (receiveTimeoutMillis <= 0) {
			throw new IllegalArgumentException("receiveTimeout must be greater than zero");
		}
		if (this.getSessionRetryIntervalMillis() <= 0) {
			throw new IllegalArgumentException("receiverCreationRetryTimeoutMillis must be greater than zero");
		}
		if (batchingPolicy == null) throw new IllegalArgumentException("batchingPolicy must be specified");
		if (maxBatchIntervalMillis <= 0) {
			throw new IllegalArgumentException("maxBatchIntervalMillis must be greater than zero");
		}
		// Duplicate detection needs some bound; rejecting both as zero or less keeps the key set
		// from growing without limit.
		if (dupDetectionExpiryTimeSecs <= 0 && dupDetectionPerSourceExpiryWindowSize <= 0) {
			throw new IllegalArgumentException("Either dupDetectionExpiryTimeSecs and/or dupDetectionPerSourceExpiryWindowSize"
					+ "Cannot must be set to a positive value"); 
		}
		// Normalized after the combined check, so a negative time is treated the same as 0,
		// meaning time expiry is disabled.
		if (dupDetectionExpiryTimeSecs < 0) {
			dupDetectionExpiryTimeSecs=0;
		}
		// Converting seconds to milliseconds overflows a long for very large values and wraps
		// negative; after the reset above only overflow can make the product negative.
		if (dupDetectionExpiryTimeSecs*1000 < -1) { // guards against overflow when converting to milliseconds
			throw new IllegalArgumentException("Duplicate detection expiry time is either too big or too small: "+dupDetectionExpiryTimeSecs);
		}
		if (this.maxExtraMappingThreads<0) throw new IllegalArgumentException("maxExtraMappingThreads must be greater than or equal to zero");
		
		// Checked even when performance logging is off, so an invalid interval fails regardless of
		// that flag.
		if (logPerformanceBreakdownIntervalSecs <= 0) throw new IllegalArgumentException("logPerformanceBreakdownIntervalSecs must be greater than zero");
	}
}
