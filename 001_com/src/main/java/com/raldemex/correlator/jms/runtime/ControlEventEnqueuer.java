/*
 * Buffers control event strings and keyed status events until an EventReceiver has been set and a
 * property change has switched the enable flag on. A worker thread then hands them to
 * EventReceiver.handleEvents in batches, each with a running sequence number. The queue, the
 * status map and the flag are all guarded by fieldsLock. Waits on that lock are woken by notifyAll
 * from producers, from the worker and from setEventReceiver. init starts the worker unless
 * shutdown has begun, and cleanup cancels and joins it.
 */
package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.generictransport.EventReceiver;
import com.raldemex.event.Event;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.WaitableFieldValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Receives control messages from various places in the
 * adapter, queues them up, and when the correlator is
 * ready to receive events, sends those events to the
 * correlator.
 * 
 */
public class ControlEventEnqueuer extends AbstractJmsShutdownHelper implements PropertyChangeListener {

	private static final Logger LOGGER = Logger.getLogger(ControlEventEnqueuer.class);
	private EventReceiver eventReceiver;

	/**
	 * Starts false and is set only through propertyChange or the test hook; nothing is delivered
	 * while it is false.
	 */
	private final WaitableFieldValue<Boolean> enableSendingEventsToCorrelator = WaitableFieldValue.create("ENABLE_SENDING_EVENTS_TO_CORRELATOR", false, fieldsLock);

	/** When true, status events are only cached and are sent to the correlator
	 * once initialization completes. When false, status events are enqueued immediately.
	 */
	protected boolean sendStatusEventsOnInitializationComplete = true; 

	/* package-private */ final static int QUEUE_SIZE = 1000; 
	
	/**
	 * Kept to at most QUEUE_SIZE entries by the wait in enqueueControlEvent, and drained
	 * completely by the worker on each pass.
	 */
	protected final Queue<String> queuedEventStrings = new ArrayDeque<String>();

	/**
	 * Holds the latest text per source key in insertion order, so cached statuses go out in the
	 * order their keys were first set.
	 */
	private final Map<String, String> currentStatusEvents = new LinkedHashMap<String, String>();

	protected final RaldemexThread workerThread = new RaldemexThread("JMSControlEventEnqueuer", true, true) {
		@Override
		public void call() throws Exception {
			performEnqueuing();
		}
	};

	public void setEventReceiver(EventReceiver receiver)
	{
		synchronized(fieldsLock)
		{
			// Only one receiver may be set; notifyAll wakes threads blocked in
			// waitUntilInitialized.
			assert eventReceiver == null;
			eventReceiver = receiver;
			fieldsLock.notifyAll();
		}
	}
	
	public void setStatus(String eventSourceKey, Event currentStatus) {
		assert currentStatus != null;
		String eventString = currentStatus.getText();
		synchronized (fieldsLock)
		{
			String old = currentStatusEvents.put(eventSourceKey, eventString);
			// Setting the same text again for a key does nothing, so an identical status is not
			// sent twice.
			if (eventString.equals(old)) {
				// no need to notify
				return;
			}
			
			if (LOGGER.debugEnabled())
				LOGGER.debug("setStatusEvent: "+eventSourceKey+" = "+eventString);
			// Until the worker's first pass, the status is only cached; that pass sends the map's
			// values as one batch.
			if (sendStatusEventsOnInitializationComplete) return;
			try {
				enqueueControlEvent(eventString);
			} catch (InterruptedException e) {
				// if you interrupt this, it's ok to ignore the event
				Thread.currentThread().interrupt();
				LOGGER.debug("setStatus is ignored due to interruption");
			}
		}
	}

	public void clearStatus(String eventSourceKey) {
		synchronized (fieldsLock)
		{
			LOGGER.debug("clearStatusEvent: "+eventSourceKey);
			// Removes only the cached value; an event already enqueued is still delivered.
			currentStatusEvents.remove(eventSourceKey);
		}
	}

