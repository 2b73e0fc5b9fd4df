/*
 * Describes a query that the adapter runs by its configured name, which also serves as the query
 * string. Parameters are copied at construction and resolved into name-value pairs in list order.
 */
package com.raldemex.services.adbc.query;

import com.raldemex.services.adbc.IDataService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A query configured in the adapter, run by name with parameter values.
 */
public class NamedQuery extends BaseQuery {

	private final String queryName;
	private final List<ParameterData> parameters;

	public NamedQuery(IDataService dataService, String serviceId, long databaseId, String queryName,
			String description, List<ParameterData> parameters, String eventType, String timeColumn,
			Map<String, String> extraParams) {
		super(dataService, serviceId, databaseId, queryName, description, eventType, timeColumn, extraParams);
		this.queryName = queryName;
		// Later changes to the caller's list are not seen here, and null becomes an empty list, so
		// the loop below needs no null check.
		this.parameters = parameters == null ? new ArrayList<ParameterData>() : new ArrayList<ParameterData>(parameters);
	}

	@Override
	public String getQueryString() {
		return queryName;
	}

	@Override
	public boolean isNamedQuery() {
		return true;
	}

	public List<ParameterData> getParameters() {
		return parameters;
	}

	/**
	 * @return each parameter's value by name; a parameter with no value has its default value
	 */
	@Override
	public Map<String, String> getNamedQueryParameters() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (ParameterData p : parameters) {
			// Only null falls back: a value of "" is kept, while a null value with default "10"
			// gives "10".
			String value = p.getValue() != null ? p.getValue() : p.getDefaultValue();
			// Skips entries with no name or no value; a repeated name overwrites the earlier value
			// but keeps its first position.
			if (p.getName() != null && value != null) map.put(p.getName(), value);
		}
		return map;
	}
}
