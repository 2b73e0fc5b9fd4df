package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.runtime.RuntimeUtils;

import org.springframework.beans.factory.InitializingBean;

/**
 * Per-sender tuning values; validated by Spring through afterPropertiesSet, not by the setters, so
 * values set later in code are not checked.
 */
public class JmsSenderSettings implements InitializingBean
{
	/** Called by Spring after the user config has been loaded, to perform simple validation on user-provided config.
	 */
	public void afterPropertiesSet() throws IllegalArgumentException {
		if (maxBatchIntervalMillis <= 0)
			throw new IllegalArgumentException("maxBatchIntervalMillis must be greater than zero");
		// The message uses the field name senderCreationRetryTimeoutMillis, which the public
		// property calls sessionRetryIntervalMillis.
		if (getSessionRetryIntervalMillis() <= 0)
			throw new IllegalArgumentException("senderCreationRetryTimeoutMillis must be greater than zero");
		if (getBatchingPolicy()==null)
			throw new IllegalArgumentException("DefaultSenderBatchingPolicy must not be null");
		
		if (logPerformanceBreakdownIntervalSecs<=0)
			throw new IllegalArgumentException("logPerformanceBreakdownIntervalSecs must be greater than zero");
	}

	private boolean logJmsMessages = false;
	/**
	 * If set to true, messages sent to the provider are logged. The default is false.
	 */
	public boolean getLogJmsMessages() {
		return logJmsMessages;
	}
	public void setLogJmsMessages(boolean logJmsMessages) {
		this.logJmsMessages = logJmsMessages;
	}
	
	private boolean logJmsMessageBodies = false;
	/**
	 * If set to true, the bodies of sent messages are logged as well. The default is false.
	 */
	public boolean getLogJmsMessageBodies() {
		return logJmsMessageBodies;
	}
	public void setLogJmsMessageBodies(boolean logJmsMessageBodies) {
		this.logJmsMessageBodies = logJmsMessageBodies;
	}
	
	private boolean logProductMessages = false;
	/** This setting controls whether the sender will log product messages (for example Raldemex events). 
	 * The default is false.
	 */
	public boolean getLogProductMessages() {
		return logProductMessages;
	}
	public void setLogProductMessages(boolean logProductMessages) {
		this.logProductMessages = logProductMessages;
	}

	// synonyms for getLogProductMessages/setLogProductMessages under an older name
	public boolean getLogRaldemexEvents() { return getLogProductMessages(); }
	public void setLogRaldemexEvents(boolean value) { setLogProductMessages(value); }
	
	/**
	 * Only maxBatchSize may be non-positive; it means "use the provider default" instead of being
	 * rejected.
	 */
	private int maxBatchSize = -1;
	/**
	 * The maximum number of messages sent in a single batch. 
	 * If zero or negative (the default is -1), a provider-specific default based on the sender reliability is used.
	 */
	public int getMaxBatchSize() {
		return maxBatchSize;
	}
	public void setMaxBatchSize(int val) {
		maxBatchSize = val;
	}
	
	private long maxBatchIntervalMillis = 500;
	/**
	 * The maximum batch interval in milliseconds; must be greater than zero. The default is 500.
	 */
	public long getMaxBatchIntervalMillis() {
		return maxBatchIntervalMillis;
	}
	public void setMaxBatchIntervalMillis(long maxBatchInterval) {
		this.maxBatchIntervalMillis = maxBatchInterval;
	}
	
	/**
	 * Exposed as sessionRetryIntervalMillis although the field has another name; must be greater
	 * than zero.
	 */
	private long senderCreationRetryTimeoutMillis = RuntimeUtils.SHORT_RETRY_TIMEOUT;
	/** When the sender is unable, for some reason, to obtain a JMS
	 * connection/session, it will wait for this number of milliseconds
	 * before trying again. 
	 * */
	public long getSessionRetryIntervalMillis() {
		return senderCreationRetryTimeoutMillis;
	}
	public void setSessionRetryIntervalMillis(long senderCreationRetryTimeoutMillis) {
		this.senderCreationRetryTimeoutMillis = senderCreationRetryTimeoutMillis;
	}

	private DefaultSenderBatchingPolicy batchingPolicy = new DefaultSenderBatchingPolicy();
	/** A group of batching-related tuning parameters; must not be null. 
	 */
	public DefaultSenderBatchingPolicy getBatchingPolicy() {
		return batchingPolicy;
	}
	public void setBatchingPolicy(DefaultSenderBatchingPolicy val) {
		this.batchingPolicy = val;
	}
	
	/**
	 * Defaults to false as an uninitialized boolean field.
	 */
	private boolean logDetailedStatus;
	/**
	 * Enables detailed status logging, intended for debugging.
	 */
	public boolean getLogDetailedStatus() {
		return logDetailedStatus;
	}
	public void setLogDetailedStatus(boolean logDetailedStatus) {
		this.logDetailedStatus = logDetailedStatus;
	}
	
	private boolean logPerformanceBreakdown = false;
	/** 
	 * Enables periodic logging of a performance breakdown, used primarily for performance tuning. 
	 */
	public boolean getLogPerformanceBreakdown() {
		return logPerformanceBreakdown;
	}
	public void setLogPerformanceBreakdown(boolean logPerformanceBreakdown) {
		this.logPerformanceBreakdown = logPerformanceBreakdown;
	}
	/**
	 * Must be greater than zero even when logPerformanceBreakdown is off, because
	 * afterPropertiesSet checks it unconditionally.
	 */
	private int logPerformanceBreakdownIntervalSecs = 60;
	/**
	 * The interval in seconds for logging the performance breakdown.
	 */
	public int getLogPerformanceBreakdownIntervalSecs() {
		return logPerformanceBreakdownIntervalSecs;
	}
	public void setLogPerformanceBreakdownIntervalSecs(
			int logPerformanceBreakdownIntervalSecs) {
		this.logPerformanceBreakdownIntervalSecs = logPerformanceBreakdownIntervalSecs;
	}
}
