package com.raldemex.swing;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A trivial adapter class which implements the list data and list selection listeners.
 * It is intended that this class be sub classed and overrides provided. Just about
 * all the methods are empty unless overridden.
 */
public class ListDataListenerAdapter implements ListDataListener, ListSelectionListener {
    /**
     * Called when the data of the list changes. Declared for convenience, the
     * default implementation is empty unless changed in a subclass.
     */
    public void dataChanged(ListDataEvent e) {}

    /**
     * Called when either the selection or data in the list changes. Declared for convenience, the
     * default implementation is empty unless changed in a subclass.
     */
    public void selectionOrDataChanged() {}

    /* Utility methods */

    @Override public void contentsChanged(ListDataEvent e) { dataChanged(e); selectionOrDataChanged(); }
    /**
     * For every list change, the data hook runs first and then the combined hook. A subclass
     * overriding both sees one call to each per event.
     */
    @Override public void intervalAdded(ListDataEvent e) { dataChanged(e); selectionOrDataChanged(); }
    @Override public void intervalRemoved(ListDataEvent e) { dataChanged(e); selectionOrDataChanged(); }
    /**
     * Selection events reach only the combined hook, which gets no event argument, so subclasses
     * must read the current state from the list itself. Swing may fire this repeatedly while
     * getValueIsAdjusting is true.
     */
    @Override public void valueChanged(ListSelectionEvent e) {selectionOrDataChanged(); }
}
