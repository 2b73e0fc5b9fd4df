/*
 * Checks EventParserInitializer, which reads event definitions from XML through EventTypeXMLParser
 * and registers the resulting EventTypes with an EventParser. A definition is left out if it has
 * an action member, uses such an event, has an ignored or unknown member type, or refers to a type
 * that is missing. getEventTypes returns an unmodifiable map in registration order.
 */
package com.raldemex.event.parser.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.raldemex.event.Event;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.ParserRuntimeException;

class EventParserInitializerTest {

	/** Tick refers to Sub, which is defined after it, so it registers on the second pass. */
	private static final String XML =
			"<event name=\"Tick\" package=\"sample\">"
			+ "<member name=\"symbol\" type=\"string\"/>"
			+ "<member name=\"prices\" type=\"sequence\"><item type=\"float\"/></member>"
			+ "<member name=\"extra\" type=\"dictionary\"><key type=\"string\"/><item type=\"sequence\"><item type=\"integer\"/></item></member>"
			+ "<member name=\"sub\" type=\"event\" eventName=\"Sub\" eventPackage=\"sample\"/>"
			+ "<member name=\"subs\" type=\"sequence\"><item type=\"event\" eventName=\"Sub\" eventPackage=\"sample\"/></member>"
			+ "<member name=\"maybe\" type=\"optional\"><item type=\"decimal\"/></member>"
			+ "<member name=\"x\" type=\"any\" wildcard=\"true\"/>"
			+ "</event>\n"
			+ "<event name=\"Sub\" package=\"sample\"><member name=\"n\" type=\"integer\"/><member name=\"ok\" type=\"boolean\"/></event>\n"
			+ "<event name=\"WithAction\" package=\"sample\">"
			+ "<member name=\"cb\" type=\"action\"><parameter name=\"p\" type=\"string\"/><returns type=\"integer\"/></member></event>\n"
			+ "<event name=\"UsesAction\" package=\"sample\"><member name=\"w\" type=\"event\" eventName=\"WithAction\" eventPackage=\"sample\"/></event>\n"
			+ "<event name=\"Ignored\" package=\"sample\"><member name=\"t\" type=\"tabu\"/></event>\n"
			+ "<event name=\"Odd\" package=\"sample\"><member name=\"t\" type=\"wibble\"/></event>\n"
			+ "<event name=\"location\"><member name=\"x1\" type=\"float\"/></event>\n"
			+ "<event name=\"Plain\"><member name=\"where\" type=\"location\"/></event>";

	@Test
	void buildsAParserFromEventTypeXml() {
		// "tabu" is the member type to ignore, so the Ignored event, whose only member has that
		// type, is dropped.
		EventParserInitializer init = new EventParserInitializer(XML, "tabu");
		EventParser parser = init.getParser();
		// registration order: Sub and the others on the first pass, Tick (which needs Sub) on the second
		assertEquals(Arrays.asList("sample.Sub", "location", "Plain", "sample.Tick"), List.copyOf(init.getEventTypes().keySet()));
		assertThrows(UnsupportedOperationException.class, () -> init.getEventTypes().clear());

		// Covers a nested Sub event, a sequence of Subs, an optional decimal and an any holding an
		// integer.
		String text = "sample.Tick(\"IBM\",[1.5,2.0],{\"a\":[1,2]},sample.Sub(3,true),[sample.Sub(4,false)],optional(9.5d),any(integer,1))";
		Event e = parser.parse(text);
		assertSame(init.getEventTypes().get("sample.Tick"), e.getEventType());
		assertEquals(Arrays.asList(1.5, 2.0), e.getField("prices"));
		// Integers inside the dictionary's sequences parse to Long.
		assertEquals(Map.of("a", Arrays.asList(1L, 2L)), e.getField("extra"));
		assertEquals(3L, ((Event) e.getField("sub")).getField("n"));
		assertEquals(text, e.getText());
		// A location member is written back with all four values as doubles.
		assertEquals("Plain((1.0,2.0,3.0,4.0))", parser.parse("Plain((1,2,3,4))").getText());

		// action members drop their event and the events that use it; so do ignored types;
		// an unknown member type drops the event with a warning
		for (String dropped : new String[] { "sample.WithAction", "sample.UsesAction", "sample.Ignored", "sample.Odd", "location" }) {
			assertNull(parser.getEventType(dropped), dropped);
		}
		// Parsing a dropped type fails as an unknown type.
		assertThrows(ParserRuntimeException.class, () -> parser.parse("sample.Odd(\"w\")"));
		// the unpackaged location event is kept by the XML parser for the initializer, which removes it
		assertNull(init.getXmlParser().getEventDef("location"));
		assertNotNull(init.getXmlParser().getEventDef("sample.Tick"));
	}

	@Test
	void xmlParserKeepsOrDropsDefinitionsAndRejectsBadXml() {
		// With default settings the XML parser drops the unpackaged location definition and the
		// UsesAction definition.
		EventTypeXMLParser xml = new EventTypeXMLParser(XML);
		assertNull(xml.getEventDef("location"));
		assertNull(xml.getEventDef("sample.UsesAction"));
		// The fully resolved name joins the package and the event name with a dot.
		assertEquals("sample.Sub", xml.getEventDef("sample.Sub").getFullyResolvedEventName());
		// Members keep their XML order, so index 1 is prices; its item element holds the element
		// type float.
		EventField prices = xml.getEventDef("sample.Tick").members.get(1);
		assertEquals("float", prices.item.type);
		// Passing true keeps the unpackaged location definition, which the initializer receives
		// and then removes.
		assertNotNull(new EventTypeXMLParser(XML, true).getEventDef("location"));

		// An unexpected child element and an unclosed tag are both rejected by the constructor.
		assertThrows(ParserRuntimeException.class, () -> new EventTypeXMLParser("<event name=\"A\"><wrong/></event>"));
		assertThrows(ParserRuntimeException.class, () -> new EventTypeXMLParser("<event name=\"A\">"));
		// a type that refers to a missing one is left out; the others still register
		EventParserInitializer partial = new EventParserInitializer(
				"<event name=\"A\"><member name=\"b\" type=\"event\" eventName=\"Missing\"/></event><event name=\"B\"/>");
		assertEquals(List.of("B"), List.copyOf(partial.getEventTypes().keySet()));
		// An event with no members parses and is written back as B().
		assertEquals("B()", partial.getParser().parse("B()").getText());
	}
}
