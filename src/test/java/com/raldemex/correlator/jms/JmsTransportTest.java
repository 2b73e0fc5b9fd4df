package com.raldemex.correlator.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.exceptions.InvalidConfigurationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.engine.EngineNatives;
import stubs.engine.TransportHost;

/** The JMS transport as the engine loads it: TransportHost, the natives and an in-process ActiveMQ broker. */
class JmsTransportTest {
	/**
	 * Package prefix for the transport's own event names, such as JMSSenderFlushed, __AddReceiver
	 * or JMSReceiverStatus, as they appear in commands and expected lines.
	 */
	private static final String JMS = "com.raldemex.correlator.jms.";
	/**
	 * Timeout in milliseconds for every awaitLine and JMS receive, so a missing line fails after
	 * 10 seconds instead of hanging.
	 */
	private static final long WAIT = 10000;

	/**
	 * A fresh folder per test, so configuration files written by one test never reach another.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void loadEngine() {
		// The natives are set up once for the class, before any TransportHost is created.
		EngineNatives.setUp();
	}

	/** Writes a configuration folder: jms-spring.xml with the given beans, jms.properties with broker.url. */
	private String config(String broker, String beans) throws Exception {
		Files.writeString(dir.resolve("jms.properties"), "broker.url=vm://" + broker + "?broker.persistent=false&broker.useJmx=false\n");
		// Every configuration gets the given beans followed by the same SimpleTextMessageMapper
		// bean, so a call with empty beans still yields a file with one bean and no connection.
		Files.writeString(dir.resolve("jms-spring.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ " xmlns:jms=\"http://www.raldemex.com/schema/jms\" xsi:schemaLocation=\""
				+ "http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd "
				+ "http://www.raldemex.com/schema/jms https://www.raldemex.com/schema/jms/raldemex-jms.xsd\">\n"
				+ beans
				+ "<bean class=\"com.raldemex.correlator.jms.config.SimpleTextMessageMapper\"/>\n</beans>\n");
		// Returns the folder rather than a file, because TransportHost.start takes a configuration
		// directory.
		return dir.toString();
	}

	/**
	 * Property fragment for connection c1, spliced in only for the AT_LEAST_ONCE receiver case of
	 * the licence test.
	 */
	private static final String RELIABLE_DB = "<property name=\"reliableReceiveDatabase\">"
			+ "<bean class=\"com.raldemex.correlator.jms.config.DefaultReliableReceiveDatabase\"/></property>";

	/**
	 * Builds connection c1 with an ActiveMQ factory whose URL comes from ${broker.url}. Extra
	 * properties such as receiver lists, clientId or the database follow the factory inside the
	 * element.
	 */
	private static String connection(String properties) {
		return "<jms:connection id=\"c1\"><property name=\"connectionFactory\"><bean class=\"org.apache.activemq.ActiveMQConnectionFactory\">"
				+ "<property name=\"brokerURL\" value=\"${broker.url}\"/></bean></property>" + properties + "</jms:connection>\n";
	}

	private static TransportHost start(String configDir, String store) throws Exception {
		// Host output goes to a discarded in-memory stream; the tests read what the host records
		// through awaitLine and lines() instead.
		TransportHost host = new TransportHost(new PrintStream(new ByteArrayOutputStream(), true), 0);
		// Starts correlator corr1 on the folder. The store is null everywhere except the licence
		// test, which passes a store directory.
		host.start(configDir, "corr1", store, false);
		return host;
	}

	private static Connection client(String broker) throws Exception {
		// create=false joins the broker the transport has already created under this name instead
		// of starting an empty one. That is why callers connect only after the host has reported
		// its connection or receiver as OK.
		Connection connection = new ActiveMQConnectionFactory("vm://" + broker + "?create=false").createConnection();
		// The connection must be started, or its consumers would not be handed messages.
		connection.start();
		return connection;
	}

	@Test
	void receivesFromStaticQueueAndTopicReceivers() throws Exception {
		TransportHost host = start(config("jt-receive", connection("<property name=\"staticReceiverList\" value=\"queue:Q1\"/>")
				+ "<jms:receiver id=\"t1\"><property name=\"destination\" value=\"topic:T1\"/></jms:receiver>\n"), null);
		try {
			// Waits for the topic receiver t1 to be OK before publishing, because a topic message
			// sent before a subscriber exists is not delivered to it.
			host.awaitLine("JMSReceiverStatus(\"c1\",\"t1\",\"OK\"", WAIT);
			Connection client = client("jt-receive");
			try {
				Session session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
				session.createProducer(session.createQueue("Q1")).send(session.createTextMessage("on queue"));
				session.createProducer(session.createTopic("T1")).send(session.createTextMessage("on topic"));
				String queueLine = host.awaitLine("com.raldemex.jms.TextMessage(\"c1\",\"queue:Q1\",\"on queue\")", WAIT);
				String topicLine = host.awaitLine("com.raldemex.jms.TextMessage(\"c1\",\"topic:T1\",\"on topic\")", WAIT);
				// The two receivers are numbered R01 and R02 in either order, so the pattern
				// accepts both. The 1 after the receiver id is the same for both events.
				assertTrue(queueLine.matches("in R0[12] 1 .*") && topicLine.matches("in R0[12] 1 .*"), queueLine + " / " + topicLine);
				// The first six characters are "in R01" or "in R02", so differing prefixes prove
				// that queue and topic were delivered by different receivers.
				assertFalse(queueLine.substring(0, 6).equals(topicLine.substring(0, 6)));
			} finally {
				client.close();
			}
		} finally {
			// Asserted in finally, so the host is shut down and checked even when an earlier
			// assertion failed.
			assertTrue(host.shutdown());
		}
	}

	@Test
	void sendsToJmsAcknowledgesAndAnswersFlush() throws Exception {
		// With no extra properties, the connection still gets its default sender, named
		// c1-default-sender.
		TransportHost host = start(config("jt-send", connection("")), null);
		Connection client = null;
		try {
			host.awaitLine("JMSSenderStatus(\"c1\",\"c1-default-sender\",\"OK\"", WAIT);
			client = client("jt-send");
			MessageConsumer consumer = client.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(
					new org.apache.activemq.command.ActiveMQQueue("OUT"));
			// Both "jms:c1:default" and "jms:c1-default-sender" address the same default sender;
			// both messages arrive on OUT in send order.
			host.send("jms:c1:default", "com.raldemex.jms.TextMessage(\"c1\",\"queue:OUT\",\"first\")");
			host.send("jms:c1-default-sender", "com.raldemex.jms.TextMessage(\"c1\",\"queue:OUT\",\"second\")");
			// The flush with id 42 goes after both messages on the same sender. Its answer names
			// the sender and arrives on the channel "replies" given in the request.
			host.send("jms:c1:default", JMS + "__JMSSenderFlush(42,\"replies\")");
			assertEquals("first", ((TextMessage) consumer.receive(WAIT)).getText());
			assertEquals("second", ((TextMessage) consumer.receive(WAIT)).getText());
			host.awaitLine("channel replies <- " + JMS + "JMSSenderFlushed(42,\"c1-default-sender\")", WAIT);
			// Sender S01 acknowledges all 3 events sent to it: the two messages and the flush.
			host.awaitLine("acked S01 3", WAIT);
		} finally {
			if (client != null) {
				client.close();
			}
			assertTrue(host.shutdown());
		}
	}

	@Test
	void addsAndRemovesDynamicReceiversAndSendersWithFlowControl() throws Exception {
		// The JmsReceiverSettings bean turns on receiver flow control. The static receiver on
		// queue S becomes c1-receiver-S, which is later used to show that static receivers cannot
		// be removed.
		TransportHost host = start(config("jt-dynamic", connection("<property name=\"staticReceiverList\" value=\"queue:S\"/>")
				+ "<bean class=\"com.raldemex.correlator.jms.config.JmsReceiverSettings\"><property name=\"receiverFlowControl\" value=\"true\"/></bean>\n"),
				null);
		try {
			// Adds receiver d1 on queue:DQ and sender ds to connection c1 through control events;
			// the remaining arguments are left empty.
			host.command("control " + JMS + "__AddReceiver(\"c1\",\"d1\",\"queue:DQ\",\"\",\"\",\"\",false,{})");
			host.command("control " + JMS + "__AddSender(\"c1\",\"ds\",\"\",{})");
			host.awaitLine("JMSSenderStatus(\"c1\",\"ds\",\"OK\"", WAIT);
			// The static receiver is R01, so d1 is R02. Under flow control it first emits a marker
			// whose last field is 0, before any message is let through.
			host.awaitLine("in R02 1 " + JMS + "JMSReceiverFlowControlMarker(\"d1\",-1,0)", WAIT);
			host.send("jms:ds", "com.raldemex.jms.TextMessage(\"c1\",\"queue:DQ\",\"m1\")");
			// "jms:ds" and "jms:c1:ds" both reach the dynamic sender, which is S02, so both sends
			// are counted in its 2 acknowledgements.
			host.send("jms:c1:ds", "com.raldemex.jms.TextMessage(\"c1\",\"queue:DQ\",\"m2\")");
			host.awaitLine("acked S02 2", WAIT);
			// nothing passes before the first window update; a window of 1 lets one message through
			assertFalse(host.lines().toString().contains("\"m1\""));
			// Answers marker (-1,0) with a window of 1. Exactly m1 passes, then a new marker
			// ending in 1 is emitted while m2 stays held.
			host.command("control " + JMS + "__JMSReceiverFlowControlWindowUpdate(\"d1\",-1,0,1)");
			host.awaitLine("TextMessage(\"c1\",\"queue:DQ\",\"m1\")", WAIT);
			host.awaitLine("JMSReceiverFlowControlMarker(\"d1\",-1,1)", WAIT);
			assertFalse(host.lines().toString().contains("\"m2\""));
			// Answers the second marker (-1,1) with another window of 1, which releases m2.
			host.command("control " + JMS + "__JMSReceiverFlowControlWindowUpdate(\"d1\",-1,1,1)");
			host.awaitLine("TextMessage(\"c1\",\"queue:DQ\",\"m2\")", WAIT);

			host.command("control " + JMS + "__RemoveReceiver(\"d1\")");
			host.command("control " + JMS + "__RemoveSender(\"ds\")");
			// Removing the receiver and sender shows up as "destroyed" lines for R02 and S02,
			// carrying a REMOVED status.
			host.awaitLine("destroyed R02 " + JMS + "JMSReceiverStatus(\"c1\",\"d1\",\"REMOVED\"", WAIT);
			host.awaitLine("destroyed S02 " + JMS + "JMSSenderStatus(\"c1\",\"ds\",\"REMOVED\"", WAIT);
			// refused control events
			host.command("control " + JMS + "__RemoveReceiver(\"c1-receiver-S\")");
			host.command("control " + JMS + "__RemoveSender(\"nosuch\")");
			// Connection c9 does not exist, so this add is refused.
			host.command("control " + JMS + "__AddReceiver(\"c9\",\"d2\",\"queue:X\",\"\",\"\",\"\",false,{})");
			// The control event under the com.raldemex.jms name instead of the transport's own
			// prefix is refused as unsupported.
			host.command("control com.raldemex.jms.AddSender(\"c1\",\"legacy\",\"\",{})");
			// Re-adds d1 with an extra property "other", which also yields an error line.
			host.command("control " + JMS + "__AddReceiver(\"c1\",\"d1\",\"queue:X\",\"\",\"\",\"\",false,{\"other\":\"x\"})");
			host.awaitLine("error Cannot dynamically remove statically configured JMS receiver 'c1-receiver-S'", WAIT);
			host.awaitLine("error Cannot remove non-existent JMS sender 'nosuch'", WAIT);
			List<String> errors = host.lines().stream().filter(l -> l.startsWith("error ")).toList();
			// Five error lines for the five refused events. The fourth, at index 3, is the one for
			// the unprefixed AddSender, which relies on errors being recorded in command order.
			assertEquals(5, errors.size(), errors.toString());
			assertTrue(errors.get(3).contains("com.raldemex.jms.AddSender is not a supported Correlator-JMS control event"), errors.get(3));
		} finally {
			assertTrue(host.shutdown());
		}
	}

	@Test
	void reportsStatusEventsAndLogsStatistics() throws Exception {
		// Copy-on-write because the appender is called on transport threads while the test thread
		// reads the list.
		List<String> logged = new CopyOnWriteArrayList<String>();
		String statusLogger = JMS + "runtime.JmsController.Status";
		// The capturing appender is attached to the status logger before the host starts, so
		// status lines logged during startup are also caught.
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		AbstractAppender appender = new AbstractAppender("jms-status-test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				logged.add(event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// Additivity false keeps these status messages from also reaching the parent loggers.
		LoggerConfig loggerConfig = new LoggerConfig(statusLogger, Level.INFO, false);
		loggerConfig.addAppender(appender, Level.INFO, null);
		configuration.addLogger(statusLogger, loggerConfig);
		// updateLoggers makes loggers that already exist pick up the added logger configuration.
		context.updateLoggers();
		TransportHost host = start(config("jt-status", connection("<property name=\"staticReceiverList\" value=\"queue:Q1\"/>")), null);
		try {
			// The full status event forms for connection, receiver and sender, including the
			// BEST_EFFORT reliability defaults.
			host.awaitLine("status " + JMS + "JMSConnectionStatus(\"c1\",\"OK\",\"\",{})", WAIT);
			host.awaitLine("status " + JMS + "JMSReceiverStatus(\"c1\",\"c1-receiver-Q1\",\"OK\",\"\",{},\"queue:Q1\",\"BEST_EFFORT\",\"\",\"\",false,{})", WAIT);
			host.awaitLine("status " + JMS + "JMSSenderStatus(\"c1\",\"c1-default-sender\",\"OK\",\"\",{},\"BEST_EFFORT\",{})", WAIT);
			// each source's CONNECTING status, cached before the application was initialised, comes before its OK
			// status, whichever thread reported first
			for (String source : new String[] {"JMSConnectionStatus(\"c1\",", "JMSReceiverStatus(\"c1\",\"c1-receiver-Q1\",", "JMSSenderStatus(\"c1\",\"c1-default-sender\","}) {
				String prefix = "status " + JMS + source;
				// Takes the first quoted field after the prefix. For example, the remainder
				// "\"OK\",\"\",{})" splits on quotes into ["", "OK", ",", "", ",{})"], and index 1
				// is OK.
				List<String> states = host.lines().stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length()).split("\"")[1]).toList();
				// If there is no CONNECTING, lastIndexOf gives -1 and the check passes as long as
				// an OK exists. A missing OK gives indexOf -1 and fails.
				assertTrue(states.lastIndexOf("CONNECTING") < states.indexOf("OK"), source + states);
			}
			host.send("jms:c1:default", "com.raldemex.jms.TextMessage(\"c1\",\"queue:Q1\",\"x\")");
			// The message sent to Q1 comes back in through the static receiver R01.
			host.awaitLine("in R01 1 ", WAIT);
			// The "status" command makes the transport log a "JMS Status:" line. The pattern fixes
			// the counts after one send and one receive and accepts any digits for the rate.
			host.command("status");
			// If no status line was logged, the whole list becomes the failure message, so it
			// shows what was captured.
			String line = logged.stream().filter(l -> l.startsWith("JMS Status:")).findFirst().orElse(String.valueOf(logged));
			assertTrue(line.matches("JMS Status: s=1 tx=1 sRate=\\d+ sOutst=0 r=1 rx=1 .*"), line);
		} finally {
			// Removes the test logger and stops the appender, so later tests' logging is not
			// captured.
			configuration.removeLogger(statusLogger);
			context.updateLoggers();
			appender.stop();
			assertTrue(host.shutdown());
		}
	}

