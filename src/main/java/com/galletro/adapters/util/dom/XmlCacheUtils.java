package com.galletro.adapters.util.dom;

import com.galletro.caf.util.cache.Cache;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Parses XML strings into DOM nodes, keeping the results in a cache.
 */
public class XmlCacheUtils {

	/**
	 * @param cache the cache, keyed by the XML string
	 * @param xml the XML text
	 * @param addToCache whether to parse and cache the text when it is not cached yet
	 * @return the document node, or null when it is not cached (and not to be added) or the
	 *         text is not well-formed XML
	 */
	public static Node retrieveCachedNodeForXmlString(Cache<Object, Node> cache, String xml, boolean addToCache) {
		if (xml == null) {
			return null;
		}
		Node node = cache == null ? null : cache.getFromCache(xml);
		// A cache hit is returned without parsing; a miss with addToCache false returns null
		// without parsing.
		if (node != null || !addToCache) {
			return node;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// These settings keep parsing of the string from loading external entities, DTDs or
			// XInclude targets.
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			node = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
		// With no cache the text is still parsed and returned, just not kept.
		if (cache != null) {
			cache.addToCache(xml, node);
		}
		return node;
	}
}
