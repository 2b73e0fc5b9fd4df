/*
 * Holds one named query that RequestNamedQueries builds from an entry of the adapter's
 * NamedQueries reply; all values are set once in the constructor and only read afterwards.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IADBCNamedQuery;
import com.raldemex.services.adbc.query.ParameterData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A named query from the adapter's NamedQueries event.
 */
public class ADBCNamedQuery implements IADBCNamedQuery {

	private final String name;
	private final String description;
	private final List<ParameterData> parameters;
	private final Map<String, String> extraParams;

	public ADBCNamedQuery(String name, String description, List<ParameterData> parameters, Map<String, String> extraParams) {
		this.name = name;
		this.description = description;
		// A null list or map becomes an empty immutable one, so the getters never return null; a
		// non-null argument is kept as given rather than copied.
		this.parameters = parameters == null ? Collections.<ParameterData>emptyList() : parameters;
		this.extraParams = extraParams == null ? Collections.<String, String>emptyMap() : extraParams;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<ParameterData> getParameters() {
		return parameters;
	}

	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	@Override
	public String toString() {
		return name;
	}
}
