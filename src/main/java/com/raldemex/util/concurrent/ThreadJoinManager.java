package com.raldemex.util.concurrent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.raldemex.util.Logger;

/**
 * Collects threads that have been cancelled and executor services that are no longer needed,
 * so that they can all be waited for later (for example when a client is closed) within one
 * overall timeout, without blocking at the point where they were cancelled.
 */
public class ThreadJoinManager {
	private static final Logger LOGGER = Logger.getLogger(ThreadJoinManager.class);

	private final long timeoutMs;

	/**
	 * This list is also the lock that guards executors.
	 */
	private final List<Thread> threads = new ArrayList<Thread>();
	private final Map<ExecutorService, String> executors = new LinkedHashMap<ExecutorService, String>();

	/**
	 * @param timeoutMs the longest time that a join (of all the items registered) may take
	 */
	public ThreadJoinManager(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/**
	 * Register a cancelled thread, to be joined by {@link #joinAll()}.
	 */
	public void registerCancelledThread(Thread thread) {
		registerCancelledThread(false, thread);
	}

	/**
	 * Register cancelled threads.
	 * @param joinNow if true the threads are joined now (within the timeout), and only those
	 * still alive afterwards are kept for {@link #joinAll()}
	 * @param threads the threads; null elements are skipped
	 */
	public void registerCancelledThread(boolean joinNow, Thread... threads) {
		List<Thread> toAdd = new ArrayList<Thread>();
		for (Thread t: threads) {
			if (t != null) toAdd.add(t);
		}
		// Joined outside the lock, so other threads can still register while this one waits.
		if (joinNow) join(toAdd, System.currentTimeMillis()+timeoutMs);
		synchronized (this.threads) {
			for (Thread t: toAdd) {
				// Keeps only threads still alive, each one once.
				if (t.isAlive() && !this.threads.contains(t)) this.threads.add(t);
			}
		}
	}

	/**
	 * Register an executor service to be shut down and waited for by {@link #joinAll()}.
	 * @param name a name for it, used in logging
	 */
	public void registerExecutorService(ExecutorService executor, String name) {
		if (executor == null) return;
		synchronized (threads) {
			executors.put(executor, name);
		}
	}

	/**
	 * Join every registered thread and shut down and wait for every registered executor service,
	 * all within the overall timeout given at construction; the items still running at the end
	 * are logged. Everything registered so far is then forgotten.
	 */
	public void joinAll() {
		List<Thread> toJoin;
		Map<ExecutorService, String> toAwait;
		// Takes a snapshot and clears it under the lock, then waits outside it, so items
		// registered during a join are left for the next call.
		synchronized (threads) {
			toJoin = new ArrayList<Thread>(threads);
			toAwait = new LinkedHashMap<ExecutorService, String>(executors);
			threads.clear();
			executors.clear();
		}
		long deadline = System.currentTimeMillis()+timeoutMs;
		// All executors are shut down before any waiting, so they wind down during the thread
		// joins rather than one after another.
		for (ExecutorService e: toAwait.keySet()) e.shutdown();

		join(toJoin, deadline);
		for (Map.Entry<ExecutorService, String> e: toAwait.entrySet()) {
			long remaining = deadline - System.currentTimeMillis();
			try {
				// Once the deadline has passed, the remaining executors are not waited for but are
				// still checked and logged below.
				if (remaining > 0) e.getKey().awaitTermination(remaining, TimeUnit.MILLISECONDS);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				// An interrupt stops the waiting; whatever is still running is logged below.
				break;
			}
		}

		for (Thread t: toJoin) {
			// The calling thread was never joined, so it is not reported.
			if (t.isAlive() && t != Thread.currentThread())
				LOGGER.warn("Thread "+t.getName()+" did not terminate within "+timeoutMs+" ms");
		}
		for (Map.Entry<ExecutorService, String> e: toAwait.entrySet()) {
			if (!e.getKey().isTerminated())
				LOGGER.warn("Executor service "+e.getValue()+" did not terminate within "+timeoutMs+" ms");
		}
	}

	/** Join the threads (except the calling one) until the deadline; stops early if interrupted. */
	private static void join(List<Thread> toJoin, long deadline) {
		for (Thread t: toJoin) {
			if (t == Thread.currentThread()) continue;
			long remaining = deadline - System.currentTimeMillis();
			// Past the deadline, the remaining threads are not joined.
			if (remaining <= 0) return;
			try {
				t.join(remaining);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
