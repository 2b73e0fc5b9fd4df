package com.galletro.caf.service.mapping;

/**
 * The parameters a mapping produced, by name.
 */
public interface ParameterMap {

	/**
	 * @param name the parameter name
	 * @return the parameter, or null
	 */
	Parameter getParameter(String name);

	/**
	 * Adds the parameter, replacing one of the same name.
	 *
	 * @param parameter the parameter
	 */
	void addParameter(Parameter parameter);
}
