/*
 * Keeps parameters keyed by their own names in a LinkedHashMap, so lookups go by name and toString
 * lists values in insertion order.
 */
package com.galletro.caf.service.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain {@link ParameterMap} in insertion order.
 */
public class DefaultParameterMap implements ParameterMap {

	private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();

	public Parameter getParameter(String name) {
		return parameters.get(name);
	}

	public void addParameter(Parameter parameter) {
		// A second parameter with the same name replaces the first but keeps its original
		// position.
		parameters.put(parameter.getParameterName(), parameter);
	}

	@Override
	public String toString() {
		return parameters.values().toString();
	}
}
