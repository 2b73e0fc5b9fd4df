/*
 * Runs queryconfig.Main as a child JVM to replay a saved query from an XML configuration file into
 * an in-process EngineStandIn. A DatabaseAdapterStandIn serves the data from an in-memory H2
 * table. An event-service consumer on the default channel collects the Trade and time events that
 * Main sends. The test checks their count, order, fields and time spacing. The second test checks
 * that three bad command lines each exit with code 1: a missing --query, a config file that does
 * not exist, and a directory given as the config file.
 */
package com.raldemex.services.adbc.queryconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.event.EventServiceFactory;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.adbc.DatabaseAdapterStandIn;
import stubs.engine.EngineBinarySide;
import stubs.engine.EngineStandIn;

/**
 * The adbc_management command, queryconfig.Main, run as its own process against the engine
 * stand-in and the database adapter stand-in.
 */
class MainTest
{
	/**
	 * Query "trades" keeps rows with QTY > 0, ordered by TS. TS is also the time column, and time
	 * events are included.
	 */
	private static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<queryConfigs>\n"
			+ "<query name=\"trades\"><datasourceName>H2</datasourceName><serviceId>svc</serviceId>"
			+ "<databaseName>db</databaseName><databaseFullName>db</databaseFullName><isNamedQuery>false</isNamedQuery>"
			+ "<queryName/><returnType>ResultEvent</returnType><transform/><speed>1.0</speed><description/>"
			+ "<queryString><![CDATA[SELECT SYM, QTY, TS FROM TRADES WHERE QTY > 0 ORDER BY TS]]></queryString>"
			+ "<parameters/><transformParameters/><extraParameters/><includeTimeEvent>true</includeTimeEvent>"
			+ "<eventType>Trade</eventType><timeColumn>TS</timeColumn><flushBetweenEvents>2</flushBetweenEvents></query>\n"
			+ "</queryConfigs>\n";

	/**
	 * Mirrors the query's columns so the consumer can parse the events; QTY comes back as Long and
	 * TS as Double.
	 */
	private static final EventType TRADE = new EventType("Trade", new Field<String>("SYM", StringFieldType.TYPE),
			new Field<Long>("QTY", IntegerFieldType.TYPE), new Field<Double>("TS", FloatFieldType.TYPE));

