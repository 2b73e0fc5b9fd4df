/*
 * Drives the engine client end to end against EngineStandIn instances running in process. The
 * tests cover connecting and status counts, injecting, deleting and killing script names, sending
 * and receiving events on channels, attaching one engine as a consumer of another, disconnecting
 * and reconnecting, and how ControlConnection wakes its waiters. The two shared engines run for
 * the whole class. Tests that need to shut an engine down start one of their own. Counts on a
 * shared engine are compared against a value read at the start of the test, because other tests
 * may already have used that engine.
 */
package com.raldemex.correlator.corba;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.EngineException;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.event.Event;
import com.raldemex.event.EventSupplier;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.rpc.ControlConnection;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.engine.EngineStandIn;

/**
 * The engine client's jobs through EngineManagementFactory against the engine stand-in, which
 * serves HTTP and the binary protocol on one port.
 */
class CorrelatorManagementTcpTest
{
	private static final String HOST = "127.0.0.1";
	/**
	 * Shared by every test. otherEngine gives the attach test a second, distinct port and keeps
	 * some sender counts apart from engine.
	 */
	private static EngineStandIn engine;
	private static EngineStandIn otherEngine;

	@BeforeAll
	static void start() throws Exception
	{
		// Both engines are created with port 0 and are reached only through getPort(), so tests
		// never depend on a fixed port.
		engine = new EngineStandIn(0, new String[0]);
		engine.start();
		otherEngine = new EngineStandIn(0, new String[0]);
		otherEngine.start();
	}

	@AfterAll
	static void stop()
	{
		engine.shutdown();
		otherEngine.shutdown();
	}

	private static List<String> eventTypes(EngineManagement em) throws EngineException
	{
		List<String> names = new ArrayList<>();
		// Keeps the order that inspectEngine reports, because the assertions compare ordered
		// lists.
		for (NamedEventTypeInfo t : em.inspectEngine().getEventTypes()) names.add(t.getFullyQualifiedName());
		return names;
	}

	/** Events arrive on the client's own thread: waits up to 5 s for them. */
	private static void waitForSize(List<String> list, int size) throws InterruptedException
	{
		// The loop stops once the list reaches the size or after 5 s. The caller's assertions then
		// fail on missing events instead of the test hanging.
		long deadline = System.currentTimeMillis() + 5000;
		while (list.size() < size && System.currentTimeMillis() < deadline) Thread.sleep(10);
	}

