package com.raldemex.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import com.raldemex.util.Logger;

/**
 * A thread whose work is done by {@link #call()}, which may throw.
 * <p>
 * An InterruptedException thrown by call() is the normal way for the thread to end when it
 * has been cancelled, so it is logged at debug only; any other exception or error is logged
 * as an error and ends the thread.
 * <p>
 * {@link #cancel()} sets a flag, which {@link #isCancelled()} returns, and interrupts the thread.
 */
public abstract class RaldemexThread extends Thread {
	private static final Logger LOGGER = Logger.getLogger(RaldemexThread.class);

	/** Whether the start and end of the thread are logged (at debug). */
	private final boolean logStartAndEnd;

	/**
	 * Volatile so that a cancel() from another thread is seen by the running thread without
	 * locking.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Create a non-daemon thread that logs its start and end at debug.
	 * @param name the thread name
	 */
	public RaldemexThread(String name) {
		this(name, false, true);
	}

	/**
	 * @param name the thread name
	 * @param daemon whether this is a daemon thread
	 * @param logStartAndEnd whether the start and end of the thread are logged at debug
	 */
	public RaldemexThread(String name, boolean daemon, boolean logStartAndEnd) {
		super(name);
		// Daemon status can only be changed before start, so it is set here.
		setDaemon(daemon);
		this.logStartAndEnd = logStartAndEnd;
	}

	/**
	 * The work of this thread, called by {@link #run()}.
	 * @throws InterruptedException to end the thread quietly, for example after cancel()
	 * @throws Exception any other exception is logged as an error
	 */
	public abstract void call() throws Exception;

	@Override
	public void run() {
		if (logStartAndEnd) LOGGER.debug("Thread "+getName()+" started");
		try {
			call();
		} catch (InterruptedException e) {
			// Any interruption ends the thread quietly; the message only notes whether cancel()
			// came first.
			LOGGER.debug("Thread "+getName()+" was interrupted"+(isCancelled() ? " after being cancelled" : ""));
		} catch (Throwable t) {
			// Catching Throwable logs errors here instead of in the default uncaught-exception
			// handler; the thread still ends.
			LOGGER.error("Thread "+getName()+" terminated with an unexpected error: ", t);
		} finally {
			if (logStartAndEnd) LOGGER.debug("Thread "+getName()+" finished");
		}
	}

	/**
	 * Start this thread.
	 * @return this thread
	 */
	public RaldemexThread startThread() {
		start();
		return this;
	}

	/**
	 * Request that this thread stops: sets the cancelled flag and interrupts the thread.
	 */
	public void cancel() {
		cancelled = true;
		// The flag is set before the interrupt, so code woken by the interrupt already sees
		// isCancelled() true.
		interrupt();
	}

	/**
	 * @return true once {@link #cancel()} has been called
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Wait for this thread to end, without a checked exception.
	 * @param timeoutMs the longest time to wait; 0 means forever
	 * @return true if the thread has ended, false if it is still alive or the caller was
	 * interrupted (the caller's interrupt flag is then set again)
	 */
	public boolean joinUnchecked(long timeoutMs) {
		try {
			// join(0) waits with no limit.
			join(timeoutMs);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		// A thread that was never started is not alive, so this returns true for it.
		return !isAlive();
	}

	/**
	 * Cancel the given threads, then wait for all of them to end within a single overall timeout.
	 * Null elements and the calling thread itself are not joined.
	 * @param timeoutMs overall time to wait for the threads
	 * @param logIfNotJoined whether to log a warning naming each thread still alive at the end
	 * @param threads the threads, which may include nulls
	 */
	public static void cancelAndJoin(long timeoutMs, boolean logIfNotJoined, RaldemexThread... threads) {
		if (threads == null) return;
		for (RaldemexThread t: threads) {
			// All are cancelled before any join, so they wind down in parallel while the waits
			// run.
			if (t != null) t.cancel();
		}
		// One deadline for all: with 1000 ms, later threads get only the time the earlier joins
		// left over.
		long deadline = System.currentTimeMillis() + timeoutMs;
		for (RaldemexThread t: threads) {
			// The calling thread would only be waiting for itself until the timeout.
			if (t == null || t == Thread.currentThread()) continue;
			long remaining = deadline - System.currentTimeMillis();
			// Once time is used up, later threads are skipped but still checked below; the loop
			// stops early only if the caller was interrupted.
			if (remaining > 0 && !t.joinUnchecked(remaining) && Thread.currentThread().isInterrupted()) break;
		}
		if (logIfNotJoined) {
			for (RaldemexThread t: threads) {
				if (t != null && t != Thread.currentThread() && t.isAlive())
					LOGGER.warn("Thread "+t.getName()+" did not terminate within "+timeoutMs+" ms of being cancelled");
			}
		}
	}

	/**
	 * Create a thread factory whose threads are (daemon) RaldemexThreads named by the prefix
	 * followed by the next value of the counter, e.g. "Pool_1".
	 * @param namePrefix prefix for the thread names
	 * @param counter incremented for each thread created
	 */
	public static ThreadFactory createThreadFactory(final String namePrefix, final AtomicInteger counter) {
		return new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				// Daemon threads, so pooled threads do not keep the JVM running; a counter
				// starting at 0 names the first thread "Pool_1".
				return new RaldemexThread(namePrefix+counter.incrementAndGet(), true, true) {
					@Override
					public void call() throws Exception {
						r.run();
					}
				};
			}
		};
	}
}
