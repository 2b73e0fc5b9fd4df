package com.galletro.el.util.xml;

import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;

/**
 * Drops namespace declarations that are redundant (already in scope) when XPath result nodes
 * are serialized.
 */
public class AdaptersMappingNamespaceReducer extends NamespaceReducer {

	/**
	 * Events are passed on to next once redundant declarations are dropped.
	 */
	public AdaptersMappingNamespaceReducer(Receiver next) {
		super(next);
	}
}
