package com.raldemex.jmon.internal.agenda;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class to encapsulate an Agenda.
 *
 */
public class Agenda implements Cloneable, Serializable {

	// variables --------------------------------------------------------------
    private ArrayList agendaItems = new ArrayList();
    /**
     * Zero-length array passed to toArray only fixes the runtime type; the list always allocates a
     * new array of the right size, so this shared instance is never written to.
     */
    private static final AgendaItem[] AGENDA_ITEM_ARRAY = new AgendaItem[0];

    // methods ----------------------------------------------------------------

    // constructor - package protected so only AgendaHelper can create them
    Agenda() {
    }

    /**
     * Package-private so only classes in this package can queue items; items keep insertion order.
     */
    void addAgendaItem(AgendaItem item) {
        agendaItems.add(item);
    }

    /** 
     * Returns all items in the <code>Agenda</code>.
     * @return All AgendaItems in the <code>Agenda</code>.
     */
    public AgendaItem[] getAgendaItems() {
        // Returns a fresh array each call, so later adds or a clear do not change what the caller
        // holds. An empty agenda yields a zero-length array, never null.
        return (AgendaItem[]) agendaItems.toArray(AGENDA_ITEM_ARRAY);
    }

    /**
     * Get a given item from the <code>Agenda</code>.
     * @param index The index of the Agenda Item in the <code>Agenda</code> to be returned.
     * @return The AgendaItem.
     */
    public AgendaItem getAgendaItem(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to size() minus 1.
        return (AgendaItem) agendaItems.get(index);
    }

    /**
     * Get the number of items in the <code>Agenda</code>.
     * @return The number of items in the <code>Agenda</code>.
     */
    public int size() {
        return agendaItems.size();
    }

    /**
     * Empty the agenda.
     */
    void clear() {
        agendaItems.clear();
    }
    
	/**
	 * Overrides superclass method. Returns a String representation
	 * of the agenda.
	 *
	 * @return String representation of the agenda.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append("\n");
		// Lists every item through the helper, one or more lines per item.
		buffer.append(AgendaHelper.agendaToString(this));
        return buffer.toString();
	}
    
} // END OF class Agenda.
