package com.raldemex.message;

import com.raldemex.transport.rpc.Connection;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maintains the list of {@link MessageSender_Proxy} objects and asynchronously
 * sends ACK and NAK requests to them when necessary.
 */
public class MessageAcknowledgementThread_TCP implements
		MessageAcknowledgementThread {
	/**
	 * Default for how often in milliseconds to check if we need to send a NAK
	 */
	public static final long DEFAULT_NAK_PERIOD = 10;

	/**
	 * Default for how often in milliseconds to check if we need to send an ACK
	 */
	public static final long DEFAULT_ACK_PERIOD = 100;

	/**
	 * Default for how often in milliseconds to resend a request for a repeated
	 * NAK being missed.
	 */
	public static final long DEFAULT_REPEATED_NAK_PERIOD = 500;

	//once we have scheduled a time to sleep until, never wake more that
	// SLEEP_DELTA millis earlier. This an arbitrary value, but it does need to be
	// at least the granularity of Object.wait()
	private static final int SLEEP_DELTA = 3;

	/**
	 * Shared logger.
	 */
	protected static final Logger logger = Logger
			.getLogger(MessageAcknowledgementThread_TCP.class);

	/**
	 * Time interval between NAK requests in milliseconds.
	 */
	private long m_nakPeriod;

	/**
	 * Time interval between ACK requests in milliseconds.
	 */
	private long m_ackPeriod;

	/**
	 * Time interval between repeated NAK requests in milliseconds.
	 */
	private long m_repeatedNakPeriod;

	/**
	 * if set, then do a nak and an ack immediately.
	 */
	private boolean m_immediateAck;

	/**
	 * A collection of the registered senders.
	 */
	private Map<ComponentIDTuple, MessageSenderInterface> m_senderMap = new HashMap<ComponentIDTuple, MessageSenderInterface>();

	/**
	 * A flag indicating whether this thread should still be running.
	 */
	private volatile boolean m_running = true;
	
	/**
	 * The Thread object tht this class runs on.
	 */
	private Thread m_thread;

	public MessageAcknowledgementThread_TCP() {
		m_nakPeriod = DEFAULT_NAK_PERIOD;
		m_ackPeriod = DEFAULT_ACK_PERIOD;
		// The periods are fixed at these defaults; nothing shown changes them.
		this.m_repeatedNakPeriod = DEFAULT_REPEATED_NAK_PERIOD;
	}

	/**
	 * if there are any incoming acks/naks that we havent sent back yet, then
	 * send them immediately. Presumably either the connection has been closed,
	 * or we've received our last expected input before termination.
	 */
	public synchronized void immediateAck() {
		// The flag is read by run() without holding the lock. notify() cuts the current wait
		// short, so an ACK and a NAK go out on the next pass.
		m_immediateAck = true;
		notify();
	}

	/**
	 * Add a new message sender to this object's thread.
	 */
	public synchronized void addSender(ComponentIDTuple id,
			MessageSenderInterface sender) {
		logger.debug("MessageAcknowledgementThread_TCP.addSender(" + sender
				+ ")");

		m_senderMap.put(id, sender);
	}

	/**
	 * Remove a senderWrapper from this object's thread.
	 */
	public synchronized void removeSender(ComponentIDTuple id) {
		logger.debug("MessageAcknowledgementThread_TCP.removeSender()");

		m_senderMap.remove(id);
	}

	/**
	 * Send NAK requests every <code>m_nakPeriod</code> milliseconds, and ACK
	 * requests every <code>m_ackPeriod</code> milliseconds.
	 */
	public void run() {
		boolean debugEnabled = logger.debugEnabled();

		if (debugEnabled) {
			logger
					.debug("MessageAcknowledgementThread_TCP.run() - thread started");
		}
		
		// Recorded so that stop() can interrupt the wait.
		m_thread = Thread.currentThread();
		
		long now = System.currentTimeMillis();
		long startTime = now;
		long nextAckTime = now;
		long nextNakTime = now;
		long lastNakTime = now;

		long nextAckTick = 0;
		long nextNakTick = 0;

		while (m_running) {
			// Deadlines are multiples of the period counted from startTime, so they do not drift.
			// After a long stall the loop skips the missed ticks instead of firing once for each.
			while (nextAckTime <= now) {
				nextAckTick++;
				nextAckTime = startTime + nextAckTick * m_ackPeriod;
			}

			while (nextNakTime <= now) {
				nextNakTick++;
				nextNakTime = startTime + nextNakTick * m_nakPeriod;
			}

			long waitUntil = (nextAckTime < nextNakTime) ? nextAckTime
					: nextNakTime;

			// woken early only by immediateAck()
			synchronized (this) {
				try {
					// The delay is computed again inside the lock; a deadline already past skips
					// the wait, because wait(0) would block with no time limit.
					long timeToWait = waitUntil - System.currentTimeMillis();
					if(timeToWait > 0) wait(timeToWait);
				}
				catch (InterruptedException ex) {
					// do nothing - continue round again
				}
			}

			// stop was called
			if (!m_running) break;

			// now is now after the wait() - i.e. when ack/naks should be sent
			// Try to end up waking slightly _before_ a scheduled time, not after it
			now = System.currentTimeMillis() + SLEEP_DELTA;

			boolean doAck;
			boolean doNak;
			// An immediate request forces both an ACK and a NAK, whatever the schedule.
			if (m_immediateAck) {
				doAck = doNak = true;
				m_immediateAck = false;
			}
			else {
				doAck = nextAckTime <= now; 
				doNak = nextNakTime <= now;
			}

			// Take a snapshot of the senders.
			Collection<MessageSenderInterface> localSenders;
			synchronized (this) {
				if (0 == m_senderMap.size())
					localSenders = null;
				else
					localSenders = new ArrayList<MessageSenderInterface>(
							m_senderMap.values());
			}
			if (null == localSenders)
				continue;

			// For each sender
			for (MessageSenderInterface localSenderInterface : localSenders) {
				// This cast assumes every registered sender is a MessageSender_Proxy; any other
				// type throws ClassCastException and ends this thread.
				final MessageSender_Proxy localSender = (MessageSender_Proxy) localSenderInterface;
				localSender.lock();
				
				try {
					// Record  state that's variable during this action
					final long lastAckRequest = localSender.lastAckRequest;
					final long lastNakRequest = localSender.lastNakRequest;
					final long lastLowestReplayRequest = localSender.lastLowestReplayRequest;
					long lastSent = localSender.lastSent;

					//If we have something to ACK, send to ack queue
					if (doAck && // time to send an ACK and
							lastAckRequest > localSender.lastAckSent && // we haven't acked this already and
							!localSender.m_acking) { // we're not in the process of an ack/nak
						
						// mark the sender busy before handing the ACK to the pool
						localSender.m_acking = true;
						
						Connection.threadPool.execute(new Runnable() {
							public void run() {
								try {
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Sending ACK for seqno " + lastAckRequest + " to id " + localSender.senderPhysicalId);
									}
									// The pool task takes the sender lock separately, after this
									// thread has released it.
									localSender.lock();
									localSender.sendAckLocked(lastAckRequest, false, 0);
									localSender.lastAckSent = lastAckRequest;
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Done");
									}
								}
								catch (MessagingException ex) {
									logger.debug("MessageAcknowledgementThread_TCP.run() - Caught exception sending ACK to " + localSender.senderPhysicalId + ": " + ex.getMessage());
								} finally {
									localSender.unlock();
									// Cleared after unlocking, so the sender can take a new ACK or
									// NAK even when sending failed.
									localSender.m_acking = false;
								}
							}
						});
					}

					//If we have something to NAK, send to nak queue
					if (doNak && // time to send a NAK and
							((lastNakRequest > localSender.lastNakSent) || ((now - lastNakTime) > m_repeatedNakPeriod)) && 
							// either we haven't naked this already, or it's been long enough to renak and
							lastNakRequest > lastSent &&  // it's not just a sequence number gap and
							!localSender.m_acking) {  // we're not in the process of an ack/nak
						
						// lastNakTime is shared by all senders, so a repeat-NAK to one sender
						// resets the repeat timer for the others.
						lastNakTime = now;
						
						Connection.threadPool.execute(new Runnable() {
							public void run() {
								try {
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Sending NAK for seqno " + lastNakRequest + " to id " + localSender.senderPhysicalId);
									}
									localSender.lock();
									// Unlike the ACK path, m_acking is set only once the pool task
									// runs, so another pass may queue a second NAK before then.
									localSender.m_acking=true;
									localSender.sendAckLocked(lastNakRequest, true, lastLowestReplayRequest);
									localSender.lastNakSent = lastNakRequest;
									if (debugEnabled) {
										logger.debug("MessageAcknowledgementThread_TCP.run() - Done");
									}
								}
								catch (MessagingException ex) {
									logger.warn("MessageAcknowledgementThread_TCP.run() - Caught exception sending NAK to " + localSender.senderPhysicalId + ": " + ex.getMessage());    
								} finally {
									localSender.unlock();
									localSender.m_acking = false;
								}
							}
						});
					}
				} finally {
					localSender.unlock();
				}
			}
		}

		if (debugEnabled)
			logger
					.debug("MessageAcknowledgementThread_TCP.run() - thread exiting");
	}

	/**
	 * Stops the thread from processing further.
	 */
	public synchronized void stop() {
		m_running = false;
		if (m_thread != null) {
			// Breaks a wait in progress; run() checks m_running straight after the wait and exits.
			m_thread.interrupt();
		}
	} 
}
