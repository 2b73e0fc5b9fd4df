/*
 * Tests AdaptersMessageMapper directly, without a transport. Each test builds a mapper from rules
 * wrapped in HEAD plus the shared TYPES. It then maps an ActiveMQ text message to an event string,
 * or maps an event to a JMS message created from an embedded broker's session. The cases are
 * writes into dictionary and sequence members, warnings that still let the other rules apply,
 * rules rejected at init, a message that no conditional mapping matches, and map and bytes
 * messages. A last case checks the constructor argument that ResolverLoader passes from
 * properties.
 */
package com.raldemex.correlator.jms.adaptersmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galletro.caf.service.mapping.ResolverLoader;
import com.galletro.el.expression.BaseELResolver;
import com.raldemex.correlator.jms.config.AdaptersMessageMapper;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.MappableRaldemexEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.el.ELContext;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

/**
 * The rules and error paths of rule-based mapping, through the mappers AdaptersMessageMapper creates
 * (the jobs themselves run through the transport in MappingTransportTest).
 */
class AdaptersMessageMapperTest {

	/**
	 * Order has a string and an integer member. Bag has a dictionary from string to integer and a
	 * sequence of strings, which are the targets of the nested-index rules.
	 */
	private static final String TYPES = "<event name=\"Order\" package=\"com.x\">"
			+ "<member name=\"id\" type=\"string\"/><member name=\"qty\" type=\"integer\"/></event>"
			+ "<event name=\"Bag\" package=\"com.x\"><member name=\"attrs\" type=\"dictionary\"><key type=\"string\"/><item type=\"integer\"/></member>"
			+ "<member name=\"items\" type=\"sequence\"><item type=\"string\"/></member></event>";

	/**
	 * Opens the root element with the m prefix for mapping and the c prefix for conditional rules.
	 * mapper() appends the closing tag.
	 */
	private static final String HEAD = "<m:mappings xmlns:m=\"http://www.raldemex.com/schema/mapping/1.0\""
			+ " xmlns:c=\"http://www.raldemex.com/schema/mapping/conditional/1.0\">";

	private static final JmsReceiverMapperContext RECEIVER = new JmsReceiverMapperContext() {
		public String getConnectionId() {
			return "c1";
		}

		public String getReceiverId() {
			return "r1";
		}

		public String destinationToString(Destination d) {
			return String.valueOf(d);
		}
	};

	/**
	 * Rules and types are set before init, and init is where invalid rules are rejected, as the
	 * noSource case shows.
	 */
	private static AdaptersMessageMapper mapper(String rules) throws Exception {
		AdaptersMessageMapper m = new AdaptersMessageMapper();
		m.setMappingRules(HEAD + rules + "</m:mappings>");
		m.setEventTypeDefinitions(TYPES);
		m.init();
		return m;
	}

	private static String receive(AdaptersMessageMapper m, String body, String property, List<String> warnings) throws Exception {
		ActiveMQTextMessage msg = new ActiveMQTextMessage();
		msg.setText(body);
		// Every message carries property p, which rules read as jms.property.p.
		msg.setStringProperty("p", property);
		// Cast to the receiving mapper type so the warnings list can collect problems that do not
		// stop the mapping.
		return ((AdaptersJMSToRaldemexMessageMapper) m.createJmsReceiverMapper()).mapJmsToRaldemexMessage(RECEIVER, msg, warnings)
				.getEventString();
	}

	@Test
	void writesDictionaryEntriesSequenceElementsAndCollections() throws Exception {
		// Trace: p "5" sets attrs['n'] to 5. The XPath over two i elements sets items to [x, y].
		// Index 2 equals the size, so "last" is appended and the size becomes 3. Index 9 lies
		// beyond size 3, so it is skipped and one warning is added.
		AdaptersMessageMapper m = mapper("<m:mapOutput><m:property name=\"eventType\" value=\"com.x.Bag\"/>"
				+ "<m:rule source=\"${jms.property.p}\" target=\"${raldemexEvent['attrs']['n']}\"/>"
				+ "<m:rule source=\"${xpath(jms.body, '/l/i/text()')}\" collection=\"true\" target=\"${raldemexEvent['items']}\"/>"
				+ "<m:rule source=\"last\" target=\"${raldemexEvent['items'][2]}\"/>"
				+ "<m:rule source=\"far\" target=\"${raldemexEvent['items'][9]}\"/>"
				+ "</m:mapOutput>");
		List<String> warnings = new ArrayList<String>();
		assertEquals("com.x.Bag({\"n\":5},[\"x\",\"y\",\"last\"])", receive(m, "<l><i>x</i><i>y</i></l>", "5", warnings));
		assertEquals(1, warnings.size(), warnings.toString());
		assertTrue(warnings.get(0).contains("Index 9 is beyond the end of raldemexEvent['items'] (size 3)"), warnings.get(0));
	}

