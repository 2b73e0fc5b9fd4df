package com.raldemex.event;

/**
 * Receives events delivered by the engine client.
 */
public interface IEventListener {
	/**
	 * Handles one event.
	 */
	void handleEvent(Event event);

	/**
	 * Handles a batch of events, in the order they arrived.
	 */
	void handleEvents(Event[] events);
}
