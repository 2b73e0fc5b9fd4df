/*
 * Runs rule-based mapping inside the JMS transport. Each test writes a properties file and a
 * Spring bean file into a temporary directory. It then starts TransportHost with connection c1,
 * which receives from queue IN and maps through one AdaptersMessageMapper in both directions, on
 * an embedded ActiveMQ broker named per test. Received messages are checked through the "in" lines
 * the host prints, and sent events on queue OUT. RULES drive all four tests: mappings chosen by
 * the format property, an unconditional fallback, and one mapInput for sending. Each test asserts
 * that its host shut down.
 */
package com.raldemex.correlator.jms.adaptersmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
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

/**
 * Rule-based mapping in the JMS transport as the engine loads it: TransportHost with a configuration whose
 * connection maps through AdaptersMessageMapper, and an in-process ActiveMQ broker.
 */
class MappingTransportTest {
	/**
	 * Milliseconds to wait for a host line or a JMS receive.
	 */
	private static final long WAIT = 10000;

	/**
	 * Receive: XML bodies (property format=xml) by XPath and for-each, "bad" ones with a rule naming a missing field, others plainly.
	 * The plain mappings have rules of two types ("o" and "h" for headers), each run by its own manager.
	 */
	private static final String RULES = "<m:mappings xmlns:m=\"http://www.raldemex.com/schema/mapping/1.0\""
			+ " xmlns:c=\"http://www.raldemex.com/schema/mapping/conditional/1.0\">\n"
			+ "<c:rule name=\"xml\"><c:condition><c:expression>${jms.property.format == 'xml'}</c:expression></c:condition>\n"
			+ " <m:mapOutput><m:property name=\"eventType\" value=\"com.x.Order\"/>\n"
			+ "  <m:rule type=\"o\" source=\"${jms.body}\" action=\"XPATH\" resource=\"string(/order/@id)\" target=\"${raldemexEvent['id']}\"/>\n"
			+ "  <m:rule type=\"o\" source=\"${xpath(jms.body, 'count(/order/item)')}\" target=\"${raldemexEvent['qty']}\"/>\n"
			+ "  <m:rule type=\"o\" source=\"${xpath(jms.body, '/order/item/text()').each}\" target=\"${raldemexEvent['items']}\"/>\n"
			+ " </m:mapOutput></c:rule>\n"
			+ "<c:rule name=\"bad\"><c:condition><c:expression>${jms.property.format == 'bad'}</c:expression></c:condition>\n"
			+ " <m:mapOutput><m:property name=\"eventType\" value=\"com.x.Order\"/>\n"
			+ "  <m:rule type=\"o\" source=\"${jms.body}\" target=\"${raldemexEvent['nosuch']}\"/>\n"
			+ "  <m:rule type=\"o\" source=\"${jms.body}\" target=\"${raldemexEvent['id']}\"/>\n"
			+ " </m:mapOutput></c:rule>\n"
			+ "<m:mapOutput><m:property name=\"eventType\" value=\"com.x.Order\"/>\n"
			+ " <m:rule type=\"o\" source=\"${jms.body}\" target=\"${raldemexEvent['id']}\"/>\n"
			+ " <m:rule type=\"o\" source=\"${jms.property.qty}\" target=\"${raldemexEvent['qty']}\"/>\n"
			+ " <m:rule type=\"h\" source=\"${jms.header.JMSCorrelationID}\" target=\"${raldemexEvent['corr']}\"/>\n"
			+ " <m:rule type=\"o\" source=\"${jms.header.JMSDestination}\" target=\"${raldemexEvent['items']}\"/>\n"
			+ "</m:mapOutput>\n"
			+ "<m:mapInput><m:property name=\"MessageType\" value=\"TextMessage\"/>\n"
			+ " <m:rule type=\"o\" source=\"${raldemexEvent['id']}\" target=\"${jms.body}\"/>\n"
			+ " <m:rule type=\"h\" source=\"${raldemexEvent['corr']}\" target=\"${jms.header.JMSCorrelationID}\"/>\n"
			+ " <m:rule type=\"h\" source=\"${7}\" target=\"${jms.header.JMSPriority}\"/>\n"
			+ " <m:rule type=\"o\" source=\"queue:OUT\" target=\"${jms.header.JMSDestination}\"/>\n"
			+ " <m:rule type=\"o\" source=\"${raldemexEvent['qty']}\" target=\"${jms.property.myProp}\"/>\n"
			+ "</m:mapInput></m:mappings>";

