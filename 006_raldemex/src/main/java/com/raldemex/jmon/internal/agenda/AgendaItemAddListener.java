package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchListener;

/**
 * Represents an add listener agenda item.
 *
 */
public class AgendaItemAddListener implements AgendaItem {
	/**
	 * Final fields are set once in the constructor; the item holds references to the values and
	 * does not copy them.
	 */
	public final EventExpression expression;
	public final MatchListener listener;

	public AgendaItemAddListener(EventExpression expression, MatchListener listener) {
		this.expression = expression;
		this.listener = listener;
	}
	
} // END OF class AgendaItemAddListener.
