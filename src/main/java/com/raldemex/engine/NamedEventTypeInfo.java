package com.raldemex.engine;

/**
 * An event type known to an engine.
 */
public interface NamedEventTypeInfo
{
	/**
	 * @return the name with its package, e.g. "com.raldemex.database.RequestDataSources"
	 */
	String getFullyQualifiedName();

	/**
	 * @return the name without its package
	 */
	String getName();
}
