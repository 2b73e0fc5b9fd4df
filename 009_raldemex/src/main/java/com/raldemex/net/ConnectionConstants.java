package com.raldemex.net;

/**
 * Put all globally useful connection constants here
 */
public interface ConnectionConstants
{
	String DEFAULT_HOST = "localhost";

	/**
	 * Auto-unboxed back to int, so these are plain int constants.
	 */
	int DEFAULT_ENGINE_PORT = new Integer(15903);
	int DEFAULT_ADAPTER_PORT = new Integer(16903);
	int DEFAULT_PORT = DEFAULT_ENGINE_PORT;
	String DEFAULT_PROCESS_NAME = "Java Client";
}
