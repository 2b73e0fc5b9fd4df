package com.raldemex.services.adbc;

import com.raldemex.services.adbc.query.ParameterData;

import java.util.List;
import java.util.Map;

/**
 * A named query configured in the database adapter, as listed by its NamedQueries event.
 */
public interface IADBCNamedQuery {

	/**
	 * @return the name of the query
	 */
	public String getName();

	/**
	 * @return the description of the query
	 */
	public String getDescription();

	/**
	 * @return the parameters the query takes, in their order
	 */
	public List<ParameterData> getParameters();

	/**
	 * @return the extra parameters the adapter sent with the query
	 */
	public Map<String, String> getExtraParams();
}
