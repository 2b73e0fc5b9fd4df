/*
 * Checks the concurrency helpers: RaldemexThread cancellation and its thread factory,
 * WaitableFieldValue waking waiters on its lock and firing listeners after releasing it,
 * ThreadJoinManager joining threads and executors under one overall timeout, and AutoMutex holding
 * a Mutex at most once. Threads started here are ended or interrupted before each test returns.
 */
package com.raldemex.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.raldemex.util.Mutex;

class ConcurrencyUtilTest {

	/** A thread blocked in UncheckedUtils.sleep until cancelled. */
	private static RaldemexThread sleeper(String name, AtomicReference<Throwable> thrown) {
		// call() records whatever ends the sleep before rethrowing it, so the test can inspect the
		// exception type after the thread is gone.
		return new RaldemexThread(name, true, false) {
			@Override
			public void call() throws Exception {
				try {
					UncheckedUtils.sleep(60000);
				} catch (Throwable t) {
					thrown.set(t);
					throw t;
				}
			}
		};
	}

	@Test
	void raldemexThreadCancelEndsQuietlyAndFactoryMakesRaldemexThreads() throws Exception {
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		RaldemexThread t = sleeper("sleeper", thrown).startThread();
		// 50 ms is far short of the 60 s sleep, so the join times out and reports false.
		assertFalse(t.joinUnchecked(50), "still running");

		// nulls are skipped; cancel interrupts, and the undeclared InterruptedException ends call()
		RaldemexThread.cancelAndJoin(5000, true, null, t);
		assertFalse(t.isAlive());
		assertTrue(t.isCancelled());
		assertInstanceOf(InterruptedException.class, thrown.get());
		// On a thread that has already ended, the join reports true.
		assertTrue(t.joinUnchecked(0));

		AtomicInteger counter = new AtomicInteger();
		ExecutorService ex = Executors.newSingleThreadExecutor(RaldemexThread.createThreadFactory("Pool_", counter));
		try {
			Thread worker = ex.submit(Thread::currentThread).get(5, TimeUnit.SECONDS);
			assertInstanceOf(RaldemexThread.class, worker);
			// The counter starts at 0 and is incremented before naming, so the first pool thread
			// is Pool_1.
			assertEquals("Pool_1", worker.getName());
		} finally {
			ex.shutdown();
			assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void waitableFieldValueWakesWaitersAndFiresListenersOutsideTheLock() throws Exception {
		final Object lock = new Object();
		final List<PropertyChangeEvent> events = new ArrayList<>();
		final AtomicBoolean listenerHeldLock = new AtomicBoolean();
		final AtomicBoolean preparedUnderLock = new AtomicBoolean();
		// Listeners are gathered while set holds the lock, and the added listener runs after the
		// lock is released; both facts are recorded for the asserts below.
		final WaitableFieldValue<Boolean> ready = new WaitableFieldValue<Boolean>("READY", false, lock) {
			@Override
			protected void preparePropertyChangeListenerList(List<PropertyChangeListener> listeners) {
				preparedUnderLock.set(Thread.holdsLock(lock));
				listeners.add(e -> { listenerHeldLock.set(Thread.holdsLock(lock)); events.add(e); });
			}
		};

		// The latch only proves the waiter entered the synchronized block, not that it is waiting
		// yet; the empty block below closes that gap.
		CountDownLatch waiting = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			synchronized (lock) {
				waiting.countDown();
				try {
					while (!ready.get()) lock.wait();
				} catch (InterruptedException e) {
					// ends the thread
				}
			}
		});
		waiter.start();
		waiting.await();
		synchronized (lock) {} // the waiter has released the lock, so it is in wait()
		ready.set(true);
		// Joining with a timeout, reading the result and only then interrupting means a missed
		// notify fails the assert instead of hanging the test.
		waiter.join(5000);
		boolean woken = !waiter.isAlive();
		waiter.interrupt();
		assertTrue(woken, "set() must notify the waiters on the lock");

		assertTrue(preparedUnderLock.get());
		assertFalse(listenerHeldLock.get());
		assertEquals(1, events.size());
		assertEquals("READY", events.get(0).getPropertyName());
		assertEquals(false, events.get(0).getOldValue());
		assertEquals(true, events.get(0).getNewValue());

		// an event is applied to the field of the same name only
		WaitableFieldValue<Boolean> other = WaitableFieldValue.create("OTHER", false, lock);
		// The READY event's new value false is set on ready only, and true is returned because a
		// field matched.
		assertTrue(WaitableFieldValue.handlePropertyChange(new PropertyChangeEvent(this, "READY", true, false), other, ready));
		assertFalse(ready.get());
		assertFalse(other.get());
		// An unmatched name returns false and changes no field.
		assertFalse(WaitableFieldValue.handlePropertyChange(new PropertyChangeEvent(this, "UNKNOWN", null, true), other, ready));
		assertFalse(other.get());
	}

	@Test
	void threadJoinManagerJoinsThreadsAndExecutorsWithinTimeout() throws Exception {
		ThreadJoinManager manager = new ThreadJoinManager(5000);
		RaldemexThread finishing = new RaldemexThread("finishing", true, false) {
			@Override
			public void call() throws Exception {
				Thread.sleep(200);
			}
		}.startThread();
		ExecutorService ex = Executors.newSingleThreadExecutor();
		ex.submit(() -> { Thread.sleep(200); return null; });
		manager.registerCancelledThread(false, null, finishing);
		manager.registerExecutorService(ex, "pool");
		// joinAll waits for the 200 ms thread and for the executor's 200 ms task, well inside the
		// 5 s allowed.
		manager.joinAll();
		assertFalse(finishing.isAlive());
		assertTrue(ex.isTerminated(), "joinAll shuts the executor down and waits for it");

		// a thread that does not end is given up on after the overall timeout
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		RaldemexThread stuck = sleeper("stuck", thrown).startThread();
		try {
			// With only 100 ms allowed, joinAll returns long before the 60 s sleep ends and leaves
			// the thread alive.
			ThreadJoinManager shortManager = new ThreadJoinManager(100);
			shortManager.registerCancelledThread(stuck);
			long start = System.currentTimeMillis();
			shortManager.joinAll();
			assertTrue(System.currentTimeMillis() - start < 3000);
			assertTrue(stuck.isAlive());
		} finally {
			// Cancelled in finally, so the stuck thread does not outlive the test even when an
			// assert fails.
			RaldemexThread.cancelAndJoin(5000, true, stuck);
		}
	}

	@Test
	void autoMutexLocksOnCreationAndReleasesOnlyWhatItHolds() {
		Mutex lock = new Mutex();
		AutoMutex am = new AutoMutex(lock);
		assertTrue(lock.isHeldByCurrentThread());
		am.lock(); // repeat lock is not counted twice
		assertEquals(1, lock.getHoldCount());
		am.unlock();
		assertFalse(lock.isLocked());
		am.release(); // not held: nothing to release
		assertFalse(lock.isLocked());
		am.lock();
		// After a fresh lock, release unlocks what the AutoMutex holds.
		am.release();
		assertFalse(lock.isLocked());
	}
}
