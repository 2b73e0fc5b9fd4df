package com.raldemex.adapters.el.methods;

import com.raldemex.event.Event;

import java.util.List;
import java.util.Map;

/**
 * EL functions writing events and sequences as XML: each field becomes an element named after
 * it, sequence elements become repeated <code>item</code> elements, dictionary entries
 * <code>entry</code> elements with a <code>key</code> attribute, nested events nested elements.
 */
public class RaldemexToXmlMethods {

	/**
	 * @param event the event
	 * @param rootName the root element name (null or empty: the event type name)
	 * @param namespace the default namespace of the document (null or empty: none)
	 * @param indent spaces per nesting level (0: all on one line)
	 * @return the XML text
	 */
	public static String eventToXml(Event event, String rootName, String namespace, int indent) {
		if (event == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String name = (rootName == null || rootName.isEmpty()) ? event.getName() : rootName;
		writeElement(sb, name, namespace, event, indent, 0);
		return sb.toString();
	}

	/**
	 * @param list the sequence
	 * @param rootName the root element name (null or empty: "sequence")
	 * @param namespace the default namespace of the document (null or empty: none)
	 * @param indent spaces per nesting level (0: all on one line)
	 * @return the XML text
	 */
	public static String sequenceToXml(List<?> list, String rootName, String namespace, int indent) {
		if (list == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		String name = (rootName == null || rootName.isEmpty()) ? "sequence" : rootName;
		writeElement(sb, name, namespace, list, indent, 0);
		return sb.toString();
	}

	/**
	 * Top-level form, with no key attribute.
	 */
	private static void writeElement(StringBuilder sb, String name, String namespace, Object value, int indent, int level) {
		writeElement(sb, name, null, namespace, value, indent, level);
	}

	/**
	 * Writes one element. A null value gives "<name/>". Events, lists and maps nest their content
	 * one level deeper; any other value is written as its escaped toString. Only the root gets
	 * xmlns, so children inherit its default namespace.
	 */
	private static void writeElement(StringBuilder sb, String name, String keyAttr, String namespace, Object value, int indent,
			int level) {
		pad(sb, indent, level);
		sb.append('<').append(name);
		if (namespace != null && !namespace.isEmpty()) {
			sb.append(" xmlns=\"").append(escape(namespace)).append('"');
		}
		if (keyAttr != null) {
			sb.append(" key=\"").append(escape(keyAttr)).append('"');
		}
		if (value == null) {
			sb.append("/>");
			return;
		}
		sb.append('>');
		if (value instanceof Event) {
			// Fields come out in the order getFieldsMap iterates. A field with a null value gives
			// an empty element.
			for (Map.Entry<String, Object> e : ((Event) value).getFieldsMap().entrySet()) {
				writeElement(sb, e.getKey(), null, e.getValue(), indent, level + 1);
			}
			// Puts the closing tag on its own line at this element's level. Leaf values skip this
			// and close on the same line.
			pad(sb, indent, level);
		} else if (value instanceof List) {
			for (Object o : (List<?>) value) {
				writeElement(sb, "item", null, o, indent, level + 1);
			}
			pad(sb, indent, level);
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				// Keys are written with String.valueOf, so a null key appears as key="null".
				writeElement(sb, "entry", String.valueOf(e.getKey()), null, e.getValue(), indent, level + 1);
			}
			pad(sb, indent, level);
		} else {
			sb.append(escape(value.toString()));
		}
		sb.append("</").append(name).append('>');
	}

	/**
	 * Starts a new line indented by indent*level spaces, except at the very start of the output,
	 * so the text has no leading newline. Example: indent 2 at level 3 gives a newline and 6
	 * spaces.
	 */
	private static void pad(StringBuilder sb, int indent, int level) {
		if (indent > 0 && sb.length() > 0) {
			sb.append('\n');
			for (int i = 0; i < indent * level; i++) {
				sb.append(' ');
			}
		}
	}

	/**
	 * '&' is replaced first, so the '&' of the later replacements is not escaped again.
	 * Apostrophes are left as they are because attributes always use double quotes.
	 */
	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
