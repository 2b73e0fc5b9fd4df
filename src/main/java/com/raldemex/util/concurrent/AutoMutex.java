package com.raldemex.util.concurrent;

import java.util.concurrent.locks.Lock;

/**
 * Holds a {@link Lock} for a block of code and tracks whether it is held, so that the lock can
 * be dropped and taken again inside the block and still be released exactly once at the end:
 * <pre>
 * AutoMutex am = new AutoMutex(lock); // acquires the lock
 * try {
 *     ...
 *     am.unlock(); // e.g. around a blocking call
 *     ...
 *     am.lock();
 * } finally {
 *     am.release(); // unlocks only if held
 * }
 * </pre>
 * Taking it when already held, or dropping it when not held, does nothing. An AutoMutex is
 * used by one thread only.
 */
public class AutoMutex {
	private final Lock lock;
	/**
	 * Counts only this object's own hold, so it releases at most the one acquisition it made.
	 */
	private boolean held = false;

	/**
	 * Acquire the given lock.
	 */
	public AutoMutex(Lock lock) {
		this.lock = lock;
		// If acquiring throws, the constructor fails and there is nothing to release.
		lock();
	}

	/**
	 * Acquire the lock unless this object already holds it.
	 */
	public void lock() {
		if (held) return;
		lock.lock();
		held = true;
	}

	/**
	 * Release the lock if this object holds it.
	 */
	public void unlock() {
		if (!held) return;
		// Cleared before unlocking, so if unlock throws, a later release() does not try again.
		held = false;
		lock.unlock();
	}

	/**
	 * Release the lock if this object holds it; to be called in a finally block.
	 */
	public void release() {
		unlock();
	}
}
