/*
 * Mutable name and value holder that JmsELSupport creates for missing parameters; both fields
 * start null, and toString prints name=value.
 */
package com.galletro.caf.service.mapping;

/**
 * Plain {@link Parameter}.
 */
public class DefaultParameter implements Parameter {

	private String name;
	private Object value;

	public String getParameterName() {
		return name;
	}

	public void setParameterName(String name) {
		this.name = name;
	}

	public Object getParameterValue() {
		return value;
	}

	public void setParameterValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
