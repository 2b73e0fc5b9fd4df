package com.raldemex.correlator.corba;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventDemultiplexer;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverInterface;
import com.raldemex.message.MessageSenderInterface;
import com.raldemex.message.MessagingException;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.AutoMutex;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class MessageBatcher extends Thread implements MessageSenderInterface, MessageReceiverInterface {
	private static final Logger logger = Logger.getLogger(MessageBatcher.class);

	/**
	 * Max size of a single breakdown from the queue send into the next level -
	 * ideally should be around the transport send batch size
	 * 
	 * A value of the order of the sending batch is presumed
	 */
	protected final static int maxBatchSize = Integer.getInteger(MessageBatcher.class.getName() + ".maxBatchSize", 1000);

	/**
	 * The max events that may be queued here
	 */
	protected final static int maxOutstandingEvents = Integer.getInteger(MessageBatcher.class.getName()
				+ ".maxOutstandingEvents", 50000);

	/** Static counter used to number batcher threads */
	private static volatile int threadId = 1;

	private final MessageReceiverInterface downstream;
	private final MessageSenderInterface upstream;
	private final Lock m_mutex = new ReentrantLock();
	private boolean m_waiting;
	private final Condition m_condition = m_mutex.newCondition();
	private double m_ewmaSignalTime;
	private int m_countOfEwma;
	
	/** Current number of events being queued; may exceed max if forced to enqueue a brand new large batch */
	private volatile long numEventsQueued = 0;
	
	private final Lock highestSentMutex = new ReentrantLock();
	private long highestSent = 0;

	/**
	 * The queue holds up to 10000 Message objects, and put blocks when it is full. This is a
	 * separate limit from maxOutstandingEvents, which counts events.
	 */
	private final BlockingQueue<Message> messageQueue = new ArrayBlockingQueue<Message>(10000, false); // non-fair queue

	private final int desiredBatchSize;
	private final long queueTimeout;
	private final ComponentIDTuple componentIDs;
	private final boolean doSpin;

	/** Set to true if the batcher thread is finished */
	protected volatile boolean finished = false;

	/** Set to true while the batcher thread is running - initially false */
	protected volatile boolean running = false;
	
	private final int availableProcessors = Runtime.getRuntime().availableProcessors();

	/**
	 * Create a message batcher that buffers up small batches of messages
	 * and sends them on downstream
	 * 
	 * @param downstream		The wire or other place to put the Message objects into
	 * @param upstream			The place to send acks, etc. to
	 * @param desiredBatchSize	The size of message batches we want to get out
	 * @param queueTimeout		The maximum time to let stuff build up in the queue or 0 for send ASAP
	 */
	public MessageBatcher(MessageReceiverInterface downstream, MessageSenderInterface upstream, int desiredBatchSize, long queueTimeout) {
		this(downstream, upstream, desiredBatchSize, queueTimeout, false);
	}

	/**
	 * As long constructor but with extra doSpin parameter
	 * 
	 * @param doSpin	True to spin between batches to improve batching when there is no queue timeout
	 */
	public MessageBatcher(MessageReceiverInterface downstream, MessageSenderInterface upstream, int desiredBatchSize, long queueTimeout, boolean doSpin) {
		// threadId++ on a volatile field is not atomic, so concurrently built batchers may share a
		// number in their names.
		super("MessageBatcher for " + downstream + " (" + threadId++ + ")");
		setDaemon(true);
		this.downstream = downstream;
		this.upstream = upstream;
		this.desiredBatchSize = desiredBatchSize;
		this.queueTimeout = queueTimeout;
		this.doSpin = doSpin;
		// A null downstream yields no component IDs, and sendMessage then drops every message.
		if (downstream != null) {
			componentIDs = downstream.getComponentIDs();
		} else {
			componentIDs = null;
		}
	}

	/**
	 * Tell the batcher to shutdown
	 */
	public void finish() {
		logger.debug("MessageBatcher.finished(): called");
		this.m_mutex.lock();
		try { 
			running = false;
		} finally {
			this.m_mutex.unlock();
		}
		this.interrupt();
	}

	@Override
	public void run() {
		running = true;
		final boolean DEBUG_ENABLED = logger.debugEnabled();
		final int queueBatchSize = 10000;
		final boolean doSpinSleep = doSpin && queueTimeout == 0 && availableProcessors > 1;
		AutoMutex am = new AutoMutex(m_mutex);
		double sleepTimeRel = 0;
		try {

			List<Message> batch = new ArrayList<Message>(10000);
			long lastSeqnum = 0;

			// Events are accumulated into this message, which holds at most maxBatchSize events,
			// before being sent downstream.
			Message eventMessage = new Message(0, new EventSeq(maxBatchSize));

			// sleep time for spinning etc
			long sleepTime = 0;
			int numReceivers = 0;

			while (running) {
				// With a queue timeout, the thread waits up to that long for more messages unless
				// the queue already holds at least desiredBatchSize. A signal from sendMessage
				// ends the wait early.
				if (queueTimeout > 0 && messageQueue.size() < desiredBatchSize) {
					try {
						if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): Waiting for sleep time " + queueTimeout + " ms");
						waitCondition(queueTimeout, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						logger.debug("MessageBatcher.run(): interrupted while performing queue timeout wait - leaving thread loop");
						running = false;
						break;
					}
				}
				// The mutex is held only around the condition wait and is released while draining
				// and sending. This lets signalCondition in producers proceed.
				am.unlock();

				boolean blocked;
				int batchSize = queueBatchSize;
				batch.clear();

				{ // Following block of code handles pulling out at least one Message and letting any others be drained 
					// Draining first avoids blocking. Only an empty queue leads to the blocking
					// take, and blocked records which path was used for the spin logic.
					if (messageQueue.drainTo(batch, batchSize) == 0) {
						try {
							// Wakes any producer throttled in sendMessage before this thread
							// blocks on an empty queue.
							synchronized (messageQueue) {
								messageQueue.notify();
							}
							batch.add(messageQueue.take());						
						} catch (InterruptedException e) {
							logger.debug("MessageBatcher.run(): interrupted while waiting for items in the messageQueue - leaving thread loop");
							running = false;
							break;
						}
						
						// take whatever else arrived alongside the first message
						messageQueue.drainTo(batch, batchSize - 1);
						blocked = true;
					} else {
						blocked = false;
					}
				}

				batchSize = batch.size();
				if (logger.debugEnabled()) logger.debug("MessageBatcher.run() - Got a batch of " + batchSize + " Message objects (which may contain many events)");
				MessageReceiverInterface messageReceiver = downstream;
				EventDemultiplexer demux = null;
				if (messageReceiver instanceof EventDemultiplexer) {
					demux = (EventDemultiplexer) messageReceiver;
					int newNumReceivers = demux.getNumReceivers();
					if (newNumReceivers != numReceivers) {
						sleepTime = 0;
					}
					numReceivers = newNumReceivers;
				}
				boolean haveEvents = false;

				// adjust how long we go to sleep
				// If we are not blocking, perform the dynamic sleep adjustment using spinning if requested
				if (!blocked && doSpinSleep) {
					// Spin tuning applies only when the drain found messages without blocking,
					// spinning was requested, there is no queue timeout and there is more than one
					// processor.
					if (batch.get(0) == null || batch.get(batchSize - 1) == null) {
						// do nothing if we got nothing
					} else {
						final long numEvents = batch.get(batchSize - 1).getLastSequenceNumber() - batch.get(0).getFirstSequenceNumber() + 1;
						// make the sleep time increase more than it decreases to make jitter less
						// rather than just an exponential backoff we need to also limit the amount of wasted time
						// so we do not hang around sleeping too much
						if ((numEvents < maxBatchSize / 2) && sleepTimeRel < 4 * m_ewmaSignalTime) {
							sleepTime = sleepTime << 1;
							if (sleepTime == 0) sleepTime = 1;
						} else if (numEvents > maxBatchSize) {
							sleepTime = sleepTime >> 1;	// leave 0 alone 
						}
					}
				} else if (demux == null || numReceivers != 0) {
					// Don't spin unless the demux has no receivers
					sleepTime = 0;
				}
				// The events spanned by the drained messages were counted by sequence number in
				// sendMessage when queued, so that it can throttle producers.

				// If have a single chunk of Message objects do not bother with batching logic
				if (batchSize == 1 && batch.get(0) != null) {
					final Message m = batch.get(0);

					lastSeqnum = m.getLastSequenceNumber();
					if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending " + m + " with " + ((m.getEventSeq() == null) ? "no" : m.getEventSeq().getNumber()) + " events (single batch)");
					downstream.sendMessage(m);
					// Clear the batch entry for this one
					batch.set(0, null);
					// A single message is sent whole, so its events are taken off the outstanding count.
					synchronized (messageQueue) {
						numEventsQueued -= (m.getLastSequenceNumber() - m.getFirstSequenceNumber() + 1);
						messageQueue.notify();
					}
				} else {
					logger.debug("MessageBatcher.run(): processing multi-message batch");
					// Otherwise, try and batch up all the events into something big
					long numEventsRemoved = 0;
					for (int i = 0; i < batchSize; i++) {
						final Message m = batch.get(i);
						if (m == null) continue;

						// Check for an implicit starting of numbering at sensible point
						lastSeqnum = m.getFirstSequenceNumber() - 1;

						if (!haveEvents) {
							eventMessage.setFirstSequenceNumber(lastSeqnum);
							eventMessage.setLastSequenceNumber(lastSeqnum);
						}

						if (m.getType() == 0) {
							boolean retry = true;
							while (retry) {
								retry = false;
								// Note that this doesn't copy, but uses
								// byReference semantics which shares internal objects
								if (eventMessage.appendByReference(m)) {
									haveEvents = true;
									if (DEBUG_ENABLED) logger.debug("MessageBatcher.run() - append " + "succeeded, event message now contains " + eventMessage.getEventSeq().getNumber() + " events");
									continue;
								}
								// deliver current contents downstream
								if (DEBUG_ENABLED) logger.debug("MessageBatcher.run() - failed to append because eventMessage is already at capacity");

								if (haveEvents) {
									final long numEventsInMessage = eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber() + 1;
									numEventsRemoved += numEventsInMessage;
									if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending " + eventMessage + " with "
												+ ((eventMessage.getEventSeq() == null) ? "no" : eventMessage.getEventSeq().getNumber()) + " events (message generated from queued batch)");
									downstream.sendMessage(eventMessage);
									lastSeqnum = eventMessage.getLastSequenceNumber();
									eventMessage = new Message(0, new EventSeq(maxBatchSize));
									eventMessage.setFirstSequenceNumber(lastSeqnum);
									eventMessage.setLastSequenceNumber(lastSeqnum);
									// decrement outstanding events count
									synchronized (messageQueue) {
										numEventsQueued -= numEventsInMessage;
										messageQueue.notify();
									}
									haveEvents = false;
									retry = true;
									continue;
								} else {
									// The message contains too many events as-is, so need to send it to the downstream
									final long numEventsInMessage = m.getLastSequenceNumber() - m.getFirstSequenceNumber() + 1;
									numEventsRemoved += numEventsInMessage;
									lastSeqnum = m.getLastSequenceNumber();
									if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending " + m + " with " + ((m.getEventSeq() == null) ? "no" : m.getEventSeq().getNumber()) + " events (original message from queued batch)");
									downstream.sendMessage(m);
									
									// fix up sequence numbers
									eventMessage.setFirstSequenceNumber(lastSeqnum);
									eventMessage.setLastSequenceNumber(lastSeqnum);
									batch.set(i, null);

									synchronized (messageQueue) {
										numEventsQueued -= numEventsInMessage;
										messageQueue.notify();
									}
								}
							}
						} else {
							/*
							 * We have a non-event message: send on any events collected so far first, then
							 * the message itself, so the order of events and non-events is preserved
							 */
							
							if (haveEvents) {
								// deliver current contents downstream
								final long numEventsInMessage = eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber() + 1;
								numEventsRemoved += numEventsInMessage;
								synchronized (messageQueue) {
									numEventsQueued -= numEventsInMessage;
								}
								if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending non-event " + eventMessage);
								downstream.sendMessage(eventMessage);
								eventMessage = new Message(0, new EventSeq(maxBatchSize));
								haveEvents = false;
							}
							
							final long numEventsInMessage = m.getLastSequenceNumber() - m.getFirstSequenceNumber() + 1;
							numEventsRemoved += numEventsInMessage;
							
							lastSeqnum = m.getLastSequenceNumber();
							if (DEBUG_ENABLED) logger.debug("MessageBatcher.run(): sending non-event  " + m);
							downstream.sendMessage(m);
							// fix up sequence numbers
							eventMessage.setFirstSequenceNumber(lastSeqnum);
							eventMessage.setLastSequenceNumber(lastSeqnum);
							
							batch.set(i, null);
							synchronized (messageQueue) {
								numEventsQueued -= numEventsInMessage;
								messageQueue.notify();
							}
						} 
					}
					// At end of for(int i... if we still contain some events, send them on
					if (haveEvents) {
						final long numEventsInMessage = eventMessage.getLastSequenceNumber() - eventMessage.getFirstSequenceNumber() + 1;
						numEventsRemoved += numEventsInMessage;
						if (DEBUG_ENABLED && eventMessage.getEventSeq() != null) {
							logger.debug("MessageBatcher.run(): sending " + eventMessage + " with "
										+ ((eventMessage.getEventSeq() == null) ? "no" : eventMessage.getEventSeq().getNumber()) + " events (message generated from queued batch, at end of loop)");
						}
						downstream.sendMessage(eventMessage);
						lastSeqnum = eventMessage.getLastSequenceNumber();
						// fix up sequence numbers
						eventMessage = new Message(0, new EventSeq(maxBatchSize));
						eventMessage.setFirstSequenceNumber(lastSeqnum);
						eventMessage.setLastSequenceNumber(lastSeqnum);
						haveEvents = false;
			
						synchronized (messageQueue) {
							numEventsQueued -= numEventsInMessage;
							messageQueue.notify();
						}
					}

					batch.clear();
				}
				
				if (!blocked) {
					long startTimeRel = System.nanoTime();
					long startTime = System.currentTimeMillis();
					// spin for sleepTime iterations
					for (long k = 0; k < sleepTime; k ++) {
						// stop spinning if the demux's receivers have changed
						if ((k & 0xffff) == 0 && demux != null && numReceivers != demux.getNumReceivers()) { 
							sleepTime = 0;
							break;
						}
					}
					// If the spin used more than 2 ms of wall time, the spin count is halved to
					// limit wasted CPU.
					if (System.currentTimeMillis() - startTime > 2 ) { 
						// reduce available time by half if we take more than a trace of time
						sleepTime = sleepTime >> 1;
					}
					// how long we spun for
					long endTimeRel = System.nanoTime();
					// The spin duration in seconds is compared against the average signal time on
					// the next pass.
					sleepTimeRel = (endTimeRel - startTimeRel) * 0.000000001;
				} else {
					sleepTimeRel = 0;
				}
				
				// reacquire lock for the condition wait
				am.lock();
			}
			am.unlock();

			batch = null;

			if (messageQueue.size() == 0) {
				logger.debug("MessageBatcher.run() - Batcher thread exiting cleanly - no items remaining on queue");
			} else {
				logger.warn("MessageBatcher.run() - Batcher thread exiting cleanly - " + messageQueue.size() + " items remaining on queue!");
			}
			finished = true;
		} catch (InterruptedMessagingException ime) {
			logger.debug("MessageBatcher thread terminated by interrupt: ", ime);
		} catch (MessagingException t) {
			logger.error("MessageBatcher thread terminated with a messaging error: ", t);
		} catch (RuntimeException t) {
			// Every exit path, including errors, sets finished after releasing the mutex.
			logger.fatal("MessageBatcher thread terminated with an unexpected error: ", t);
		} finally {
			am.release();
		}
		finished = true;
	}

	/*
	 * This blocks until the number of queued events has dropped below the maximum
	 */
	@Override
	public void sendMessage(final Message message, boolean requestAck) throws MessagingException {
		synchronized(messageQueue) {
			try {
				// Producers block here while more than maxOutstandingEvents events are counted as
				// queued. Every notify on messageQueue in run() wakes them to re-check the count,
				// so any path that lowers numEventsQueued must also notify.
				while (numEventsQueued > maxOutstandingEvents) {
					messageQueue.wait();
				}
			} catch (InterruptedException e) {
				logger.debug("MessageBatcher.sendMessage(): interrupted while waiting for number of events queued to drop");
				throw new InterruptedMessagingException(e);
			}
		}
		
		AutoMutex am = new AutoMutex(highestSentMutex);
		try {
			// A message whose first sequence number is at or below the highest already accepted
			// counts as a replay. It goes straight downstream on the caller's thread and bypasses
			// the queue, so it never waits behind newer traffic.
			final boolean isReplay = message.getFirstSequenceNumber() <= highestSent;
			MessageReceiverInterface messageReceiver = downstream;
			if (messageReceiver == null) { 
				return; 
			}	
			if (highestSent < message.getLastSequenceNumber()) {
				highestSent  = message.getLastSequenceNumber();
			}
			if (isReplay) {
				am.unlock();
				messageReceiver.sendMessage(message);
			} else {
				am.unlock();
				synchronized (messageQueue) {
					numEventsQueued += (message.getLastSequenceNumber() - message.getFirstSequenceNumber() + 1);
				}
				try { 
					messageQueue.put(message); 
				} catch (InterruptedException ie) {
					throw new InterruptedMessagingException("Unable to add to Message Batcher queue", ie);
				}
				signalCondition();
			}
		} finally {
			am.release();
		}
	}

	/**
	 * m_waiting is set only while the batcher waits on the condition, and is cleared even when
	 * interrupted.
	 */
	private void waitCondition(final long time, final TimeUnit unit) throws InterruptedException {
		try {
			m_waiting = true;
			m_condition.await(time, unit);
		} finally {
			m_waiting = false;
		}
	}

	private void signalCondition() {
		// Timing is measured on the first signal and on every 256th after that. The average is an
		// exponentially weighted mean with weight 1/16, so a new sample of 32µs against an average
		// of 16µs gives 17µs.
		final boolean needTiming = (m_countOfEwma & 0xFF) == 0 || m_ewmaSignalTime == 0.0;
		//
		// lock must be held when signalAll is called to prevent messing up the internals of locks
		// in the condition if we got here between entering waiting and going to waiting. Keep this short
		//
		long start = 0;
		this.m_mutex.lock();
		boolean wasWaiting = m_waiting;
		if (needTiming) start = System.nanoTime();
		
		try {
			m_condition.signalAll();
			if (needTiming) {
				long end = System.nanoTime();
				double time = (end - start) * 1E-9;
				m_ewmaSignalTime = m_ewmaSignalTime == 0.0 ? time : 
						m_ewmaSignalTime 
						+ (1.0 / 16.0) * (time - m_ewmaSignalTime);
			}
			m_countOfEwma ++;
		} finally {
			this.m_mutex.unlock();
		}
	}

	@Override
	public void sendMessage(final Message message) throws MessagingException {
		sendMessage(message, false);
	}

	@Override
	public void sendAck(long lastSequenceNumber, boolean isNak, long lowestToReplay) throws MessagingException {
		upstream.sendAck(lastSequenceNumber, isNak, lowestToReplay);
		if (!isNak && logger.debugEnabled()) logger.debug("MessageBatcher.sendAck() - Got a ack for " + lastSequenceNumber);
	}

	@Override
	public void sendAck(long lastSequenceNumber) throws MessagingException {
		upstream.sendAck(lastSequenceNumber);
	}

	@Override
	public void sendError(long sequenceNumber, int errorLevel, String message) throws MessagingException {
		upstream.sendError(sequenceNumber, errorLevel, message);
	}

	@Override
	public void addChannels(String[] channels) throws MessagingException {
		upstream.addChannels(channels);
	}

	@Override
	public void removeAllChannels() throws MessagingException {
		upstream.removeAllChannels();
	}

	@Override
	public void removeChannels(String[] channels) throws MessagingException {
		upstream.removeChannels(channels);
	}

	@Override
	public ComponentIDTuple getComponentIDs() {
		return componentIDs;
	}
}
