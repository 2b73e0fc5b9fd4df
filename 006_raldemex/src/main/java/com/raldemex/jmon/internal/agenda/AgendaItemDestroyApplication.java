package com.raldemex.jmon.internal.agenda;

import com.raldemex.jmon.internal.JMonApplication;

/**
 * Represents a destroy application agenda item.
 *
 */
public class AgendaItemDestroyApplication implements AgendaItem {
	/**
	 * Holds the application to destroy; a null value is not checked.
	 */
	public final JMonApplication application;

	public AgendaItemDestroyApplication(JMonApplication application) {
		this.application = application;
	}
	
} // END OF class AgendaItemDestroyApplication.
