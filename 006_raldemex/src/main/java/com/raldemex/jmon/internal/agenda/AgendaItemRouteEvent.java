package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.Event;

/**
 * Represents a route event agenda item.
 *
 */
public class AgendaItemRouteEvent implements AgendaItem {
	/**
	 * Only the event reference is kept, with no copy made.
	 */
	public final Event event;

	public AgendaItemRouteEvent(Event event) {
		this.event = event;
	}
	
} // END OF class AgendaItemRouteEvent.