	@Test
	void conversionErrorsAndMissingFieldsAreWarningsAndOtherRulesStillMap() throws Exception {
		AdaptersMessageMapper m = mapper("<m:mapOutput><m:property name=\"eventType\" value=\"com.x.Order\"/>"
				+ "<m:rule source=\"${jms.body}\" target=\"${raldemexEvent['nosuch']}\"/>"
				+ "<m:rule source=\"${jms.body}\" target=\"${raldemexEvent['id']}\"/>"
				+ "<m:rule source=\"${jms.property.p}\" target=\"${raldemexEvent['qty']}\"/>"
				+ "</m:mapOutput>");
		List<String> warnings = new ArrayList<String>();
		// Trace: 'nosuch' gives a warning, id takes "A1", and "many" cannot become an integer, so
		// qty keeps 0. The two warnings come in rule order.
		assertEquals("com.x.Order(\"A1\",0)", receive(m, "A1", "many", warnings));
		assertEquals(2, warnings.size(), warnings.toString());
		assertTrue(warnings.get(0).contains("has no field \"nosuch\""), warnings.get(0));
		assertTrue(warnings.get(1).contains("Cannot convert \"many\" to integer"), warnings.get(1));
	}

	@Test
	void rejectsBadRulesAndMessagesNoMappingApplies() throws Exception {
		AdaptersMessageMapper noSource = new AdaptersMessageMapper();
		noSource.setMappingRules(HEAD + "<m:mapOutput><m:rule target=\"${raldemexEvent['id']}\"/></m:mapOutput></m:mappings>");
		noSource.setEventTypeDefinitions(TYPES);
		// A rule with a target but no source fails at init, not at mapping time.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, noSource::init);
		assertTrue(e.getMessage().contains("has no source"), e.getMessage());

		AdaptersMessageMapper onlyConditional = mapper("<c:rule name=\"big\"><c:condition><c:expression>${jms.property.p == 'big'}</c:expression></c:condition>"
				+ "<m:mapOutput><m:property name=\"eventType\" value=\"com.x.Order\"/><m:rule source=\"${jms.body}\" target=\"${raldemexEvent['id']}\"/>"
				+ "</m:mapOutput></c:rule>");
		// With only a conditional mapping, p 'big' maps. p 'small' matches no condition and there
		// is no unconditional fallback, so mapping throws.
		assertEquals("com.x.Order(\"A1\",0)", receive(onlyConditional, "A1", "big", new ArrayList<String>()));
		IllegalStateException ise = assertThrows(IllegalStateException.class, () -> receive(onlyConditional, "A1", "small", new ArrayList<String>()));
		assertTrue(ise.getMessage().contains("no condition holds"), ise.getMessage());
	}

	@Test
	void buildsMapMessagesFromEntriesAndEmptyMessagesOfTheBodyType() throws Exception {
		// Targets under jms.mapBody produce a MapMessage. The integer qty is read back as Long 42.
		AdaptersMessageMapper entries = mapper("<m:mapInput><m:rule source=\"${raldemexEvent['id']}\" target=\"${jms.mapBody.id}\"/>"
				+ "<m:rule source=\"${raldemexEvent['qty']}\" target=\"${jms.mapBody.qty}\"/></m:mapInput>");
		// Setting only jms.bodyType yields an empty message of the named type.
		AdaptersMessageMapper bodyType = mapper("<m:mapInput><m:rule source=\"BytesMessage\" target=\"${jms.bodyType}\"/></m:mapInput>");
		Connection connection = new ActiveMQConnectionFactory("vm://mapper?broker.persistent=false&broker.useJmx=false").createConnection();
		try {
			final Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			JmsSenderMapperContext ctx = new JmsSenderMapperContext() {
				public Destination stringToDestination(String s) throws Exception {
					// Drops everything up to the first colon, so "queue:OUT" becomes queue OUT.
					return session.createQueue(s.substring(s.indexOf(':') + 1));
				}

				public Session getSession() {
					return session;
				}

				public String getConnectionId() {
					return "c1";
				}

				public String getSenderId() {
					return "default";
				}
			};
			MappableRaldemexEvent event = new MappableRaldemexEvent("com.x.Order(\"A1\",42)", null, null);
			MapMessage map = (MapMessage) entries.createJmsSenderMapper().mapRaldemexToJmsMessage(ctx, event).getJmsMessage();
			assertEquals("A1", map.getString("id"));
			assertEquals(42L, map.getObject("qty"));
			Message empty = bodyType.createJmsSenderMapper().mapRaldemexToJmsMessage(ctx, event).getJmsMessage();
			assertTrue(empty instanceof BytesMessage, String.valueOf(empty));
		} finally {
			connection.close();
		}
	}

	/** A resolver of the kind that the resolver properties name, built with a file name. */
	public static class FileResolver extends BaseELResolver {
		/**
		 * The argument ResolverLoader passed to the constructor, read back by the test.
		 */
		final String file;

		public FileResolver(String file) {
			this.file = file;
		}

		/**
		 * Never resolves anything; the test only checks how it was constructed.
		 */
		protected boolean isResolvable(Object base) {
			return false;
		}

		public Object getValue(ELContext context, Object base, Object property) {
			return null;
		}

		public void setValue(ELContext context, Object base, Object property, Object value) {
		}
	}

	@Test
	void resolverPropertiesGiveAStringArgumentAsItIs() {
		Properties p = new Properties();
		p.setProperty("groups", "files");
		p.setProperty("files", FileResolver.class.getName());
		// Trace: group "files" names this class, and the property keyed by the class name holds
		// the argument type and value separated by a comma. The value, slashes included, must
		// reach the constructor unchanged.
		p.setProperty(FileResolver.class.getName(), "java.lang.String, abc/xyz/pqr.json");
		assertEquals("abc/xyz/pqr.json", ((FileResolver) new ResolverLoader().loadResolvers(p).get("files").get(0)).file);
	}
}
