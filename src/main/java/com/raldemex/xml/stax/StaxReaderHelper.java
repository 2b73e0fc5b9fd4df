package com.raldemex.xml.stax;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads plain-old-XML documents made of &lt;map&gt;, &lt;list&gt; and &lt;prop&gt; elements,
 * each with a name attribute, into {@link StaxMap}, {@link StaxList} and {@link StaxProperty} objects.
 * Whitespace between elements is ignored.
 */
public class StaxReaderHelper
{
	private StaxReaderHelper() {}

	/**
	 * Reads a whole &lt;map&gt; element.
	 *
	 * @param reader positioned on the map's start element (or before it)
	 * @return the map; the reader is left on its end element
	 * @throws XMLStreamException if the document is not well formed or the element is not a map
	 */
	public static StaxMap parseMap(XMLStreamReader reader) throws XMLStreamException
	{
		// Skips the prolog, comments and whitespace before the root. It throws if the stream ends
		// without a start element.
		toStartElement(reader);
		StaxNamedObject o = readElement(reader);
		// readElement has already moved to the end element, whose local name is the same as the
		// element's.
		if (!(o instanceof StaxMap)) throw new XMLStreamException("Expected a <map> element but found <"+reader.getLocalName()+">", reader.getLocation());
		return (StaxMap) o;
	}

	/**
	 * Reads a whole &lt;list&gt; element.
	 *
	 * @param reader positioned on the list's start element (or before it)
	 * @return the list; the reader is left on its end element
	 * @throws XMLStreamException if the document is not well formed or the element is not a list
	 */
	public static StaxList parseList(XMLStreamReader reader) throws XMLStreamException
	{
		toStartElement(reader);
		StaxNamedObject o = readElement(reader);
		if (!(o instanceof StaxList)) throw new XMLStreamException("Expected a <list> element but found <"+reader.getLocalName()+">", reader.getLocation());
		return (StaxList) o;
	}

	/**
	 * Reads a &lt;map&gt; element and returns one of its properties.
	 *
	 * @param reader positioned on the map's start element (or before it)
	 * @param name the property name
	 * @return the property value, or "" if the map has no such property
	 * @throws XMLStreamException if the document cannot be read as a map
	 */
	public static String readProperty(XMLStreamReader reader, String name) throws XMLStreamException
	{
		String value = parseMap(reader).getPropValue(name);
		// A missing property becomes "", so callers never get null here.
		return value == null ? "" : value;
	}

	private static void toStartElement(XMLStreamReader reader) throws XMLStreamException
	{
		if (reader == null) throw new XMLStreamException("No XML document to read");
		// The check comes before next(), so a reader already on a start element is not moved.
		while (!reader.isStartElement()) {
			if (!reader.hasNext()) throw new XMLStreamException("No root element found");
			reader.next();
		}
	}

	/** Reads the element the reader is on, up to and including its end element. */
	private static StaxNamedObject readElement(XMLStreamReader reader) throws XMLStreamException
	{
		String element = reader.getLocalName();
		// A null namespace URI matches the attribute whatever its namespace.
		String name = reader.getAttributeValue(null, "name");
		if (name == null) name = "";

		if ("prop".equals(element)) {
			// getElementText leaves the reader on the prop's end element. It throws if the prop
			// holds child elements.
			return new StaxProperty(name, reader.getElementText());
		}
		final StaxMap map;
		final StaxList list;
		if ("map".equals(element)) {
			map = new StaxMap(name);
			list = null;
		} else if ("list".equals(element)) {
			map = null;
			list = new StaxList(name);
		} else {
			throw new XMLStreamException("Unexpected element <"+element+">", reader.getLocation());
		}

		// Each child is read through its own end element by the recursive call, so the next
		// END_ELEMENT seen here closes this element.
		while (true) {
			int event = reader.next();
			if (event == XMLStreamConstants.END_ELEMENT) break;
			if (event == XMLStreamConstants.START_ELEMENT) {
				StaxNamedObject child = readElement(reader);
				if (map != null) map.add(child); else list.add(child);
			} else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) && !reader.isWhiteSpace()) {
				// Only a prop carries text. Non-whitespace text directly inside a map or list is
				// an error.
				throw new XMLStreamException("Unexpected text in <"+element+" name=\""+name+"\">", reader.getLocation());
			}
			// whitespace, comments and processing instructions are skipped
		}
		return map != null ? map : list;
	}
}
