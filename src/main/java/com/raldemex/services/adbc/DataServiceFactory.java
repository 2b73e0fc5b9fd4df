package com.raldemex.services.adbc;

import com.raldemex.services.adbc.internal.DataService;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Creates ADBC data services.
 */
public class DataServiceFactory {

	private DataServiceFactory() {
		// not meant to be instantiated
	}

	/**
	 * Creates a data service connecting to the engine at the given host and port.
	 * 
	 * @param host the engine host
	 * @param port the engine port
	 * @param config the configuration map (may be null)
	 * @param listener an optional listener for the service's properties
	 * @return the new data service
	 */
	public static IDataService createADBCService(String host, int port, Map<String, Object> config,
			PropertyChangeListener listener) {
		// Each call builds a separate service. The caller owns it and should call destroy() when
		// done.
		return new DataService(host, port, config, listener);
	}
}
