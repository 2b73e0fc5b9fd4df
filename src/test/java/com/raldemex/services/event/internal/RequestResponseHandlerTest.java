/*
 * Checks RequestResponseHandler's message ids, its handing of a response to a waiting requester,
 * its timeout and late-response rules, and its wake-up on destroy. It also checks
 * EventListenerManager's per-type and catch-all listener lookup. Each handler step uses the id
 * state left by the steps before it, so the order of the assertions matters.
 */
package com.raldemex.services.event.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The rules the channels rest on: message ids, response sequencing, late responses and
 * listener lookup.
 */
class RequestResponseHandlerTest
{
	@Test
	void matchesSequencesAndTimesOut() throws Exception
	{
		// 200 ms is the wait the handler falls back to when it is given a timeout that is not
		// positive, and the timing check further down relies on it.
		RequestResponseHandler handler = new RequestResponseHandler(200);
		Long given = handler.registerRequest(7L);
		assertEquals(7L, given);
		// Asking again for 7 while 7 still awaits its response yields another id; that id gets no
		// response and serves later as the request that times out.
		Long busy = handler.registerRequest(7L);
		assertNotEquals(7L, busy);
		// putResponse answers false, rather than throwing, for an id that no request has
		// registered.
		assertFalse(handler.putResponse(99L, new Event("a.R(99)"), true), "no request waits for 99");

		// with sequencing the receiver waits until the requester releases the response
		Event response = new Event("a.R(7)");
		AtomicBoolean putDone = new AtomicBoolean();
		// With sequencing on, putResponse blocks until the requester releases the lock; putDone
		// keeps its result so it can be checked after the thread ends.
		Thread receiver = new Thread(() -> putDone.set(handler.putResponse(7L, response, true)));
		receiver.start();
		IResponseWrapper wrapper = handler.getResponse(7L, 2000);
		assertSame(response, wrapper.getEvent());
		// join returns after 200 ms with the thread still alive, which shows putResponse is still
		// blocked after getResponse has returned.
		receiver.join(200);
		assertTrue(receiver.isAlive(), "the receiver is held until the lock is released");
		wrapper.releaseLock();
		receiver.join(2000);
		assertTrue(putDone.get());

		// no response: timeout (default when not positive), and the late response is not taken
		long start = System.currentTimeMillis();
		// A timeout of 0 is not positive, so the 200 ms default applies and the elapsed time must
		// reach it.
		assertThrows(ResponseTimeoutException.class, () -> handler.getResponse(busy, 0));
		assertTrue(System.currentTimeMillis() - start >= 200);
		// Once the request has timed out its id is no longer waiting, so a response that arrives
		// late is refused.
		assertFalse(handler.putResponse(busy, new Event("a.R(8)"), false));

		// destroy wakes a waiting requester
		Long waiting = handler.registerRequest(null);
		new Thread(() -> { sleep(100); handler.destroy(); }).start();
		// Without destroy this call would wait the full 5 s before timing out.
		assertThrows(ResponseTimeoutException.class, () -> handler.getResponse(waiting, 5000));
	}

	@Test
	void listsListenersByType()
	{
		EventListenerManager m = new EventListenerManager();
		IEventListener forTick = new EventListenerAdapter();
		IEventListener forAll = new EventListenerAdapter();
		assertNull(m.getListeners("a.Tick"));
		m.addEventListener("a.Tick", forTick);
		// Adding the same listener twice under one type keeps a single entry, as the array below
		// shows.
		m.addEventListener("a.Tick", forTick);
		m.addEventListener(forAll);
		assertArrayEquals(new IEventListener[] {forTick, forAll}, m.getListeners("a.Tick"));
		assertArrayEquals(new IEventListener[] {forAll}, m.getListeners("a.Other"));
		m.removeEventListener("a.Tick", forTick);
		m.removeEventListener(forAll);
		// Once the last listener is removed the lookup returns null again, not an empty array.
		assertNull(m.getListeners("a.Tick"));
	}

	/**
	 * Restores the interrupt flag, so an interrupt during the pause is not lost.
	 */
	private static void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