	/**
	 * Members that a mapping does not set show up as "", 0 or [] in the expected event strings.
	 */
	private static final String TYPES = "<event name=\"Order\" package=\"com.x\"><member name=\"id\" type=\"string\"/>"
			+ "<member name=\"qty\" type=\"integer\"/><member name=\"corr\" type=\"string\"/>"
			+ "<member name=\"items\" type=\"sequence\"><item type=\"string\"/></member></event>";

	/**
	 * A fresh directory for each test, holding that test's two configuration files.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void loadEngine() {
		// Done once for the class, before any host starts.
		EngineNatives.setUp();
	}

	/** Starts the transport with a connection to broker vm://NAME receiving from queue IN, mapping by RULES. */
	private TransportHost start(String broker) throws Exception {
		// A distinct broker name per test keeps queues apart between tests. The broker does not
		// persist messages.
		Files.writeString(dir.resolve("jms.properties"), "broker.url=vm://" + broker + "?broker.persistent=false&broker.useJmx=false\n");
		// Connection c1 takes its factory URL from ${broker.url} in jms.properties, receives from
		// queue:IN, and uses the same mapper bean for both directions. That bean holds TYPES and
		// RULES inside CDATA.
		Files.writeString(dir.resolve("jms-spring.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ " xmlns:jms=\"http://www.raldemex.com/schema/jms\" xsi:schemaLocation=\""
				+ "http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd "
				+ "http://www.raldemex.com/schema/jms https://www.raldemex.com/schema/jms/raldemex-jms.xsd\">\n"
				+ "<jms:connection id=\"c1\"><property name=\"connectionFactory\"><bean class=\"org.apache.activemq.ActiveMQConnectionFactory\">"
				+ "<property name=\"brokerURL\" value=\"${broker.url}\"/></bean></property>"
				+ "<property name=\"staticReceiverList\" value=\"queue:IN\"/>"
				+ "<property name=\"receiverMapper\" ref=\"mapper\"/><property name=\"senderMapper\" ref=\"mapper\"/></jms:connection>\n"
				+ "<bean id=\"mapper\" class=\"com.raldemex.correlator.jms.config.AdaptersMessageMapper\">"
				+ "<property name=\"eventTypeDefinitions\"><value><![CDATA[" + TYPES + "]]></value></property>"
				+ "<property name=\"mappingRules\"><value><![CDATA[" + RULES + "]]></value></property></bean>\n</beans>\n");
		TransportHost host = new TransportHost(new PrintStream(new ByteArrayOutputStream(), true), 0);
		host.start(dir.toString(), "corr1", null, false);
		// Waits until the receiver on IN reports OK, so messages sent afterwards are consumed.
		host.awaitLine("JMSReceiverStatus(\"c1\",\"c1-receiver-IN\",\"OK\"", WAIT);
		return host;
	}

	private static Connection client(String broker) throws Exception {
		// create=false makes the client join the broker the transport already started rather than
		// create an empty one, so this must come after start().
		Connection connection = new ActiveMQConnectionFactory("vm://" + broker + "?create=false").createConnection();
		connection.start();
		return connection;
	}

	private static void sendToIn(Connection client, String body, String format, String corr) throws Exception {
		Session session = client.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue("IN"));
		TextMessage m = session.createTextMessage(body);
		if (format != null) {
			m.setStringProperty("format", format);
		}
		// qty "3" is always set for the fallback mapping. format is omitted when null, so no
		// condition matches and the fallback applies.
		m.setStringProperty("qty", "3");
		m.setJMSCorrelationID(corr);
		producer.send(m);
		session.close();
	}

	@Test
	void mapsTextMessageBodyHeadersAndPropertiesToEventFields() throws Exception {
		TransportHost host = start("mt-receive");
		Connection client = client("mt-receive");
		try {
			sendToIn(client, "A1", null, "c-1");
			// Trace through the fallback: body A1 goes to id, property qty "3" to 3, the
			// correlation ID to corr, and destination queue:IN becomes a one-element items.
			host.awaitLine("in R01 1 com.x.Order(\"A1\",3,\"c-1\",[\"queue:IN\"])", WAIT);
		} finally {
			client.close();
			assertTrue(host.shutdown());
		}
	}

