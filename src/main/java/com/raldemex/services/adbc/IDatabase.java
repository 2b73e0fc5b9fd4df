package com.raldemex.services.adbc;

import java.util.Map;

/**
 * A database a data source offers, as listed by the adapter's Databases event.
 */
public interface IDatabase {

	/**
	 * @return the short name of the database
	 */
	public String getShortName();

	/**
	 * @return the URL of the database
	 */
	public String getDbUrl();

	/**
	 * @return the description of the database
	 */
	public String getDescription();

	/**
	 * @return the extra parameters the adapter sent with the database
	 */
	public Map<String, String> getExtraParams();
}
