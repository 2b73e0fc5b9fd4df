/*
 * Turns XML, given as a DOM Document, an Element or text, into nested LinkedHashMaps, Lists and
 * strings. doAction first gets an element (parsing text with external entities and external DTDs
 * turned off), then follows the optional resource path one child at a time, and decode builds the
 * value recursively. Children are keyed by local name in order of first appearance, and repeated
 * names are gathered into lists through a private marker type that is swapped for plain ArrayLists
 * before the map is returned.
 */
package com.raldemex.adapters.mapping.action;

import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionException;
import com.galletro.el.mapping.MappingContext;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Decodes XML into maps and lists for dictionary and sequence fields: an element with child
 * elements becomes a Map of child name to value (children of the same name give a List), an
 * element without child elements its text. The resource, if given, is a path of element names
 * separated by "/" below the document element, selecting the element to decode.
 */
public class XMLDecodeAction implements MappingAction {

	public XMLDecodeAction() {
	}

	@Override
	public Object doAction(Object data, String[] resources, MappingContext mappingContext) throws MappingActionException {
		if (data == null) {
			return null;
		}
		Element element;
		try {
			if (data instanceof Document) {
				element = ((Document) data).getDocumentElement();
			} else if (data instanceof Element) {
				element = (Element) data;
			} else {
				// Text is trimmed before parsing, so whitespace ahead of the XML declaration does
				// not make the parse fail.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setXIncludeAware(false);
				element = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(data.toString().trim())))
						.getDocumentElement();
			}
		} catch (Exception e) {
			throw new MappingActionException("XMLDecode: cannot parse the XML: " + e.getMessage(), e);
		}
		// Only the first resource is used; empty steps from "//" or a leading "/" are skipped, so
		// "/order/items" and "order/items" select the same element.
		String path = (resources == null || resources.length == 0) ? null : resources[0];
		if (path != null && !path.trim().isEmpty()) {
			for (String step : path.trim().split("/")) {
				if (step.isEmpty()) {
					continue;
				}
				// When several children share the step name, only the first is followed; a missing
				// step fails the whole action.
				Element child = firstChild(element, step);
				if (child == null) {
					throw new MappingActionException("XMLDecode: no element \"" + step + "\" on the path \"" + path + "\"");
				}
				element = child;
			}
		}
		return decode(element);
	}

	private static Element firstChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(localName(n))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String localName(Node n) {
		// getLocalName is null for nodes built without namespace awareness, such as a Document
		// passed in from elsewhere, so the qualified name is used then.
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	@SuppressWarnings("unchecked")
	private static Object decode(Element element) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			String name = localName(n);
			// For <a><x>1</x><x>2</x><y>3</y></a> the result is {x=[1, 2], y=3}: the first x is
			// stored as a plain value and moved into a list when the second arrives.
			Object value = decode((Element) n);
			if (map.containsKey(name)) {
				Object existing = map.get(name);
				List<Object> list;
				// The marker tells a list built here apart from the single earlier value it
				// replaces.
				if (existing instanceof RepeatedList) {
					list = (List<Object>) existing;
				} else {
					list = new RepeatedList();
					list.add(existing);
					map.put(name, list);
				}
				list.add(value);
			} else {
				map.put(name, value);
			}
		}
		if (map.isEmpty()) {
			// An element without child elements, an empty one included, yields its text ("" for
			// <a/>); text lying between child elements of an element that has children is dropped.
			return element.getTextContent();
		}
		for (Map.Entry<String, Object> e : map.entrySet()) {
			if (e.getValue() instanceof RepeatedList) {
				// The marker lists become plain ArrayLists, so callers never receive the private
				// type.
				e.setValue(new ArrayList<Object>((List<Object>) e.getValue()));
			}
		}
		return map;
	}

	/** Marks the lists made from repeated elements while decoding. */
	private static final class RepeatedList extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;
	}
}