	@Test
	void mapsEventFieldsToTextMessageBodyHeadersPropertiesAndDestination() throws Exception {
		TransportHost host = start("mt-send");
		Connection client = client("mt-send");
		try {
			MessageConsumer consumer = client.createSession(false, Session.AUTO_ACKNOWLEDGE)
					.createConsumer(new org.apache.activemq.command.ActiveMQQueue("OUT"));
			// Trace through mapInput: id becomes the body, corr the correlation ID, 7 the
			// priority, "queue:OUT" the destination, and qty 42 property myProp, read back as
			// Long.
			host.send("jms:c1:default", "com.x.Order(\"A1\",42,\"c-9\",[])");
			TextMessage m = (TextMessage) consumer.receive(WAIT);
			assertEquals("A1", m.getText());
			assertEquals("c-9", m.getJMSCorrelationID());
			assertEquals(7, m.getJMSPriority());
			assertEquals("queue://OUT", m.getJMSDestination().toString());
			assertEquals(42L, m.getObjectProperty("myProp"));
			host.awaitLine("acked S01 1", WAIT);
		} finally {
			client.close();
			assertTrue(host.shutdown());
		}
	}

	@Test
	void mapsXmlBodyByXPathConditionAndForEach() throws Exception {
		TransportHost host = start("mt-xml");
		Connection client = client("mt-xml");
		try {
			String xml = "<order id=\"X7\"><item>a</item><item>b</item></order>";
			sendToIn(client, xml, "xml", "c-2");
			// Trace: format xml selects the xml mapping. The id attribute X7 comes from the XPATH
			// action, the count of two items gives 2, and each over the item texts gives [a, b].
			// corr is not mapped there, so it is "".
			host.awaitLine("in R01 1 com.x.Order(\"X7\",2,\"\",[\"a\",\"b\"])", WAIT);
			// without format=xml the unconditional mapping takes the body as it is
			sendToIn(client, xml, "text", "c-3");
			// format text matches no condition, so the whole body becomes id. The quotes inside it
			// appear escaped in the event string.
			host.awaitLine("in R01 2 com.x.Order(\"" + xml.replace("\"", "\\\"") + "\",3,\"c-3\",[\"queue:IN\"])", WAIT);
		} finally {
			client.close();
			assertTrue(host.shutdown());
		}
	}

	@Test
	void ruleNamingMissingFieldIsReportedWithTheMessage() throws Exception {
		List<String> logged = new CopyOnWriteArrayList<String>();
		String mapperLogger = AdaptersJMSToRaldemexMessageMapper.class.getName();
		com.raldemex.util.Logger.getLogger(mapperLogger).debugEnabled(); // logging configured before the appender is added
		LoggerContext context = (LoggerContext) LogManager.getContext(false);
		Configuration configuration = context.getConfiguration();
		// Records the level and formatted message of each event routed to it.
		AbstractAppender appender = new AbstractAppender("mapping-test", null, null, true, Property.EMPTY_ARRAY) {
			@Override
			public void append(LogEvent event) {
				logged.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
			}
		};
		appender.start();
		// WARN with additivity off, so the mapper's warnings reach only this appender until the
		// logger is removed in finally.
		LoggerConfig loggerConfig = new LoggerConfig(mapperLogger, Level.WARN, false);
		loggerConfig.addAppender(appender, Level.WARN, null);
		configuration.addLogger(mapperLogger, loggerConfig);
		context.updateLoggers();
		TransportHost host = start("mt-bad");
		Connection client = client("mt-bad");
		try {
			sendToIn(client, "B2", "bad", "c-4");
			// Trace through the "bad" mapping: 'nosuch' gives a warning, id takes B2, and qty,
			// corr and items have no rule there, so they keep 0, "" and [].
			host.awaitLine("in R01 1 com.x.Order(\"B2\",0,\"\",[])", WAIT);
			String warning = String.valueOf(logged);
			// One log line is expected: the warning count and the target event, then the failing
			// rule with its reason, then the message body.
			assertTrue(warning.startsWith("[WARN 1 mapping rule warning(s) while mapping to target event: com.x.Order(\"B2\",0,\"\",[])")
					&& warning.contains("target=\"${raldemexEvent['nosuch']}\": Event type com.x.Order has no field \"nosuch\"")
					&& warning.contains("Body=B2"), warning);
		} finally {
			client.close();
			// Restores the earlier logging setup before the host is shut down.
			configuration.removeLogger(mapperLogger);
			context.updateLoggers();
			appender.stop();
			assertTrue(host.shutdown());
		}
	}
}
