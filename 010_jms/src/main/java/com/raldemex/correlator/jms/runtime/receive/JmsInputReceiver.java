package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.generictransport.AbstractEventReceiver;
import com.raldemex.correlator.generictransport.EventReceiver;
import com.raldemex.correlator.generictransport.InputBridgeInfo;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsReceiverSettings;
import com.raldemex.correlator.jms.config.ReceiverReliability;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapper;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.MappableRaldemexEvent;
import com.raldemex.correlator.jms.runtime.AbstractJmsSessionOwner;
import com.raldemex.correlator.jms.runtime.ControlEventEnqueuer;
import com.raldemex.correlator.jms.runtime.JmsEvents;
import com.raldemex.correlator.jms.runtime.JmsEvents.ReceiverStatus;
import com.raldemex.correlator.jms.runtime.JmsSessionHolder;
import com.raldemex.correlator.jms.runtime.JndiContextFailedException;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;
import com.raldemex.correlator.jms.runtime.connect.ConnectionStats;
import com.raldemex.correlator.jms.runtime.interfaces.AcknowledgementModeDecider;
import com.raldemex.correlator.jms.runtime.interfaces.BridgeDestroyListener;
import com.raldemex.correlator.jms.runtime.interfaces.SessionCreator;
import com.raldemex.correlator.jms.runtime.interfaces.ShutdownListener;
import com.raldemex.event.Event;
import com.raldemex.jms.utils.DestinationInfo;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.util.CollectionUtil;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.ObjectHolder;
import com.raldemex.util.ObjectPair;
import com.raldemex.util.Stopwatch;
import com.raldemex.util.StringUtil;
import com.raldemex.util.TimeHelper;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.UncheckedUtils;
import com.raldemex.util.concurrent.WaitableFieldValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * Receives JMS messages from a provider and converts them to events
 * injected into the correlator.
 *
 */
public class JmsInputReceiver extends AbstractJmsSessionOwner implements PropertyChangeListener {

	private static final Logger LOGGER = Logger.getLogger(JmsInputReceiver.class);

	private final InputBridgeInfo inputBridgeInfo;
	private final JmsReceiver config;
	private final ReliableReceiveDatabaseController db;
	private final EventReceiver inputBridge;
	private final ReceiverThread workerThread;
	private final ControlEventEnqueuer controlEventEnqueuer;
	private final WaitableFieldValue<Boolean> enableSendingEventsToCorrelator = WaitableFieldValue.create("ENABLE_SENDING_EVENTS_TO_CORRELATOR", false, fieldsLock);
	private final TimeHelper time = TimeHelper.getInstance();
	private final JmsReceiverSettings receiverSettings;
	private final Event statusEvent;
	private final FlowControlManager flowControl;
	private final ReceiverStats stats;

	private static final int MAX_DURABLE_TOPIC_UNSUBSCRIBE_ATTEMPTS = Integer.getInteger(JmsInputReceiver.class.getName()+".MAX_DURABLE_TOPIC_UNSUBSCRIBE_ATTEMPTS", 5);
	
	private final AppControlledReceiveManager appControlledReceiveManager;

	/**
	 * Create a new receiver.
	 * @param config The configuration modelling the JMS receiver.
	 * @param inputBridgeInfo description of the correlator bridge that messages from this receiver should be sent to.
	 * @param sessionCreator For creating JMS sessions.
	 * @param db Used for persisting incoming messages if enabled.
	 * @param controlEventEnqueuer Used for sending status events.
	 * @param parentStats object for the connection that this receiver is on, for creating its stats snapshot.
	 * @param processInstanceToken for creating flow control event.
	 */
	public JmsInputReceiver(JmsReceiver config, InputBridgeInfo inputBridgeInfo, SessionCreator sessionCreator, ReliableReceiveDatabaseController db, ControlEventEnqueuer controlEventEnqueuer, ConnectionStats parentStats, long processInstanceToken) {
		super(sessionCreator);
		config.checkInitialized();
		this.statusEvent = JmsEvents.createInitialStatusEvent(config);
		assert !config.isPersistent() || db != null : "Cannot create receiver '"+config.getReceiverId()+"' with reliability "+config.getReceiverReliability().name()+" because persistence is not enabled";

		this.db = db;

		inputBridge = inputBridgeInfo.inputBridge;
		this.inputBridgeInfo = inputBridgeInfo;

		this.config = config;
		this.controlEventEnqueuer = controlEventEnqueuer;
		this.stats = new ReceiverStats(parentStats, config);
		this.receiverSettings = config.getReceiverSettings();
		this.flowControl = !this.receiverSettings.getReceiverFlowControl() ? null : new FlowControlManager(config.getReceiverId(), processInstanceToken);
		this.workerThread = new ReceiverThread(getId());
		this.appControlledReceiveManager = (config.getReceiverReliability() != ReceiverReliability.APP_CONTROLLED) ? null : new AppControlledReceiveManager();
	}

	@Override
	protected String getId() {
		return "JMSReceiver:"+config.getReceiverId();
	}

	/** The stats gathering bean for this receiver. */
	public ReceiverStats getStats() {
		return stats;
	}

	@Override
	protected void cleanupSessionOwner() {
		RaldemexThread.cancelAndJoin(RuntimeUtils.THREAD_JOIN_TIMEOUT, true, workerThread);
	}

	/**
	 * Starts the session and receiver, etc.
	 */
	@Override
	public void init() {
		synchronized(fieldsLock) {

			// A shutdown that has already started stops the thread from being started. A second
			// call otherwise throws, because a thread can only be started once.
			if (isShuttingDown()) return; // if a shutdown has started don't try and re-enter here
			if (workerThread.getState() != Thread.State.NEW) throw new IllegalStateException("Cannot call init() more than once");
			workerThread.startThread();
		}
	}

	private BridgeDestroyListener destroyListener = null;
	private boolean isDestroyPending() { synchronized(fieldsLock) { return destroyListener != null; } }

	public void requestDestroy(BridgeDestroyListener listener) {
		LOGGER.debug("requestDestroy: "+getId());
		synchronized(fieldsLock) {
			if (destroyListener != null && destroyListener != listener) throw new RuntimeException("requestDestroy should not be called more than once for the same bridge with different listeners: "+config.getReceiverId());

			// if the worker thread is already dead here, we will have to abandon the removal of this bridge
			if (workerThread.getState() == Thread.State.TERMINATED && !isShuttingDown()) { // thread can be dead if we are on a fatal error without shutdown (e.g. OOME)
				LOGGER.error("Cannot remove this JMS receiver because the receiver thread has already failed due to a fatal error (try restarting the Correlator)");
				return;
			}

			destroyListener = listener;
			fieldsLock.notifyAll(); // let worker thread check

		}
	}

	private void performDestruction() {
		LOGGER.debug("performDestruction");
		assert isDestroyPending();

		requestShutdown(onDestroyShutdownListener);
	}

