package com.raldemex.services.adbc.query;

import javax.xml.bind.annotation.XmlType;

/**
 * A parameter of a named query: its definition as the adapter lists it (name, type, description,
 * default value) and the value a query runs with.
 */
@XmlType(propOrder = { "name", "type", "description", "defaultValue", "value" })
public class ParameterData {

	private String name;
	private String type;
	private String description;
	private String defaultValue;
	private String value;

	// JAXB needs a no-argument constructor to unmarshal; the fields are then set through the
	// setters.
	public ParameterData() {
	}

	public ParameterData(String name, String type, String description, String defaultValue, String value) {
		this.name = name;
		this.type = type;
		this.description = description;
		this.defaultValue = defaultValue;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	// The value set for a run. When it is null, NamedQuery.getNamedQueryParameters uses the
	// default value instead.
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