	private static int freePort() throws Exception
	{
		// Binds an ephemeral port and releases it straight away, so nothing should be listening on
		// the returned port. Tests use it to make connection attempts fail.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static int senderConnections(EngineStandIn e) throws Exception
	{
		// Counts senders through the engine's HTTP management interface, so the count does not
		// depend on the client being tested.
		return new GenericComponentManagementClient(new HTTPClientConnector(HOST, e.getPort())).getConnections().getSenders().size();
	}

	@Test
	void connectPingAndStatus() throws Exception
	{
		EngineManagement em = EngineManagementFactory.connectToEngine(HOST, otherEngine.getPort());
		try {
			assertTrue(em.isConnected());
			em.ping();
			// Read before sending because otherEngine is shared. Two events sent without batching
			// should raise the count by exactly two.
			long before = em.getStatus().getNumReceived();
			em.sendEventsNoBatching(new Event[] { new Event("Tick(1)"), new Event("Tick(2)") });
			assertEquals(before + 2, em.getStatus().getNumReceived());
		} finally {
			em.close();
		}

		int free = freePort();
		// Once the client is closed, connecting to a port with no listener must throw
		// EngineException rather than return an unconnected client.
		assertThrows(EngineException.class, () -> EngineManagementFactory.connectToEngine(HOST, free));
	}

	@Test
	void injectDeleteKillAndInspect() throws Exception
	{
		EngineManagement em = EngineManagementFactory.connectToEngine(HOST, engine.getPort());
		try {
			// Removes anything earlier tests injected, so the type list below holds only this
			// script's three events.
			em.deleteAll();
			// The script hides one monitor header in a line comment and another in a string
			// literal. Expecting three event types now, and one monitor after M1 is killed, checks
			// that neither hidden header is counted. The returned array must be empty.
			assertArrayEquals(new String[0], em.injectMonitorScript(new MonitorScript(
					"package a.b;\n// monitor Commented {\nevent Ev1 { integer i; }\nevent Ev2 {}\nevent Ev3 {}\n"
					+ "monitor M1 { action onload() { print \"monitor Quoted {\"; } }\nmonitor M2 {}\n")));
			assertEquals(Arrays.asList("a.b.Ev1", "a.b.Ev2", "a.b.Ev3"), eventTypes(em));

			em.deleteName("a.b.Ev1");
			em.forceDeleteName("a.b.Ev2");
			em.killName("a.b.M1");
			// Ev1, Ev2 and M1 are gone, which leaves event type Ev3 and monitor M2.
			assertEquals(Collections.singletonList("a.b.Ev3"), eventTypes(em));
			assertEquals(1, em.getStatus().getNumMonitors());

			// Deleting a name that is already gone must fail, and the message must contain the
			// name.
			EngineException e = assertThrows(EngineException.class, () -> em.deleteName("a.b.Ev1"));
			assertTrue(e.getMessage().contains("a.b.Ev1"), e.getMessage());
			assertThrows(EngineException.class, () -> em.killName("a.b.Ev3")); // an event type is not a monitor
			em.ping(); // the connection survives the errors

			em.deleteAll();
			assertEquals(Collections.emptyList(), eventTypes(em));
			assertEquals(0, em.getStatus().getNumMonitors());
		} finally {
			em.close();
		}
	}

	@Test
	void sendAndReceiveOnChannels() throws Exception
	{
		EngineManagement sender = EngineManagementFactory.connectToEngine(HOST, engine.getPort());
		// A receive-only client registered as "receiver". Both consumers below are connected
		// through it.
		EngineManagement receiver = EngineManagementFactory.connectToEngineReceiveOnly(HOST, engine.getPort(), "receiver");
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		List<String> all = Collections.synchronizedList(new ArrayList<>());
		// This consumer subscribes to c1 and c2. The one below passes an empty channel array and
		// is expected to get every event, including those on c3 and on the empty channel.
		EventSupplier both = receiver.connectEventConsumer(events -> {
			for (Event e : events) got.add(e.getText() + "@" + e.getChannel());
		}, new String[] { "c1", "c2" });
		EventSupplier everything = receiver.connectEventConsumer(events -> {
			for (Event e : events) all.add(e.getText());
		}, new String[0]);
		try {
			long before = sender.getStatus().getNumReceived();
			sender.sendEvents(new Event[] { new Event("A(1)", "c1"), new Event("A(2)", "c3") });
			sender.sendEvents(new Event[] { new Event("A(3)", "c2") });
			// sendEvents may batch, so the received count is checked only after the flush.
			sender.flushEvents(); // returns once the engine has acknowledged all three
			assertEquals(before + 3, sender.getStatus().getNumReceived());
			sender.sendEventsNoBatching(new Event[] { new Event("A(4)", "c1"), new Event("A(5)", "") });
			// Five events on the catch-all list means A(1) to A(5) have all been delivered.
			waitForSize(all, 5);
			// After this disconnect, A(6) on c1 should reach only the catch-all consumer, so got
			// keeps three entries.
			both.disconnect(true);
			sender.sendEventsNoBatching(new Event[] { new Event("A(6)", "c1") });
			waitForSize(all, 6);
			// A(2) on c3 and A(5) on the empty channel do not match c1 or c2.
			assertEquals(Arrays.asList("A(1)@c1", "A(3)@c2", "A(4)@c1"), got);
			assertEquals(Arrays.asList("A(1)", "A(2)", "A(3)", "A(4)", "A(5)", "A(6)"), all);
		} finally {
			everything.disconnect(true);
			receiver.close();
			sender.close();
		}
	}

	@Test
	void attachDetachAndReceiverConnections() throws Exception
	{
		EngineManagement source = EngineManagementFactory.connectToEngine(HOST, engine.getPort());
		EngineManagement target = EngineManagementFactory.connectToEngine(HOST, otherEngine.getPort());
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		EventSupplier consumer = target.connectEventConsumer(events -> {
			for (Event e : events) got.add(e.getText());
		}, new String[] { "fwd" });
		try {
			// The target engine connects to source as a receiver on fwd. The connection it reports
			// carries the source's port and that channel.
			target.attachAsEventConsumerTo(source, new String[] { "fwd" });
			EngineConnection[] connections = target.getReceiverConnections();
			assertEquals(1, connections.length);
			assertEquals(engine.getPort(), connections[0].getPort());
			assertArrayEquals(new String[] { "fwd" }, connections[0].getChannels());

			// Only F(1) on fwd is forwarded to the target's consumer. F(2) on "other" is not.
			source.sendEventsNoBatching(new Event[] { new Event("F(1)", "fwd"), new Event("F(2)", "other") });
			waitForSize(got, 1);
			assertEquals(Collections.singletonList("F(1)"), got);

			target.detachAsEventConsumerFrom(source, new String[] { "fwd" });
			assertEquals(0, target.getReceiverConnections().length);

			// Replaces the whole list of receiver connections. A channel name containing a space
			// stays one channel, and calling this with no arguments further down empties the list.
			target.setReceiverConnections(new EngineConnection(HOST, engine.getPort(), "x", "with space"));
			connections = target.getReceiverConnections();
			assertEquals(1, connections.length);
			assertArrayEquals(new String[] { "x", "with space" }, connections[0].getChannels());
			int free = freePort();
			EngineException e = assertThrows(EngineException.class, () -> target.attachAsEventConsumerTo(HOST, free, new String[] { "y" }));
			assertTrue(e.getMessage().contains("Cannot connect"), e.getMessage());
			target.setReceiverConnections();
			assertEquals(0, target.getReceiverConnections().length);
		} finally {
			consumer.disconnect(true);
			target.close();
			source.close();
		}
	}

	@Test
	void disconnectEndsConnectionsAndReconnectWorks() throws Exception
	{
		// Relative to the starting count, since earlier tests may have left sender connections on
		// otherEngine.
		int before = senderConnections(otherEngine);
		EngineManagement em = EngineManagementFactory.connectToEngine(HOST, otherEngine.getPort());
		assertEquals(before + 1, senderConnections(otherEngine));
		// disconnect removes the engine-side sender at once but leaves the client usable: the ping
		// below reconnects.
		em.disconnect();
		assertFalse(em.isConnected());
		assertEquals(before, senderConnections(otherEngine));

		em.ping(); // reconnects
		assertTrue(em.isConnected());
		em.close();
		assertEquals(before, senderConnections(otherEngine));

		EngineManagement second = EngineManagementFactory.connectToEngine(HOST, otherEngine.getPort());
		second.sendEventsNoBatching(new Event[] { new Event("Again()") });
		second.close();

		// the engine goes away: the client notices and refuses to send
		EngineStandIn gone = new EngineStandIn(0, new String[0]);
		gone.start();
		// Connected first, then the engine is shut down. The loop gives the client up to 5 s to
		// notice before the send is expected to throw.
		EngineManagement lost = EngineManagementFactory.connectToEngine(HOST, gone.getPort());
		gone.shutdown();
		long deadline = System.currentTimeMillis() + 5000;
		while (lost.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(20);
		assertFalse(lost.isConnected());
		assertThrows(EngineException.class, () -> lost.sendEventsNoBatching(new Event[] { new Event("Lost()") }));
		lost.close();
	}

	/** Starts the call on a thread of its own and returns once that thread waits. */
	private static Thread waitIn(Callable<?> call) throws InterruptedException
	{
		// Any exception, including one caused by interruption, ends the thread quietly.
		Thread t = new Thread(() -> {
			try {
				call.call();
			} catch (Exception e) {
				// interrupted: ends the thread
			}
		});
		// Daemon, so a thread still blocked when the test ends does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
		return t;
	}

	@Test
	void controlConnectionWakesEachKindOfWaiterAndClosesAFailedSetUp() throws Exception
	{
		EngineStandIn own = new EngineStandIn(0, new String[0]);
		own.start();
		ControlConnection con = ControlConnection.getConnection(HOST, own.getPort(), "waiters", "test", true);
		try {
			// Both flags are set first, so getReceiver and getSender block instead of returning.
			con.setReceiverPending(true);
			con.setSenderPending(true);
			Thread receiverWaiter = waitIn(con::getReceiver);
			Thread senderWaiter = waitIn(con::getSender);
			// Each flag is cleared on its own and its waiter is joined, which shows that each kind
			// of waiter is woken by its own flag.
			con.setSenderPending(false);
			senderWaiter.join(2000);
			assertFalse(senderWaiter.isAlive());
			con.setReceiverPending(false);
			receiverWaiter.join(2000);
			assertFalse(receiverWaiter.isAlive());
		} finally {
			con.close();
			own.shutdown();
		}

		// a remote that never answers: the set-up times out and the new connection is closed
		System.setProperty("com.raldemex.net.TIMEOUT_DEFAULT", "300");
		// With TIMEOUT_DEFAULT set to 300 just above, a socket that accepts but never answers
		// makes the set-up time out and getConnection throw.
		try (ServerSocket silent = new ServerSocket(0)) {
			assertThrows(Exception.class, () -> ControlConnection.getConnection(HOST, silent.getLocalPort(), "silent", "test", true));
			// The connection waits in the backlog until this accept. The reads end at end of
			// stream only if the client closed its side after the failed set-up. Otherwise the 5 s
			// timeout throws and the test fails.
			try (Socket accepted = silent.accept()) {
				accepted.setSoTimeout(5000);
				InputStream in = accepted.getInputStream();
				while (in.read() != -1) {
					// the magic and the requests
				}
			}
		} finally {
			// Cleared in finally so the short timeout does not reach other tests in the same JVM.
			System.clearProperty("com.raldemex.net.TIMEOUT_DEFAULT");
		}
	}
}
