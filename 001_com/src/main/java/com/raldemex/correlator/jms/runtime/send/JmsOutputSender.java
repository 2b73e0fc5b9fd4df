package com.raldemex.correlator.jms.runtime.send;

import com.raldemex.correlator.generictransport.AbstractEventReceiver;
import com.raldemex.correlator.generictransport.EventAcknowledgmentListener;
import com.raldemex.correlator.generictransport.EventReceiver;
import com.raldemex.correlator.generictransport.OutputBridgeInfo;
import com.raldemex.correlator.generictransport.StatusReportingSenderBridge;
import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.correlator.jms.config.JmsSenderSettings;
import com.raldemex.correlator.jms.config.MessageDeliveryMode;
import com.raldemex.correlator.jms.config.SenderReliability;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapper;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMessageHolder;
import com.raldemex.correlator.jms.config.api.mapper.MappableRaldemexEvent;
import com.raldemex.correlator.jms.runtime.AbstractJmsSessionOwner;
import com.raldemex.correlator.jms.runtime.ControlEventEnqueuer;
import com.raldemex.correlator.jms.runtime.EventToChannelSender;
import com.raldemex.correlator.jms.runtime.JmsEvents;
import com.raldemex.correlator.jms.runtime.JmsEvents.SenderStatus;
import com.raldemex.correlator.jms.runtime.JmsSessionHolder;
import com.raldemex.correlator.jms.runtime.JndiContextFailedException;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;
import com.raldemex.correlator.jms.runtime.connect.ConnectionStats;
import com.raldemex.correlator.jms.runtime.interfaces.BridgeDestroyListener;
import com.raldemex.correlator.jms.runtime.interfaces.SessionCreator;
import com.raldemex.correlator.jms.runtime.interfaces.ShutdownListener;
import com.raldemex.event.Event;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.jms.utils.JMSUtils.MessageDisplayStringOptions;
import com.raldemex.util.CollectionUtil;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;
import com.raldemex.util.TimeHelper;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.UncheckedUtils;
import com.raldemex.util.concurrent.WaitableFieldValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Queue;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Asynchronous sender for a connection which sends the next event to JMS on a separate thread.
 * This class is also in charge of handling attempts to remove the sender (see requestDestroy()).
 */
public class JmsOutputSender extends AbstractJmsSessionOwner implements EventReceiver, PropertyChangeListener
{
	private static final Logger LOGGER = Logger.getLogger(JmsOutputSender.class);
	// Convenience for only logging the "commit"s
	private static final Logger LOGGER_COMMITS = Logger.getLogger(JmsOutputSender.class.getName()+".PER_COMMIT");
	
	private static final Logger LOGGER_PER_MESSAGE = Logger.getLogger(JmsOutputSender.class.getName()+".PER_MESSAGE"); //$NON-NLS-1$
	
	/** Number of messages to buffer on java side */
	public static final int BUFFER_SIZE = Integer.getInteger(JmsOutputSender.class.getName()+".BUFFER_SIZE", 11500); 
	/** How many times we will try to rebuild the batch if sending fails for one message 
	 *  0 means retry indefinitely */
	public static final int MAX_SEND_RETRIES = Integer.getInteger(JmsOutputSender.class.getName()+".MAX_SEND_RETRIES", 1);
	/** How many times we will try to commit the batch if it fails for one message
	 * 0 means retry indefinitely */
	public static final int MAX_COMMIT_RETRIES = Integer.getInteger(JmsOutputSender.class.getName()+".MAX_COMMIT_RETRIES", 1);
	
	private final OutputBridgeInfo outputBridgeInfo;
	private final JmsSender config;
	private final RaldemexThread senderThread;
	private final MessageHandler messageHandler;
	// Not part of config file - just from where we send the events
	private final String messageSourceId;
	private final Queue<MappableRaldemexEvent> buffer = new ArrayDeque<MappableRaldemexEvent>(BUFFER_SIZE/2); // Correlator I/F requires add to always succeed
	private final EnumSet<MessageDisplayStringOptions> jmsMessageLoggingOptions;
	private final boolean raldemexEventLoggingEnabled;
	private final int defaultDeliveryMode;
	private final ControlEventEnqueuer controlEventEnqueuer;
	private final WaitableFieldValue<Boolean> enableSendingEventsToCorrelator =
		WaitableFieldValue.create("ENABLE_SENDING_EVENTS_TO_CORRELATOR", false, fieldsLock); //$NON-NLS-1$
	private final SenderStats stats;
	private final SenderPerformance perf;
	private final TimeHelper time = TimeHelper.getInstance();
	private JmsSenderMapper mapper;
	private final Event statusEvent;
	private final List<Event> flushRequests = new ArrayList<Event>();
	private final EventToChannelSender eventToChannelSender;
	
	public JmsOutputSender(OutputBridgeInfo outputBridgeInfo, JmsSender config, String correlatorInstanceId,
			SessionCreator sessionCreator, ControlEventEnqueuer controlEventEnqueuer,
			ConnectionStats parentStats, EventToChannelSender eventToChannelSender)
	{
		super(sessionCreator);
		config.checkInitialized();
		this.statusEvent = JmsEvents.createInitialStatusEvent(config);
		this.config = config;
		this.outputBridgeInfo = outputBridgeInfo;
		this.controlEventEnqueuer = controlEventEnqueuer;
		
		this.stats = new SenderStats(parentStats, config);
		jmsMessageLoggingOptions = getJmsMessageLoggingOptions(config.getSenderSettings(), LOGGER_PER_MESSAGE);
		raldemexEventLoggingEnabled = isRaldemexEventLoggingEnabled(config.getSenderSettings(), LOGGER_PER_MESSAGE);

		if (config.getSenderSettings() instanceof JmsSenderSettings && config.getSenderSettings().getLogPerformanceBreakdown())
			this.perf = new SenderPerformance(config);
		else
			this.perf = null;
		
		defaultDeliveryMode = config.getMessageDeliveryMode() == MessageDeliveryMode.PERSISTENT ? 
				DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
		assert outputBridgeInfo.nextSequenceNumber > 0;
		this.messageSourceId = correlatorInstanceId+':'+outputBridgeInfo.bridgeId;
		this.messageHandler = new MessageHandler(outputBridgeInfo.nextSequenceNumber);
		setAcknowledgementListener(outputBridgeInfo.outputBridge);
		this.eventToChannelSender = eventToChannelSender;

		this.senderThread = new RaldemexThread(getId(), false, true)
		{
			public void call() throws InterruptedException
			{
				processMessages();
			}
			
			@Override
			public boolean isCancelled()
			{
				return JmsOutputSender.this.isShuttingDown();
			}
		};
	}

