/*
 * Drives the JMon runtime through JMonHost, using a sample application jar built once into a
 * shared temporary directory. A test loads jar bytes, calls init, then sends event strings. It
 * checks the emitted events, the host output, or the native calls EngineNatives records. The tests
 * cover event definitions, listener matching, unload, save and restore, a plug-in's channel
 * traffic, and the rejection of broken jars.
 */
package stubs.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.jmon.SampleAppJar;
import com.raldemex.jmon.internal.JMonInternalException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The engine's side of the JMon runtime, driven through JMonHost with the sample application. */
class JMonHostTest {
	@TempDir
	static Path dir;
	static Path jar;

	/**
	 * Runs once for the class, setting up EngineNatives before the sample jar is built and before
	 * any host exists.
	 */
	@BeforeAll
	static void buildSample() throws Exception {
		EngineNatives.setUp();
		jar = SampleAppJar.build(dir);
	}

	/**
	 * Load then init, the order every test here follows before sending events.
	 */
	private static JMonHost host(ByteArrayOutputStream out) throws Exception {
		JMonHost host = new JMonHost(new PrintStream(out, true));
		host.load(Files.readAllBytes(jar));
		host.init();
		return host;
	}

	@Test
	void loadsApplicationDeliversEventsAndUnloads() throws Exception {
		System.clearProperty("sample.unloaded");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JMonHost host = new JMonHost(new PrintStream(out, true));
		// load already returns each event type's definition text, before init runs.
		String[] definitions = host.load(Files.readAllBytes(jar));
		assertTrue(List.of(definitions).contains("package #sample;\nevent #Tick {\n\tstring #symbol;\n\tfloat #price;\n}\n"));
		assertTrue(List.of(definitions).contains(
				"package #sample;\nevent #Alert {\n\tstring #symbol;\n\tfloat #price;\n\tlocation #area;\n}\n"));
		host.init();
		// Clearing after init leaves only the calls caused by the sends below.
		EngineNatives.clearCalls();
		host.send("sample.Tick(\"XYZ\",99.5)");
		host.send("sample.Tick(\"ABC\",150.0)");
		// The XYZ tick at 99.5 triggers nothing. The ABC tick at 150.0 gives an alert and also a
		// Tick with price 0.0 on the default channel. That Tick also appears as a route in the
		// output and as one enqueueTo from the main context.
		assertEquals(List.of("alerts: sample.Alert(\"ABC\",150.0,(0.0,0.0,0.0,0.0))", "<default>: sample.Tick(\"ABC\",0.0)"),
				host.getEmitted());
		assertTrue(out.toString().contains("route sample.Tick(\"ABC\",0.0)"));
		assertEquals(List.of("enqueueTo context(1,\"main\",true) from context(1,\"main\",true) by SampleApp: sample.Tick(\"ABC\",0.0)"),
				EngineNatives.calls());
		// the listener without "all" has gone; the other still matches
		host.send("sample.Tick(\"DEF\",0.0)");
		host.send("sample.Tick(\"GHI\",101)");
		// DEF at 0.0 adds nothing, while GHI at 101 adds a third entry, which is an alert.
		assertEquals(3, host.getEmitted().size());
		assertEquals("alerts: sample.Alert(\"GHI\",101.0,(0.0,0.0,0.0,0.0))", host.getEmitted().get(2));
		host.destroy();
		// destroy runs the application's unload hook, which sets the property cleared at the
		// start, and removes the named application.
		assertEquals("true", System.getProperty("sample.unloaded"));
		assertNull(host.getJMon().getNamedApplication("SampleApp"));
	}

	@Test
	void stateRestoredThroughCustomObjectInputStreamStillMatches() throws Exception {
		JMonHost host = host(new ByteArrayOutputStream());
		// After save and restore into the same host, a matching tick still raises the alert.
		byte[] state = host.save();
		host.restore(state);
		assertNotNull(host.getJMon().getNamedApplication("SampleApp"));
		host.send("sample.Tick(\"ABC\",150.0)");
		assertEquals("alerts: sample.Alert(\"ABC\",150.0,(0.0,0.0,0.0,0.0))", host.getEmitted().get(0));
		host.destroy();
	}

