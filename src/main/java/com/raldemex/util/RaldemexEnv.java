package com.raldemex.util;

/**
 * Access to the product's installation (RALDEMEX_HOME) and work (RALDEMEX_WORK) directories.
 */
public class RaldemexEnv {

	private RaldemexEnv() {
	}

	/**
	 * The RALDEMEX_HOME system property, else the environment variable of that name, else ".".
	 */
	public static String getRaldemexHome() {
		return get("RALDEMEX_HOME");
	}

	/**
	 * The RALDEMEX_WORK system property, else the environment variable of that name, else ".".
	 */
	public static String getRaldemexWork() {
		return get("RALDEMEX_WORK");
	}

	private static String get(String name) {
		String value = System.getProperty(name);
		// An empty system property counts as unset, as does an empty variable.
		if (value == null || value.isEmpty()) value = System.getenv(name);
		// "." resolves against the current working directory; the value is read again on every
		// call.
		if (value == null || value.isEmpty()) value = ".";
		return value;
	}
}
