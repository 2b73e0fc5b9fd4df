package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.config.JmsReceiverSettings;
import com.raldemex.correlator.jms.config.ReceiverReliability;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReceivedEventInfo;
import com.raldemex.util.Logger;
import com.raldemex.util.ObjectPair;
import com.raldemex.util.concurrent.RaldemexThread;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** The inbound event processor class for Java JMS, which makes sure events are 
 * sent to the correlator (either now, or later if not yet ready) with the correct 
 * ordinals, and removes events from the database once the correlator has 
 * acknowledged them. 
 * <p>
 * All work is done by jobs on a single-threaded executor, so blocking in a job 
 * delays the processing of all later jobs.
 */
class ReliableReceiveProcessor implements PropertyChangeListener
{
	private static final Logger LOGGER = Logger.getLogger(ReliableReceiveProcessor.class);
	
	private final ExecutorService jobQueue; // for everything for this receiver 
	
	private final ReliableReceiveDatabaseController db;
	private final ReceiverReliability reliability;
	private final String id;
	private boolean shutdownPending = false;

	public ReliableReceiveProcessor(String id, ReliableReceiveDatabaseController db, ReceiverReliability reliability, 
			JmsReceiverSettings advancedReceiverSettings)
	{
		this.id = id;
		this.db = db;
		this.reliability = reliability;
		
		if (reliability == ReceiverReliability.EXACTLY_ONCE) {
			dupDetector = new DupDetector(
					advancedReceiverSettings.getDupDetectionPerSourceExpiryWindowSize(), 
					advancedReceiverSettings.getDupDetectionExpiryTimeSecs());
			dupDetectorStats = dupDetector.getStats();
			exactlyOnceUnackedRemovalPreventer = new HashMap<Long, ReceivedEventInfo>();
		} else {
			dupDetector = null;
			dupDetectorStats = null;
			exactlyOnceUnackedRemovalPreventer = null;
		}
		
		this.jobQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				return new RaldemexThread("JMSReceiver:"+id+":Processor") {
					@Override public void call() throws Exception {
						r.run();
					}
				};
			}
		});
	}
	
	/** After calling this the processor should not be used any further. */
	public void shutdown() {
		try {
			jobQueue.shutdown();
			// clear any pending interrupt so that waiting for the queue to drain isn't aborted straight away
			Thread.interrupted();
			jobQueue.awaitTermination(RuntimeUtils.THREAD_JOIN_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			LOGGER.warn(id+" interrupted unexpectedly during shutdown", e);
		}
		
		if (!jobQueue.isTerminated()) {
			LOGGER.error(id + " did not shutdown within the required time");
		}
	}



	/** Return the reliability setting passed into the constructor.
	 */
	public ReceiverReliability getReceiverReliability() { return reliability; }
	
	final DupDetector dupDetector;
	private final DupDetectorStats dupDetectorStats;
	
	/** Return the duplicate detection stats for the duplicate detection domain
	 * which this processor is handling, if duplicate detection is in-use, or null otherwise.
	 */
	public DupDetectorStats getDupDetectorStats() { return dupDetectorStats; }

	protected boolean readyToReceiveEvents = false;
	
	public final long MAX_RELIABLE_RECEIVER_PROCESSOR_QUEUED_EVENTS = Long.getLong(ReliableReceiveDatabaseController.class.getName()+".MAX_RELIABLE_RECEIVER_PROCESSOR_QUEUED_EVENTS", 15_000);
	
	public boolean isProcessorQueueFull() { 
		// The limit defaults to 15000 queued events and can be overridden by a system property
		// keyed on the database controller's class name.
		return queuedEventsWaitingToBeProcessed.get() >= MAX_RELIABLE_RECEIVER_PROCESSOR_QUEUED_EVENTS;
	}
	
	private final AtomicLong queuedEventsWaitingToBeProcessed = new AtomicLong(0);
	
	/** Called when the correlator becomes ready to receive events; any events 
	 * held back until then are sent.
	 */
	public void onReadyToReceiveEvents() {
		safeSubmit(new ReadyToReceiveEventsJob());
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("ENABLE_SENDING_EVENTS_TO_CORRELATOR".equals(evt.getPropertyName()) && Boolean.TRUE.equals(evt.getNewValue())) {
			onReadyToReceiveEvents();
		}
	}
	
	/** Can be called after this class has been shutdown harmlessly, but the events will not be processed.
	 * 
	 * @param events a non-empty list of the events, e.g. [(context1, receivedEventInfo100),(context1, receivedEventInfo101),(context2, receivedEventInfo205)]
	 */
	public void onEventsCommitted(List<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>> events) {
		assert !events.isEmpty();
		
		// The counter is incremented before submitting, and the job subtracts it again. If the
		// submit is rejected at shutdown, the count stays raised, which only matters to a
		// processor that is no longer used.
		queuedEventsWaitingToBeProcessed.addAndGet(events.size());
		safeSubmit(new ProcessEventsJob(events));
	}
	
	/** Can be called after this class has been shutdown harmlessly, but the ack won't be processed. */
	public void onEventsAcknowledged(ReliableReceiveProcessingContext context) {
		safeSubmit(new ProcessAcknowledgementJob(context));
	}

	abstract class AbstractJob implements Runnable {
		@Override
		public final void run() {
			try {
				execute();
			} catch (Throwable t) {
				LOGGER.error("Processing thread '"+id+"' failed with: ", t);
				// Any failure stops the whole processor, because a skipped job could break ordinal
				// order or leak acknowledgements. Later submissions are then rejected and ignored
				// by safeSubmit.
				jobQueue.shutdown();
			}
		}
		/** Must implement this rather than run(). */
		protected abstract void execute();
		
		@Override public String toString() { return getClass().getSimpleName(); }
	}
	
	/** Invoked after creation when readyToReceiveEvents becomes true. */
	class ReadyToReceiveEventsJob extends AbstractJob {
		@Override protected void execute() {
			if (shutdownPending) return;

			// This guard makes the job idempotent when both the property change and a direct call
			// deliver readiness.
			if (readyToReceiveEvents) return;
			// The flag must be set before sending, because sendEventsToCorrelator asserts it.
			readyToReceiveEvents = true;
			if (eventsToBeSentOnReadyToReceiveEvents != null)
				sendEventsToCorrelator(eventsToBeSentOnReadyToReceiveEvents);
			eventsToBeSentOnReadyToReceiveEvents = null;
		}
	}

	private List<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>> eventsToBeSentOnReadyToReceiveEvents;
	
	/** The set of events whose event string is being held back from removing from 
	 * the database using the ReliableReceiveDatabaseController.remove method, because for 
	 * duplicate-detected events it must be removed later by a call to removeEventStringData instead. */ 
	protected final Map<Long, ReceivedEventInfo> exactlyOnceUnackedRemovalPreventer; 
	
	void scheduleRemovalOfEventStringFromDb(long eventOrdinal) {
		if (LOGGER.debugEnabled()) LOGGER.debug("scheduleRemovalOfEventStringFromDb: "+eventOrdinal);
		if (dupDetector == null) {
			db.remove(new long[] { eventOrdinal });
		} else {
			// With duplicate detection, the whole row is never removed here. Only an event string
			// longer than RuntimeUtils.REMOVE_EVENT_STRINGS_LONGER_THAN is cleared, and only when
			// the event has a uniqueMessageId.
			ReceivedEventInfo e = exactlyOnceUnackedRemovalPreventer.remove(eventOrdinal);
			if (e!=null && e.uniqueMessageId != null 
					&& e.eventString!=null && e.eventString.length() > RuntimeUtils.REMOVE_EVENT_STRINGS_LONGER_THAN) {
				db.removeEventStringData(new long[] { eventOrdinal });
			}
			if (e!=null) e.eventString = null; // best to gc this ASAP even if not removed above 
		}
	}

	/** Suppresses duplicates among the committed events, then sends the rest to the 
	 * correlator, or holds them until it is ready to receive events.
	 */
	class ProcessEventsJob extends AbstractJob { 
		List<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>> events;

		ProcessEventsJob(List<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>> events) {
			// The list is copied because the caller's list can change after submission. It also
			// lets this job reuse or extend the list as eventsToSend and
			// eventsToBeSentOnReadyToReceiveEvents.
			this.events = new ArrayList<>(events); // can't guarantee only being run once
		}
		
		@Override public void execute() {
			long eventsToProcess = events.size();
			try {
				List<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>> eventsToSend = events;
				
				// dup detection
				if (dupDetector != null) {
					int i = 0;
					for (ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo> e:events) {
						if (!dupDetector.performDupDetection(e.object2)) {
							// Once the first duplicate is found, eventsToSend stops being the same
							// list as events and becomes a copy, so each later non-duplicate has
							// to be added to that copy. While no duplicate has been seen, the
							// original list is passed on unchanged and nothing is copied.
							if (eventsToSend != events) {
								if (eventsToSend==null) eventsToSend = new ArrayList<>(events.size());
								eventsToSend.add(e);
							}
						} else {
							if (LOGGER.debugEnabled()) LOGGER.debug("Suppressing duplicate event '"+e.object2.uniqueMessageId+"' ("+e.object2.dupDetectionDomainId+"): "+e.object2.eventString);
							if (eventsToSend == events) {
								// If the very first event is a duplicate, eventsToSend becomes
								// null and the next non-duplicate creates the list. For example,
								// with events [A(dup), B, C], eventsToSend goes null, then [B],
								// then [B, C].
								if (i==0) eventsToSend = null;
								else eventsToSend = new ArrayList<>(events.subList(0, i)); // copy the non-duplicate events seen so far
							}
						}
						i++;
					}
				}

				// ack check
				if (eventsToSend!=null && !eventsToSend.isEmpty()) {
					for (var it = eventsToSend.iterator(); it.hasNext(); ) {
						ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo> e = it.next();
						ReliableReceiveProcessingContext context = e.object1;
						ReceivedEventInfo event = e.object2;
						
						// An event whose ordinal is at or below the context's last acknowledged
						// ordinal has already been acked, so it is dropped rather than sent again.
						// A null context is treated the same way.
						if (context==null || event.eventOrdinal <= context.getLastAcknowledgedEventOrdinal()) {
							// no need to send this one, it has already been acknowledged; 
							// without duplicate detection it is also removed from the DB
							it.remove();
							
							// With duplicate detection, the row is kept here so that the dup
							// detector's later expiry logic decides when it goes.
							if (dupDetector == null) scheduleRemovalOfEventStringFromDb(event.eventOrdinal);
						} else {
							if (dupDetector != null) {
								assert event.eventString != null: context.getLastAcknowledgedEventOrdinal()+", "+event.toString();
								// Holds the event back from the expiry removal in
								// removeExpiredDatabaseEntries until the correlator acknowledges
								// it; scheduleRemovalOfEventStringFromDb releases it.
								exactlyOnceUnackedRemovalPreventer.put(event.eventOrdinal, event);
							}
						}
					}
					
					if (readyToReceiveEvents) {
						sendEventsToCorrelator(eventsToSend);
					} else { // pre correlator ready, save for later
						// The first held-back batch becomes the pending list itself. It is always
						// a list this job owns, either its own copy or one made during dup
						// detection, so later batches can be appended to it.
						if (eventsToBeSentOnReadyToReceiveEvents == null) eventsToBeSentOnReadyToReceiveEvents = eventsToSend;
						else eventsToBeSentOnReadyToReceiveEvents.addAll(eventsToSend);
					}					
				}
				
				if (dupDetector != null) {
					dupDetector.removeExpiredDatabaseEntries(db, exactlyOnceUnackedRemovalPreventer.keySet());
				}
			} finally {
				// The counter is decremented in a finally block so that a failing job cannot leave
				// isProcessorQueueFull stuck at true. It subtracts the size taken at job start,
				// not the number actually sent.
				queuedEventsWaitingToBeProcessed.addAndGet(-1*eventsToProcess);
			}
		}
	}
	
	protected void sendEventsToCorrelator(List<ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo>> events) {
		assert readyToReceiveEvents;
		if (shutdownPending) return;
		
		try {
			String[] eventStrings = new String[1];
			for (ObjectPair<ReliableReceiveProcessingContext, ReceivedEventInfo> e:events) { 
				ReliableReceiveProcessingContext context = e.object1;
				ReceivedEventInfo event = e.object2;
				
				assert context!=null: e.toString();
				// An event must never be at or below the last acknowledged ordinal when sent; it
				// is recorded as waiting for acknowledgement only after handleEvents accepts it.
				assert event.eventString != null && event.eventOrdinal > context.getLastAcknowledgedEventOrdinal(): "Event "+event.eventOrdinal+" cannot be ack'd until it's been sent: "+event; // before it's sent, or where it's being sent for a second time because its ack has already been planned
				
				eventStrings[0] = event.eventString;
				context.getProcessorContext().getInputBridge().handleEvents(eventStrings, event.eventOrdinal); // throws InterruptedException during shutdown
				
				context.getProcessorContext().addWaitingToBeAcknowledged(event.eventOrdinal);			
			}
		} catch (InterruptedException e) { // must be from the input bridge
			LOGGER.warnWithDebugStackTrace("Input bridge aborted processing of received events, presumably due to shutdown (will resume on restart): ", e);
			// After an interrupt, all later sends and ready jobs do nothing; the unsent events
			// remain in the database.
			shutdownPending = true;
		}
	}
	
	class ProcessAcknowledgementJob extends AbstractJob {
		ReliableReceiveProcessingContext context;
		ProcessAcknowledgementJob(ReliableReceiveProcessingContext context) {
			this.context = context;
		}
		
		@Override public void execute() {
			List<Long> ordinals = context.getProcessorContext().getAcknowledgedEventOrdinalSubList();
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("Acknowledging events for "+context+" up to "+context.getLastAcknowledgedEventOrdinal()+"; "+ordinals.size()+" ordinals; registered callback: "+context.getProcessorContext().getOnWaitingToBeAcknowledgedQueueEmptyCallback());
			}
			if (ordinals.size() > 0) {
				if (dupDetector == null) {
					long []array = new long[ordinals.size()];
					int i = 0;
					for (Long o:ordinals) array[i++] = o;
					db.remove(array);
				} else {
					for (Long eventOrdinal:ordinals) {
						scheduleRemovalOfEventStringFromDb(eventOrdinal);
					}
					dupDetector.removeExpiredDatabaseEntries(db, exactlyOnceUnackedRemovalPreventer.keySet());
				}

				// The list is cleared in place so these ordinals are not removed again by the next
				// acknowledgement job.
				ordinals.clear(); // this function isn't re-runnable or thread safe, so no need to create a new immutable list
			}
			
			if (context.getProcessorContext().getOnWaitingToBeAcknowledgedQueueEmptyCallback()!=null) {
				LOGGER.debug("Ready to invoke destroy callback "+context+": "+context.getProcessorContext().isWaitingToBeAcknowledgedQueueEmpty());
			}
			
			// This runs a pending destroy request only once every sent event has been
			// acknowledged.
			if (context.getProcessorContext().getOnWaitingToBeAcknowledgedQueueEmptyCallback()!=null && context.getProcessorContext().isWaitingToBeAcknowledgedQueueEmpty()) {
				context.getProcessorContext().getOnWaitingToBeAcknowledgedQueueEmptyCallback().run();
			}
		}
		@Override public String toString() { return super.toString() + " for context: " + context; }
	}

	private boolean isShuttingDown() { return shutdownPending || jobQueue.isShutdown(); }

	/** Run onDestroyCompleteCallback iff it succeeds, after flushing all pending data. */  
	class ProcessDestroyReceiverRequestJob extends AbstractJob {
		private final ReliableReceiveProcessingContext context;
		private final Runnable onDestroyCompleteCallback;

		ProcessDestroyReceiverRequestJob(ReliableReceiveProcessingContext context, Runnable onDestroyCompleteCallback) {
			this.context = context;
			this.onDestroyCompleteCallback = onDestroyCompleteCallback;
		}

		@Override protected void execute() {
			if (isShuttingDown()) return;

			// A destroy must not go ahead while some events are still held back unsent, since they
			// could never be acknowledged.
			assert eventsToBeSentOnReadyToReceiveEvents==null || eventsToBeSentOnReadyToReceiveEvents.size()==0: "it's essential that a receiver destroy operation doesn't proceed while some unacknowledged events have not even been sent yet";

			if (!context.getProcessorContext().isWaitingToBeAcknowledgedQueueEmpty()) {
				// ProcessAcknowledgementJob will invoke this again later
				LOGGER.debug("Cannot proceed with destroy receiver request until pending events are acknowledged - will callback later: "+context);
				assert context.getProcessorContext().getOnWaitingToBeAcknowledgedQueueEmptyCallback() == null;
				// This job re-registers itself as the callback, and ProcessAcknowledgementJob
				// reruns it on the processor thread once the waiting queue drains.
				context.getProcessorContext().setOnWaitingToBeAcknowledgedQueueEmptyCallback(this);
				return;
			}

			// The callback is cleared so the acknowledgement job does not run this destroy a
			// second time.
			context.getProcessorContext().setOnWaitingToBeAcknowledgedQueueEmptyCallback(null);

			LOGGER.debug("Completed ProcessDestroyReceiverRequestJob for "+context+" now that all events have been ack'd by correlator");

			db.flush(true, onDestroyCompleteCallback);
		}
	}
	
	/** Removes all duplicate detection information for this processor's domain from the database.
	 * 
	 * Runs on the processor thread, so no further entries are added while this happens.
	 */
	class ProcessDestroyDupDetectionDomainRequestJob extends AbstractJob {
		private final Runnable onDestroyCompleteCallback;

		ProcessDestroyDupDetectionDomainRequestJob(Runnable onDestroyCompleteCallback) {
			this.onDestroyCompleteCallback = onDestroyCompleteCallback;
		}

		@Override protected void execute() {
			if (isShuttingDown()) return;
			LOGGER.info("Removing duplicate detection information from database for JMS receivers using '"+id+"'");
			dupDetector.removeAllDatabaseEntries(db, onDestroyCompleteCallback);
		}
	}

	/** Flushes the database, then schedules the job that destroys the receiver. 
	 * 
	 * @param onCompleteCallback this will be invoked (on an unknown thread) iff db succeeds 
	 */
	public void requestDestroyReceiver(final ReliableReceiveProcessingContext context, final Runnable onCompleteCallback) {
		LOGGER.debug("requestDestroyReceiver "+context);
		// The flush runs first, so the destroy job is queued only after the flush completes.
		db.flush(false, new Runnable() { @Override public void run() { safeSubmit(new ProcessDestroyReceiverRequestJob(context, onCompleteCallback)); }});
	}
	
	/** Schedules removal of all duplicate detection information for this domain from the database. 
	 * 
	 * @param onCompleteCallback this will be invoked (on an unknown thread) iff db succeeds 
	 */
	public void requestDestroyDupDetectionDomain(Runnable onCompleteCallback) {
		LOGGER.debug("requestDestroyDupDetectionDomain "+id);
		safeSubmit(new ProcessDestroyDupDetectionDomainRequestJob(onCompleteCallback));
	}
	
	/** Submits a job, ignoring the RejectedExecutionException thrown once the queue is shutting down. */
	private void safeSubmit(AbstractJob job) {
		try {
			jobQueue.submit(job);
		} catch (RejectedExecutionException e) {
			LOGGER.debug("Not submitting job to processor due to shutdown in progress: "+job.toString());
		}
	}

	ExecutorService test_getJobQueue() { return jobQueue; }
	
	/**
	 * This fails with a NullPointerException when no events are held back, for example once the
	 * processor is ready to receive events.
	 */
	int test_getNumberOfEventsToBeSentOnReadyToReceiveEvents() { synchronized(this) { return eventsToBeSentOnReadyToReceiveEvents.size(); } }
}