	public void enqueueControlEvent(String eventString) throws InterruptedException {
		assert !StringUtil.isEmptyString(eventString);
		if (LOGGER.debugEnabled()) LOGGER.debug("enqueueControlEvent: "+eventString);
		synchronized(fieldsLock) {
			waitUntilInitialized();

			// Producers block while 1000 strings are pending; the timed wait lets a shutdown be
			// noticed even without a notify.
			while (!isShuttingDown() && queuedEventStrings.size() >= QUEUE_SIZE) {
				fieldsLock.wait(RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
			}
			checkShuttingDown();
			queuedEventStrings.add(eventString);
			fieldsLock.notifyAll();
		}
	}

	/** Does not notify the notifiesOn object.
	 * @throws InterruptedException */
	private EventReceiver waitUntilInitialized() throws InterruptedException {
		synchronized (fieldsLock)
		{
			// Needs both a receiver and the enable flag; each timed wait rechecks the shutdown
			// state.
			while (!isShuttingDown() && ((eventReceiver == null || !enableSendingEventsToCorrelator.get())))
				fieldsLock.wait(RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
			checkShuttingDown();
			return eventReceiver;
		}
	}

	protected void performEnqueuing() {
		try {
			EventReceiver eventReceiver = waitUntilInitialized();
			LOGGER.debug("performEnqueuing: waitUntilInitialized returned");
	
			long nextSequenceNumber = 1; 
			while (true) {
				String[] toEnqueue = null;
				synchronized (fieldsLock) {
					// This flag is true only until the first pass clears it, so cached statuses
					// are sent once and later setStatus calls enqueue directly.
					if (sendStatusEventsOnInitializationComplete) {
						// means this is our first time through the loop
						if (currentStatusEvents.size() > 0) {
							LOGGER.debug("Enqueuing " + currentStatusEvents.size() + " cached status events as part of the initialization process");
							toEnqueue = currentStatusEvents.values().toArray(new String[0]);
						}
						sendStatusEventsOnInitializationComplete = false;
					}
					
					if (toEnqueue==null) {
						while (queuedEventStrings.size() == 0 && !isShuttingDown()) {
							// Untimed wait, woken by the notifyAll in enqueueControlEvent.
							fieldsLock.wait();
						}
						toEnqueue = queuedEventStrings.toArray(new String[0]);
						queuedEventStrings.clear();
						// Wakes producers that were blocked on a full queue, which is now empty.
						fieldsLock.notifyAll();
					}
					checkShuttingDown();
				}
				if (nextSequenceNumber==1)
					LOGGER.debug("Enqueuing first control event(s): batch size is "+toEnqueue.length);
	
				// Called outside the lock so producers can keep enqueuing while the receiver is
				// busy.
				eventReceiver.handleEvents(toEnqueue, nextSequenceNumber);
				
				// Each event gets its own number: a first batch of 3 uses 1 to 3, so the next
				// batch starts at 4.
				nextSequenceNumber+=toEnqueue.length;
			}
		} catch (InterruptedException ex) {
			LOGGER.debug("Interrupted during performEnqueuing - setting the isShuttingDown flag");
			// An interrupt is treated as a request to stop.
			requestShutdown(null);
		}
	}

	@Override protected void init() { // override this to do any init work
		synchronized (fieldsLock)
		{
			if (!isShuttingDown()) { // if we were shut down immediately, no need to start this thread
				workerThread.startThread();
				
			}
		}
	}
	@Override protected void cleanup() {
		RaldemexThread.cancelAndJoin(RuntimeUtils.THREAD_JOIN_TIMEOUT, true, workerThread);
	}
	
	@Override
	protected String getId() {
		return "ControlEventEnqueuer";
	}

	@Override // no lock
	public void propertyChange(PropertyChangeEvent evt) {
		boolean handled = WaitableFieldValue.handlePropertyChange(evt, enableSendingEventsToCorrelator);
		assert handled;
	}

	// convenience for tests
	RaldemexThread test_getWorkerThread() {
		return workerThread;
	}

	// convenience for tests
	public void test_onReadyToReceiveEvents() {
		enableSendingEventsToCorrelator.set(true);	}
}
