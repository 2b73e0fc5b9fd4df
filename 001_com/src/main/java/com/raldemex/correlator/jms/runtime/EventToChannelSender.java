package com.raldemex.correlator.jms.runtime;

import com.raldemex.epl.plugin.Correlator;
import com.raldemex.util.ObjectPair;
import com.raldemex.util.TimeHelper;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.WaitableFieldValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Queues up and sends event strings to channels, allowing decoupling 
 * from the thread that received them from JMS, so that no back pressure 
 * is applied to the JMS broker for channels that are backed up.
 * 
 * A by product of using a queue is that events are guaranteed to be
 * sent in the same order that they are received.
 */
public class EventToChannelSender extends AbstractJmsShutdownHelper implements PropertyChangeListener {

	/**
	 * Unbounded; each entry pairs the event text with its channel, and one worker thread drains it
	 * in FIFO order.
	 */
	protected final Queue<ObjectPair<String, String>> queuedEventStrings = new ArrayDeque<ObjectPair<String, String>>();
	protected final RaldemexThread workerThread;

	private final WaitableFieldValue<Boolean> enableSendingEventsToCorrelator = WaitableFieldValue.create("ENABLE_SENDING_EVENTS_TO_CORRELATOR", false, fieldsLock);

	public EventToChannelSender() {
		workerThread = new RaldemexThread("JMSEventToChannelSender", true, true) {	
			@Override
			public void call() throws Exception {
				performSending();
			}
		};
	}
	
	private final TimeHelper time = TimeHelper.getInstance();
	private boolean firstEventReceived;
	
	public void enqueueEvent(String eventString, String channelName) throws InterruptedException {
		synchronized(fieldsLock)
		{
			// Blocks while holding fieldsLock until sending is enabled or shutdown begins, which
			// then throws.
			waitUntilInitialized();
			
			// The sender thread is started lazily by the first enqueued event, under the lock so
			// it starts only once.
			if (!firstEventReceived) {
				startSenderThread();
				firstEventReceived = true;
			}
			queuedEventStrings.add(new ObjectPair<String, String>(eventString, channelName));
			fieldsLock.notifyAll();
		}
	}
	
	/**
	 * Called internally to send an event to a channel within the correlator.
	 * 
	 * @param eventString a The event serialized into a string.
	 * @param channelName a The channel to send the event to.
	 */
	protected void sendEventToChannel(String eventString, String channelName) {
		Correlator.sendTo(eventString, channelName);
	}
	
	/** Does not notify the notifiesOn object.
	 * @throws InterruptedException 
	 */
	private void waitUntilInitialized() throws InterruptedException {
		synchronized(fieldsLock)
		{
			// Waits in timed steps so a shutdown is seen even without a notify.
			while (!isShuttingDown() && ! enableSendingEventsToCorrelator.get())
			{
				time.tryWait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT, "JMSChannelSender-WaitUntilInitialized");
			}
			checkShuttingDown();
			// pass on the InterruptedException so that it is visible to enqueueEvent, this is **not** an ignorable
			// interrupt, it is one we for part of a stop
		}
	}

	private void performSending() {
		/* block on trying to remove an entry from the queue otherwise events would never be sent */
		// the only way to "wake up" would be from more events or shutdown
		while (!isShuttingDown()) {
			ObjectPair<String, String> e = null;
			
			synchronized (fieldsLock)
			{
				// With an empty queue it waits at most the default timeout and then loops to
				// recheck the shutdown flag.
				if (queuedEventStrings.isEmpty()) 
				{
					time.tryWait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT, "JMSChannelEventSenderBlocking");
				} 
				else 
				{
					e = queuedEventStrings.remove();
				}
			} // this is to avoid calling sendEventToChannel whilst holding this lock - we want
			// to be able to add to the queue even if sending is slow
			
			if (e != null) {
				// Sending happens outside the lock, so slow channels never block enqueueEvent.
				sendEventToChannel(e.object1, e.object2);
			}
		}
	}

	private void startSenderThread() {
		synchronized (fieldsLock)
		{
			if (!isShuttingDown()) {
				workerThread.startThread();
			}
		}
	}

	@Override // no lock
	public void propertyChange(PropertyChangeEvent evt) {
		// Unlike the control enqueuer, a change that does not concern the flag is ignored
		// silently.
		WaitableFieldValue.handlePropertyChange(evt, enableSendingEventsToCorrelator);
	}

	protected String getId() {
		return "JMSEventToChannelSender";
	}
	
	/* The sender thread is started when the first event is enqueued. */
	@Override
	protected void init() { /* nothing to do */ }
	
	@Override
	protected void cleanup() {
		RaldemexThread.cancelAndJoin(RuntimeUtils.THREAD_JOIN_TIMEOUT, true, workerThread);
	}

	// no lock
	void test_onReadyToReceiveEvents() {
		enableSendingEventsToCorrelator.set(true);
	}
	RaldemexThread test_getWorkerThread() {
		return workerThread;
	}
}