	@Test
	void pluginSendsAndReceivesThroughTheNatives() throws Exception {
		JMonHost host = host(new ByteArrayOutputStream());
		EngineNatives.clearCalls();
		// start makes Echo send to channel out and to the main context, then subscribe to "in".
		// The incoming tick is echoed on "echo". destroy unsubscribes all, so the late tick is
		// recorded as sent but gets no echo.
		host.callPlugin("Echo", "start");
		EngineNatives.sendTo("sample.Tick(\"IN\",3.0)", "in");
		host.destroy();
		EngineNatives.sendTo("sample.Tick(\"LATE\",4.0)", "in");
		assertEquals(List.of("sendTo channel out: sample.Tick(\"P\",1.0)",
				"sendTo context(1,\"main\",true): sample.Tick(\"Q\",2.0)",
				"subscribe [in]",
				"sendTo channel in: sample.Tick(\"IN\",3.0)",
				"sendTo channel echo: got sample.Tick(\"IN\",3.0)",
				"unsubscribe all",
				"sendTo channel in: sample.Tick(\"LATE\",4.0)"), EngineNatives.calls());
	}

	@Test
	void badApplicationsAreRejectedOrDestroyed() throws Exception {
		Path classes = dir.resolve("classes");
		Map<String, String> noDescriptor = Map.of();
		Map<String, String> unknownElement = Map.of("META-INF/jmon-jar.xml", SampleAppJar.descriptor("<evnt/>"));
		Map<String, String> notAnEvent = Map.of("META-INF/jmon-jar.xml", SampleAppJar.descriptor(
				"<event><event-name>x.M</event-name><event-class>sample.TickMonitor</event-class></event>"));
		String[] expected = { "deployment descriptor could not be found", "invalid or does not match schema",
				"is not a subclass of com.raldemex.jmon.Event" };
		List<Map<String, String>> extras = List.of(noDescriptor, unknownElement, notAnEvent);
		// Each bad jar gets one set of extra entries: no descriptor, an unknown descriptor
		// element, or an event class that is not an Event. load must throw with the expected text
		// at the same index.
		for (int i = 0; i < expected.length; i++) {
			byte[] bad = Files.readAllBytes(SampleAppJar.jar(classes, dir.resolve("bad" + i + ".jar"), extras.get(i)));
			JMonInternalException e = assertThrows(JMonInternalException.class,
					() -> new JMonHost(new PrintStream(new ByteArrayOutputStream(), true)).load(bad));
			assertTrue(e.getMessage().contains(expected[i]), e.getMessage());
		}
		// a monitor whose onLoad throws destroys its application, and still gets onUnload
		Path failing = dir.resolve("failing");
		Map<String, String> sources = Map.of("f/Failing.java", "package f;\n"
				+ "public class Failing implements com.raldemex.jmon.Monitor, com.raldemex.jmon.Unloadable {\n"
				+ "  public void onLoad() { throw new IllegalStateException(\"no\"); }\n"
				+ "  public void onUnload() { System.setProperty(\"failing.unloaded\", \"true\"); }\n"
				+ "}\n");
		Path failingJar = SampleAppJar.jar(SampleAppJar.compile(failing, sources), failing.resolve("f.jar"),
				Map.of("META-INF/jmon-jar.xml", SampleAppJar.descriptor(
						"<monitor><monitor-name>F</monitor-name><monitor-class>f.Failing</monitor-class></monitor>")));
		// load succeeds, but init runs the throwing onLoad. The application is destroyed, so
		// getApplication returns null, yet onUnload still runs.
		JMonHost host = new JMonHost(new PrintStream(new ByteArrayOutputStream(), true));
		host.load(Files.readAllBytes(failingJar));
		host.init();
		assertNull(host.getApplication());
		assertEquals("true", System.getProperty("failing.unloaded"));
	}
}