	@Override
	protected String getId()
	{
		return "JMSSender:"+config.getSenderId();
	}
	
	public SenderStats getStats()
	{
		return stats;
	}
	
	@Override
	public void init()
	{
		synchronized(fieldsLock)
		{
			if (isShuttingDown())
			{
				return;
			}

			// Thread state NEW proves startThread has not been called yet; init cannot restart a
			// thread that has already run.
			if (senderThread.getState() != Thread.State.NEW)
				throw new IllegalStateException("Cannot call init() more than once");

			// The sender thread is started only once
			senderThread.startThread();
		}
	}
	
	@Override
	protected void cleanupSessionOwner()
	{
		RaldemexThread.cancelAndJoin(RuntimeUtils.THREAD_JOIN_TIMEOUT, true, senderThread);
	}

	private BridgeDestroyListener destroyListener = null;

	private boolean isDestroyPending()
	{
		synchronized(fieldsLock) {
			// Destroy counts as pending only when it was requested and every buffered event has
			// been taken, so events already in the buffer are sent first.
			return (destroyListener != null) && buffer.isEmpty();
		}
	}
	
	public void requestDestroy(BridgeDestroyListener listener)
	{
		LOGGER.debug("JMS sender requestDestroy: "+config.getSenderId());
		synchronized(fieldsLock)
		{
			if(destroyListener!=null && destroyListener!=listener)
				throw new RuntimeException("requestDestroy should not be called more than once for the same bridge with different listeners: "+config.getSenderId());
			
			// A thread that ended on its own can no longer call performDestruction, so registering
			// the listener would leave it waiting forever.
			if (senderThread.getState() == Thread.State.TERMINATED && !isShuttingDown())
			{
				// Don't allow this as nobody would be left to act on the destroyListener
				LOGGER.error("Cannot remove this JMS sender because the sender thread has already failed due to a fatal error (try restarting the Correlator)");
				
				return;
			}

			destroyListener = listener;
			// Wakes the sender thread so it sees the destroy request without waiting for its
			// current timeout.
			fieldsLock.notifyAll();
		}
	}

	public String getConnectionId()
	{
		return config.getConnectionId();
	}

	@Override
	public void setAcknowledgementListener(EventAcknowledgmentListener eventSender) {
		messageHandler.setAcknowledgementListener(eventSender);
	}

	@Override
	public void handleEvents(String[] eventStrings, long firstSequenceNumberInBatch) throws InterruptedException {
		messageHandler.handleEvents(eventStrings, firstSequenceNumberInBatch);
	}
	
	private class MessageHandler extends AbstractEventReceiver {
		private long nextSequenceNumber;
		private MessageHandler(long nextSequenceNumber) {
			this.nextSequenceNumber = nextSequenceNumber;
		}

		@Override
		public void acknowledgeEventsToSender(long sequenceNumber) {
			super.acknowledgeEventsToSender(sequenceNumber);
		}

		/*
		 * The purpose of this method is to queue the Raldemex events on a fixed size bounded buffer.
		 * Events will be handled (i.e. converted to JMS messages and sent to the JMS destination)
		 * in the main processMessages() method in this class (running on senderThread).
		 */
		@Override
		public void handleEvents(String[] eventStrings, long firstSequenceNumberInBatch) throws InterruptedException {
			assert eventStrings != null;
			// The correlator must hand over batches with contiguous sequence numbers; a gap or
			// repeat is rejected before anything is buffered.
			if (firstSequenceNumberInBatch != nextSequenceNumber) throw new IllegalArgumentException(String.format("Invalid sequence number; Expecting %d, got %d", nextSequenceNumber, firstSequenceNumberInBatch));
			nextSequenceNumber = firstSequenceNumberInBatch + eventStrings.length;

			int i=0;
			InterruptedException throwOnShutdown = null; 
			synchronized(fieldsLock)
			{
				assert !isDestroyPending() : "C++ should never call handleEvents once a destroy operation is pending";
				
				try
				{
					while (i<eventStrings.length && !isShuttingDown())
					{
						assert eventStrings[i] != null;
						assert !isDestroyPending() : "C++ should never call handleEvents once a destroy operation is pending";
						
						// An empty event string is replaced by a placeholder so later code always
						// has a non-empty string to map and log.
						if ("".equals(eventStrings[i])) eventStrings[i] = "<empty event string>";
						// The deque never refuses an add, so the BUFFER_SIZE limit is enforced
						// here by waiting on fieldsLock until the sender thread frees slots.
						if (buffer.size() >= BUFFER_SIZE)
						{
							// Wake up the sender thread, in case that's where we are blocked
							fieldsLock.notifyAll();
							fieldsLock.wait(RuntimeUtils.DEFAULT_WAIT_TIMEOUT); // Wait for free slots to become available in the buffer
							// After a wait the loop rechecks the buffer and shutdown before
							// adding, because the wake-up may have been a timeout or a shutdown.
							continue;
						}
						
						String uniqueMessageId;
						if(config.isPersistent())
							uniqueMessageId = (firstSequenceNumberInBatch+i)+":"+messageSourceId; // sequence number plus source id makes the id unique
						else
							uniqueMessageId = null;
						
						buffer.add(new MappableRaldemexEvent(eventStrings[i], uniqueMessageId, messageSourceId));
						i++;
					}
					
					if(isShuttingDown()) {
						int numOutstanding = eventStrings.length - i;
						LOGGER.info(String.format("Sender's message handler requested to shutdown. %s messages outstanding.", numOutstanding));
						throwOnShutdown = new InterruptedException("Sender shutting down.");
					}
				}
				catch (Exception e)
				{
					int numOutstanding = eventStrings.length - i; 
					throw new RuntimeException("Sender's message handler failed with "+numOutstanding+" messages outstanding: "+e.toString(), e);
				}
				finally
				{
					// Wake up the sender thread, in case that's where we are blocked
					fieldsLock.notifyAll();
				}
			} // end sync()
			
			// The interrupt is thrown outside the lock so waiting threads are released first by
			// the notify in finally.
			if(throwOnShutdown!=null) throw throwOnShutdown;
		}
	}

