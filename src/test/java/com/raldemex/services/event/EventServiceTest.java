/*
 * Uses one in-process EngineStandIn and one shared IEventService. The tests check delivery by
 * channel and event type, and pairing of requests with responses by messageId. They also cover
 * late responses, channel removal, response timeouts, and refusal of a request whose type has no
 * messageId. Both tests depend on the service having connected in start. waitFor polls a condition
 * every 20 ms and fails after 10 seconds.
 */
package com.raldemex.services.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.StringFieldType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.engine.EngineStandIn;

/**
 * The event service's jobs, through EventServiceFactory, against the engine stand-in.
 */
class EventServiceTest
{
	/**
	 * IntegerFieldType fields come back as Long, as the 7L and 42L checks show.
	 */
	private static final EventType TICK = new EventType("test.Tick", new Field<>("sym", StringFieldType.TYPE), new Field<>("n", IntegerFieldType.TYPE));
	/**
	 * REQ and RESP both carry messageId, which pairs a request with its response. Nothing answers
	 * IGNORED, and TICK has no messageId at all.
	 */
	private static final EventType REQ = new EventType("test.Req", new Field<>("messageId", IntegerFieldType.TYPE), new Field<>("x", IntegerFieldType.TYPE));
	private static final EventType IGNORED = new EventType("test.Ignored", new Field<>("messageId", IntegerFieldType.TYPE));
	private static final EventType RESP = new EventType("test.Resp", new Field<>("messageId", IntegerFieldType.TYPE), new Field<>("y", IntegerFieldType.TYPE));

	private static EngineStandIn engine;
	private static IEventService service;

	@BeforeAll
	static void start() throws Exception
	{
		engine = new EngineStandIn(0, new String[0]);
		engine.start();
		service = EventServiceFactory.createEventService("127.0.0.1", engine.getPort(), "EventServiceTest");
		waitFor(service::isConnected);
	}

	@AfterAll
	static void stop()
	{
		if (service != null) service.close();
		engine.shutdown();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

	/** Events reach the listeners of their type; a request gets the response of its message id, not another one. */
	@Test
	void deliversByTypeAndMatchesResponses() throws Exception
	{
		// an answering party on the default channel: a stray response first, then the real one
		IEventServiceChannel server = service.addChannel(new String[] {""}, null);
		// Requests sent through requestResponse on ch1 reach this listener, which answers on ch1.
		server.addEventListener(new EventListenerAdapter() {
			@Override
			public void handleEvent(Event e) {
				long id = (Long) e.getField("messageId");
				long x = (Long) e.getField("x");
				try {
					// The stray response has id + 1000 (1005 for request 5) and is sent first; it
					// must not be taken as the answer.
					service.sendEvent(new Event("test.Resp(" + (id + 1000) + ",-1)", "ch1"));
					// The real answer doubles x: request 5 with x 21 gets y 42.
					service.sendEvent(new Event("test.Resp(" + id + "," + (2 * x) + ")", "ch1"));
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		}, REQ);

		IEventServiceChannel channel = service.addChannel(new String[] {"ch1"}, null);
		List<Event> ticks = new CopyOnWriteArrayList<>();
		List<Event> late = new CopyOnWriteArrayList<>();
		channel.addEventListener(new EventListenerAdapter() {
			@Override public void handleEvent(Event e) { ticks.add(e); }
		}, TICK);
		channel.setLateResponseListener(new EventListenerAdapter() {
			@Override public void handleEvent(Event e) { late.add(e); }
		});

		// An unknown type on ch1 and a Tick on "other" must not reach the TICK listener of ch1.
		service.sendEvent(new Event("test.Unknown(1)", "ch1"));
		service.sendEvent(new Event("test.Tick(\"AAPL\",7)", "ch1"));
		service.sendEvent(new Event("test.Tick(\"IBM\",8)", "other"));
		// Waits for the AAPL tick; the later check that ticks still has one entry shows the IBM
		// tick on "other" never arrived.
		waitFor(() -> ticks.size() == 1);
		assertEquals("AAPL", ticks.get(0).getField("sym"));
		assertEquals(7L, ticks.get(0).getField("n"));

		IResponseWrapper response = channel.requestResponse(new Event(REQ).setField("messageId", 5L).setField("x", 21L), RESP, 5000);
		try {
			assertEquals(5L, response.getEvent().getField("messageId"));
			assertEquals(42L, response.getEvent().getField("y"));
		} finally {
			// Released in finally, so the response's lock is freed even when an assertion fails.
			response.releaseLock();
		}
		// The stray 1005 response went to the late-response listener, not to the request.
		assertEquals(1, late.size());
		assertEquals(1005L, late.get(0).getField("messageId"));
		assertEquals(1, ticks.size());

		service.removeChannel(new String[] {"ch1"});
		service.removeChannel(new String[] {""});
		// Removing the channel marks it destroyed.
		assertTrue(channel.isDestroyed());
	}

	/** No answer gives ResponseTimeoutException; a request without a message id field is refused; prefix sets are copied. */
	@Test
	void refusesAndTimesOut() throws Exception
	{
		// an empty and an unmodifiable prefix set: the channel works on copies
		Set<String> prefixes = Set.of(" ", "test.Tick");
		// Set.of is immutable, and its size is still 2 after addChannel, so the channel left the
		// given set as it was.
		Map<String, Object> config = Collections.singletonMap("inboundEventQueueSoftReferencePrefixes", prefixes);
		IEventServiceChannel channel = service.addChannel(new String[] {"quiet"}, config);
		IEventServiceChannel empty = service.addChannel(new String[] {"quiet2"}, Collections.singletonMap("inboundEventQueueSoftReferencePrefixes", Collections.emptySet()));
		assertEquals(2, prefixes.size());

		long start = System.currentTimeMillis();
		// Nothing answers IGNORED, so the request gives up after its 300 ms timeout and at least
		// that long has passed.
		assertThrows(ResponseTimeoutException.class, () -> channel.requestResponse(new Event(IGNORED), RESP, 300));
		assertTrue(System.currentTimeMillis() - start >= 300);

		// TICK has no messageId field, so the request is refused with EventServiceException
		// instead of timing out.
		assertThrows(EventServiceException.class, () -> channel.requestResponse(new Event(TICK), RESP, 300));

		service.removeChannel(new String[] {"quiet"});
		service.removeChannel(new String[] {"quiet2"});
		// Removing quiet2 destroys the channel created with the empty prefix set.
		assertTrue(empty.isDestroyed());
	}
}
