/*
 * Checks the StAX reading helpers against hand-written XML, and against documents that the writing
 * helpers produce. The first test parses one nested map, then probes how properties, sub-maps and
 * lists are looked up and which lookups throw XMLStreamException. The second writes a map and a
 * single property, then parses both back to show the values survive the round trip.
 */
package com.raldemex.xml.stax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.junit.jupiter.api.Test;

class StaxHelperTest {

	/**
	 * A fresh reader over the UTF-8 bytes starts each parse at the document start, before any
	 * prolog, comment or whitespace.
	 */
	private static XMLStreamReader reader(String xml) throws XMLStreamException {
		return XMLInputFactory.newFactory().createXMLStreamReader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void readsMapsListsAndPropertiesByTheirRules() throws Exception {
		// The prolog, comment, indentation, repeated "a", empty "e", mixed list and escaped entity
		// let one parse exercise every rule asserted below.
		StaxMap m = StaxReaderHelper.parseMap(reader("<?xml version='1.0'?><!-- c --><map name=\"root\">\n\t<prop name=\"a\">1</prop><prop name=\"a\">2</prop><prop name=\"e\"/>"
				+ "<list name=\"l\"><prop name=\"id\">7</prop><map name=\"m1\"><prop name=\"x\">&lt;y&gt;</prop></map></list><map name=\"sub\"><prop name=\"k\">v</prop></map></map>"));
		assertEquals("root", m.getName());
		assertEquals("1", m.getPropValue("a"));
		assertEquals("", m.getPropValue("e"));
		assertNull(m.getPropValue("missing"));
		// "a" appears once, holding "1", so a repeated name keeps its first value, in document
		// order, and sub-maps and lists stay out of the property map.
		assertEquals("{a=1, e=}", m.getPropertyMap().toString());
		assertEquals("v", m.getMap("sub").getPropValue("k"));
		StaxList l = m.getList("l");
		assertEquals(2, l.size());
		assertEquals("<y>", l.getMap(1).getPropValue("x"));
		assertEquals("7", ((StaxProperty) l.getIterator().next()).getValue());
		// a missing list is empty unless it is required; other missing items and wrong kinds are errors
		assertEquals(0, m.getList("none", false).size());
		assertThrows(XMLStreamException.class, () -> m.getList("none"));
		assertThrows(XMLStreamException.class, () -> m.getMap("none"));
		assertThrows(XMLStreamException.class, () -> l.getMap(0));

		assertEquals("1", StaxReaderHelper.readProperty(reader("<map name=\"x\"><prop name=\"p\">1</prop></map>"), "p"));
		// An absent property reads as empty text here, not null as with getPropValue.
		assertEquals("", StaxReaderHelper.readProperty(reader("<map name=\"x\"></map>"), "p"));
		assertEquals(1, StaxReaderHelper.parseList(reader("<list name=\"r\"><prop name=\"\">argv</prop></list>")).size());
		assertThrows(XMLStreamException.class, () -> StaxReaderHelper.parseMap(reader("<list name=\"r\"/>")));
		assertThrows(XMLStreamException.class, () -> StaxReaderHelper.parseMap(reader("<map name=\"r\">text</map>")));
		assertThrows(XMLStreamException.class, () -> StaxReaderHelper.parseMap(reader("<other/>")));
	}

	@Test
	void writtenDocumentsReadBack() throws Exception {
		Map<String, String> props = new LinkedHashMap<>();
		props.put("b", "x<&>\"y\" é");
		props.put("a", null);
		// The null value for "a" reads back as "", while quotes, markup characters and the
		// accented letter survive escaping and UTF-8 encoding.
		StaxMap m = StaxReaderHelper.parseMap(reader(new String(StaxWriterHelper.writeMapDocument("raldemex-request", props), StandardCharsets.UTF_8)));
		assertEquals("raldemex-request", m.getName());
		assertEquals("{b=x<&>\"y\" é, a=}", m.getPropertyMap().toString());
		assertEquals("v", StaxReaderHelper.readProperty(reader(new String(StaxWriterHelper.writeProperty("r", "name", "v"), StandardCharsets.UTF_8)), "name"));
	}
}
