package com.raldemex.engine;

/**
 * What an engine reports about what it holds.
 */
public interface EngineInfo
{
	/**
	 * @return the event types the engine knows
	 */
	NamedEventTypeInfo[] getEventTypes();
}