	private ShutdownListener onDestroyShutdownListener = new ShutdownListener() {
		private boolean alreadyExecuted = false;

		@Override
		public void onShutdownComplete(Object shutdownTarget) {
			LOGGER.debug("performDestruction onShutdownComplete");

			BridgeDestroyListener destroyListener; // copy here to avoid synchronized callback chain
			synchronized(fieldsLock) {
				assert enableSendingEventsToCorrelator.get();
				destroyListener = JmsInputReceiver.this.destroyListener;
				// destroyListener is read before the alreadyExecuted check, but it is only used
				// after that check passes, so the callback runs the listener at most once.
				if (alreadyExecuted) return; // make sure our callback is only executed once
				alreadyExecuted = true;
			}
			assert destroyListener != null;

			statusEvent.setField(JmsEvents.FIELD_STATUS, ReceiverStatus.REMOVED.name());
			statusEvent.setField(JmsEvents.FIELD_ERROR_MESSAGE, "");

			destroyListener.onDestroyBridgeComplete(true, inputBridgeInfo.bridgeId, statusEvent.getText());
			LOGGER.info("Successfully removed JMS receiver '"+config.getReceiverId()+"'");
		}
	};
	
	public String getConnectionId() {
		return config.getConnectionId();
	}

	/**
	 * Updates the flow control window, if receiver flow control is enabled.
	 * 
	 * @param fromMarker The flow control marker the window starts from.
	 * @param windowSize the number of events allowed beyond fromMarker.
	 */
	public void updateFlowControlWindow(long fromMarker, long windowSize) {
		if (flowControl != null)
			flowControl.updateFlowControlWindow(fromMarker, windowSize);
	}

	/**
	 * Acknowledges all current events from the jms queue and allows the 
	 * JMS receiver to continue to read more events.
	 */
	public void acknowledgeAndResume() {
		if (appControlledReceiveManager == null) {
			throw new RuntimeException("Cannot acknowledge and resume receiver running in non APP_CONTROLLED reliability mode: '"+config.getReceiverId()+"'");
		}
		appControlledReceiveManager.resume();
	}
	
	/** Blocks until sending events to the correlator is enabled, or else shutting down. */
	void waitUntilReadyToReceive() throws InterruptedException {
		// Waits in timed steps. A shutdown during the wait ends it through checkShuttingDown
		// rather than by returning normally.
		synchronized(fieldsLock) {
			while (!enableSendingEventsToCorrelator.get() && !isShuttingDown()) UncheckedUtils.wait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
			checkShuttingDown();
		}
	}
	
