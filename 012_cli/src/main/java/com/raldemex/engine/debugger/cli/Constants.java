package com.raldemex.engine.debugger.cli;

/**
 * Values shared by all CLI classes; DEFAULT_PORT is a long so it fits the integer argument
 * default.
 */
class Constants
{
	/** The name of the resource bundle holding the output strings */
	public static final String RESOURCE_BUNDLE_NAME =
		"resources.me-debug-java-resources";
	/** The default hostname for the ME that is being debugged */
	public static final String DEFAULT_HOST = "localhost";
	/** The default port for the ME that is being debugged */
	public static final long   DEFAULT_PORT = 15903;
}
