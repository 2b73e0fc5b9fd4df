package com.raldemex.event;

/**
 * An event listener to subclass: it hands each event of a batch to
 * {@link #handleEvent(Event)}, which does nothing unless overridden.
 */
public class EventListenerAdapter implements IEventListener {

	public EventListenerAdapter() {
	}

	@Override
	public void handleEvent(Event event) {
	}

	/**
	 * Calls {@link #handleEvent(Event)} for each non-null event, in order.
	 */
	@Override
	public void handleEvents(Event[] events) {
		// A null batch is ignored and null entries are skipped, so handleEvent never receives
		// null.
		if (events == null) return;
		for (Event e : events) {
			if (e != null) handleEvent(e);
		}
	}
}
