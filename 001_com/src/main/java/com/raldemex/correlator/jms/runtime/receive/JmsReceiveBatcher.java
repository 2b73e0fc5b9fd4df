/*
 * Groups JMS receives into batches that are committed together. receive wraps
 * MessageConsumer.receive, counts each message, remembers the latest one for acknowledgement and
 * records when the batch started. isBatchComplete reports when the size limit or the age limit is
 * reached. The caller then calls acknowledge and startNewBatch, which resets the counters; the
 * constructor starts the first batch itself.
 */
package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.config.DefaultReceiverBatchingPolicy;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.util.Logger;
import com.raldemex.util.TimeHelper;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Handles JMS receiving for a given receiver, breaking receives into a series of batches
 * to be committed together.
 *
 */
public class JmsReceiveBatcher {

	private static final Logger LOGGER = Logger.getLogger(JmsReceiveBatcher.class);
	private static final Logger LOGGER_RECEIVE_CALLS = Logger.getLogger(JmsReceiveBatcher.class.getName()+".RECEIVE_CALLS");

	private final TimeHelper time = TimeHelper.getInstance();
	protected final JmsReceiver receiverConfig;
	protected final DefaultReceiverBatchingPolicy policy;
	protected final String providerType;
	protected final int ackMode;
	protected long lastReceiveTime = -1;
	protected long firstReceiveTimeInBatch = -1;
	private final int maxBatchSize;
	private final long maxBatchIntervalMillis;
	private final boolean debugLogging;
	private final boolean logReceiveDurationWarnings;

	{
		// The instance initializer runs before the constructor body. The env variable must be
		// exactly "true"; the property name uses the runtime class, so a subclass reads its own
		// property.
		logReceiveDurationWarnings = "true".equals(System.getenv("AP_JMS_LOG_RECEIVE_DURATION_WARNINGS")) || Boolean.getBoolean(getClass().getName()+".LOG_RECEIVE_DURATION_WARNINGS");
	}
	
	public JmsReceiveBatcher(JmsReceiver receiverConfig, String providerType, int ackMode)
	{
		this.receiverConfig = receiverConfig;
        this.policy = receiverConfig.getReceiverSettings().getBatchingPolicy();
		this.providerType = providerType;
		this.ackMode = ackMode;
		this.maxBatchSize = receiverConfig.getEffectiveMaxBatchSize(providerType);
		maxBatchIntervalMillis = receiverConfig.getReceiverSettings().getMaxBatchIntervalMillis();
        
		LOGGER.debug("Receiver '"+receiverConfig.getReceiverId()+"' is using "+JMSUtils.sessionAckModeToString(ackMode)+
				" with maxBatchSize="+maxBatchSize+" and maxBatchIntervalMillis="+maxBatchIntervalMillis);
		
		// Per-call tracing needs both debug level on the RECEIVE_CALLS logger and the system
		// property.
		this.debugLogging = LOGGER_RECEIVE_CALLS.debugEnabled() && Boolean.getBoolean(getClass().getName()+".LOG_RECEIVE_CALLS");
		
		startNewBatch();
	}

	public void startNewBatch() {
		LOGGER_RECEIVE_CALLS.debug("Starting new batch");
		messagesInBatch = 0;
		messageToAck = null;
		lastReceiveTime = -1;
		firstReceiveTimeInBatch = -1;
	}

	public long getLastReceiveTime() {
		return lastReceiveTime;
	}

	private int messagesInBatch;
	private Message messageToAck;
 
	public boolean isBatchEmpty() {
		return messagesInBatch == 0;		
	}
	
	/** Whether the batch is complete; this is for the situation where there is a long gap between messages
	 * but we've opened a transaction already, and don't want to wait the full receiveTimeout
	 * to commit those messages.
	 *  
	 */
	public boolean isBatchComplete() {
		// An empty batch is never complete, however long it has been open.
		if (isBatchEmpty()) return false;
		
		// A limit of zero or less turns that check off. Example: maxBatchIntervalMillis=500, first
		// receive at 1000 and now 1500 gives 500 >= 500, so the batch is complete.
		return (maxBatchSize>0 && messagesInBatch>=maxBatchSize) || ((maxBatchIntervalMillis > 0) &&
				time.currentTimeMillis()-firstReceiveTimeInBatch >= maxBatchIntervalMillis);
	}
	
	public Message receive(MessageConsumer consumer) throws JMSException {
		long timeout = receiverConfig.getReceiverSettings().getReceiveTimeoutMillis();
		
		if (messagesInBatch>0 && maxBatchIntervalMillis>0) {
			// This stops the wait from running past the batch deadline. Example: timeout=1000,
			// interval=500, batch started at 10000 and now 10300 gives min(1000, 200) = 200 ms.
			timeout = Math.min(timeout, maxBatchIntervalMillis-(time.currentTimeMillis()-firstReceiveTimeInBatch));
		}
		
		// The batch deadline has passed, or the configured timeout is zero or less. Returning here
		// avoids receive(0), which in JMS blocks with no limit.
		if (timeout<=0)
			return null;
		
		final long receiveStartTime = time.currentTimeMillis();
		// Log function entry so a stack trace can be taken from the log file
		if (debugLogging) LOGGER_RECEIVE_CALLS.debug("JMS receiver calling receive("+timeout+" ms)");
		final Message m = consumer.receive(timeout);
		if (debugLogging || logReceiveDurationWarnings) {
			final long receiveDuration = time.currentTimeMillis() - receiveStartTime;
			// Warns only on an overrun of more than 50 ms; the percentage divides by timeout,
			// which is positive after the check above.
			if (logReceiveDurationWarnings && receiveDuration > timeout+50) {
				LOGGER.warn("JMS provider took "+(receiveDuration-timeout)+"ms ("+(100*(receiveDuration-timeout)/timeout)+"%) longer than Raldemex requested for a MessageConsumer.receive(timeout) call (timeout="+timeout+", actual="+receiveDuration+"ms), received a message="+(m!=null));
			}
			if (debugLogging) {
				LOGGER_RECEIVE_CALLS.debug("JMS receiver called receive, took "+receiveDuration+"ms, "+(receiveDuration-timeout)+"ms longer than requested, received a message="+(m!=null)+	", messageInBatch excl this one="+messagesInBatch);
			}
		}
		
	
		if (m!=null) {
			messagesInBatch++;
			// Only the latest message is kept. Under CLIENT_ACKNOWLEDGE, acknowledging it
			// acknowledges every message the session has consumed.
			messageToAck = m;
			lastReceiveTime = time.currentTimeMillis();
			
			// In high-latency mode the batch clock starts when the message arrives; otherwise it
			// starts when the receive call began, so the wait time counts against the batch
			// interval.
			if (messagesInBatch==1) {
				if (HIGH_LATENCY_MODE) {
					firstReceiveTimeInBatch = lastReceiveTime ;
				} else {
					firstReceiveTimeInBatch = receiveStartTime ;
				}
			}
		}
		
		return m;
	}
	/**
	 * Read once, when the class loads.
	 */
	private static final boolean HIGH_LATENCY_MODE=Boolean.getBoolean("com.raldemex.correlator.jms.runtime.receive.JmsReceiveBatcher.HIGH_LATENCY_MODE");

	public void acknowledge() throws JMSException {
		// Does nothing for other ack modes. Clearing messageToAck means a second call does not
		// acknowledge again.
		if (messageToAck!=null && ackMode == Session.CLIENT_ACKNOWLEDGE) {
			messageToAck.acknowledge();
			messageToAck = null;
		}
	}
}
