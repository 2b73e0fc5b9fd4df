package com.raldemex.net.httpserver.management;

/**
 * Add a set of elements to the response objects based on the content-type of the request
 */
public interface OutputFormatter
{
	/**
	 * Appends a new element to the ongoing response where the element has a
	 * name and value (key, value) pair
	 * 
	 * @param key   The key name
	 * @param value the value
	 * @throws Exception
	 */
	void appendProperty(String key, String value) throws Exception;

	/**
	 * Start a new map
	 * 
	 * @param type The type of map to open. Will be used as a label in POX
	 * @throws Exception
	 */
	void startMap(String type) throws Exception;

	/**
	 * Add the appropriate termination of the current map
	 * 
	 * @throws Exception
	 */
	void endMap() throws Exception;

	/**
	 * Start a new list
	 *
	 * @param type The type of list to open as a label in POX
	 * @throws Exception
	 */
	void startList(String type) throws Exception;

	/**
	 * Add the appropriate termination of the current list
	 * 
	 * @throws Exception
	 */
	void endList() throws Exception;

	/**
	 * Finish and flush the response output
	 * 
	 * @throws Exception
	 */
	void done() throws Exception;

	/**
	 * Check if the output formatter allows property elements inside a list. This can be used to enable a simpler more readable list output if possible.
	 * 
	 *
	 * @return true if the implementing {@link OutputFormatter} allows for properties in a list. This is backend dependent and not guaranteed to be the same across formats.
	 */
	boolean supportsPropertyKeyInList();
}
