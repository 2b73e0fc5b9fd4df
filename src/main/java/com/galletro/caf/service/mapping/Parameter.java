package com.galletro.caf.service.mapping;

/**
 * A named value passed out of a mapping.
 */
public interface Parameter {

	String getParameterName();

	void setParameterName(String name);

	/**
	 * The value is untyped; readers check its class before casting.
	 */
	Object getParameterValue();

	void setParameterValue(Object value);
}
