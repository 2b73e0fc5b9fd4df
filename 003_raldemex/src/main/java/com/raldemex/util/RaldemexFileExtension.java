package com.raldemex.util;

import java.io.File;

public enum RaldemexFileExtension {
	MONITORSCRIPT("mon"),
	JMON("jar"),
	EVENT_FILE("evt"),
	DIGITAL_EVENT_FILE("apamades"),
	CORRELATOR_DEPLOYMENT_PACKAGE("cdp"),
	INITIALIZATION_FILES_LIST("txt"),
	
	SCENARIO("sdf"),
	SCENARIO_BLOCK("bdf"),
	SCENARIO_FUNCTION("fdf"),
	
	/**
	 * Matched as a suffix with a leading dot, so only names ending in ".routing.txt" match; plain
	 * ".txt" files match INITIALIZATION_FILES_LIST first.
	 */
	ROUTING_CONFIG("routing.txt"),
	ADAPTER_CONFIG("xml"),
	ADAPTER_PROPERTIES("properties"),
	
	COMMA_SEPARATED_VALUES("csv"),
	DEPLOY("deploy"),
	QUERY_FILE("qry"),
	USER_DEFINED_CONNECTIVITY("yaml"),
	
	YAML_FILE("yaml"),
	DOCKER_FILE("Dockerfile"),
	
	UNKNOWN(null)
	;
	
	private final String extension;
	private RaldemexFileExtension(String extension) {
		this.extension = extension;
	}
	
	public String getExtension() {
		return this.extension;
	}
	
	public boolean isExtensionOf(File file) {
		// UNKNOWN has a null extension, so calling this on it throws NullPointerException for a
		// non-null file. A Dockerfile is known by its whole name as well.
		return file != null && (file.getName().toLowerCase().endsWith('.'+extension.toLowerCase())
				|| this == DOCKER_FILE && file.getName().equalsIgnoreCase(extension));
	}
	
	/**
	 * Returns the longest matching extension, ties going to the first in declaration order, so for
	 * a .yaml file USER_DEFINED_CONNECTIVITY wins over YAML_FILE; UNKNOWN is skipped to avoid the
	 * null extension.
	 */
	public static RaldemexFileExtension getExtensionOf(File file) {
		RaldemexFileExtension best = UNKNOWN;
		for (RaldemexFileExtension e : values()) {
			if (e != UNKNOWN && e.isExtensionOf(file)
					&& (best == UNKNOWN || e.extension.length() > best.extension.length()))
				best = e;
		}
		return best;
	}
}
