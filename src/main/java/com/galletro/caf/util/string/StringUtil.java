package com.galletro.caf.util.string;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Turns values into strings.
 */
public class StringUtil {

	/**
	 * A DOM text or attribute node gives its value, another DOM node its serialized XML,
	 * anything else its toString(); null stays null.
	 *
	 * @param value the value
	 * @return the string form
	 */
	public String objectToString(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Node) {
			Node node = (Node) value;
			short type = node.getNodeType();
			// For these three types the node value is the text itself, with no markup.
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE || type == Node.ATTRIBUTE_NODE) {
				return node.getNodeValue();
			}
			try {
				// A new Transformer is made on each call, because transformers must not be shared
				// between threads.
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				StringWriter w = new StringWriter();
				t.transform(new DOMSource(node), new StreamResult(w));
				return w.toString();
			} catch (Exception e) {
				return node.toString();
			}
		}
		return value.toString();
	}
}