	void processMessages() throws InterruptedException
	{
		checkShuttingDown();
		
		updateStatus(SenderStatus.CONNECTING, null);
		
		try
		{
			if (outputBridgeInfo.outputBridge instanceof StatusReportingSenderBridge)
				this.stats.setStatusReporter((StatusReportingSenderBridge)outputBridgeInfo.outputBridge);
			
			config.getDestinationResolver().initContextClassLoader();

			PerSessionState previousSessionState = null;
			
			long lastSentSequenceNumber = outputBridgeInfo.nextSequenceNumber-1;
			
			mapper = config.getSenderMapper().createJmsSenderMapper();

			try {
			
				while (true) {
					// The destructor should only be called after all messages have been handled so we check this first: 
					if (isDestroyPending()) {
						performDestruction();
						return;
					}
					
					// Recreate all JMS session related things on failures:
					previousSessionState = getValidSessionState(previousSessionState);
					
					// Blocks up to maxBatchIntervalMillis for events; null means nothing was
					// buffered, the session went invalid or a destroy is pending with an empty
					// buffer.
					BatchHolder batch = getNextBatch(previousSessionState.maxBatchSize, config.getSenderSettings().getMaxBatchIntervalMillis());
					if (batch == null) {
						if (flushRequests.size() > 0) {
							// just flush if we timed out without a batch
							lastSentSequenceNumber += flushRequests.size();
							sendSenderFlushedEvent();
							this.messageHandler.acknowledgeEventsToSender(lastSentSequenceNumber);
						}
						continue;
					}
	
					// We got a batch, but were asked to shutdown, so just exit now (otherwise perform the batch as normal)
					if (isShuttingDown()) {
						LOGGER.info(String.format("Sender thread requested to shutdown. %s messages outstanding in this batch", batch.originalBatchSize));
						return;
					}
					
					SendAndCommitBatchResult batchResult = sendAndCommitBatch(batch, previousSessionState);
					if (batchResult.success == SendAndCommitBatchResult.Result.SUCCESS) {
						previousSessionState = batchResult.sessionState;
					}
					else {
						// A failed batch is resent one message at a time so one bad message cannot
						// block the rest; messages already sent were nulled out of the array and
						// are skipped.
						previousSessionState = retryBatchOneByOne(batch, batchResult.sessionState);
					}
					
					assert batch.firstAddedTime > 0 && batch.originalBatchSize > 0;
					stats.messagesSent += batch.originalBatchSize;
					// Flush requests consumed sequence numbers too: with 10 events and 2 flushes
					// in this round, the acknowledged number moves forward by 12.
					lastSentSequenceNumber += batch.originalBatchSize + flushRequests.size();
					assert lastSentSequenceNumber > 0;
					if (flushRequests.size() > 0) 
						sendSenderFlushedEvent();
					this.messageHandler.acknowledgeEventsToSender(lastSentSequenceNumber);
					
					if (perf!=null) {
						perf.endBatch();
						perf.maybeLog();
					}
				}
			}
			finally {
				// Get rid of all the JMS resource this mapper holds on to
				LOGGER.debug("Calling destroy() on mapper for "+this);
				try {
					mapper.destroy();
				} catch (Exception e) {
					LOGGER.error("Unexpected error calling destroy on sender mapper for '"+getId()+"': ", e);
				}
				LOGGER.debug("Done calling destroy() on mapper for "+this);
			}
		}
		catch (InterruptedException e)
		{
			throw e;
		}
		catch (OutOfMemoryError e)
		{
			LOGGER.error("Fatal OutOfMemoryError in JMS sending thread - please restart the correlator with a larger Java heap: ", e);
			throw e;
		}
		catch (Throwable e)
		{
			updateStatus(SenderStatus.FATAL_ERROR, "Sender encountered a fatal error: "+ExceptionUtil.getMessageFromException(JMSUtils.transformJMSException(e)));
			ExceptionUtil.propagateException(e); // use sneaky throw to rethrow as there is no static typing for this
		}
		finally
		{
			// In case we have an orderly/interrupted shutdown after a failure, make sure we reset this
			controlEventEnqueuer.clearStatus(outputBridgeInfo.bridgeId);
			
			stats.cleanup();
		}
	}
	
