package com.raldemex.util;

/**
 * Lets threads wait until a given message sequence number has been acknowledged. Each
 * {@link #notify(long)} records the highest sequence number seen and wakes the waiters whose
 * number it has reached; {@link #stop()} wakes all waiters with a failure.
 */
public class WakeupHeap {
	private final Object lock = new Object();
	private long highestSeen; // guarded by lock
	private boolean stopped = false; // guarded by lock

	/**
	 * @param initialSeq the sequence number taken as already acknowledged
	 */
	public WakeupHeap(long initialSeq) {
		highestSeen = initialSeq;
	}

	/**
	 * Block until a sequence number of at least seq has been notified.
	 * @return true once it has; false if this heap was stopped first
	 * @throws InterruptedException if the thread is interrupted while waiting
	 */
	public boolean blockUntil(long seq) throws InterruptedException {
		synchronized (lock) {
			// Loops so that spurious wakeups, and notifications for lower numbers, go back to
			// waiting.
			while (highestSeen < seq) {
				// Checked after the number test, so a number already reached returns true even
				// after stop().
				if (stopped) return false;
				lock.wait();
			}
			return true;
		}
	}

	/**
	 * Record that every sequence number up to seq has been acknowledged, waking the threads
	 * waiting for them.
	 */
	public void notify(long seq) {
		synchronized (lock) {
			// Numbers at or below the highest seen are ignored, so highestSeen never decreases and
			// out-of-order notifications do nothing.
			if (seq > highestSeen) {
				highestSeen = seq;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Wake every waiter, which returns false, and make later waits for numbers not yet
	 * reached return false at once.
	 */
	public void stop() {
		synchronized (lock) {
			stopped = true;
			lock.notifyAll();
		}
	}
}
