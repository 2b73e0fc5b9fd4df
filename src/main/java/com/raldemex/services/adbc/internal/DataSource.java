/*
 * Holds one data source of the adapter's DataSources reply, fixed at construction; the class is
 * package-private, so only code in this package can create it.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IDataSource;

import java.util.Collections;
import java.util.Map;

/**
 * A data source from the adapter's DataSources event.
 */
class DataSource implements IDataSource {

	private final String name;
	private final String serviceId;
	private final Map<String, String> extraParams;

	DataSource(String name, String serviceId, Map<String, String> extraParams) {
		this.name = name;
		this.serviceId = serviceId;
		// Null extra parameters become an empty immutable map, so getExtraParams never returns
		// null.
		this.extraParams = extraParams == null ? Collections.<String, String>emptyMap() : extraParams;
	}

	public String getName() {
		return name;
	}

	public String getServiceId() {
		return serviceId;
	}

	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	@Override
	public String toString() {
		return name + " (" + serviceId + ")";
	}
}