	private void waitUntilEnableSendingEventsToCorrelator() throws InterruptedException
	{
		synchronized(fieldsLock)
		{
			while (!isShuttingDown() && !enableSendingEventsToCorrelator.get())
				fieldsLock.wait(RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
			
			checkShuttingDown();
		}
	}
	
	private void performDestruction() throws InterruptedException 
	{
		LOGGER.debug("JMS sender performDestruction");
		assert isDestroyPending();

		// The destroy is only completed once the correlator is ready to receive events, because
		// completion reports a status event back.
		waitUntilEnableSendingEventsToCorrelator();
		
		requestShutdown(onDestroyShutdownListener);
    }

	// Called once the sender has been asynchronously shut down after a destroy request (see requestShutdown() above)
	private ShutdownListener onDestroyShutdownListener = new ShutdownListener() {
		// The shutdown listener may be called more than once; this flag makes sure the destroy
		// listener is notified only once.
		private boolean alreadyExecuted = false; // lest we fire events twice

		@Override
		public void onShutdownComplete(Object shutdownTarget)
		{
			LOGGER.debug("JMS sender performDestruction onShutdownComplete");

			BridgeDestroyListener destroyListener;
			
			synchronized(fieldsLock) {
				assert buffer.isEmpty() : "Buffer should already be empty when this happens";
				destroyListener = JmsOutputSender.this.destroyListener;
				
				if (alreadyExecuted) return;
				alreadyExecuted = true;
			}
			assert destroyListener != null;
			
			statusEvent.setField(JmsEvents.FIELD_STATUS, JmsEvents.SenderStatus.REMOVED.name());
			statusEvent.setField(JmsEvents.FIELD_ERROR_MESSAGE, "");
			
			destroyListener.onDestroyBridgeComplete(false, outputBridgeInfo.bridgeId, statusEvent.getText());
			LOGGER.info("Successfully removed JMS sender '"+config.getSenderId()+"'");
		}
	};
	
	private static class PerSessionState
	{
		final JmsSessionHolder sessionHolder;
		final MessageProducer producer;
		final JmsSenderMapperContext mapperCtx;
		final long jndiGeneration;
		final int maxBatchSize;
		PerSessionState(JmsSessionHolder sessionHolder, MessageProducer prod, JmsSenderMapperContext mapperCtx, long jndiGeneration, int maxBatchSize) {
			assert sessionHolder != null && prod != null && mapperCtx != null;
			this.sessionHolder = sessionHolder;
			this.producer = prod;
			this.mapperCtx = mapperCtx;
			this.jndiGeneration = jndiGeneration;
			this.maxBatchSize = maxBatchSize;
		}
	}
	
	static class BatchHolder {
		
		// Partial batch - some of the items may have been removed
		private final MappableRaldemexEvent[] batch;
		private final int originalBatchSize;
		private final long firstAddedTime;
		
		BatchHolder(MappableRaldemexEvent[] batch, int originalBatchSize, long firstAddedTime) {
			assert batch != null && originalBatchSize > 0 && originalBatchSize <= batch.length;
			this.firstAddedTime = firstAddedTime;
			this.batch = batch;
			this.originalBatchSize = originalBatchSize;
		}
		
		BatchHolder(MappableRaldemexEvent singleItem) {
			this(new MappableRaldemexEvent[] {singleItem}, 1, 0);
		}

		MappableRaldemexEvent getFirstEvent() {
			for(int i=0; i<batch.length; i++) 
				if (batch[i]!=null) return batch[i];
			return null;
		}
	}
	
	private static class SendAndCommitBatchResult {
		final Result success; 
		final PerSessionState sessionState;
		
		private static enum Result {
			SUCCESS,
			FAILURE,
			FULL_QUEUE_COMMIT_EXCEPTION
		};
		
		SendAndCommitBatchResult(Result success, PerSessionState sessionState) {
			// Only successful results are required to have a session state
			assert success!=Result.SUCCESS || assertionsOff || sessionState != null;
			this.success = success;
			this.sessionState = sessionState;
		}
		private static final boolean assertionsOff = !JmsOutputSender.class.desiredAssertionStatus(); 
	}
	
	SendAndCommitBatchResult sendAndCommitBatch(BatchHolder batchHolder, PerSessionState previousSessionState) throws InterruptedException {
		         
		boolean retrySendingBatch = true;
		int retryAttempts = 0;
		boolean sendingSucceeded = false;
		PerSessionState sessionState = previousSessionState;
		
		// With MAX_SEND_RETRIES at its default of 1, the loop runs at most twice (retryAttempts 0
		// then 1); a value of 0 or less retries without limit.
		while (retrySendingBatch && (MAX_SEND_RETRIES <= 0 || retryAttempts <= MAX_SEND_RETRIES)) {
			
			retryAttempts++;
			retrySendingBatch = false;
			
			sessionState = getValidSessionState(sessionState);
			try {
				sendBatch(sessionState.producer, batchHolder.batch, sessionState.mapperCtx, sessionState.sessionHolder.getProviderType());
				sendingSucceeded = true;
	    	} catch (Exception jmsEx) {
				checkShuttingDown();

				Throwable ex = jmsEx;
				
				// Just force recreation of JMS connection and session on errors (try to send message to new destination)
				String msg = (ex instanceof JndiContextFailedException ? 
						"JNDI destination lookup context error: " :
						"Discarding old JMS session due to send error: ");
				if (ex instanceof JndiContextFailedException) ex = ex.getCause();
				
				LOGGER_COMMITS.error(msg+ex, ex);
				updateStatus(SenderStatus.ERROR, msg+ExceptionUtil.getMessageFromException(ex));
				closeSessionAndBackOff();
				retrySendingBatch = true;
			}
		}
		
		if(!sendingSucceeded) {
			// Exceeded max number of retries
			if (batchHolder.originalBatchSize > 1) {
				// Whole batch failure
				return new SendAndCommitBatchResult(SendAndCommitBatchResult.Result.FAILURE, sessionState);
			} else {
				// Send of single batch failed
				handleSendFailure("Exceeded max number of send retry attempts ("+MAX_SEND_RETRIES+") for single message batch", null, batchHolder.getFirstEvent(), null);
				// message will be dropped, so treat this case as a success
				return new SendAndCommitBatchResult(SendAndCommitBatchResult.Result.SUCCESS, sessionState);
			}
		}
		
		int messagesToSend;
		// Only transacted sessions need an explicit commit, and a batch whose messages were all
		// dropped during sending has nothing to commit.
		if(sessionState.sessionHolder.getAcknowledgementMode() == Session.SESSION_TRANSACTED && (messagesToSend = batchSize(batchHolder.batch)) > 0) 
		{
			LOGGER_COMMITS.debug("JMS sender committing batch containing "+messagesToSend+" message(s)");
			try
			{
				if (perf!=null) perf.jmsCommitStart();
				try {
					sessionState.sessionHolder.getSession().commit();
					LOGGER_COMMITS.debug("JMS sender commit succeeded");
				}
				catch (JMSException ex) {
					if (config.getProviderQuirks().isDestinationFullException(ex, sessionState.sessionHolder.getProviderType()))
					{
						LOGGER_COMMITS.warnWithDebugStackTrace( "Failed to commit batch of "+messagesToSend
								+" messages because of full queue exception (will recreate producer session and then retry; "+stats.messagesSent+" messages sent successfully so far): ",
								JMSUtils.transformJMSException(ex));
						
						updateStatus(SenderStatus.ERROR, "Discarding JMS session due to full queue exception on commit, will recreate and retry: "+ExceptionUtil.getMessageFromException(ex));
						// The session can't continue after a commit failure
						closeSession();
						
						synchronized(fieldsLock) {
							assert SenderStatus.ERROR.name().equals(statusEvent.getField(JmsEvents.FIELD_STATUS)) : "Sender status should be set to error when a session close is requested";
							
							// Give the queue some time to drain before retrying
							UncheckedUtils.wait(fieldsLock, RuntimeUtils.FULL_JMS_QUEUE_RETRY_TIMEOUT);
						}
						
						// FULL_QUEUE_COMMIT_EXCEPTION is not counted as a retry attempt by
						// retryBatchOneByOne, so a persistently full queue is retried without
						// limit.
						return new SendAndCommitBatchResult(SendAndCommitBatchResult.Result.FULL_QUEUE_COMMIT_EXCEPTION, sessionState);
					} else
						throw ex;
				}
				if (perf!=null) perf.jmsCommitDone();
				
			} catch(InvalidDestinationException ex) {
				// A single-message batch reports SUCCESS here because the message has been dropped
				// and must not be retried.
				if(batchHolder.originalBatchSize == 1) {
					// Single batch failure - drop message
					handleSendFailure("Failed to commit single message batch", ex, batchHolder.getFirstEvent(), null);

					updateStatus(SenderStatus.ERROR, "Discarding old JMS session due to destination error during single message commit: "+ExceptionUtil.getMessageFromException(ex));
					// message will be dropped, force recreation of JMS connection and session
					closeSessionAndBackOff();

					// We no longer retry
					return new SendAndCommitBatchResult(SendAndCommitBatchResult.Result.SUCCESS, sessionState);
				}
				if(!isShuttingDown()) LOGGER_COMMITS.warnWithDebugStackTrace("Failed to commit batch because of invalid destination: ", JMSUtils.transformJMSException(ex));
				updateStatus(SenderStatus.ERROR, "Discarding old JMS session due to destination error during commit of message batch: "+ExceptionUtil.getMessageFromException(ex));
				// just force recreation of JMS connection and session on errors (try to send messages individually)
				closeSessionAndBackOff();
				// Return failure
			    return new SendAndCommitBatchResult(SendAndCommitBatchResult.Result.FAILURE, sessionState);
			} catch (Exception ex) {
				ex = JMSUtils.transformJMSException(ex);
				if (!isShuttingDown()) LOGGER_COMMITS.warn("Failed to commit batch on this attempt because JMS session has become invalid: "+ExceptionUtil.getMessageFromException(ex), ex);
				updateStatus(SenderStatus.ERROR, "Discarding old JMS session due to error during commit: "+ExceptionUtil.getMessageFromException(ex));
				// just force recreation of JMS connection and session on errors (try to send messages individually)
				closeSessionAndBackOff();
				// Return failure
			    return new SendAndCommitBatchResult(SendAndCommitBatchResult.Result.FAILURE, sessionState);
			}
		}
		return new SendAndCommitBatchResult(SendAndCommitBatchResult.Result.SUCCESS, sessionState);
	}
	
	PerSessionState retryBatchOneByOne(BatchHolder batchHolder, PerSessionState previousSessionState) throws InterruptedException {
		LOGGER_COMMITS.debug("JMS sender: Retrying batch one by one.");

		PerSessionState sessionState = previousSessionState;
		
		for(int i=0; i<batchHolder.originalBatchSize; i++) {
			if(batchHolder.batch[i]!=null) {
				BatchHolder singleMessageBatch = new BatchHolder(batchHolder.batch[i]);
				// We try to commit the batch MAX_COMMIT_RETRIES times.
				// If it still doesn't work we drop the message and move to the next one.
				// Full queue failures are not counted as attempts.
				boolean success = false;
				int retryAttempts = 0;
				// With MAX_COMMIT_RETRIES at 1, a message gets at most two counted attempts;
				// full-queue results leave retryAttempts unchanged and loop again.
				while(!success && (MAX_COMMIT_RETRIES <= 0 || retryAttempts <= MAX_COMMIT_RETRIES)) {
					SendAndCommitBatchResult singleMessageBatchResult = sendAndCommitBatch(singleMessageBatch, sessionState);
					sessionState = singleMessageBatchResult.sessionState;
					switch (singleMessageBatchResult.success){
					case FAILURE: 
						retryAttempts++;
						break;

					case SUCCESS:
						success = true;
						retryAttempts++;
						break;

					case FULL_QUEUE_COMMIT_EXCEPTION:
						// Do nothing. 
						break;
					}
				}
				if (!success) {
					// Exceeded max number of retries 
					handleSendFailure("Exceeded max number of commit retry attempts ("+MAX_COMMIT_RETRIES+") for single message batch so message will be dropped", null, batchHolder.batch[i], null);
					// Message will be dropped, so treat this case as a success
				}
			}
		}
		LOGGER_COMMITS.debug("JMS sender: finished retrying one by one");
		return sessionState;
	}

	PerSessionState getValidSessionState(PerSessionState previousSessionState) throws InterruptedException 
	{		
		boolean jndiErrorLogged = false;
		while(true) {

			// Blocks until a usable session exists; each JNDI or producer failure closes the
			// session and backs off before looping.
			JmsSessionHolder sessionHolder = getValidSession(config.getSenderSettings().getBatchingPolicy().createAcknowledgementModeDecider(config));
			
			// This also forces JNDI lookups to be retried after an error (which is why generation counter is returned)
			long jndiGeneration;
			try {
				jndiGeneration = config.getDestinationResolver().checkConnectivity();
			} catch (Exception e) {
				checkShuttingDown();
				
				String msg = "Failed to initialize JNDI context (after previous failure) for sender '"+config.getSenderId()+"': ";
				if(jndiErrorLogged) {
					LOGGER.warnWithDebugStackTrace(msg, e);
				} else { 
					LOGGER.error(msg+e.toString(), e);
					jndiErrorLogged = true;
				}
				updateStatus(SenderStatus.ERROR, "JNDI destination lookup context error: "+ExceptionUtil.getMessageFromException(e));
				closeSessionAndBackOff();
				continue; // we discard any old producer/mapper ctx from here on
			}
			
			Session s = sessionHolder.getSession();
			
			Session prevSession = previousSessionState==null ? null : previousSessionState.sessionHolder.getSession();
			// The same session object means the existing producer is still valid; only the mapper
			// context may need rebuilding when the JNDI generation changed.
			if (s == prevSession) {
				
				updateStatus(SenderStatus.OK, null);
				
				// A changed generation means the JNDI destination cache was flushed, so the old
				// mapper context could hold stale destinations.
				if (jndiGeneration != previousSessionState.jndiGeneration) {
					LOGGER.debug("Creating new sender mapping context to flush JNDI destination cache (generation " + previousSessionState.jndiGeneration + "->"+jndiGeneration+")");
					// The existing session endures but the JNDI cache has been flushed since the 
					// mapper ctx was set up last time, therefore must resetup mapper ctx (the producer remains fine)
					JmsSenderMapperContext newMapperCtx =
						new JmsSenderMapperContextImpl(s, config.getDestinationResolver(), config.getConnectionId(), config.getSenderId());
					return new PerSessionState(previousSessionState.sessionHolder, previousSessionState.producer, newMapperCtx, jndiGeneration, previousSessionState.maxBatchSize);
				}
				return previousSessionState;
			}
			
			JmsSenderMapperContext mapperCtx =
				new JmsSenderMapperContextImpl(s, config.getDestinationResolver(), config.getConnectionId(), config.getSenderId());
			MessageProducer prod = createProducer(s, null);
			if (prod != null) {
				int maxBatchSize = config.getEffectiveMaxBatchSize(sessionHolder.getProviderType());
				LOGGER.info("Successfully created JMS producer for "+config.getSenderReliability().name()+" sender '"+config.getSenderId()+"' ("+(config.getSenderReliability()!=SenderReliability.EXACTLY_ONCE ? "" : "with messageSourceId '"+messageSourceId+"', ")+"using "+JMSUtils.sessionAckModeToString(sessionHolder.getAcknowledgementMode())+", maxBatchSize="+maxBatchSize+", maxBatchIntervalMillis="+config.getSenderSettings().getMaxBatchIntervalMillis()+") ["+outputBridgeInfo.bridgeId+"]" + (outputBridgeInfo.isDestroyPending ? " <remove pending>" : ""));
				
				updateStatus(SenderStatus.OK, null);
				
				if (perf!=null) perf.reset();
				return new PerSessionState(sessionHolder, prod, mapperCtx, jndiGeneration, maxBatchSize);
			} 
			
			// create producer failed so force recreation of JMS connection and session
			closeSessionAndBackOff();
		}
	}

	MessageProducer createProducer(Session session, javax.jms.Destination destination)
	{
		MessageProducer producer = null;
		try
		{
			// Destination is null here, and then filled in from the mapper for each message
			producer = session.createProducer(null);
			producer.setDeliveryMode(defaultDeliveryMode);
		}
		catch (Exception e)
		{
			e = JMSUtils.transformJMSException(e);
			if(!isShuttingDown()) LOGGER.error("Failed to create JMS producer for sender: '"+config.getSenderId()+"' on '"+config.getConnectionId()+"': "+e.toString(), e);
			updateStatus(SenderStatus.ERROR, "Failed to create JMS Producer: "+ExceptionUtil.getMessageFromException(e));
			return null;
		}
		return producer;
	}
	
	// returns null if no events were added within maxTimeToWait (or the session is invalid)
	BatchHolder getNextBatch(int maxBatchSize, long maxTimeToWait) {
		if (perf!=null) perf.batchingStart();
		// The array is always maxBatchSize long; unused trailing slots stay null, which sendBatch
		// and batchSize skip.
		MappableRaldemexEvent[] batch = new MappableRaldemexEvent[maxBatchSize];
		int added = 0;
		long firstAddTime = 0;
		
		synchronized(fieldsLock)
		{
			try {
				if(!isSessionValid()) return null;
				
				final long tStart = time.currentTimeMillis();
				
				while (true) {
					// Flush marker events are pulled from the buffer but never placed in the
					// batch; they are collected in flushRequests and answered after the batch is
					// acknowledged.
					if (!buffer.isEmpty() && added<batch.length) {
						MappableRaldemexEvent e = buffer.remove();
						// minor hack to deal with this event.  The event's not quite right in terms of fields, but easier than fixing it.
						if (e.getEventString().startsWith("com.raldemex.correlator.jms.__JMSSenderFlush("))
						{
							try {
								this.flushRequests.add(JmsEvents.EVENT_SENDER_FLUSH_REQUEST.parse(e.getEventString()));
								if (config.getSenderReliability()!=SenderReliability.BEST_EFFORT)
									LOGGER.error("Flushing is not supported for sender '"+config.getSenderId()+"' with reliability mode "+config.getSenderReliability().name());
							} catch (ParserRuntimeException ex) {
								LOGGER.error("Invalid Flush request event: "+e.getEventString());
							}
							continue; // skip flushes
						}
						
						batch[added++] = e;
						if(firstAddTime <= 0) {
							if (perf!=null) perf.batchingGotFirstItem();
							firstAddTime = time.currentTimeMillis();
						}
						continue;
					}
					
					// stop once a flush has been requested or the batch is full
					if (flushRequests.size()>0 || added==batch.length) break;
					
					assert buffer.isEmpty();
					if (isDestroyPending()) break;

					final long timeToWait = tStart + maxTimeToWait - time.currentTimeMillis();
					if (timeToWait <= 0) break;
					
					// Buffer slots have just been freed, so producer threads blocked in
					// handleEvents are woken before this thread waits.
					fieldsLock.notifyAll(); // Wake up any correlator threads waiting for free buffer slots
					
					// Don't wait if the session has become invalid
					if (!isSessionValid()) break;
					
					// The wait is capped by DEFAULT_WAIT_TIMEOUT so shutdown and session state are
					// rechecked regularly even without a notify.
					time.tryWait(fieldsLock, Math.min(timeToWait, RuntimeUtils.DEFAULT_WAIT_TIMEOUT), "JMSOutputSender.getNextBatch");
					
					if (tStart + maxTimeToWait < time.currentTimeMillis()) break;
				}
			} finally {
				fieldsLock.notifyAll();
			}
		} // end sync()

		if (perf!=null) perf.batchingDone(added);
		if (added == 0) return null;
		return new BatchHolder(batch, added, firstAddTime);
	}

	void sendBatch(MessageProducer producer, MappableRaldemexEvent[] batch, JmsSenderMapperContext mapperCtx, String providerType) throws Exception
	{
		for(int i=0; i<batch.length; i++) {
			// Entries are set to null once they are dropped, and a retried batch keeps those
			// nulls, so they are not sent twice.
			if(batch[i]!=null) { // may have already been sent, so need to check for null
				JmsSenderMessageHolder sendableJmsMessageHolder = null;
				MappableRaldemexEvent event = batch[i];
				
				if (raldemexEventLoggingEnabled)
					LOGGER_PER_MESSAGE.info("'"+config.getSenderId()+"' is sending Raldemex event: "+event.getEventString()+" with uniqueMessageId='"+StringUtil.makeNonNullString(event.getUniqueMessageId())+"', messageSourceId='"+StringUtil.makeNonNullString(event.getMessageSourceId())+"'");
				
				if(perf!=null) perf.mappingStart();
				sendableJmsMessageHolder = mapRaldemexEvent(mapperCtx, event);
				if(perf!=null) perf.mappingDone();
				if (sendableJmsMessageHolder == null) {
					batch[i] = null;
					continue;
				}
				try
				{
					if(!sendJMSMessage(producer, sendableJmsMessageHolder, providerType)) batch[i] = null;
				} catch (JMSException e) {
					// A JMSException here is taken to invalidate the session and is rethrown so
					// sendAndCommitBatch closes the session and resends the whole batch.
					stats.messageSendErrors++;
					throw JMSUtils.transformJMSException(e); // propagate exceptions which invalidate session
				}
				catch (Exception e) 
				{
					checkShuttingDown();
					handleSendFailure("Failed to send next message using JMS producer", e, batch[i], sendableJmsMessageHolder.getJmsMessage());
					batch[i] = null;
				}
			}
		}
	}
	
	JmsSenderMessageHolder mapRaldemexEvent(JmsSenderMapperContext mapperCtx, MappableRaldemexEvent event) throws Exception
	{
		JmsSenderMessageHolder sendableJmsMessageHolder = null;
		try {
			sendableJmsMessageHolder = mapper.mapRaldemexToJmsMessage(mapperCtx, event);
			if (sendableJmsMessageHolder == null) return null;
			if (sendableJmsMessageHolder.getDestination()==null) throw new Exception("No JMS destination for message");
			return sendableJmsMessageHolder;
		}
		catch (Exception e)
		{
			// Corner case: if we got an exception it might have broken our session, so test it!
			try {
				// Creating a throwaway message is a cheap check of whether the mapping error also
				// broke the session; if it did, the error is rethrown so the session is rebuilt.
				mapperCtx.getSession().createTextMessage();
			}
			catch(JMSException jE) {
				JMSException ex = JMSUtils.transformJMSException(jE);
				throw new Exception("Cannot map message because JMS session is invalid: "+ex.getMessage(), ex);
			}
			// There was an exception, but our session is still fine - so just report the exception.
			// JNDI context failures are propagated (unwrapped if necessary)
			
			if (e instanceof JndiContextFailedException) 
				throw e;
			else if(e.getCause() instanceof JndiContextFailedException)
				throw (JndiContextFailedException)e.getCause(); 
			
			handleSendFailure("Mapping of event to send failed", e, event,
					sendableJmsMessageHolder==null?null:sendableJmsMessageHolder.getJmsMessage());
			return null;
		}
	}
	
	/** Returns true on success, false if the message needs skipping (error already logged) */
	boolean sendJMSMessage(MessageProducer producer, JmsSenderMessageHolder holder, String providerType) throws JMSException, InterruptedException
	{
		Message jmsMessageFromCompositeObj = null;
		boolean alreadyLoggedQueueFull = false;

		try
		{
			jmsMessageFromCompositeObj = holder.getJmsMessage();
			
			if (perf!=null) perf.sendStart();
			boolean sendSucceeded = false;
			while(true)
			{
				try
				{
					// With no per-message overrides the producer defaults are used; otherwise
					// missing values fall back to the sender delivery mode, priority 4 and no
					// expiry (0).
					if(holder.getPriority() == null && holder.getDeliveryMode() == null && holder.getTimeToLive() == null)
						producer.send(holder.getDestination(), jmsMessageFromCompositeObj);
					else
						producer.send(holder.getDestination(), jmsMessageFromCompositeObj,
								holder.getDeliveryMode()!=null?holder.getDeliveryMode():defaultDeliveryMode,
								holder.getPriority()!=null?holder.getPriority():4,
								holder.getTimeToLive()!=null?holder.getTimeToLive():0);
				}
				catch (JMSException ex)
				{
					// A full destination is retried on the same session after a pause, without
					// limit, until the send succeeds or shutdown begins.
					if (config.getProviderQuirks().isDestinationFullException(ex, providerType))
					{
						String msg = "JMS send call failed because of full queue exception (will backoff and then retry with the same session; "+stats.messagesSent+" messages sent successfully so far): ";
						if(alreadyLoggedQueueFull)
							LOGGER.debug(msg+JMSUtils.getMessageFromJMSException(ex));
						else
						{
							LOGGER.warn(msg, ex);
							alreadyLoggedQueueFull = true;
						}
						synchronized(fieldsLock) {
							UncheckedUtils.wait(fieldsLock, RuntimeUtils.FULL_JMS_QUEUE_RETRY_TIMEOUT);
						}
						if(isShuttingDown()) break;
						continue;
					} else
						throw ex;
				}
				sendSucceeded = true;
				break;
			}
			// Leaving the loop without success only happens on shutdown, and checkShuttingDown
			// then ends the send.
			if(!sendSucceeded) checkShuttingDown();
			if (perf!=null) perf.sendDone();
			
			if (jmsMessageLoggingOptions != null) LOGGER_PER_MESSAGE.info("'"+config.getSenderId()+"' has sent JMS message:   "+
					JMSUtils.messageToDisplayString(jmsMessageFromCompositeObj, 
							holder.getDeliveryMode()!=null?holder.getDeliveryMode():defaultDeliveryMode,
							holder.getPriority()!=null?holder.getPriority():4,
							holder.getTimeToLive()!=null?holder.getTimeToLive():0,
									jmsMessageLoggingOptions));

			String warning = getReliabilityModeMismatchWarning(holder);
			if (warning != null) LOGGER.warn(warning);
			
			return true;
		}
		catch (MessageFormatException ex)
		{
			handleSendFailure("Failed to send next message using JMS producer", ex, null, jmsMessageFromCompositeObj);
			return false;
		}
		catch(InvalidDestinationException ex) {
			handleSendFailure("Failed to send next message using JMS producer", ex, null, jmsMessageFromCompositeObj);
			return false;
		}
	}

	private boolean reliabilityWarningAlreadyLogged = false;
	
	String getReliabilityModeMismatchWarning(JmsSenderMessageHolder holder)
	{
		// If the user overrode the delivery mode, warn them the first time only, because it's perfectly ok if 
		// they vary it in certain situations e.g. NON_PERSISTENT for control flow messages only
		if (!reliabilityWarningAlreadyLogged && holder.getDeliveryMode()!=null && holder.getDeliveryMode() != defaultDeliveryMode)
		{
			reliabilityWarningAlreadyLogged = true;
			return "'"+config.getSenderId()+"' sent JMS message with delivery mode "+
			JMSUtils.deliveryModeToString(holder.getDeliveryMode()) + 
			" which is unexpected for " + config.getSenderReliability().name() + 
			" senderReliability (NB: any future warnings of this type will be ignored): " +
			JMSUtils.messageToDisplayString(holder.getJmsMessage(), EnumSet.of(MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG));
		}
		return null;	
	}

	static int batchSize(MappableRaldemexEvent[] batch) {
		if (batch == null || batch.length == 0) return 0;
		int size = 0;
		for(int i=0; i<batch.length; i++) 
			if(batch[i]!=null) size++;
		return size;
	}
	
	void handleSendFailure(String problem, Exception ex, MappableRaldemexEvent raldemexEvent, Message jmsMessage)
	{
		assert problem != null;
		
		stats.messageSendErrors++;
		
		ex = JMSUtils.transformJMSException(ex);
		String msg = problem;
		if(ex != null) {
			msg = msg + ": " + ExceptionUtil.getMessageFromException(ex);
		}
		if(raldemexEvent != null) {
			msg = msg + "; source raldemex event = " + raldemexEvent;
		}
		if(jmsMessage != null) {
			msg = msg + "; target JMS message = " + JMSUtils.messageToDisplayString(jmsMessage, EnumSet.of(MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG));
		}
		// Per-message failures are only logged to the per-message logger
		LOGGER_PER_MESSAGE.error(msg);
		if(ex != null) {
			LOGGER_PER_MESSAGE.debug(problem+": ", JMSUtils.transformJMSException(ex)); // do dump it to the logger but only at debug level
		}
	}
	
	void closeSessionAndBackOff() {
		LOGGER_COMMITS.debug("JMS sender: closeSessionAndBackOff");
		closeSession();
		
		synchronized(fieldsLock) {
			assert SenderStatus.ERROR.name().equals(statusEvent.getField(JmsEvents.FIELD_STATUS)) : "Sender status should be set to error when a session close is requested";
			// This wait on fieldsLock returns early on any notify, so the pause can be shorter
			// than the retry interval.
			time.tryWait(fieldsLock, config.getSenderSettings().getSessionRetryIntervalMillis(), "JMSOutputSender.closeSessionAndBackOff"); // back off before attempting to reconnect in order to spread out errors
		}
	}

	static EnumSet<MessageDisplayStringOptions> getJmsMessageLoggingOptions(JmsSenderSettings settings, Logger logger) {
		if(settings.getLogJmsMessageBodies() && logger.infoEnabled()) {
			return EnumSet.of(JMSUtils.MessageDisplayStringOptions.MULTI_LINE);
		} else if(settings.getLogJmsMessages() && logger.infoEnabled()) {
			return EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG);
		} else if(logger.debugEnabled()){
			return EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG);
		} else {
			return null;
		}
	}
	
	protected void updateStatus(SenderStatus status, String errorMessage)
	{
		statusEvent.setField(JmsEvents.FIELD_STATUS, status.name());
		statusEvent.setField(JmsEvents.FIELD_ERROR_MESSAGE, StringUtil.makeNonNullString(errorMessage));
		// A non-empty error message is only allowed with ERROR or FATAL_ERROR, and either of those
		// needs one.
		assert !StringUtil.isEmptyString(errorMessage) == CollectionUtil.isInList(status, new SenderStatus[] {SenderStatus.ERROR, SenderStatus.FATAL_ERROR});
		
		controlEventEnqueuer.setStatus(outputBridgeInfo.bridgeId, statusEvent);
	}

	@Override
	protected void onConnectionDown()
	{
		super.onConnectionDown();
		updateStatus(SenderStatus.CONNECTING, null);
	}

	@Override
	protected void onSessionCreateError(String message)
	{
		super.onSessionCreateError(message);
		updateStatus(SenderStatus.ERROR, message);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		boolean handled = WaitableFieldValue.handlePropertyChange(evt, enableSendingEventsToCorrelator);

		assert handled;
	}

	public void onReadyToReceiveEvents()
	{
		enableSendingEventsToCorrelator.set(true);
	}
	
	static boolean isRaldemexEventLoggingEnabled(JmsSenderSettings settings, Logger logger) {
		return (settings.getLogProductMessages() && logger.infoEnabled()) || logger.debugEnabled();
	}
	
    private void sendSenderFlushedEvent () throws InterruptedException {
	// Flushed replies are only sent in BEST_EFFORT mode, but the requests are always cleared so
	// they are not answered again on the next round.
	if(this.config.getSenderReliability() == SenderReliability.BEST_EFFORT) {
		Event ack = new Event(JmsEvents.EVENT_SENDER_FLUSHED).setField(JmsEvents.FIELD_SENDER_ID, config.getSenderId());
		for (Event e : flushRequests) {
			ack.setField(JmsEvents.FIELD_REQUEST_ID, e.getField(JmsEvents.FIELD_REQUEST_ID));
			String channelName = e.getField(JmsEvents.FIELD_CHANNEL_NAME);
			this.eventToChannelSender.enqueueEvent(ack.getText(), channelName);
		}
	}
    flushRequests.clear();
	}

	// Methods for unit testing
	public JmsSender test_getConfig() {return config;}
	
	public RaldemexThread test_getWorkerThread() {return senderThread;}
}
