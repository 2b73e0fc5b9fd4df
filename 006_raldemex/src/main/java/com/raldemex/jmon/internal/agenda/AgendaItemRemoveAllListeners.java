package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.EventExpression;

/**
 * Represents a remove all listeners agenda item.
 *
 */
public class AgendaItemRemoveAllListeners implements AgendaItem {
	/**
	 * Removes every listener on this expression, unlike the item that names one listener.
	 */
	public final EventExpression expression;

	public AgendaItemRemoveAllListeners(EventExpression expression) {
		this.expression = expression;
	}
	
} // END OF class AgendaItemRemoveAllListeners.