	static EnumSet<JMSUtils.MessageDisplayStringOptions> getJmsMessageLoggingOptions(JmsReceiverSettings settings, Logger logger) {
		// Logging of full bodies takes priority, then shortened message logging. Debug logging
		// alone also gives shortened messages. A null result means JMS messages are not logged.
		if (settings.getLogJmsMessageBodies() && logger.infoEnabled()) {
			return EnumSet.of(JMSUtils.MessageDisplayStringOptions.MULTI_LINE);
		} else
			if (settings.getLogJmsMessages() && logger.infoEnabled()) {
				return EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG);
			} else
				if (logger.debugEnabled()) {
					return EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG);
				} else {
					return null;
				}
	}
	
	static boolean isRaldemexEventLoggingEnabled(JmsReceiverSettings settings, Logger logger) {
		// This is true when product message logging is on at info level, or whenever debug logging
		// is enabled.
		return (settings.getLogProductMessages() && logger.infoEnabled() || logger.debugEnabled());
	}
	
	
	/** Thread on which incoming messages are received, mapped and acknowledged. Call init() from the main 
	 * thread to start this. */
	class ReceiverThread extends RaldemexThread {
		public ReceiverThread(String id) {
			super(id, false, true);
			if (config.getReceiverSettings() instanceof JmsReceiverSettings && config.getReceiverSettings().getLogPerformanceBreakdown()) {
				perf = new ReceiverPerformance(config);
			} else {
				perf = null;
			}
		}
		
		public boolean isCancelled() {
			return isShuttingDown(); 
		}
		
		@Override
		public void cancel() {
			super.cancel();
			// Mapping workers are interrupted on cancel, so a batch waiting in getMappingJobResult
			// can see the shutdown.
			if (mappingJobQueue != null) mappingJobQueue.shutdownNow();
		}

		final EnumSet<JMSUtils.MessageDisplayStringOptions> jmsMessageLoggingOptions = getJmsMessageLoggingOptions(receiverSettings, LOGGER);
		final boolean raldemexEventLoggingEnabled = isRaldemexEventLoggingEnabled(receiverSettings, LOGGER);

		/** Database holder if reliability mode requires it, or null otherwise. */
		ReliableReceiveProcessingContext dbContext;

		/** Decides the acknowledgement mode used for new sessions. */
		AcknowledgementModeDecider ackModeDecider;

		JmsReceiverMapperContext mappingContext;

		JmsSessionHolder previousSessionHolder = null;
		MessageConsumer consumer = null;
		JmsReceiveBatcher batcher = null;

		/**
		 * Events are only buffered here when there is no database. Reliable receivers write to the
		 * database instead.
		 */
		final ArrayList<String> eventBatch = new ArrayList<String>(5000);
		long nextSequenceNumber = inputBridgeInfo.nextSequenceNumber;
		/** Tracks the most recently received event, so we can know when db commit is due. */
		long lastReceivedUncommittedEventOrdinal = -1;
		private final boolean shouldUseExtraMappingThreads = receiverSettings.getMaxExtraMappingThreads() > 0;
		/** Used as the marker in the flow control events sent to the correlator. */
		long flowControlEventsReceivedMarker = 0;
		private final MaxDeliveryDelayMessageGenerator maxDeliveryDelayMessageGenerator = new MaxDeliveryDelayMessageGenerator(stats);
		final ReceiverPerformance perf;
		
		/** Interval after which an idle receiver session is restarted, or 0 if never. */
		long autoRestartSessionIntervalSecs = 0;
		

		// Used for thread-pool based mapping
		final List<ObjectPair<Future<MappableRaldemexEvent>,Long>> mappingJobResults = new ArrayList<ObjectPair<Future<MappableRaldemexEvent>,Long>>(5000);
		final ExecutorService mappingJobQueue = createMappingThreadPool();
		/** Normally we use a thread local mapper (to prevent thread-safety problems), but we need to also keep track of them explicitly so we can destroy() them all when the threads are stopped. */
		final List<JmsReceiverMapper> mappersToClose = new ArrayList<JmsReceiverMapper>();
		/**
		 * Each mapping thread, and the receiver thread, gets its own mapper. Every mapper made is
		 * recorded so the finally block can destroy it.
		 */
		final ThreadLocal<JmsReceiverMapper> perThreadMapper = new ThreadLocal<JmsReceiverMapper>() {
			@Override protected JmsReceiverMapper initialValue() {
				JmsReceiverMapper m = config.getReceiverMapper().createJmsReceiverMapper(); 
				synchronized(mappersToClose) { mappersToClose.add(m); }
				return m;
			}
		};

		public void call() throws InterruptedException {
			checkShuttingDown();
			updateStatus(ReceiverStatus.CONNECTING, null);
			try {
				config.getDestinationResolver().initContextClassLoader();
				if (!config.isPersistent()) {
					dbContext = null;
					inputBridge.setAcknowledgementListener(AbstractEventReceiver.getNullEventAcknowledgmentListener());
				} else {
					try {
						dbContext = db.registerReceiver(config, inputBridgeInfo);
					} catch (IOException e) {
						ExceptionUtil.propagateException(e);
					}
					stats.setDupDetectorStats(dbContext.getDupDetectorStats());
				}
				ackModeDecider = config.getReceiverSettings().getBatchingPolicy().createAcknowledgementModeDecider(config);
				mappingContext = new JmsReceiverMapperContextImpl(config.getDestinationResolver(), config.getConnectionId(), config.getReceiverId());

				// wait for correlator to start.
				waitUntilReadyToReceive();

				if (flowControl != null) sendInitialFlowControlMarker();
				
				main_loop:
					while (true)
					{
						// A destroy is only acted on between batches, so a batch that is half
						// received is always finished and acknowledged first. A null batcher means
						// no consumer has been created yet.
						if (isDestroyPending() && (batcher==null || batcher.isBatchEmpty())) {
							if (tryToDestroy()) break main_loop;
							else continue main_loop;
						}
						if (!tryToEnsureConsumerIsReady()) continue main_loop;

						assert batcher != null;

						updateStatus(ReceiverStatus.OK, null);

						// Don't start a new batch until flow control window allows it
						// Note flowControlEventsReceivedMarker only increments when we actually enqueue the mapped events
						if (flowControl != null && batcher.isBatchEmpty() && !flowControl.checkFlowControlLimitAndMaybeBlock(flowControlEventsReceivedMarker, perf)) continue main_loop;

						if (!tryToReceiveNextMessage()) continue main_loop;

						// don't end an empty batch
						if (batcher.isBatchEmpty()) continue;

						if (!shouldEndBatch(null)) continue main_loop;

						endBatch();
					}
			} catch (InterruptedException e) {
				throw e;
			} catch (OutOfMemoryError oom) {
				LOGGER.error("Fatal OutOfMemoryError in JMS receiving thread - please restart the correlator with a larger Java heap: ", oom);
				throw oom;
			} catch (Throwable t) {
				updateStatus(ReceiverStatus.FATAL_ERROR, "Receiver encountered a fatal error: "+ExceptionUtil.getMessageFromException(JMSUtils.transformJMSException(t)));
				ExceptionUtil.propagateException(t);
			} finally {
				stats.cleanup();
				if (dbContext!=null) db.unregisterReceiver(dbContext);
				controlEventEnqueuer.clearStatus(inputBridgeInfo.bridgeId);
				
				// Waits for the mapping pool, which is shut down by cancel(), to finish before its
				// mappers are destroyed.
				if (mappingJobQueue != null && !mappingJobQueue.awaitTermination(RuntimeUtils.THREAD_JOIN_TIMEOUT, TimeUnit.MILLISECONDS))
					LOGGER.warn("Timed out waiting for receiver mapping threads to complete for "+getId());
				
				// Destroy all mappers created by this thread and the mapping threads; JmsReceiverMapper.destroy() errors are only logged.

				JmsReceiverMapper[] mappersToCloseCopy;
				synchronized(mappersToClose) {
					// destroy() runs outside the lock, so a mapper can never block a thread that
					// is still registering a new mapper.
					mappersToCloseCopy = mappersToClose.toArray(new JmsReceiverMapper[0]); // copy so destroy() is not called while holding the lock
					mappersToClose.clear();
				}
				for (JmsReceiverMapper mapper : mappersToCloseCopy) {
					LOGGER.debug("Calling destroy() on mapper for "+this+": "+mapper);
					try {
						mapper.destroy();
					} catch (Exception e) { // in case the user code chucks something, we shouldn't propagate
						LOGGER.error("Unexpected error calling destroy on receiver mapper '"+mapper+"' for '"+JmsInputReceiver.this.getId()+"': ", e);
					}
					LOGGER.debug("Done calling destroy() on mapper for "+this);
				}
			}
		}

		boolean tryToEnsureConsumerIsReady() throws InterruptedException {
			JmsSessionHolder sessionHolder = getValidSession(ackModeDecider);
			Session session = sessionHolder.getSession();

			// The same holder object means the session has not changed since the consumer was
			// made. A new holder, after a reconnect or a closeSession, forces a new destination,
			// consumer and batcher.
			if (sessionHolder == previousSessionHolder) return true; // already created a consumer for this session

			Destination destination = null;
			try {
				destination = lookupDestination(session);
				consumer = createConsumer(session, destination);
				batcher = config.getReceiverSettings().getBatchingPolicy().createReceiveBatcher(config, sessionHolder.getProviderType(), sessionHolder.getAcknowledgementMode());
				
				autoRestartSessionIntervalSecs = config.getProviderQuirks().getAutoRestartIdleReceiverSessionIntervalSecs(sessionHolder.getProviderType());
				LOGGER.debug("Setting autoRestartSessionIntervalSecs="+autoRestartSessionIntervalSecs);

				LOGGER.info("Successfully created JMS consumer for "
						+config.getReceiverReliability().name()
						+" receiver '"+config.getReceiverId()
						+"' on JMS "+DestinationInfo.toString(destination)
						+(StringUtil.isEmptyString(config.getDurableTopicSubscriptionName()) ? "" : " with durable topic subscription name '"+config.getDurableTopicSubscriptionName()+"'")
						+" (using "
						+JMSUtils.sessionAckModeToString(sessionHolder.getAcknowledgementMode())
						+", maxBatchSize="+config.getEffectiveMaxBatchSize(sessionHolder.getProviderType())
						+", maxBatchIntervalMillis="+receiverSettings.getMaxBatchIntervalMillis()
						+(receiverSettings.getMaxExtraMappingThreads() > 0 ? ", maxExtraMappingThreads="+receiverSettings.getMaxExtraMappingThreads() : "")
						+(flowControl != null ? ", receiverFlowControl=true" : "")
						+") ["+inputBridgeInfo.bridgeId+"]"
						+(!inputBridgeInfo.isDestroyPending?"":" <remove pending>")
						);
				
				previousSessionHolder = sessionHolder;
				if (perf != null) perf.reset();
				return true;
			} catch (Exception e) {
				// InvalidDestinationException is checked before transformJMSException, because
				// that transform can hide the exception type. A null destination then marks the
				// status as DESTINATION_NOT_FOUND instead of ERROR.
				if (e instanceof InvalidDestinationException) destination = null; // see if it is a destination problem vs other kind (they are all javax.jms.JMSExceptions)
				e = JMSUtils.transformJMSException(e); // (don't do this before since it loses type decisions on providers that lack wrapping)
				if (e instanceof JndiContextFailedException) e=(Exception)e.getCause(); // use clearer exception message

				if (!isShuttingDown()) {
					if (destination == null) {
						LOGGER.error("Failed to create JMS destination for receiver '"+config.getReceiverId()+"' on '"+config.getConnectionId()+"': "+e.toString(), e);
					} else {
						LOGGER.error("Failed to create JMS consumer for receiver '"+config.getReceiverId()+"' on '"+config.getConnectionId()+"': "+e.toString(), e);
					}
				}

				if (destination == null) {
					updateStatus(ReceiverStatus.DESTINATION_NOT_FOUND, "Failed to create JMS Destination: "+ExceptionUtil.getMessageFromException(e));
				} else {
					updateStatus(ReceiverStatus.ERROR, "Failed to create JMS Consumer: "+ExceptionUtil.getMessageFromException(e));
				}
				closeSessionAndBackOff();
				return false;
			}
		}

		boolean tryToReceiveNextMessage() throws InterruptedException {
			Message message = null;
			try {
				Stopwatch timeWaitingForFirstMessage = new Stopwatch();
				while (message == null) {
					// The idle restart only applies while the batch is empty. The session is
					// closed without a back-off, so the next pass of the loop reconnects at once.
					if (autoRestartSessionIntervalSecs > 0 && batcher.isBatchEmpty() && timeWaitingForFirstMessage.getElapsedMillis() > (autoRestartSessionIntervalSecs*1000)) {
						LOGGER.info("No messages received for "+autoRestartSessionIntervalSecs+" seconds, so automatically restarting idle receiver session");
						closeSession();
						return false;
					}

					if (perf != null) perf.receiveStart();
					message = batcher.receive(consumer); // blocks if batcher is willing to
					if (perf != null) perf.receiveDone(message != null);

					// The loop is left on a null message when the batch should end, for example
					// when the batcher's interval has passed, or when the session has become
					// invalid.
					if (!isSessionValid() || shouldEndBatch(message)) break;
				}
			} catch (Exception e) {
				e = JMSUtils.transformJMSException(e);
				if (!isSessionValid()) {
					LOGGER.debug("Failed to receive next message from JMS consumer due to shutdown: "+ExceptionUtil.getMessageFromException(e));
				} else {
					LOGGER.errorWithDebugStackTrace("Failed to receive next message from JMS consumer (rx="+stats.messagesReceived+"): ", e);
				}
				updateStatus(ReceiverStatus.ERROR, "Discarding old JMS session due to receive error: "+ExceptionUtil.getMessageFromException(e));
				closeSessionAndBackOff();
				return false; // discard old session
			}

			// A null message is not an error: it only means that receiving stopped for this pass
			// of the loop.
			if (message == null) return true; // probably shouldn't end batch

			stats.messagesReceived+=1;

			try {
				if (message.getJMSRedelivered()) stats.messagesRedelivered+=1;
				maxDeliveryDelayMessageGenerator.processMessage(message);
			} catch (JMSException e) {
				LOGGER.debug("Error calling getJMSRedelivered/getJMSTimestamp on message: ", e); 
			}

			if (!shouldUseExtraMappingThreads) {
				if (perf != null) perf.mappingStart();
				MappableRaldemexEvent event = tryMapMessage(message);
				if (perf != null) perf.mappingDone();
				queueMappedEventForSending(event, batcher.getLastReceiveTime(), false);
			} else {
				// use thread pool to map multiple messages at once;
				try {
					Future<MappableRaldemexEvent> mappingJobResult = mappingJobQueue.submit(new MappingJob(message));
					mappingJobResults.add(ObjectPair.create(mappingJobResult, batcher.getLastReceiveTime()));
				} catch (RejectedExecutionException e) {
					// If shutting down, this could be normal, otherwise something has gone wrong
					checkShuttingDown();
					throw e;
				}
				if (dbContext != null) tryToAddAllPersistentMappingJobs();

			}

			return true; // more messages may be available
		}

		boolean shouldEndBatch(Message message) throws InterruptedException {

			assert !batcher.isBatchEmpty() || eventBatch.size()==0 && mappingJobResults.size()==0;

			if (batcher.isBatchComplete())  return true;

			if (isDestroyPending()) {
				// note this is if we've already received destroy request
				return true;
			}

			// Before we enqueue a message, there should always be allowance in the flow control window
			if (flowControl != null && flowControl.isFlowControlReadyToBlock(flowControlEventsReceivedMarker + mappingJobResults.size())) {
				if (LOGGER.debugEnabled()) LOGGER.debug("Ending batch early for flow control reasons: flowControlEventsReceivedMarker="+flowControlEventsReceivedMarker+", mappingJobResults="+mappingJobResults.size());
				return true;
			}

			// With extra mapping threads, the batch can only be ended early once every completed
			// job up to the first unfinished one has been added. This is only attempted when no
			// message has just been received (message == null), and it changes mappingJobResults
			// as a side effect.
			if (dbContext != null // with persistent receivers, end the batch early once the last added event has already been committed
					&& (!shouldUseExtraMappingThreads || message == null && tryToAddAllPersistentMappingJobs())
					&& !batcher.isBatchEmpty()
					&& (lastReceivedUncommittedEventOrdinal > 0) && db.isCommitted(lastReceivedUncommittedEventOrdinal)) {
						LOGGER.debug("Ending batch early to optimize database commits: lastReceivedUncommittedEventOrdinal="+lastReceivedUncommittedEventOrdinal);

						return true;
					}

			return false;
		}

		void endBatch() throws InterruptedException {
			if (LOGGER.debugEnabled()) LOGGER.debug("endBatch lastReceivedUncommittedEventOrdinal="+lastReceivedUncommittedEventOrdinal);

			// collect the results of all outstanding mapping jobs in this batch
			if ((shouldUseExtraMappingThreads) 
					&& (mappingJobResults.size() > 0 || (dbContext == null && eventBatch.size() > 0))) {

				for (ObjectPair<Future<MappableRaldemexEvent>,Long> jobResultFuture : mappingJobResults) {

					if (perf != null) perf.mappingStart();
					MappableRaldemexEvent event = getMappingJobResult(jobResultFuture.object1);
					if (perf != null) perf.mappingDone();
					checkShuttingDown();
					
					queueMappedEventForSending(event, jobResultFuture.object2, false);
				}

			}

			// The marker event is sent only when the count has changed since the last one sent. It
			// is passed with ignoreForFlowControl=true, so it is not counted against the window
			// itself.
			if (flowControl != null && flowControl.getMarkerEvent().getField(JmsEvents.FIELD_FLOW_CONTROL_MARKER).longValue() != flowControlEventsReceivedMarker) {
				flowControl.getMarkerEvent().setField(JmsEvents.FIELD_FLOW_CONTROL_MARKER, flowControlEventsReceivedMarker);
				queueMappedEventForSending(new MappableRaldemexEvent(flowControl.getMarkerEvent().getText(), null, null), 0, true);
			}

			// In APP_CONTROLLED mode, a non-empty batch is followed by a suspended marker event.
			// The receiver is then suspended, so the acknowledgement below waits for
			// acknowledgeAndResume().
			if (appControlledReceiveManager != null  && eventBatch.size() > 0) {
				queueMappedEventForSending(new MappableRaldemexEvent(appControlledReceiveManager.getReceiverSuspendedMarkerEvent().getText(), null, null), 0, true);
				appControlledReceiveManager.suspend();
			}

			// Without a database, the last sequence number is the first one of this batch plus the
			// batch size minus one; with nextSequenceNumber=100 and 3 events it is 102. With a
			// database it is the ordinal of the last event added. It is only used in the
			// acknowledgement failure log messages.
			long lastProcessedSequenceNumber = (dbContext == null) ? ((nextSequenceNumber+eventBatch.size())-1) : lastReceivedUncommittedEventOrdinal;
			
			// The ordering here is what keeps messages from being lost: events are committed to
			// the database, or handed to the correlator, before the JMS batch is acknowledged, so
			// a failure before the acknowledgement leads to redelivery rather than loss.
			if (dbContext != null) { // commit to the database before acknowledging to JMS
				if (perf != null) perf.dbCommitStart();
				long commitTime = 0;
				if (lastReceivedUncommittedEventOrdinal > 0) {
					commitTime = db.forceCommit(lastReceivedUncommittedEventOrdinal);
					lastReceivedUncommittedEventOrdinal = -1;					
				}
				if (perf != null) perf.dbCommitDone(commitTime);
			} else {
				if (eventBatch.size() > 0) {
					if (perf != null) perf.correlatorSendStart();
					inputBridge.handleEvents(eventBatch.toArray(new String[eventBatch.size()]), nextSequenceNumber);
					nextSequenceNumber += eventBatch.size();
					if (perf != null) perf.correlatorSendDone();
				}
			}

			boolean canAck = true;
			if (appControlledReceiveManager != null) {
				// If a destroy or shutdown is pending while suspended, the acknowledgement is
				// skipped and the batch stays unacknowledged at the provider.
				canAck = appControlledReceiveManager.blockIfSuspended(perf);
			}
			
			if (canAck) {
				try {
					if (perf != null) perf.jmsAckStart();
					batcher.acknowledge();
					if (perf != null) perf.jmsAckDone();
				} catch (Exception e) { // discard the session if the acknowledgement fails
					e = JMSUtils.transformJMSException(e);
					if (!isSessionValid()) {
						LOGGER.debug("Failed to acknowledge message #"+lastProcessedSequenceNumber+" from JMS consumer: "+ExceptionUtil.getMessageFromException(e));
					} else {
						LOGGER.error("Failed to acknowledge message #"+lastProcessedSequenceNumber+" from JMS consumer: ", e);
					}
					updateStatus(ReceiverStatus.ERROR, "Discarding old JMS session due to error acknowledging batch: "+ExceptionUtil.getMessageFromException(e));
					// The session is closed without a back-off, so the main loop makes a new
					// session and consumer straight away. Unacknowledged messages are expected to
					// be redelivered.
					closeSession();
				}
			}

			// Back-pressure: while the database processor queue is full, receiving waits in 500 ms
			// steps. It warns once after 10 seconds; clearing blockStartTime stops the warning
			// from repeating.
			if (dbContext != null && dbContext.getProcessorHolder().processor.isProcessorQueueFull()) { // block while the database processor queue is full
				Stopwatch blockStartTime = new Stopwatch();
				while (dbContext.getProcessorHolder().processor.isProcessorQueueFull()) {
					synchronized(fieldsLock) {
						checkShuttingDown();
						time.tryWait(fieldsLock, 500, "blockWhileProcessorQueueFull.receiver");
					}
					if (blockStartTime != null && blockStartTime.getElapsedMillis() > 10000) {
						LOGGER.warn("Receiver '"+config.getReceiverId()+"' has been waiting for received JMS messages to be enqueued to the Correlator for over "+blockStartTime.formatElapsedSeconds());
						blockStartTime = null;
					}
				}
			}
			
			if (perf != null) {
				perf.endBatch();
				perf.maybeLog();
			}

			// The batch state is only reset after the acknowledgement and any blocking. An
			// exception before this point leaves the batch state as it was.
			batcher.startNewBatch();
			eventBatch.clear();
			mappingJobResults.clear();
			
			LOGGER.debug("endBatch done");
		}
		
		/** Disconnect from JMS provider before destroy in order to remove durable topic subscription. 
		 * @return true if shutdown has started so we are completely finished.
		 * @throws InterruptedException */
		boolean tryToDestroy() throws InterruptedException {
			assert isDestroyPending() && (batcher==null||batcher.isBatchEmpty());
			checkShuttingDown();

			if (!StringUtil.isEmptyString(config.getDurableTopicSubscriptionName())) {
				LOGGER.debug("Attempting to remove any existing durable topic subscription for this receiver before removing/destroying it");

				JmsSessionHolder sessionHolder = getValidSession(ackModeDecider);
				try {
					// The durable subscriber has to be closed before unsubscribe on the same
					// session; this is only possible if it belongs to the current session.
					if (sessionHolder == previousSessionHolder && consumer != null) {
						consumer.close();
					}
					sessionHolder.getSession().unsubscribe(config.getDurableTopicSubscriptionName());
					LOGGER.info("Successfully removed JMS durable topic subscription '"+config.getDurableTopicSubscriptionName()+"' for '"+config.getReceiverId()+"'");
				} catch (Exception e) {
					e = JMSUtils.transformJMSException(e);
					String message = "Failed to remove JMS durable topic subscription '"+config.getDurableTopicSubscriptionName()+"': ";
					LOGGER.error(message, e);
					updateStatus(ReceiverStatus.ERROR, message +ExceptionUtil.getMessageFromException(e));
					// Each attempt that fails recreates the consumer and returns false, so the
					// main loop calls tryToDestroy again. After
					// MAX_DURABLE_TOPIC_UNSUBSCRIBE_ATTEMPTS failures (5 by default) the
					// subscription is left in place and removal carries on.
					if (++durableTopicUnsubscribeAttempts < MAX_DURABLE_TOPIC_UNSUBSCRIBE_ATTEMPTS) {						
						consumer = null;
						closeSessionAndBackOff();
						
						tryToEnsureConsumerIsReady();
						
						return false;
					}
					LOGGER.warn("Abandoning attempts to remove JMS durable topic subscription '"+config.getDurableTopicSubscriptionName()+"' after "+MAX_DURABLE_TOPIC_UNSUBSCRIBE_ATTEMPTS+" retries");
				}
			}

			closeSession();
			
			if (dbContext != null) {
				// ask the database controller to remove this receiver, and wait until it has done so
				ObjectHolder<Boolean> destroyComplete = new ObjectHolder<Boolean>(false); // holder so the callback can set it
				db.requestDestroyReceiver(dbContext, new Runnable() {
					@Override
					public void run() {
						LOGGER.debug("tryToDestroy has finished waiting for database destroy to complete: "+JmsInputReceiver.this.getId());
						synchronized(fieldsLock) { destroyComplete.object = true; fieldsLock.notifyAll(); } }
				});
				synchronized(fieldsLock) {
					// wait until destruction is complete (or we are shutting down)
					while (!isShuttingDown() && !destroyComplete.object) fieldsLock.wait(RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
					checkShuttingDown();
				}
			}
			performDestruction();
			return true;
		}
		
		int durableTopicUnsubscribeAttempts = 0;
		

		ExecutorService createMappingThreadPool() {
			if (!shouldUseExtraMappingThreads) return null;

			return Executors.newFixedThreadPool(receiverSettings.getMaxExtraMappingThreads(), new ThreadFactory() {
				private final AtomicInteger numThreads = new AtomicInteger(0);
				@Override
				public Thread newThread(final Runnable r) {
					// Workers are named with a counter that starts at 0, for example
					// "JMSReceiver:r1:MappingWorker.0".
					return new RaldemexThread(JmsInputReceiver.this.getId()+":MappingWorker."+numThreads.getAndIncrement(), true, true) {
						public void call() throws Exception {
							r.run();
						}
					};
				}
			});
		}

		MappableRaldemexEvent mapMessage(Message message) throws Exception {
			if (jmsMessageLoggingOptions != null) {
				LOGGER.info("'"+config.getReceiverId()+"' has received JMS message: "+JMSUtils.messageToDisplayString(message, jmsMessageLoggingOptions));
			}
			MappableRaldemexEvent event = perThreadMapper.get().mapJmsToRaldemexMessage(mappingContext, message);
			if (event == null) return null;
			if (raldemexEventLoggingEnabled) {
				LOGGER.info("'"+config.getReceiverId()+"' has received Raldemex event: "+event.getEventString()+" with uniqueMessageId='"+StringUtil.makeNonNullString(event.getUniqueMessageId())+"', messageSourceId='"+StringUtil.makeNonNullString(event.getMessageSourceId())+"'");
			}
			String warning = getReliabilityModeMismatchWarning(message, event);
			if (warning != null) {
				LOGGER.warn(warning);
			}
			return event;
		}
		
		MappableRaldemexEvent tryMapMessage(Message message) {
			try {
				return mapMessage(message);
			} catch (Exception e) {
				if (isShuttingDown()) {
					// errors are expected while shutting down, so are not logged
				} else {
					e = JMSUtils.transformJMSException(e);
					stats.incrementMessageReceiveErrors();
					LOGGER.errorWithDebugStackTrace("Mapping of received message failed for "+JMSUtils.messageToDisplayString(message, EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG))+"; error is: ", e);
				}
				// A message that fails to map becomes null and is dropped by
				// queueMappedEventForSending. It is still acknowledged with the batch.
				return null;
			}
		}

		boolean tryToAddAllPersistentMappingJobs() throws InterruptedException {
			assert shouldUseExtraMappingThreads;
			assert dbContext != null;

			if (mappingJobResults.isEmpty()) return true;

			// Add completed mapping jobs in order, stopping at the first one that is not done yet
			while (!(mappingJobResults.isEmpty())) {
				// Jobs are added strictly in the order they were received. A finished job that
				// sits behind an unfinished one waits, so database ordinals follow the order the
				// messages arrived in.
				if (!mappingJobResults.get(0).object1.isDone()) return false;

				ObjectPair<Future<MappableRaldemexEvent>,Long> jobResultFuture = mappingJobResults.remove(0);

				MappableRaldemexEvent event = getMappingJobResult(jobResultFuture.object1); // already done, so this won't block
				checkShuttingDown();
				
				queueMappedEventForSending(event, jobResultFuture.object2, false);
			}

			return true;
		}

		/** Returns the mapped event, or null if shutting down. Blocks until the job is done. */
		MappableRaldemexEvent getMappingJobResult(Future<MappableRaldemexEvent> jobResultFuture) {
			// Polls with a short timeout so a shutdown is noticed. Returning null drops the event,
			// and the callers then call checkShuttingDown.
			while (!isShuttingDown()) {
				try {
					return jobResultFuture.get(RuntimeUtils.SHORT_RETRY_TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (TimeoutException e) {
				} catch (Exception e) {
					assert false; // can't happen while we don't cancel the task
					ExceptionUtil.propagateException(e);
				}
			}
			return null;
		}

		class MappingJob implements Callable<MappableRaldemexEvent> {
			private final Message message;
			MappingJob(Message message) { this.message = message; }

			@Override
			public MappableRaldemexEvent call() {
				return tryMapMessage(message);
			}
		}

		private void queueMappedEventForSending(MappableRaldemexEvent event, long receiveTime, boolean ignoreForFlowControl) {
			if (event == null) return;

			if (dbContext != null) {
				if (perf != null) perf.dbAddStart();
				// The ordinal returned is kept so a later commit can cover every event added up to
				// it. Without a database, events are held in eventBatch and sent in endBatch
				// instead.
				lastReceivedUncommittedEventOrdinal = db.add(dbContext, event.getEventString(), event.getUniqueMessageId(), event.getMessageSourceId(), receiveTime);
				if (perf != null) perf.dbAddDone();
				assert lastReceivedUncommittedEventOrdinal > 0;
			} else {
				eventBatch.add(event.getEventString());
			} 

			// flowControlEventsReceivedMarker counts only mapped application events. Marker events
			// and events that failed to map (null) are not counted.
			if (!ignoreForFlowControl) {
				flowControlEventsReceivedMarker++;
				stats.receiverFlowControlReceived = flowControlEventsReceivedMarker;
			}
		}

		private void sendInitialFlowControlMarker() throws InterruptedException {
			queueMappedEventForSending(new MappableRaldemexEvent(flowControl.getMarkerEvent().getText(), null, null), 0, true);

			// This flushes the initial marker straight away, so the correlator gets the starting
			// marker (0) before any message is received.
			if (dbContext != null) {
				if (lastReceivedUncommittedEventOrdinal > 0) {
					db.forceCommit(lastReceivedUncommittedEventOrdinal);
				}
				lastReceivedUncommittedEventOrdinal = -1;					
			} else {
				inputBridge.handleEvents(eventBatch.toArray(new String[eventBatch.size()]), nextSequenceNumber);
				nextSequenceNumber += eventBatch.size();
				eventBatch.clear();
			}
		}
	}

	private boolean reliabilityWarningForDeliveryModeAlreadyLogged = false;
	private boolean reliabilityWarningForMissingDupDetectionIdAlreadyLogged = false;

	/**
	 * 
	 * @param message the received JMS message
	 * @param event the event it was mapped to
	 * @return warning message or null if it's ok.
	 */
	protected String getReliabilityModeMismatchWarning(Message message, MappableRaldemexEvent event) {
		// Each warning kind is logged at most once per receiver. A JMSException while reading the
		// delivery mode also turns the delivery mode check off.
		if (!reliabilityWarningForMissingDupDetectionIdAlreadyLogged && config.getReceiverReliability() == ReceiverReliability.EXACTLY_ONCE 
				&& StringUtil.isEmptyString(event.getUniqueMessageId())) {
			reliabilityWarningForMissingDupDetectionIdAlreadyLogged = true;
			return "'"+config.getReceiverId()+"' received JMS message with no uniqueMessageId, which means duplicate detection cannot be performed for this message even though EXACTLY_ONCE reliability was specified (please check message source, and mapping configuration for errors; this warning will not be logged again for this receiver): "+JMSUtils.messageToDisplayString(message, EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG));
		}

		try {
			if (config.getReceiverReliability() == ReceiverReliability.APP_CONTROLLED) return null; // user can be trusted to do the right thing here

			int expectedDeliveryMode = (config.isPersistent()) ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT;
			if (reliabilityWarningForDeliveryModeAlreadyLogged || message.getJMSDeliveryMode() == expectedDeliveryMode) return null;

			reliabilityWarningForDeliveryModeAlreadyLogged = true;

			return "'"+config.getReceiverId()+"' received JMS message with delivery mode "+JMSUtils.deliveryModeToString(message.getJMSDeliveryMode())
					+" which is unexpected when using "
					+config.getReceiverReliability().name()
					+" receiverReliability (please check message source, and mapping configuration for errors; this warning will not be logged again for this receiver): "
					+JMSUtils.messageToDisplayString(message, EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG));

		} catch (JMSException ex) {
			LOGGER.debug("Failed to get delivery mode from received message: ", ex); // don't try this check again for this receiver
			reliabilityWarningForDeliveryModeAlreadyLogged = true;
			return null;
		}
	}

	Destination lookupDestination(Session session) throws Exception {
		return config.getDestinationResolver().stringToDestination(config.getDestination(), session);
	}

	MessageConsumer createConsumer(Session session, Destination destination) throws JMSException {
		String messageSelector = config.getMessageSelector();
		// An empty selector is treated as no selector.
		if ("".equals(messageSelector)) messageSelector = null;

		if (!StringUtil.isEmptyString(config.getDurableTopicSubscriptionName())) {
			// A durable subscription name needs a Topic destination. Any other kind of destination
			// gives a JMSException, which is reported as a consumer error.
			if (! (destination instanceof Topic) ) throw new JMSException("Cannot create a durable topic subscription because the specified destination is not a topic");
			return session.createDurableSubscriber((Topic)destination, config.getDurableTopicSubscriptionName(), messageSelector, config.getNoLocal());
		} else {
			if (config.getNoLocal()) { 
				return session.createConsumer(destination, messageSelector, true);
			} else {
				if (messageSelector != null) {
					return session.createConsumer(destination, messageSelector);
				} else {
					return session.createConsumer(destination);
				}
			}
		}
	}


	/**
	 * Closes the jms session and waits for the back off period before a new
	 * session is created.
	 * The caller should always set the status before calling this method.
	 */
	void closeSessionAndBackOff() throws InterruptedException {
		LOGGER.debug("closeSessionAndBackOff");
		closeSession();

		synchronized(fieldsLock) {
			assert ReceiverStatus.ERROR.name().equals(statusEvent.getField(JmsEvents.FIELD_STATUS)) ||
			ReceiverStatus.DESTINATION_NOT_FOUND.name().equals(statusEvent.getField(JmsEvents.FIELD_STATUS)) :
				"Receiver status should be set to ERROR or DESTINATION_NOT_FOUND when a session close is requested";

			checkShuttingDown();			
			// Waits one sessionRetryIntervalMillis under the lock unless woken sooner. A shutdown
			// is checked before the wait.
			time.tryWait(fieldsLock, receiverSettings.getSessionRetryIntervalMillis(), "JmsInputReceiver.closeSessionAndBackOff");
		}
	}

	/**
	 * Updates the listener with the current status.
	 */
	protected void updateStatus(ReceiverStatus status, String errorMessage)
	{
		statusEvent.setField(JmsEvents.FIELD_STATUS, status.name());
		statusEvent.setField(JmsEvents.FIELD_ERROR_MESSAGE, StringUtil.makeNonNullString(errorMessage));

		// only the error statuses have an error message
		assert !StringUtil.isEmptyString(errorMessage) == CollectionUtil.isInList(status, ReceiverStatus.ERROR, ReceiverStatus.DESTINATION_NOT_FOUND, ReceiverStatus.FATAL_ERROR);
		controlEventEnqueuer.setStatus(inputBridgeInfo.bridgeId, statusEvent);
	}

	@Override protected void onConnectionDown() {
		super.onConnectionDown();
		updateStatus(ReceiverStatus.CONNECTING, null);
	}
	@Override
	protected void onSessionCreateError(String message) {
		super.onSessionCreateError(message);
		updateStatus(ReceiverStatus.ERROR, message);
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		boolean handled = WaitableFieldValue.handlePropertyChange(evt, enableSendingEventsToCorrelator);
		assert handled;
	}

	public void onReadyToReceiveEvents() {
		enableSendingEventsToCorrelator.set(true);
	}

	/**
	 * Generates a log message when messages are delivered much later than they were sent.
	 */
	static class MaxDeliveryDelayMessageGenerator {

		MaxDeliveryDelayMessageGenerator(ReceiverStats stats) {
			this.stats = stats;
		}

		private final TimeHelper time = TimeHelper.getInstance();
		private long maxLoggedDeliveryDelay = 0;
		private long maxSeenDeliveryDelay = 0;
		private final ReceiverStats stats;
		
		public void processMessage(Message message) throws JMSException {
			String m = getMaxDeliveryDelayMessage(message);
			if (m != null) LOGGER.info(m);
		}
		String getMaxDeliveryDelayMessage(Message message) throws JMSException {
			long timestamp = message.getJMSTimestamp();
			// A timestamp of 0 or less means the provider did not set one, so the delay is
			// skipped.
			if (timestamp > 0) {
				long delay = time.currentTimeMillis() - timestamp;

				if (delay > maxSeenDeliveryDelay) {
					maxSeenDeliveryDelay = delay;
					stats.maxDeliveryDelayMillis = delay;
				}
					
				// Logs only delays of at least 60 seconds, and then only when the delay is 30 or
				// more seconds past the last one logged. For example, after logging 60s, a delay
				// of 85s is silent and 90s is logged.
				if (delay >= 60000 && delay >= (maxLoggedDeliveryDelay + 30000)) {
					maxLoggedDeliveryDelay = delay;
					return String.format((Locale)null, "Longest delay between a JMS message being sent and the broker delivering it to this receiver is now %,d seconds - message is: %s", maxLoggedDeliveryDelay/1000, JMSUtils.messageToDisplayString(message, EnumSet.of(JMSUtils.MessageDisplayStringOptions.SHORTEN_BODY_IF_LONG)) );
				}
			}
			return null;
		}
	}

	/** Used to manage receiverFlowControl. */
	class FlowControlManager {
		private final Event markerEvent;
		private volatile long limit;
		private long eventsReceivedWhenBlockingStarted = -1;
		FlowControlManager(String receiverId, long processInstanceToken) {
			markerEvent = new Event(JmsEvents.EVENT_RECEIVER_FLOW_CONTROL_MARKER)
			.setField(JmsEvents.FIELD_RECEIVER_ID,receiverId)
			.setField(JmsEvents.FIELD_PROCESS_INSTANCE_TOKEN, processInstanceToken)
			.setField(JmsEvents.FIELD_FLOW_CONTROL_MARKER, 0L);
		}

		/** Event template for the marker event (set **fields** before generating with getText(), since it is reused). */
		Event getMarkerEvent() {
			return markerEvent;
		}

		void updateFlowControlWindow(long fromMarker, long windowSize) {
			long newFlowControlLimit = fromMarker + windowSize;
			stats.receiverFlowControlLimit = newFlowControlLimit;
			// If fromMarker and windowSize are both positive but their sum is negative, the
			// addition has overflowed, so the limit is clamped to Long.MAX_VALUE (no limit). The
			// stats field above has already been set to the unclamped sum.
			if (newFlowControlLimit < 0 && windowSize > 0 && fromMarker > 0) { // if the numbers are too large we might overflow, so clamp it to a large number
				newFlowControlLimit = Long.MAX_VALUE;
			}
			if (LOGGER.debugEnabled()) LOGGER.debug("Updating flow control window for '"+config.getReceiverId()+"': "
					+"fromMarker="+fromMarker+", windowSize="+windowSize+", newFlowControlLimit="+newFlowControlLimit);

			synchronized(fieldsLock) {
				if (limit == newFlowControlLimit) return;
				limit=newFlowControlLimit;

				// The waiting receiver is notified only when the new limit goes past the marker it
				// blocked at. A limit that is lower, or equal to that marker, leaves it to wake on
				// its wait timeout.
				if (eventsReceivedWhenBlockingStarted != -1 && newFlowControlLimit > eventsReceivedWhenBlockingStarted) { // unblock the receiver so it can continue enqueuing more
					fieldsLock.notifyAll();
				} else {
					LOGGER.debug("Not unblocking flow control because eventsReceivedWhenBlockingStarted="+eventsReceivedWhenBlockingStarted+" and newLimit="+newFlowControlLimit);
				}
			}
		}			

		boolean isFlowControlReadyToBlock(long eventsReceived) {
			return limit <= eventsReceived;
		}

		/** Blocks if receiverFlowControl is used and there is too much data in the pipeline.
		 * @return true if OK to continue
		 */
		boolean checkFlowControlLimitAndMaybeBlock(long eventsReceived, ReceiverPerformance perf) {
			if (limit <= eventsReceived) {
				synchronized(fieldsLock) {
					if (isDestroyPending()) return false; // for rapid response
					if (!isSessionValid()) return false;
					// The limit is volatile and is read once without the lock, so it is checked
					// again under fieldsLock. Otherwise a window update made between the two
					// checks would be missed, and this thread would wait for a notify that has
					// already happened.
					if (limit > eventsReceived) return true; // limit may have been raised between outer and inner if blocks
					LOGGER.debug("Blocking for flow control reasons: current marker is "+eventsReceived+"" +
							" but limit is "+limit+", delta="+(eventsReceived-limit));
					eventsReceivedWhenBlockingStarted = eventsReceived;
					if (perf != null) perf.flowControlBlockingStart();
					time.tryWait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT, "receiverFlowControlBlocking");
					if (perf != null) perf.flowControlBlockingDone();
					eventsReceivedWhenBlockingStarted = -1;
					// Returns false even after waking, so the main loop goes round again and
					// checks destroy, the session and the limit before it receives another
					// message.
					return false;
				}
			}
			return true;
		}
	}

	class AppControlledReceiveManager {
		private boolean suspended;
		private final Event receiverSuspendedEvent;
		public AppControlledReceiveManager() {
			this.receiverSuspendedEvent = new Event(JmsEvents.EVENT_APP_CONTROLLED_RECEIVING_SUSPENDED)
			.setField(JmsEvents.FIELD_RECEIVER_ID, config.getReceiverId());
		}
		public boolean isSuspended() {
			synchronized (fieldsLock) {
				return suspended;
			}
		}
		public void suspend() {
			synchronized (fieldsLock) {
				suspended = true;
			}
		}
		public Event getReceiverSuspendedMarkerEvent() {
			return receiverSuspendedEvent;
		}

		public void resume() {
			// The suspended state is read and then cleared under two separate locks. Resuming when
			// not suspended, for example calling it twice, throws.
			if (!isSuspended()) {
				throw new RuntimeException("Cannot resume receiver which is already resumed: '"+config.getReceiverId()+"'");
			}
			synchronized (fieldsLock) {
				suspended = false;
				fieldsLock.notifyAll();
			}
		}
		/** Blocks while suspended, unless a destroy is pending or shutting down.
		 * @return true to continue, false if a destroy is pending or shutting down. */
		public boolean blockIfSuspended(ReceiverPerformance perf) {
			synchronized(fieldsLock) {
				boolean logged = false;
				while (suspended) {
					// A destroy or shutdown ends the wait without acknowledging, so the batch is
					// left for redelivery.
					if (isDestroyPending() || isShuttingDown()) return false; // for rapid response

					if (!logged) {
						logged = true; // only log when we block
						LOGGER.debug("Blocking because Receiver is suspended in APP_CONTROLLED mode: '"+config.getReceiverId()+"'");
					}

					if (perf != null) perf.appControlledBlockingStart();
					time.tryWait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT, "AppControlledReceiverBlocking");
					if (perf != null) perf.appControlledBlockingDone();
				}

				if (logged) {
					LOGGER.debug("Unblocked receiver from APP_CONTROLLED blocking: '"+config.getReceiverId()+"'");
				}
				return true;
			}
		}
	}



	// Test methods follow:


	public ReceiverThread test_getWorkerThread() {return workerThread;}
	public JmsReceiver test_getConfig() {return config;}
	/** This method should not be used except in the tests that are in this package, as it is only visible for testing */
	public ReceiverPerformance test_getPerf() {return workerThread.perf;}
	public AppControlledReceiveManager test_getAppControlledAckManager(){ return appControlledReceiveManager;}		
}
