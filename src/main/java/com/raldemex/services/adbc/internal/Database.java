/*
 * Holds one database entry that RequestDatabases builds from the adapter's Databases reply; all
 * four values are fixed in the constructor and only read.
 */
package com.raldemex.services.adbc.internal;

import com.raldemex.services.adbc.IDatabase;

import java.util.Collections;
import java.util.Map;

/**
 * A database from the adapter's Databases event.
 */
public class Database implements IDatabase {

	private final String shortName;
	private final String dbUrl;
	private final String description;
	private final Map<String, String> extraParams;

	public Database(String shortName, String dbUrl, String description, Map<String, String> extraParams) {
		this.shortName = shortName;
		this.dbUrl = dbUrl;
		this.description = description;
		// Null extra parameters become an empty immutable map; a given map is kept, not copied.
		this.extraParams = extraParams == null ? Collections.<String, String>emptyMap() : extraParams;
	}

	public String getShortName() {
		return shortName;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	@Override
	public String toString() {
		// Renders as the short name followed by the URL in parentheses.
		return shortName + " (" + dbUrl + ")";
	}
}
