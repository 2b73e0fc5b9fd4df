package com.raldemex.jmon.internal.agenda;

import java.io.Serializable;

/**
 * Represents a single item on the agenda.
 *
 */
public interface AgendaItem extends Serializable {
} // END OF interface AgendaItem.
