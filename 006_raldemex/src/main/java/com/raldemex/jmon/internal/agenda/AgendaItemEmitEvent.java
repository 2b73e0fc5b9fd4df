package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.Event;

/**
 * Represents an emit event agenda item.
 *
 */
public class AgendaItemEmitEvent implements AgendaItem {
	/**
	 * The event and channel are stored unchanged, and neither is checked for null.
	 */
	public final Event event;
	public final String channel;

	public AgendaItemEmitEvent(Event event, String channel) {
		this.event = event;
		this.channel = channel;
	}
	
} // END OF class AgendaItemEmitEvent.
