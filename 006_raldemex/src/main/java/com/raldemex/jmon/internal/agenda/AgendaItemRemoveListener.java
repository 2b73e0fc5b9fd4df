package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchListener;

/**
 * Represents a remove listener agenda item.
 *
 */
public class AgendaItemRemoveListener implements AgendaItem {
	/**
	 * Names both the expression and the specific listener to remove.
	 */
	public final EventExpression expression;
	public final MatchListener listener;

	public AgendaItemRemoveListener(EventExpression expression, MatchListener listener) {
		this.expression = expression;
		this.listener = listener;
	}
	
} // END OF class AgendaItemRemoveListener.