	@Test
	void configurationWithPropertiesJndiAndClasspath() throws Exception {
		// The jar or folder holding the ActiveMQ client, given as a jms:path so the classes loaded
		// through the jms:classpath element can find the factory.
		File clientJar = new File(ActiveMQConnectionFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A second properties file in the folder: ${queue.name} and ${jndi.factory} are resolved
		// from it while ${broker.url} still comes from jms.properties.
		Files.writeString(dir.resolve("queues.properties"), "queue.name=JQ\njndi.factory=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n");
		// The classpath attribute names a jar that does not exist, next to a path that does.
		// Startup still succeeds, whereas the bad-configuration test fails when the only entry is
		// missing.
		TransportHost host = start(config("jt-config", "<jms:classpath classpath=\"" + dir.resolve("missing.jar") + "\">"
				+ "<jms:path>" + clientJar + "</jms:path>\n"
				+ "<jms:connection id=\"c1\"><property name=\"jndiContext\"><bean class=\"com.raldemex.correlator.jms.config.JndiContext\">"
				+ "<property name=\"environment\"><props><prop key=\"Context.INITIAL_CONTEXT_FACTORY\">${jndi.factory}</prop>"
				+ "<prop key=\"Context.PROVIDER_URL\">${broker.url}</prop></props></property></bean></property>"
				+ "<property name=\"connectionFactory\"><bean class=\"com.raldemex.correlator.jms.config.JndiConnectionFactoryLookup\">"
				+ "<property name=\"jndiName\" value=\"ConnectionFactory\"/></bean></property></jms:connection>\n"
				+ "<jms:receiver id=\"r1\"><property name=\"destination\" value=\"jndi:dynamicQueues/${queue.name}\"/></jms:receiver>\n"
				+ "</jms:classpath>\n"), null);
		try {
			// Receiver r1 resolves jndi:dynamicQueues/JQ through JNDI. It is the only receiver, so
			// the event arrives as R01 with destination queue:JQ.
			host.awaitLine("JMSReceiverStatus(\"c1\",\"r1\",\"OK\"", WAIT);
			host.send("jms:c1:default", "com.raldemex.jms.TextMessage(\"c1\",\"queue:JQ\",\"via jndi\")");
			host.awaitLine("in R01 1 com.raldemex.jms.TextMessage(\"c1\",\"queue:JQ\",\"via jndi\")", WAIT);
		} finally {
			assertTrue(host.shutdown());
		}
	}

	@Test
	void badConfigurationsGiveShortMessages() throws Exception {
		// The folder is still empty at this point, so no spring file is found.
		assertFailsToStart("Cannot find any Spring XML configuration files", dir.toString());
		// Each case rewrites the files and assertFailsToStart deletes jms-spring.xml afterwards,
		// so every case starts from its own spring file.
		assertFailsToStart("Cannot find value for substitution variable ${no.such} in any .properties file",
				config("jt-bad", connection("<property name=\"clientId\" value=\"${no.such}\"/>")));
		assertFailsToStart("The specified JMS classpath entries do not exist",
				config("jt-bad", "<jms:classpath><jms:path>" + dir.resolve("none.jar") + "</jms:path>" + connection("") + "</jms:classpath>\n"));
		// Strips the id attribute from the connection element.
		assertFailsToStart("Missing required 'id' attribute on jms:connection element",
				config("jt-bad", connection("").replace(" id=\"c1\"", "")));
		// Empty beans leave only the mapper bean, so no connection is configured.
		assertFailsToStart("JMS configuration file does not contain any JMS connection information", config("jt-bad", ""));
	}

	@Test
	void reliableAndAppControlledModesAreRefusedWithoutLicence() throws Exception {
		// Store directory for the reliable cases; the APP_CONTROLLED case runs without one.
		String store = Files.createDirectories(dir.resolve("store")).toString();
		// With the database property and a store, the AT_LEAST_ONCE receiver is refused because no
		// licence file is present. The message is prefixed with the configuration-error text.
		assertFailsToStart("Cannot start due to error in JMS configuration: Cannot create receiver 'r1' with reliability AT_LEAST_ONCE: "
				+ "Without a license file the correlator cannot use reliable receivers",
				config("jt-lic", connection(RELIABLE_DB) + "<jms:receiver id=\"r1\"><property name=\"destination\" value=\"queue:A\"/>"
						+ "<property name=\"receiverReliability\" value=\"AT_LEAST_ONCE\"/></jms:receiver>\n"), store);
		assertFailsToStart("Cannot create receiver 'r1' with reliability APP_CONTROLLED: Without a license file the correlator cannot use reliable receivers",
				config("jt-lic", connection("") + "<jms:receiver id=\"r1\"><property name=\"destination\" value=\"queue:A\"/>"
						+ "<property name=\"receiverReliability\" value=\"APP_CONTROLLED\"/></jms:receiver>\n"), null);
		assertFailsToStart("Cannot create sender 's1' with reliability EXACTLY_ONCE: Without a license file the correlator cannot use reliable senders",
				config("jt-lic", connection("") + "<jms:sender id=\"s1\"><property name=\"senderReliability\" value=\"EXACTLY_ONCE\"/></jms:sender>\n"),
				store);
		// A best-effort configuration starts with the store. A reliable sender added at run time
		// is then refused as an error line, not as an exception.
		TransportHost host = start(config("jt-lic", connection("")), store);
		try {
			host.command("control " + JMS + "__AddSender(\"c1\",\"s2\",\"AT_LEAST_ONCE\",{})");
			host.awaitLine("error Cannot create sender 's2' with reliability AT_LEAST_ONCE: Without a license file the correlator cannot use reliable senders", WAIT);
		} finally {
			assertTrue(host.shutdown());
		}
	}

	private void assertFailsToStart(String message, String configDir) throws Exception {
		assertFailsToStart(message, configDir, null);
	}

	private void assertFailsToStart(String message, String configDir, String store) throws Exception {
		// start must throw InvalidConfigurationException; the assertion checks only that the
		// message contains the expected text.
		InvalidConfigurationException e = assertThrows(InvalidConfigurationException.class, () -> start(configDir, store));
		assertTrue(e.getMessage().contains(message), e.getMessage());
		// Deleting jms-spring.xml lets the next case in the same test write a fresh one;
		// jms.properties is left in place.
		Files.deleteIfExists(dir.resolve("jms-spring.xml"));
	}
}
