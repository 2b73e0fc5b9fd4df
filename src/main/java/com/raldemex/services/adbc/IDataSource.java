package com.raldemex.services.adbc;

import java.util.Map;

/**
 * A data source offered by the database adapter, as listed by its DataSources event.
 */
public interface IDataSource {

	/**
	 * @return the display name of the data source
	 */
	public String getName();

	/**
	 * @return the id of the adapter service that serves this data source
	 */
	public String getServiceId();

	/**
	 * @return the extra parameters the adapter sent with the data source
	 */
	public Map<String, String> getExtraParams();
}
