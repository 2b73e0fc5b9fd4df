package com.raldemex.swing;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Static utility methods and actions for working with JLists.
 * 
 *
 */
public class JListUtils {

    /**
     * Base class for list-item actions which can only be performed when 
     * particular indices are selected.
     * <p>
     * The mnemonic character is extracted from the supplied text using
     * {@link SwingUtils}.
     * <p>
     * Any indices that are not within the current bounds of the list model 
     * are ignored (this includes any if the model is empty). The constructor
     * throws an exception if the model does not implement {@link List} 
     * and is not a {@link DefaultListModel}.
     * 
     */
    public static abstract class AbstractListAction extends AbstractAction {

        protected final JList list; 
        protected final List<Object> listModel; 

        protected void listSelectionChanged(ListSelectionEvent e) {
            updateEnabled();
        }
        
        protected final void updateEnabled() {
            // Enabled state is recomputed from the current selection, checked against the model
            // size.
            setEnabled(shouldEnable(getSelectedIndices(list)));
        }
        
        protected abstract boolean shouldEnable(int[] selectedIndices);
        
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public AbstractListAction(JList list, String textWithMnemonic) {
            
            putValue(NAME, SwingUtils.stripMnemonicIndicator(textWithMnemonic));
            // SwingUtils.getMnemonic reads the mnemonic from the same text whose indicator was
            // stripped for NAME.
            putValue(MNEMONIC_KEY, new Integer(SwingUtils.getMnemonic(
                    textWithMnemonic)));

            ListModel listModel = list.getModel();
            this.list = list; 
            // Models that implement List are used directly; a DefaultListModel is wrapped in an
            // adapter; any other model throws.
            if(listModel instanceof List) {
                this.listModel = (List<Object>) listModel; 
            }else if(listModel instanceof DefaultListModel) {
                this.listModel = new ListModelAdapter((DefaultListModel)listModel); 
            } else {
                throw new UnsupportedOperationException(
                        "Cannot use this action class with list model of type "+listModel.getClass()); 
            }
            list.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    listSelectionChanged(e);
                }
            }); 
            // Model changes can alter which moves are possible, such as a selected item becoming
            // the last, so enablement is updated on all of them.
            listModel.addListDataListener(new ListDataListener() {
                public void intervalRemoved(ListDataEvent e) {
                    updateEnabled();
                }
                
                public void intervalAdded(ListDataEvent e) {
                    updateEnabled();
                }
                
                public void contentsChanged(ListDataEvent e) {
                    updateEnabled();
                }
            }); 
            // A null event is passed; overrides of listSelectionChanged must accept null.
            listSelectionChanged(null);  // do this once, so we are sensible from the outset
        }

        protected void lockModel() {
            // Only CollectionListModel supports locking; for other models lock and unlock do
            // nothing.
            if(listModel instanceof CollectionListModel) ((CollectionListModel)listModel).lock(); 
        }
        protected void unlockModel() {
            if(listModel instanceof CollectionListModel) ((CollectionListModel)listModel).unlock(); 
        }
    }

    /**
     * Move up selected items in list.
     * Keystrokes are Control-Up and Control-Keypad-Up.
     */
    public static class MoveUpAction extends AbstractListAction {
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public MoveUpAction(JList list, String textWithMnemonic) {
            super(list, textWithMnemonic);
            list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), "moveItemsUp");
            list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_UP, KeyEvent.CTRL_DOWN_MASK), "moveItemsUp");
            list.getActionMap().put("moveItemsUp", this);
        }

        public void actionPerformed(ActionEvent e) {
            // Rechecked on invoke because the action can be triggered by a key binding while a
            // stale enabled state is held.
            updateEnabled();
            if (!isEnabled()) return;
            int[] selected = getSelectedIndices(list);
            
            // Move each item up one index in turn. Any that are already 
            // at the top are not moved.
            // Must lock while it's in potentially temporarily inconsistent state
            lockModel(); 
            try {
                // Working top-down with sorted indices lets a block of selected items move up
                // together: each swap fills the slot the previous item just left. For [2,3]: 2
                // goes to 1, then 3 goes to 2.
                for (int j = 0; j < selected.length; j++) {
                    int i = selected[j];
                    if (i > 0) {
                        // Swap elements with the one above
                        Object temp = listModel.get(i);
                        listModel.set(i, listModel.get(i - 1));
                        listModel.set(i - 1, temp);
                        // The selection is kept in step so the moved items stay selected.
                        selected[j]--;
                    }
                }
            }finally {
                unlockModel(); 
            }
    
            updateSelection(list, selected);
            // selected is non-empty here because shouldEnable requires at least one index.
            list.ensureIndexIsVisible(selected[0]);
        }

        protected boolean shouldEnable(int[] selectedIndices) {
            // Indices are ascending, so if the first is above 0 the whole block can move up.
            return selectedIndices.length>0 && selectedIndices[0]>0;
        }
    }
    

    /**
     * Move down selected items in list.
     * Keystrokes are Control-Down and Control-Keypad-Down.
     */
    public static class MoveDownAction extends AbstractListAction {
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public MoveDownAction(JList list, String textWithMnemonic) {
            super(list, textWithMnemonic);
            list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), "moveItemsDown");
            list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_KP_DOWN, KeyEvent.CTRL_DOWN_MASK), "moveItemsDown");
            list.getActionMap().put("moveItemsDown", this);
        }

        public void actionPerformed(ActionEvent e) {
            updateEnabled();
            if (!isEnabled()) return;
            int[] selected = getSelectedIndices(list);
            
            // Must lock while it's in potentially temporarily inconsistent state
            lockModel();
            try {
                // Move each item down one index in turn, starting from the bottom. Any that are already at the
                // bottom are not moved.
                for (int j = selected.length-1; j >= 0; j--) {
                    int i = selected[j];
                    
                    if (i < listModel.size()-1) {
                        // Swap elements with the one below
                        Object temp = listModel.get(i);
                        listModel.set(i, listModel.get(i + 1));
                        listModel.set(i + 1, temp);
                        selected[j]++;
                    }
                }
            }finally {
                unlockModel();
            }

            updateSelection(list, selected);
            list.ensureIndexIsVisible(selected[selected.length - 1]);
        }

        protected boolean shouldEnable(int[] selectedIndices) {
            // Enabled only when the last (highest) selected index is not already the final row.
            return selectedIndices.length>0 && selectedIndices[selectedIndices.length-1]<listModel.size()-1;
        }
    }
    
    /**
     * Remove selected items from list.
     * Keystrokes are Delete and Shift-Delete. If the latter is used,
     * the user is not asked for confirmation first.
     */
    public static class RemoveAction extends AbstractListAction {
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public RemoveAction(JList list, String textWithMnemonic) {
            super(list, textWithMnemonic);
            list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "removeItems");
            list.getActionMap().put("removeItems", this);
            
            list.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK), "removeItemsNoConfirm");
            list.getActionMap().put("removeItemsNoConfirm", this);
        }

        public void actionPerformed(ActionEvent e) {
            updateEnabled();
            int[] selected = getSelectedIndices(list);
            // The selection is read before the enabled check but used only after it.
            if (!isEnabled()) return;
            
            
            // Shift-Delete is bound to this same action; a Shift modifier in the event skips
            // confirmation.
            if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0)
                if (!confirmRemove(selected.length)) return;
            
            lockModel();
            try {
                // Removed from the highest index down so the lower indices still point to the
                // right items.
                for (int j = selected.length-1; j >= 0; j--)
                    listModel.remove(selected[j]);
            }finally {
                unlockModel();
            }

            if (listModel.size() == 0) return; // nothing to select            

            // The item now at the first removed position is selected; if removal reached the end,
            // the new last row is selected. For 5 items with [3,4] removed, row 2 becomes
            // selected.
            if (selected[0] < listModel.size()) updateSelection(list, new int[] {selected[0]});
            else updateSelection(list, new int[] {listModel.size()-1});
        }

        /** 
         * Ask the user to confirm removing this number of items. By default,
         * this always returns true. 
         * @param itemsToRemove Number of list items to remove
         * @return Whether to proceed with removal.
         */
        protected boolean confirmRemove(int itemsToRemove) {
            return true;
        }

        protected boolean shouldEnable(int[] selectedIndices) {
            return selectedIndices.length>0;
        }
    }
    
    
    
    /**
     * Base class for list-item actions which perform an editing operation
     * on a single item.
     */
    public static abstract class EditItemAction extends AbstractListAction {
        
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         * @param addDoubleClickListener Whether to automatically add this 
         * listener as one that triggers when an item is double-clicked. 
         */
        public EditItemAction(JList list, String textWithMnemonic, boolean addDoubleClickListener) {
            super(list, textWithMnemonic);
            if(addDoubleClickListener) {
                list.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() > 1) {
                            EditItemAction.this.actionPerformed(null);
                        }
                    }
                });
            }
        }
        
        /**
         * Default constructor which will automatically add a double-click
         * listener, on the assumption that this will usually be desired.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public EditItemAction(JList list, String textWithMnemonic) {
            this(list, textWithMnemonic, true);
        }

        public final void actionPerformed(ActionEvent e) {
            updateEnabled();
            if (!isEnabled()) return;
            int[] selected = getSelectedIndices(list);
            // The enabled check also needs exactly one selected index; this guard repeats it.
            if (selected.length != 1) return;

            int itemToEditIndex = selected[0];
            editItem(itemToEditIndex);
            // re-set the element so the model notifies its listeners of the change
            listModel.set(itemToEditIndex, listModel.get(itemToEditIndex));
        }
        
        /**
         * Do whatever is required to edit the item at the specified index.
         * @param listIndex the index of this item in the list
         */
        protected abstract void editItem(int listIndex);

        protected boolean shouldEnable(int[] selectedIndices) {
            return selectedIndices.length==1;
        }
    }
    
    /**
     * Base class for list-item actions which perform an editing operation
     * on one or more contiguous items. When subclassing this, 
     * the basic editing operation is performed by calling {@link EditItemsAction#editItems(List)},
     * to which the list of items to be edited is passed, and then the subclass
     * must return a new set of items to replace those originally specified. This
     * implementation will remove all of the selected items, and insert the
     * new items in their place. If the model shouldn't be changed, the subclass
     * can just return the list it was given. If the operation is cancelled,
     * the subclass should return null.
     * 
     */
    public static abstract class EditItemsAction extends AbstractListAction {
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         * @param addDoubleClickListener Whether to automatically add this 
         * listener as one that triggers when items are double-clicked. 
         */
        public EditItemsAction(JList list, String textWithMnemonic, boolean addDoubleClickListener) {
            super(list, textWithMnemonic);
            if(addDoubleClickListener) {
                list.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        if (e.getClickCount() > 1) {
                            EditItemsAction.this.actionPerformed(null);
                        }
                    }
                });
            }
        }
        /**
         * Default constructor which will automatically add a double-click
         * listener, on the assumption that this will usually be desired.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public EditItemsAction(JList list, String textWithMnemonic) {
            this(list, textWithMnemonic, true);
        }
        
        public final void actionPerformed(ActionEvent e) {
            updateEnabled();
            int[] selected = getSelectedIndices(list);
            if (!isEnabled() || selected.length == 0) return;

            // pass the list items to the implementing subclass to be edited, 
            // and insert the replacement items in their place
            List<Object> items = new ArrayList<Object>();
            for (int i: selected) items.add(listModel.get(i));
                        
            // The subclass receives a copy; null cancels with the model unchanged.
            final List<?> newItems = editItems(items);
            if (newItems == null) return; // subclass requested to cancel operation
            
            // Read before the model changes, because editing the model and selection can move
            // focus away.
            final Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            

            // the index of the first selected item determines where the
            // new items will be inserted into the list; all of the 
            // selected items are removed.
            final int firstSelection = selected[0];
            final int arrayLength = newItems.size();
            lockModel();
            try {
                // Removal runs highest index first; insertion runs last item first at the same
                // index, so the new items end up in their returned order starting at
                // firstSelection.
                for (int j = selected.length-1; j >= 0; j--)
                    listModel.remove(selected[j]);
                for (int j = arrayLength-1; j >= 0; j--)
                    listModel.add(firstSelection, newItems.get(j));
            }finally {
                unlockModel();
            }
            
            
            // select (only) the new elements, and request focus
            selected = new int[arrayLength]; 
            for (int i=0; i<arrayLength; i++) {
                selected[i] = firstSelection + i;
            }

            // An empty result selects nothing because the array has length zero.
            list.setSelectedIndices(selected);

            if (c != null && c.requestFocusInWindow()) {
                    if (!c.isEnabled())  // if this item has been made disabled, move on from it
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
            }
        }
        
        /**
         * An overridden editItems method should perform the desired editing
         * operation, and if the operation is not cancelled, should return a 
         * List which will replace the items that were selected. If the 
         * operation was cancelled, it should return null. 
         * <p>
         * This method is passed a list copied from the selected items of the 
         * model, and this list is not synchronized with the one in the 
         * underlying model, so it can be modified as required.
         * <p>
         * The items in the list returned by this method are then inserted 
         * into the underlying model. 
         * 
         * @param itemsToEdit list of selected items
         * @return replacement list items, or null if operation was cancelled
         */
        protected abstract List<?> editItems(List<?> itemsToEdit);
        
        protected boolean shouldEnable(int[] selectedIndices) {
            if(selectedIndices.length == 0) return false;
            for(int i = 0; i<selectedIndices.length; i++) {
                // Enabled only for contiguous runs such as [4,5,6]; [4,6] fails at the second
                // index, since replacements go in as one block.
                if(selectedIndices[i] != selectedIndices[0]+i) return false;
            }
            return true;
        }
    }


    /**
     * Base class for actions that provide items to add to the list.  
     */
    public static abstract class AddItemsAction extends AbstractListAction {
        /**
         * Whether new items are added after the current selection.
         */
        boolean addAfterSelection; 
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         * @param addAfterSelection
         *                Whether to add the items after (below) 
         *                the item(s) which are currently selected in the list. 
         *                If false, all items are added to the end of the list.
         */
        public AddItemsAction(JList list, String textWithMnemonic, boolean addAfterSelection) {
            super(list, textWithMnemonic);
            this.addAfterSelection = addAfterSelection; 
        }

        public final void actionPerformed(ActionEvent e) {
            // Null or an empty list is ignored by addItemsToList.
            List<?> items = getItemsToAdd(); 
            addItemsToList(list, listModel, items, addAfterSelection);
        }
        protected boolean shouldEnable(int[] selectedIndices) {
            return true;
        }
        
        /**
         * An overridden getItemsToAdd method should return a list containing 
         * the items to be added to the list. In the simplest implementation
         * this can be a hard-coded list; more complex implementations might
         * perform a user-guided operation, such as opening a FileChooser
         * dialog.
         * 
         * @return the list of items to add, or null if none should be added.
         */
        protected abstract List<?> getItemsToAdd();
        
    }
    
    
    /**
     * Select all items in list.
     */
    public static class SelectAllAction extends AbstractListAction {
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public SelectAllAction(JList list, String textWithMnemonic) {
            super(list, textWithMnemonic);
        }

        public void actionPerformed(ActionEvent e) {
            updateEnabled();
            if (!isEnabled()) return;
            // Selects indices 0 to size-1; for 3 items that is [0,1,2].
            int[] newSelected = new int[listModel.size()]; 
            for(int i = 0; i<newSelected.length; i++) newSelected[i] = i; 
            updateSelection(list, newSelected);
        }

        protected boolean shouldEnable(int[] selectedIndices) {
            // Disabled when the list is empty or every row is already selected.
            return (listModel.size() > 0 && selectedIndices.length < listModel.size());
        }
    }

    /**
     * Deselect all items in list.
     */
    public static class DeselectAllAction extends AbstractListAction {
        /**
         * Default constructor.
         * @param list List that action is associated with.
         * @param textWithMnemonic Name for the action, to be used as a button text
         *                         or title. Should include mnemonic indicator
         *                         such as ampersand.
         */
        public DeselectAllAction(JList list, String textWithMnemonic) {
            super(list, textWithMnemonic);
        }

        public void actionPerformed(ActionEvent e) {
            updateEnabled();
            if (!isEnabled()) return;
            updateSelection(list, new int[0]);
        }

        protected boolean shouldEnable(int[] selectedIndices) {
            return (listModel.size() > 0 && selectedIndices.length > 0);
        }
    }

    /**
     * Update so that only the indices in the supplied array are selected, then
     * return the focus to the previously-focused component; if that component
     * has become disabled, move the focus on to the next component.
     * 
     * @param list
     * @param newSelectedIndices
     */
    protected static void updateSelection(JList list, int[] newSelectedIndices) {
        // Focus owner is read before the selection change so it can be given back afterwards.
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        list.setSelectedIndices(newSelectedIndices);
        // requestFocusInWindow returning false means focus was not requested, so no further move
        // is tried.
        if (c != null && c.requestFocusInWindow()) {
                if (!c.isEnabled())     // if this item has been made disabled, move on from it
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
    }

    /**
     * Sometimes the JList seems to get into a state where the contents are 
     * being modified but the selection is at a different size, so do some 
     * sanity-checking of this here.  
     * <p>
     * If the last selected index is beyond the size of the list model, an 
     * empty array is returned.
     * @param list Swing JList to get the indices from.
     * @return
     *                an empty array if no values are selected, otherwise
     *                an array of the selected index values.
     * @see javax.swing.JList#getSelectedIndices()
     */
    public static int[] getSelectedIndices(JList list) {
        int[] result = list.getSelectedIndices();
         if (result.length == 0) return result;
         // Selected indices are ascending, so checking the last is enough to catch any past the
         // model's end; then nothing is treated as selected.
         if (result[result.length-1] >= list.getModel().getSize())
             return new int[] {};
         return result;
    }

    /**
     * Private constructor to prevent construction.
     */
    private JListUtils() {}
    
    
    /**
     * Adds the items in the specified list to the specified list model, either 
     * after the current selection, or at the end of the list. The added items
     * are then selected. 
     * @param <T> the element type of the list and list model
     * @param list the list to add items to
     * @param listModel list model to add the items to
     * @param itemsToAdd the items to add to the list
     * @param addAfterSelection if set to true, the items will be added after 
     * the current selection in the list.
     */
    public static <T> void addItemsToList(JList list, List<T> listModel, List<? extends T> itemsToAdd, boolean addAfterSelection) {
        // Null or empty input returns early, which also keeps the selected[0] access below in
        // range.
        if(itemsToAdd == null || itemsToAdd.size() == 0) return;
        Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        
        int firstIndex = listModel.size();
        int[] selected = getSelectedIndices(list); 
        // When adding after the selection, items go just below the last selected index; otherwise
        // at the end. For a 10-item list with [2,5] selected, insertion starts at 6.
        if (addAfterSelection && selected.length > 0 && selected[selected.length-1] < listModel.size())
            firstIndex = selected[selected.length-1]+1;
        
        listModel.addAll(firstIndex, itemsToAdd);

        // select (only) the imported elements , and request focus
        selected = new int[itemsToAdd.size()]; 
        for (int i = 0; i < selected.length; i++) {
            selected[i] = firstIndex + i;
        }

        
        list.setSelectedIndices(selected);
        // Both ends are scrolled to; the last call wins, showing as much of the block as fits.
        list.ensureIndexIsVisible(selected[0]);
        list.ensureIndexIsVisible(selected[selected.length-1]);

        if (c != null && c.requestFocusInWindow()) {
                if (!c.isEnabled())  // if this item has been made disabled, move on from it
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
        }
    }
    
    /** 
     * Identify the indices in the specified list model of any of the specified items. 
     * @param <T> the element type of the list and list model
     * @param listModel the list model whose elements to look through, in ascending order of index.
     * @param items     collection of items to search for
     * @return the indices of the matching elements, in ascending order
     */
    public static <T> int[] getValueIndices(List<T> listModel, Collection<? extends T> items) {
        List<Integer> results = new ArrayList<Integer>();
        int i = 0;
        for (T o : listModel) {
            // Membership uses items.contains, so matching follows that collection's equality;
            // duplicates in the model each give their own index.
            if (items.contains(o)) {
                results.add(i);
            }
            i++;
        }
        
        int[] resultArray = new int[results.size()];
        for(i = 0; i < resultArray.length; i ++) resultArray[i] = results.get(i); 
        return resultArray;
    }
}
