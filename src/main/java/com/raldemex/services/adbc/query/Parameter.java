package com.raldemex.services.adbc.query;

import javax.xml.bind.annotation.XmlType;

/**
 * A name and value, as stored in query configuration files (transform and extra parameters).
 */
@XmlType(propOrder = { "name", "value" })
public class Parameter {

	private String name;
	private String value;

	// JAXB needs a no-argument constructor to create instances when unmarshalling.
	public Parameter() {
	}

	public Parameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
