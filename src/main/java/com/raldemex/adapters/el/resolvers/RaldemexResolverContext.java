package com.raldemex.adapters.el.resolvers;

import java.util.HashMap;
import java.util.Map;

/**
 * The events of one mapping run: "raldemexInput" (the List of events being sent),
 * "raldemexOutput" (the List holding the event being built) and the EventParser (key
 * EventParser.class).
 */
public class RaldemexResolverContext {

	/**
	 * Keys are "raldemexInput", "raldemexOutput" or EventParser.class. A key that was never set
	 * reads as null.
	 */
	private final Map<Object, Object> objects = new HashMap<Object, Object>();

	public RaldemexResolverContext() {
	}

	public void setObject(Object key, Object value) {
		objects.put(key, value);
	}

	public Object getObject(Object key) {
		return objects.get(key);
	}
}
