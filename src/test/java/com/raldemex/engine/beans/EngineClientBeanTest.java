/*
 * Tests the bean returned by EngineClientFactory against EngineStandIn servers: a shared one
 * started once for the class, plus separate instances for tests that restart an engine or attach
 * to one. The tests cover connecting and reconnecting, injecting, deleting and killing, sending
 * from text, files and standard input, consumers and their channels, status and inspect polling,
 * and receiver connections. Asynchronous outcomes are checked with waitFor, which polls for up to
 * 5 seconds.
 */
package com.raldemex.engine.beans;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.EngineException;
import com.raldemex.engine.ConnectMode;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.engine.beans.interfaces.ConsumerOperationsInterface;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.engine.EngineStandIn;

/**
 * The engine client bean's jobs, through EngineClientFactory, against the engine stand-in.
 */
class EngineClientBeanTest
{
	private static final String HOST = "127.0.0.1";
	/**
	 * Shared by all tests; each test uses its own client names and clears what it injects.
	 */
	private static EngineStandIn engine;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the server pick a port, which getPort then reports to the clients.
		engine = new EngineStandIn(0, new String[0]);
		engine.start();
	}

	@AfterAll
	static void stop()
	{
		engine.shutdown();
	}

	private static EngineClientInterface client(String name) throws EngineException
	{
		return EngineClientFactory.createEngineClient(HOST, engine.getPort(), name);
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 20 ms until a deadline 5 seconds away, then checks once more, so a success
		// at the deadline still passes.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(20);
		assertTrue(condition.getAsBoolean(), "condition not reached in time");
	}

	private static List<String> eventTypes(EngineClientInterface bean) throws EngineException
	{
		List<String> names = new ArrayList<>();
		for (NamedEventTypeInfo t : bean.getRemoteEngineInfo().getEventTypes()) names.add(t.getFullyQualifiedName());
		return names;
	}

	private Path file(String name, String text) throws Exception
	{
		return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Collects "text@channel" of the events a consumer gets. */
	private static List<String> listen(ConsumerOperationsInterface consumer)
	{
		// Synchronized because listeners are called on client threads while the test thread reads
		// the list.
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		consumer.addEventListener(new EventListenerAdapter() {
			@Override
			public void handleEvent(Event e) {
				got.add(e.getText() + "@" + e.getChannel());
			}
		});
		return got;
	}

	@Test
	void connectNowInBackgroundAndAfterRestart() throws Exception
	{
		EngineStandIn own = new EngineStandIn(0, new String[0]);
		own.start();
		int port = own.getPort();
		EngineClientInterface now = EngineClientFactory.createEngineClient(HOST, port, "now");
		EngineClientInterface background = EngineClientFactory.createEngineClient(HOST, port, "background");
		List<Object> connected = Collections.synchronizedList(new ArrayList<>());
		// Records each beanConnected change in order: true on connecting and false on losing the
		// engine.
		background.addPropertyChangeListener("beanConnected", e -> connected.add(e.getNewValue()));
		try {
			now.connectNow();
			assertTrue(now.isBeanConnected());
			background.connectInBackground();
			// connectInBackground returns before the connection exists, so the test waits for the
			// first true.
			waitFor(() -> connected.equals(Arrays.asList(true)));

			own.shutdown();
			waitFor(() -> connected.equals(Arrays.asList(true, false)));
			// Restarts on the same port, so both clients reconnect without being told a new
			// address.
			own = new EngineStandIn(port, new String[0]);
			own.start();
			waitFor(() -> connected.equals(Arrays.asList(true, false, true)));
			background.pingServer();
			waitFor(now::isBeanConnected); // reconnected by its own poller, started by connectNow

			// the reconnect policy: a reconnect within the period after the consumers were seen to disconnect is refused
			now.setReconnectPeriod(60000);
			now.disconnect();
			now.flushListeners(); // the policy hears of the disconnection asynchronously
			EngineException refused = assertThrows(EngineException.class, now::connectNow);
			assertTrue(refused.getMessage().contains("Reconnect policy forbids"), refused.getMessage());
			// A period of 0 removes the restriction, so the next connectNow succeeds.
			now.setReconnectPeriod(0);
			now.connectNow();
		} finally {
			now.close();
			background.close();
			own.shutdown();
		}

		// A freshly freed port with nothing listening on it, so connecting fails.
		EngineClientInterface nobody = EngineClientFactory.createEngineClient(HOST, freePort(), "nobody");
		nobody.addConsumer("early", "c"); // only stored while not connected
		assertNotNull(nobody.getConsumer("early"));
		EngineException e = assertThrows(EngineException.class, nobody::connectNow);
		assertTrue(e.getMessage().startsWith("Failed to connect to engine"), e.getMessage());
		assertFalse(nobody.isBeanConnected());
		nobody.close();
	}

	@Test
	void injectDeleteAndKillFromTextAndFiles() throws Exception
	{
		EngineClientInterface bean = client("inject");
		try {
			// Clears whatever earlier tests left on the shared engine, so the type and monitor
			// counts start from zero.
			bean.deleteAll();
			// The Java application count is taken before injecting and checked as a difference of
			// one.
			int javaApps = bean.getRemoteStatus().getNumJavaApplications();
			assertArrayEquals(new String[0], bean.injectMonitorScript(new MonitorScript("package t;\nevent E1 {}\nmonitor M1 {}\n")));
			Path script = file("two.mon", "package t;\nevent E2 {}\nevent E3 {}\nmonitor M2 {}\nmonitor M3 {}\n");
			bean.injectMonitorScriptFromFile(script.toString());
			Path jar = dir.resolve("app.jar");
			try (OutputStream out = Files.newOutputStream(jar); JarOutputStream j = new JarOutputStream(out)) {
				j.putNextEntry(new JarEntry("app/Main.class"));
				// Only two bytes are written, not a full class file; the application count still
				// rises by one.
				j.write(new byte[] { (byte) 0xca, (byte) 0xfe });
			}
			bean.injectJavaApplicationsFromFile(Collections.singletonList(jar.toString()));
			// Types from both injections are listed in this order: one from the text script and
			// two from the file.
			assertEquals(Arrays.asList("t.E1", "t.E2", "t.E3"), eventTypes(bean));
			assertEquals(3, bean.getRemoteStatus().getNumMonitors());
			assertEquals(javaApps + 1, bean.getRemoteStatus().getNumJavaApplications());

			bean.deleteName("t.E1", false);
			Path names = file("names.txt", "# names to delete\nt.E2\n\n t.NotAName\n");
			// Comment and blank lines are skipped. With true passed, neither the missing file nor
			// the unknown name stops t.E2 being deleted, so only t.E3 remains.
			bean.deleteNamesFromFile(Arrays.asList(names.toString(), dir.resolve("missing.txt").toString()), true);
			assertEquals(Collections.singletonList("t.E3"), eventTypes(bean));

			bean.killName("t.M1");
			bean.killNamesFromFile(Collections.singletonList(file("kill.txt", "#\nt.M2\n").toString()));
			assertEquals(1, bean.getRemoteStatus().getNumMonitors());
			// M1 and M2 were killed, leaving only M3, so killing M1 again throws.
			assertThrows(EngineException.class, () -> bean.killName("t.M1"));
			EngineException missing = assertThrows(EngineException.class,
					() -> bean.injectMonitorScriptFromFile(dir.resolve("missing.mon").toString()));
			assertTrue(missing.getMessage().contains("does not exist"), missing.getMessage());

			bean.deleteAll();
			assertEquals(Collections.emptyList(), eventTypes(bean));
			assertEquals(0, bean.getRemoteStatus().getNumMonitors());
		} finally {
			bean.close();
		}
	}

	@Test
	void sendBatchedUnbatchedFromFileAndStandardInput() throws Exception
	{
		EngineClientInterface receiver = client("receiver");
		EngineClientInterface sender = client("sender");
		InputStream stdin = System.in;
		try {
			receiver.connectNow();
			List<String> got = listen(receiver.addConsumer("all"));
			sender.sendEvents(new Event("S(1)", "c"));
			sender.sendEvents(false, new Event("S(2)", "u"));
			// The file holds a comment, S(3) on the default channel, S(4) with its own channel
			// "ch", a BATCH 300 line and S(5).
			Path events = file("events.evt", "# events\nS(3)\n\"ch\",S(4)\nBATCH 300\nS(5)\n");
			long start = System.currentTimeMillis();
			// The 2 sends the file twice, which is why S(3) to S(5) appear twice in the expected
			// list. BATCH 300 paces each pass, so the call takes at least 2 × 300 = 600 ms.
			sender.sendEventsFromFile(Collections.singletonList(events.toString()), 2, true, true, "dflt");
			assertTrue(System.currentTimeMillis() - start >= 600, "the timed batch was paced on each loop");
			// The file name "-" reads from System.in, replaced here by a stream with one event and
			// restored in finally.
			System.setIn(new ByteArrayInputStream("S(6)\n".getBytes(StandardCharsets.UTF_8)));
			sender.sendEventsFromFile(Collections.singletonList("-"), 1, false, false, "in");
			// Flushes before waiting, so every event has left the sender.
			sender.flushEvents();
			List<String> expected = Arrays.asList("S(1)@c", "S(2)@u", "S(3)@dflt", "S(4)@ch", "S(5)@dflt",
					"S(3)@dflt", "S(4)@ch", "S(5)@dflt", "S(6)@in");
			waitFor(() -> got.size() >= expected.size());
			assertEquals(expected, got);

			// A directory given as an event file is refused.
			EngineException e = assertThrows(EngineException.class,
					() -> sender.sendEventsFromFile(Collections.singletonList(dir.toString()), 1));
			assertTrue(e.getMessage().contains("does not exist or is a directory"), e.getMessage());
		} finally {
			System.setIn(stdin);
			sender.close();
			receiver.close();
		}
	}

	@Test
	void consumersReceiveTheirChannelsUntilRemoved() throws Exception
	{
		EngineClientInterface bean = client("consumers");
		EngineClientInterface sender = client("sender2");
		List<Object> allConnected = Collections.synchronizedList(new ArrayList<>());
		// The synchronous listener records the change during connectNow, so the list can be
		// checked straight after without waitFor.
		bean.addPropertyChangeListenerSync("allConsumersConnected", e -> allConnected.add(e.getNewValue()));
		try {
			bean.connectNow();
			// Consumer one takes ch1 and ch2 and consumer two only ch2, so R(3) on ch3 reaches
			// neither.
			ConsumerOperationsInterface one = bean.addConsumer("one", "ch1", "ch2");
			List<String> oneGot = listen(one);
			List<String> twoGot = listen(bean.addAsyncConsumer("two", "ch2"));
			assertTrue(one.isConsumerConnected());
			assertTrue(bean.isAllConsumersConnected());
			assertEquals(Arrays.asList(true), allConnected); // fired on connecting, and still true
			EngineException dup = assertThrows(EngineException.class, () -> bean.addConsumer("one", "x"));
			assertTrue(dup.getMessage().contains("already exists"), dup.getMessage());

			sender.sendEvents(false, new Event("R(1)", "ch1"), new Event("R(2)", "ch2"), new Event("R(3)", "ch3"));
			waitFor(() -> oneGot.size() == 2 && twoGot.size() == 1);
			assertEquals(Arrays.asList("R(1)@ch1", "R(2)@ch2"), oneGot);
			assertEquals(Arrays.asList("R(2)@ch2"), twoGot);

			// After switching consumer one to ch3 and removing consumer two, R(4) on ch2 reaches
			// nobody and R(5) reaches one.
			one.setChannels(new String[] { "ch3" });
			bean.removeConsumer("two");
			assertNull(bean.getConsumer("two"));
			sender.sendEvents(false, new Event("R(4)", "ch2"), new Event("R(5)", "ch3"));
			waitFor(() -> oneGot.size() == 3);
			// The extra 200 ms gives any further delivery time to arrive before the exact contents
			// are checked.
			Thread.sleep(200);
			assertEquals("R(5)@ch3", oneGot.get(2));
			assertEquals(1, twoGot.size());

			bean.disconnect();
			assertFalse(bean.isAllConsumersConnected());
			assertEquals(false, allConnected.get(allConnected.size() - 1));
			((EngineClientBean) bean).setMonitorOnly(true);
			EngineException monitorOnly = assertThrows(EngineException.class, () -> bean.addConsumer("three", "c"));
			assertTrue(monitorOnly.getMessage().contains("monitor-only"), monitorOnly.getMessage());
		} finally {
			sender.close();
			bean.close();
		}
	}

	@Test
	void statusAndInspectOnceAndByPolling() throws Exception
	{
		EngineClientInterface bean = client("watch");
		List<String> fired = Collections.synchronizedList(new ArrayList<>());
		bean.addPropertyChangeListener("status", e -> fired.add("status"));
		bean.addPropertyChangeListener("engineInfo", e -> fired.add("engineInfo"));
		try {
			bean.injectMonitorScript(new MonitorScript("package w;\nevent Watched {}\n"));
			NamedEventTypeInfo watched = null;
			// Types are matched by fully qualified name; getName gives the short name "Watched".
			for (NamedEventTypeInfo t : bean.getRemoteEngineInfo().getEventTypes()) if (t.getFullyQualifiedName().equals("w.Watched")) watched = t;
			assertNotNull(watched);
			assertEquals("Watched", watched.getName());
			// The received count is read before sending and must be exactly one higher after the
			// flush.
			long received = bean.getRemoteStatus().getNumReceived();
			bean.sendEvents(new Event("Watched()"));
			bean.flushEvents();
			assertEquals(received + 1, bean.getRemoteStatus().getNumReceived());

			// Both pollers run every 100 ms and fire their property changes. They are stopped
			// before the cached status and engine info are read.
			bean.setStatusPollingInterval(100);
			bean.setInspectPollingInterval(100);
			bean.startStatusPollingThread();
			bean.startInspectPollingThread();
			waitFor(() -> fired.contains("status") && fired.contains("engineInfo"));
			bean.stopStatusPollingThread();
			bean.stopInspectPollingThread();
			assertNotNull(bean.getStatus());
			assertTrue(Arrays.stream(bean.getEngineInfo().getEventTypes()).anyMatch(t -> t.getName().equals("Watched")));
			bean.deleteName("w.Watched", false);
		} finally {
			bean.close();
		}
	}

	@Test
	void attachDetachAndReceiverConnections() throws Exception
	{
		EngineStandIn source = new EngineStandIn(0, new String[0]);
		source.start();
		EngineClientInterface target = client("target");
		EngineClientInterface sourceClient = EngineClientFactory.createEngineClient(HOST, source.getPort(), "source");
		try {
			// The consumer is added before connecting. Attaching makes the target take fwd from
			// the source engine, so F(2) on "other" is not forwarded.
			List<String> got = listen(target.addConsumer("fwd", "fwd"));
			target.connectNow();
			target.attachAsConsumerOfEngine(HOST, source.getPort(), new String[] { "fwd" });
			sourceClient.sendEvents(false, new Event("F(1)", "fwd"), new Event("F(2)", "other"));
			waitFor(() -> got.size() == 1);
			assertEquals("F(1)@fwd", got.get(0));

			target.detachAsConsumerOfEngine(HOST, source.getPort(), new String[] { "fwd" });
			// Detaching with the same channels leaves no receiver connections.
			assertEquals(0, target.getReceiverConnections().length);
			// Attaching in PARALLEL mode with two channels gives one connection that lists both.
			target.attachAsConsumerOfEngine(HOST, source.getPort(), new String[] { "p1", "p2" }, false, ConnectMode.PARALLEL);
			assertArrayEquals(new String[] { "p1", "p2" }, target.getReceiverConnections()[0].getChannels());
			// Detaching with an empty channel array removes that connection.
			target.detachAsConsumerOfEngine(HOST, source.getPort(), new String[0]);

			// Channel names are kept as given, including the space in "a b".
			target.setReceiverConnections(new EngineConnection(HOST, source.getPort(), "a b", "c"));
			EngineConnection[] connections = target.getReceiverConnections();
			assertEquals(1, connections.length);
			assertEquals(source.getPort(), connections[0].getPort());
			assertArrayEquals(new String[] { "a b", "c" }, connections[0].getChannels());
			// Calling with no arguments clears all receiver connections.
			target.setReceiverConnections();
			assertEquals(0, target.getReceiverConnections().length);
		} finally {
			sourceClient.close();
			target.close();
			source.shutdown();
		}
	}
}
