package com.raldemex.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * JList subclass that presents a list of "checkable" model elements in a list,
 * each with an associated checkbox that can be toggled on or off.
 * When elements are added to the list, they should implement {@link CheckableListItem}.
 * Clients can either make their model already implement 
 * {@link CheckableListItem}, or they can use DefaultCheckableModelElement 
 * to wrap their objects. 
 * <p>
 * Just as with the standard JList component, this component is "logically 
 * immutable" and does not allow the list contents to be accessed or modified 
 * directly. Instead, modify the list by adding items to its ListModel. However 
 * unlike JList, this class does provide a way to access the current set of 
 * checked items, using the property {@link #PROPERTY_CHECKED_VALUES} and 
 * {@link #getCheckedValues()} as well as the convenience 
 * {@link #isLocationInCheckBox(Point)} method.
 * <p>
 * This component handles the mouse and keyboard events itself, so special
 * handling of these events in the JList's UI delegate is not required. 
 * Optionally {@link #toggleStateOnDoubleClick} can be disabled.
 * 
 */
public class JCheckableList extends JList {
    /**
     * Property of this component that holds the values of the
     * checked items. Note that the new values in PropertyChangeEvents
     * fired with this name will be in the order of the corresponding
     * items in the model, not in the order in which they were checked.
     */
    public static final String PROPERTY_CHECKED_VALUES = "JCheckableList.checkedValues";

    protected boolean editable = true;

    /**
     * Width in pixels of left-hand checkbox component, including 
     * distance to the right of where the icon should go.
     */
    protected final int checkboxWidth;

    protected JCheckableList.IconProvider iconProvider;
    
    /** 
     * Interface for providing a customized icon to drawn as part of 
     * each list item for a given value object.
     */
    public interface IconProvider {
        /** 
         * Get an Icon for the specified list item value. 
         * @param value the value of the list element
         * @return the icon to use, or null to not draw an icon.
         */
        public Icon getIconFor(Object value);
    }
    
    
    
    /** 
     * If true, double clicking on an element toggles the checked state, even
     * when the mouse is not over the checkbox.  */
    protected boolean toggleStateOnDoubleClick = true;
    
    /**
     * Construct a JCheckableList with a user-specifiable ListModel.
     * @param dataModel Model to use for data
     */
    protected JCheckableList(ListModel dataModel) {
        super(dataModel);
        JCheckListBoxRenderer renderer = new JCheckListBoxRenderer();
        setCellRenderer(renderer);
        // Cell clicks at or left of this x count as checkbox clicks; the checkbox's minimum width
        // plus the renderer's LEFT_BORDER inset.
        checkboxWidth = renderer.checkbox.getMinimumSize().width + JCheckListBoxRenderer.LEFT_BORDER;
        // spacebar toggles the checked state of the selected items
        getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "pressed"); 
        getActionMap().put("pressed", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if(!JCheckableList.this.isEnabled() || !isEditable()) return;
                int[] selected = getSelectedIndices();
                if(selected.length==0) return;
                boolean checked = false;

                // The first selected item decides the new state and every selected item is set to
                // it, so a mixed selection becomes uniform rather than each item flipping.
                Object o = getModel().getElementAt(selected[0]);
                if(o instanceof CheckableListItem) {
                    CheckableListItem modelElement = (CheckableListItem) o;
                    checked = !modelElement.isChecked();
                }

                // Captured before any item changes so the property event carries the previous
                // checked set; if taken after, old and new would be equal and no event would fire.
                Object[] oldCheckedValues = getCheckedValues();
                for(int i: getSelectedIndices()) {
                    Object element = getModel().getElementAt(i);
                    if (element instanceof CheckableListItem)
                        ((CheckableListItem)element).setChecked(checked);
                }
                
                JCheckableList.this.firePropertyChange(PROPERTY_CHECKED_VALUES, oldCheckedValues, getCheckedValues());
                repaint();
            }
        }); 

        addMouseListener(new MouseAdapter() 
        {
            // cache the index on which the mouse was pressed (if any),
            // so that we don't toggle anything if the user opts to drag an item
            int mouseDownIndex = -1;
            
            @Override
            public void mousePressed(MouseEvent e)
            {
                int index = locationToIndex(e.getPoint());
                
                // support only single-selection
                if (getSelectedIndices().length != 1 || SwingUtilities.isRightMouseButton(e)) return;
                if(index < 0) return;
                
                Object o = getModel().getElementAt(index);
                if (!(o instanceof CheckableListItem)) return;
                
                // Off the checkbox, only the second click of a pair (even click count) toggles, so
                // a single click off the checkbox just selects the row.
                if (e.getX() > checkboxWidth && e.getClickCount()%2 == 1) return;            
                // With double-click toggling off, only presses within the checkbox area toggle.
                if (!toggleStateOnDoubleClick && e.getX() > checkboxWidth) return;
                toggleIndexChecked(index);
                // Remembered so the release handler can undo this toggle if the mouse moves off
                // the item, as in a drag.
                mouseDownIndex = index;
                // Consumed so later listeners for this press can see the toggle was already
                // handled.
                e.consume();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                // toggle again to undo the change if the mouse was released 
                // outside the list or over a different item
                if(mouseDownIndex>=0) {
                    // Released outside the list or over another row: a second toggle reverses the
                    // one made on press.
                    if (!contains(e.getPoint()) || locationToIndex(e.getPoint()) != mouseDownIndex) {
                        toggleIndexChecked(mouseDownIndex);
                        e.consume();
                    }
                }
                // Always cleared so a later release with no matching toggled press does nothing.
                mouseDownIndex = -1;
            }
        });
    }
    
    /** 
     * Toggle whether the specified index is checked, and trigger events etc.
     */
    protected void toggleIndexChecked(int index) {
        // locationToIndex gives -1 when nothing is under the point.
        if(index < 0) return;
        if(!isEnabled() || !isEditable()) return;
        Object o = getModel().getElementAt(index);
        if(o instanceof CheckableListItem) {
            // Captured before setChecked so the event's old value differs from the new one.
            Object[] oldCheckedValues = getCheckedValues();
            CheckableListItem modelElement = (CheckableListItem) o;
            modelElement.setChecked(!modelElement.isChecked());
            repaint();
            firePropertyChange(PROPERTY_CHECKED_VALUES, oldCheckedValues, getCheckedValues());
        }
    }
    
    /**
     * Construct a list initialized with the contents of a {@link CollectionListModel}
     * containing the specified items.
     * @param listData List of data objects to add to JCheckableList
     */
    public JCheckableList(CheckableListItem[] listData) {
        this((ListModel) new CollectionListModel(listData));
    }

    /**
     * Construct a list initialized with the contents of a {@link CollectionListModel}
     * containing the specified items.
     * @param listData List of data objects to add to JCheckableList
     */
    public JCheckableList(List<? extends CheckableListItem> listData) {
        this((ListModel) new CollectionListModel(listData));
    }
    
    /**
     * Construct a list with an empty placeholder model.  */
    public JCheckableList() {
        // Empty placeholder: getSize is 0, so getElementAt is never asked for a row.
        this(new AbstractListModel(){
                    public int getSize() { return 0; }
                    public Object getElementAt(int i) { return "No Data Model"; }
                });
    }

    /** 
     * Return the checked values in this list, in the order of the corresponding 
     * items in the underlying list model.
     * 
     * If the current JCheckableList model is not a List 
     * (such as one copied directly from a ListModel), then this will return
     * an empty array.
     * 
     * @return Array of the checked items in the list.
     */
    public Object[] getCheckedValues() {
        final List<Object> result = new ArrayList<>();
        // Only models that also implement List can be iterated; any other model yields an empty
        // array even when items are checked.
        if (getModel() instanceof List) {
            for(Object o: (List)getModel()) {
                if (o instanceof CheckableListItem) {
                    if (((CheckableListItem)o).isChecked()) result.add(o);
                }
            }
            
        }
        return result.toArray();
    }
    
    /**
     * Convenience method to determine whether a given location in 
     * the list's co-ordinate-space corresponds to the location of a 
     * checkbox for one of the items, taking into account the exact size,
     * look and feel etc. If the position isn't within the bounds of an 
     * item's cell, or the location isn't in the checkbox region,
     * this method returns false.
     * @param location the location
     * @return  true only if the location is in the checkbox region.
     */
    public boolean isLocationInCheckBox(Point location) {
        
        // Tested first because locationToIndex returns the nearest row even for points below the
        // last cell.
        if (!contains(location)) return false;
        int index = locationToIndex(location);
        if (index<0) return false;
        
        Object o = getModel().getElementAt(index);
        if (!(o instanceof CheckableListItem)) return false;
        
        // Uses the same boundary as the mouse handler, so true here means a press at this point
        // would toggle without a double click.
        return (location.getX() <= checkboxWidth);
    }
    
    /**
     * Returns the icon provider which determines what icon is shown for each
     * item in the list.
     * @return the current IconProvider, or null if no icon provider is set.
     */
    public IconProvider getIconProvider() {
        return iconProvider;
    }

    /**
     * Sets the IconProvider to use to determine the icon drawn for each
     * item in the list.
     * @param iconProvider the new IconProvider, or null if there are no icons
     * to be shown.
     */
    public void setIconProvider(IconProvider iconProvider) {
        this.iconProvider = iconProvider;
        // Repaint skipped until the component has been laid out.
        if(isValid()) repaint();
    }

    /**
     * Gets whether or not double-clicking on an element will toggle the 
     * state of the checkbox even if the double-click is not directly on
     * the checkbox.
     * @return true if double-clicking on elements toggles their state
     */
    public boolean getToggleStateOnDoubleClick() {
        return toggleStateOnDoubleClick;
    }

    /**
     * Sets whether or not double-clicking on an element will toggle the 
     * state of the checkbox even if the double-click is not directly on
     * the checkbox.
     * @param toggleStateOnDoubleClick if true, double-clicking on elements 
     * will toggle their state.
     */
    public void setToggleStateOnDoubleClick(boolean toggleStateOnDoubleClick) {
        this.toggleStateOnDoubleClick = toggleStateOnDoubleClick;
    }

    /** 
     * Call this method only if the cellrenderer is capable of handling
     * CheckableModelElements: lists by default come with a renderer
     * with that capability, so user-provided renderers must be subclasses
     * of the default renderer to do anything except throw an exception.
     * 
     * @see javax.swing.JList#setCellRenderer(javax.swing.ListCellRenderer)
     */
    @Override
    public void setCellRenderer(ListCellRenderer cellRenderer) {
        // The first call, from the constructor, sees a null renderer and is let through; every
        // later renderer must be a JCheckListBoxRenderer or this throws.
        if (getCellRenderer() != null && !(cellRenderer instanceof JCheckListBoxRenderer)) {
            throw new UnsupportedOperationException("Only subclasses of " +
            		"JCheckListBoxRenderer may be used as cell renderers in a " +
            		"JCheckableList - cannot use " + cellRenderer);
        }
        super.setCellRenderer(cellRenderer);
    }
    
    /** 
     * Sets whether users can change the state of the checkboxes in this list.
     * @param value if set true, users can toggle the checkboxes; if false,
     * the list will behave as if it was disabled.
     */
    public void setEditable(boolean value) {
        this.editable = value;
    }
    
    /** 
     * Tests whether this list is editable (i.e. users can change the state of
     * the checkboxes). Regardless of the value of this parameter, if the 
     * list itself is disabled, the user will not be able to do this.
     */
    public boolean isEditable() {
        return editable;
    }
    
    /** 
     * Renderer class which renders checkboxes in a styled manner, and uses the
     * the values from the corresponding objects in the underlying model to 
     * decide whether to tick the checkbox or not.
     */
    protected class JCheckListBoxRenderer extends DefaultListCellRenderer {
        protected JCheckBox checkbox = new JCheckBox(); 
        protected JPanel panel = new JPanel(new BorderLayout()); 

        /** Width in pixels of the area to the left of the checkbox. */ 
        protected static final int LEFT_BORDER = 3;
        
        public JCheckListBoxRenderer() 
        { 
            // A null background lets the checkbox show the panel's background, which is set per
            // cell to the selection colour.
            checkbox.setBackground(null); 
            checkbox.setBorderPaintedFlat(true);

            panel.setBorder(new EmptyBorder(0, LEFT_BORDER, 0, 0));
        }
        
        @Override
        public Component getListCellRendererComponent(
                JList list, 
                Object value, 
                int index, 
                boolean isSelected, 
                boolean cellHasFocus) 
        {
            // The renderer's own focus border would sit inside the selected row's highlight, so
            // focus is dropped for selected rows.
            if (isSelected)
            {
                // avoid having two focus rectangles inside one another
                cellHasFocus = false;
            }

            super.getListCellRendererComponent(list, value, index, 
                    isSelected, cellHasFocus);
            
            // use custom icon provider if available
            if (iconProvider != null)
                setIcon(iconProvider.getIconFor(value));
            else
                setIcon(null);
                
            // Reuses the same icon when disabled, so the provider's icon is not replaced by a
            // greyed default.
            setDisabledIcon(getIcon());
                
            // all or no checkboxes should be disabled
            checkbox.setEnabled(JCheckableList.this.isEnabled());
            if (value instanceof CheckableListItem)
            {
                CheckableListItem modelElement = (CheckableListItem) value;
                checkbox.setSelected(modelElement.isChecked());
                
                // Copies the background the superclass just chose for selected or unselected
                // state, so the whole row matches.
                panel.setBackground(getBackground());
                // The panel is shared between cells, so it is emptied before each use to stop
                // children piling up.
                panel.removeAll();
                panel.add(checkbox, BorderLayout.WEST);
                panel.add(this, BorderLayout.CENTER);
                return panel;
            }
            else
                return this;
        }
    }
    
    /**
     * Simple implementation of CheckableListItem that can
     * wrap any object.  */
    public static class DefaultCheckableModelElement implements
            CheckableListItem {
        Object value;
        boolean checked;

        /**
         * Construct an instance which wraps an existing value,
         * initialized to the specified state.
         * @param value the value.
         * @param checked mark as checked or not, initially?
         */
        public DefaultCheckableModelElement(Object value, boolean checked) {
            this.value = value;
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean value) {
            this.checked = value;
        }

        @Override
        public String toString() {
            // String.valueOf renders a null value as "null" rather than throwing.
            return String.valueOf(value);
        }
    }

    /**
     * List elements should implement (or at least be wrapped by 
     * objects that implement) this interface in order to be
     * used within instances of {@link JCheckableList}. 
     */
    public static interface CheckableListItem {

        /** 
         * Query whether this item is currently checked.
         */
        public abstract boolean isChecked();

        /** 
         * Set whether this item is currently checked.
         */
        public abstract void setChecked(boolean checked);
    }
}
