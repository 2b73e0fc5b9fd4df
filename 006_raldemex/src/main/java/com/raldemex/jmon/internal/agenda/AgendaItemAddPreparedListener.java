/*
 * Holds an add-listener request for a prepared expression, together with its template and the
 * positional parameter values; as a subclass of the plain add-listener item, it passes any test
 * for AgendaItemAddListener.
 */
package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.MatchListener;
import com.raldemex.jmon.PreparedEventExpression;
import com.raldemex.jmon.PreparedEventExpressionTemplate;

/**
 * Represents an add prepared listener agenda item.
 *
 */
public class AgendaItemAddPreparedListener extends AgendaItemAddListener {
	public final PreparedEventExpressionTemplate template;
	public final PreparedExpressionParameter[] params;

	public AgendaItemAddPreparedListener(PreparedEventExpression expression, PreparedEventExpressionTemplate template, MatchListener listener, PreparedExpressionParameter[] params) {
		super(expression, listener);
		this.template = template;
		this.params = params;
	}
	
} // END OF class AgendaItemAddPreparedListener.
