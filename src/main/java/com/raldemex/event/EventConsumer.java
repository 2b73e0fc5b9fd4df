package com.raldemex.event;

import com.raldemex.EngineException;

/**
 * Takes batches of events from an event supplier (an engine's outgoing events).
 */
public interface EventConsumer {
	/**
	 * Takes a batch of events, in order.
	 * 
	 * @throws EngineException if the events cannot be taken
	 */
	void sendEvents(Event[] events) throws EngineException;
}