	/** Runs Main in a new JVM; @return exit code, then stdout + stderr */
	private static String[] runMain(Path dir, String... args) throws Exception
	{
		// stderr is merged into stdout and both go to out.txt in the given directory; each call
		// truncates that file.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Path out = dir.resolve("out.txt");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		if (!p.waitFor(40, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			// "timeout" takes the exit code's place, so the caller's assertEquals fails and shows
			// the output.
			return new String[] { "timeout", new String(Files.readAllBytes(out), StandardCharsets.UTF_8) };
		}
		return new String[] { "" + p.exitValue(), new String(Files.readAllBytes(out), StandardCharsets.UTF_8) };
	}

	@Test
	void playsAQueryOfTheConfigurationFileIntoTheEngine(@TempDir Path dir) throws Exception
	{
		Path init = dir.resolve("init.sql");
		// Four rows one second apart; the row with QTY 0 is dropped by the query, leaving 3 rows.
		Files.write(init, Arrays.asList("CREATE TABLE TRADES (SYM VARCHAR(10), QTY INT, TS TIMESTAMP);",
				"INSERT INTO TRADES VALUES ('IBM', 100, TIMESTAMP '2024-01-02 09:30:00'), ('MSFT', 50, TIMESTAMP '2024-01-02 09:30:01'),",
				"('IBM', 0, TIMESTAMP '2024-01-02 09:30:02'), ('IBM', 7, TIMESTAMP '2024-01-02 09:30:03');"), StandardCharsets.UTF_8);
		Path config = dir.resolve("queries.xml");
		Files.write(config, CONFIG.getBytes(StandardCharsets.UTF_8));

		// Set only around the engine's creation and cleared in finally, as in the data service
		// test.
		System.setProperty(EngineBinarySide.EVENT_TYPES_PROPERTY, Constants.EVENTTYPE_REQUEST_DATA_SOURCES.getName());
		EngineStandIn engine;
		try {
			engine = new EngineStandIn(0, new String[0]);
			engine.start();
		} finally {
			System.clearProperty(EngineBinarySide.EVENT_TYPES_PROPERTY);
		}
		// a consumer of the default channel, where the rows go
		List<Event> sentIn = new CopyOnWriteArrayList<>();
		IEventService consumer = EventServiceFactory.createEventService("127.0.0.1", engine.getPort(), "MainTest");
		// The empty channel name selects the default channel, where Main's events are expected.
		IEventServiceChannel channel = consumer.addChannel(new String[] { "" }, new HashMap<String, Object>());
		EventListenerAdapter listener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				sentIn.add(event);
			}
		};
		channel.addEventListener(listener, TRADE);
		channel.addEventListener(listener, Constants.EVENTTYPE_TIME_EVENT);
		long end = System.currentTimeMillis() + 10000;
		while (!consumer.isConnected() && System.currentTimeMillis() < end) Thread.sleep(50);
		Properties p = new Properties();
		p.setProperty("engine.host", "127.0.0.1");
		p.setProperty("engine.port", "" + engine.getPort());
		p.setProperty("services", "svc");
		p.setProperty("service.svc.databases", "db");
		p.setProperty("service.svc.database.db.url", "jdbc:h2:mem:mainTest");
		p.setProperty("service.svc.database.db.init", init.toString());
		DatabaseAdapterStandIn adapter = new DatabaseAdapterStandIn(p);
		adapter.start();
		try {
			String[] r = runMain(dir, "-n", "127.0.0.1", "-P", "" + engine.getPort(), "--configFile", config.toString(),
					"--query", "trades", "--returnType", "Native", "--speed", "100", "--backTest", "true");
			assertEquals("0", r[0], r[1]);
			assertTrue(r[1].contains("Connection established!"), r[1]);
			assertTrue(r[1].contains("Total events :3"), r[1]);
			assertTrue(r[1].contains("Closing database - "), r[1]);
			// the rows went into the engine as Trade events (the command line's Native overrides the
			// file's ResultEvent), each after the time event of its row
			assertEquals(6, sentIn.size(), sentIn.toString());
			assertEquals(Constants.EVENTTYPE_TIME_EVENT.getName(), sentIn.get(0).getName());
			// The first two rows are one second apart, so their time events differ by 1.0 within
			// 0.001.
			assertEquals(1.0, (Double) sentIn.get(2).getField("seconds") - (Double) sentIn.get(0).getField("seconds"), 0.001);
			assertEquals("IBM", sentIn.get(1).getField("SYM"));
			assertEquals(100L, sentIn.get(1).getField("QTY"));
			assertEquals(7L, sentIn.get(5).getField("QTY"));
		} finally {
			consumer.close();
			adapter.close();
			engine.shutdown();
		}
	}

	@Test
	void usageErrorsExitWith1(@TempDir Path dir) throws Exception
	{
		Path config = dir.resolve("queries.xml");
		Files.write(config, CONFIG.getBytes(StandardCharsets.UTF_8));
		// Without --query, Main prints the error and the usage text and exits with 1.
		String[] r = runMain(dir, "--configFile", config.toString());
		assertEquals("1", r[0], r[1]);
		assertTrue(r[1].contains("--query <queryName> argument must be specified"), r[1]);
		assertTrue(r[1].contains("Usage: adbc_management"), r[1]);
		String[] noFile = runMain(dir, "--query", "trades", "--configFile", dir.resolve("none.xml").toString());
		assertEquals("1", noFile[0], noFile[1]);
		// Passing the directory itself as the configuration file also exits with 1.
		String[] unreadable = runMain(dir, "--query", "trades", "--configFile", dir.toString());
		assertEquals("1", unreadable[0], unreadable[1]);
	}
}
