package com.galletro.adapters.util.dom;

import java.util.HashMap;
import java.util.Map;

/**
 * DOM helpers.
 */
public class DOMUtils {

	/**
	 * Collects the namespace declarations among attributes: <code>xmlns:p</code> gives prefix p,
	 * <code>xmlns</code> the empty prefix.
	 *
	 * @param attributes attribute names to values
	 * @return prefix to namespace URI (empty when there are none)
	 */
	public static Map<String, String> getNamespaceDefinitions(Map<String, String> attributes) {
		Map<String, String> namespaces = new HashMap<String, String>();
		// Null attributes give an empty map, never null.
		if (attributes != null) {
			for (Map.Entry<String, String> e : attributes.entrySet()) {
				String name = e.getKey();
				// Null keys are skipped, since startsWith would fail on them.
				if (name == null) {
					continue;
				}
				if (name.startsWith("xmlns:")) {
					// substring(6) drops "xmlns:", e.g. "xmlns:soap" gives prefix "soap".
					namespaces.put(name.substring(6), e.getValue());
				} else if (name.equals("xmlns")) {
					namespaces.put("", e.getValue());
				}
			}
		}
		return namespaces;
	}
}
