package com.raldemex.xml.stax;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes plain-old-XML documents: a &lt;map name="..."&gt; root holding
 * &lt;prop name="..."&gt;value&lt;/prop&gt; elements.
 */
public class StaxWriterHelper
{
	private StaxWriterHelper() {}

	/** Creating writers from a configured factory is thread safe, so one instance is shared. */
	private static final XMLOutputFactory OUTPUT_FACTORY = new WstxOutputFactory();

	/** @return the shared XML output factory */
	public static XMLOutputFactory getXMLOutputFactory()
	{
		return OUTPUT_FACTORY;
	}

	/**
	 * @param mapName the name attribute of the root map
	 * @param properties the properties to write, in iteration order (a null value is written as empty text)
	 * @return the UTF-8 encoded document
	 * @throws XMLStreamException if writing fails
	 */
	public static byte[] writeMapDocument(String mapName, Map<String, String> properties) throws XMLStreamException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The prolog below declares the same encoding. The two must agree or the declared and
		// actual bytes differ.
		XMLStreamWriter w = OUTPUT_FACTORY.createXMLStreamWriter(bytes, "UTF-8");
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement("map");
		w.writeAttribute("name", mapName);
		for (Map.Entry<String, String> e: properties.entrySet()) {
			w.writeStartElement("prop");
			w.writeAttribute("name", e.getKey());
			// A null value is written as empty text, so it reads back as "", not null.
			w.writeCharacters(e.getValue() == null ? "" : e.getValue());
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndDocument();
		// The writer may still hold buffered output. It must be closed before the bytes are taken.
		w.close();
		return bytes.toByteArray();
	}

	/**
	 * @param mapName the name attribute of the root map
	 * @param prop the property name
	 * @param value the property value
	 * @return the UTF-8 encoded document holding one property
	 * @throws XMLStreamException if writing fails
	 */
	public static byte[] writeProperty(String mapName, String prop, String value) throws XMLStreamException
	{
		// singletonMap accepts a null value, which is then written as empty text.
		return writeMapDocument(mapName, Collections.singletonMap(prop, value));
	}
}
