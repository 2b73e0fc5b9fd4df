package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.PreparedEventExpressionTemplate;

/**
 * Represents a create prepared expression template agenda item.
 *
 */
public class AgendaItemCreatePreparedExpressionTemplate implements AgendaItem {
	/**
	 * One immutable field; the template is stored as a reference, not copied.
	 */
	public final PreparedEventExpressionTemplate template;

	public AgendaItemCreatePreparedExpressionTemplate(PreparedEventExpressionTemplate template) {
		// A null template is accepted and stored as it is.
		this.template = template;
	}
	
} // END OF class AgendaItemCreatePreparedExpressionTemplate.
