package com.raldemex.swing;

import com.raldemex.util.Logger;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.LayoutStyle;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

/**
 * A simple class to help to put together a field/data display.
 */
public class LabelledItemPanel extends JPanel {
    private static final Logger logger = Logger.getLogger(LabelledItemPanel.class);

    // The following two maps are for general use...
    // Primary data item: editable by user
    protected final Map<Object, JComponent> itemCache = new HashMap<Object, JComponent>();
    // Used for adding a second data item (e.g. values for "Filters" key/value pair display)
    protected final Map<Object, JComponent> item2Cache = new HashMap<Object, JComponent>();
    // Label item, which should never be updated by user (why is it not never editable
    //  JComponent type??) - updated in code only
    protected final Map<Object, JLabel> labelCache = new HashMap<Object, JLabel>();

    /**
     * These borders are sized once, when the object is constructed, from the current LayoutStyle.
     * A later change of look and feel does not resize them.
     */
    private final Border ADVANCED_LINE_PAD_BORDER =
            BorderFactory.createEmptyBorder(0, 0, LayoutStyle.getCurrent().getLinePad().getPixelSize(this), 0);

    /**
     * This restores the paragraph pad above a separator and the line pad below it when the
     * builder's own gaps are zero.
     */
    private final Border ADVANCED_SEPARATOR_BORDER =
            BorderFactory.createEmptyBorder(
                LayoutStyle.getCurrent().getParagraphPad().getPixelSize(this), 
                0,
                LayoutStyle.getCurrent().getLinePad().getPixelSize(this), 
                0);
    
    // Variables to allow enable/disable of style for non-editable Nested items
    /** 
     * Non-editable background colour (for nested items)
     */
    private Color nonEditableBackgroundColour = null;

    /** The default layout... */
    protected static final String DEFAULT_LAYOUT_COL_SPEC = "right:pref, 4dlu, fill:50dlu:grow";
    
    /** Default row layout spec. */
    protected static final String DEFAULT_LAYOUT_ROW_SPEC = "";
    
    /** Layout to use. */
    protected final String layoutRowSpec;
    
    /** Layout to use. */
    protected final String layoutColSpec;

    /**
     * Construct an empty LabelledItemPanel with the provided layout specs.
     * @param layoutColSpec The column spec of the form layout.
     * @param layoutRowSpec The row spec of the form layout.
     */
    public LabelledItemPanel(final String layoutColSpec, final String layoutRowSpec) {
        // Stuff for non-editable nested labelled items
        nonEditableBackgroundColour = UIManager.getColor("TextField.inactiveBackground");

        this.layoutRowSpec = layoutRowSpec;
        this.layoutColSpec = layoutColSpec;
        try {
            // If this fails the error is only logged, builder stays null, and any later addItem
            // will throw.
            jbInit();
        } catch (Exception e) {
            logger.error("Error constructing LabelledItemPanel: ", e);
        }
    }

    /**
     * Construct an empty LabelledItemPanel with the provided maximum width for data entry items.
     * @param maxItemWidth The maximum width, in dlu, that the data entry items can take up.
     */
    public LabelledItemPanel(final int maxItemWidth) {
        // Builds the item column as "min(Ndlu;default):grow", so an item is never wider at its
        // preferred size than maxItemWidth dialog units. For example, 120 gives "right:pref, 4dlu,
        // min(120dlu;default):grow". The label column and the 4dlu gap match the default spec.
        this("right:pref, 4dlu, min(" + maxItemWidth + "dlu;default):grow", "");
    }

    /**
     * Construct a default LabelledItemPanel.
     */
    public LabelledItemPanel() {
        this(DEFAULT_LAYOUT_COL_SPEC, DEFAULT_LAYOUT_ROW_SPEC);
    }

    
    /** 
     * Replace the default line-gap with a smaller gap below labels to join a label and nested
     * component. Set to false if properly joining labels and fields is not very important to you,
     * but when in doubt it's definitely better to set it to true.
     * 
     * By default this is false, as adding labelled items into panels with titled borders (or
     * perhaps even other configurations) will need a larger gap for aesthetic/correctness reasons.
     * However, the change makes a big difference to the look of the typical "labels next to field"
     * style and isn't too bad for many other uses. 
     */
    boolean advancedLineGapMode = false;
    /**
     * See comments on the field in case you forgot what advanced line gap mode is, and whether your
     * user interface should be using it.
     *  
     * @param value
     */
    public void setAdvancedLineGapMode(boolean value) {
        advancedLineGapMode = value;
        if (!value) {
            builder.setLineGapSize(LayoutStyle.getCurrent().getLinePad());
            builder.setParagraphGapSize(LayoutStyle.getCurrent().getParagraphPad());
        } else {
            // In advanced mode the builder adds no gaps of its own. Each component instead gets a
            // bottom line pad border from maybeUpdateBorder, so only components added after this
            // call are padded.
            builder.setLineGapSize(Sizes.ZERO); 
            builder.setParagraphGapSize(Sizes.ZERO);
        }
    }
        
    /**
     * This wraps the existing border so the component's own border is kept. Items added before the
     * mode was switched on are never padded.
     */
    protected void maybeUpdateBorder(JComponent c)
    {
        if (!advancedLineGapMode) return;
        // The border is a compound of an outer empty border and the component's current border,
        // and the empty border pads only the bottom. A null item reaches this line and fails here,
        // before the builder is used.
        c.setBorder(BorderFactory.createCompoundBorder(ADVANCED_LINE_PAD_BORDER, c.getBorder()));
        
    }
    
    // JBuilder - related stuff...
    protected DefaultFormBuilder builder;

    /**
     * Initialize the data panel.
     */
    protected void jbInit() {
        // Passing this as the container means every append places components directly on this
        // panel.
        builder = new DefaultFormBuilder(new FormLayout(layoutColSpec, layoutRowSpec), this);
    }

    /**
     * Add an item to this data panel with a label.
     * @param labelText The label to be placed next to the item.
     * @param item The component to be placed for edit next to the
     * label.
     */
    public void addItem(final String labelText, final JComponent item) {
        addItem(labelText, labelText, item);
    }

    /**
     * Add an item to this data panel with a label.
     * @param cacheKey The key to be used in adding into our cache (typically the same as the label string).
     * @param labelText The label to be placed next to the item.
     * @param item The component to be placed for edit next to the
     * label.
     */
    public void addItem(final Object cacheKey, final String labelText, final JComponent item) {
        JLabel label = new JLabel();
        // With a null labelText an empty JLabel still goes into the grid to keep the columns
        // aligned. It is not cached, so later label lookups for this key find nothing and log a
        // warning.
        if (null != labelText) {
            label.setText(labelText);
            if (null != item) {
                label.setLabelFor(item);
            }
            labelCache.put(cacheKey, label);
        }
        maybeUpdateBorder(label);
        maybeUpdateBorder(item);

        builder.append(label, item);
        // A duplicate cacheKey replaces the earlier map entry, but the old component stays on the
        // panel and can no longer be reached through the caches.
        itemCache.put(cacheKey, item);
    }

    /**
     * Add an item to this data panel with a label and extra rows for data display.
     * 
     * @param cacheKey The key to be used in adding into our cache.
     * @param labelText The label to be placed next to the item.
     * @param item The component to be placed for edit next to the label.
     * @param extraRows The number of extra rows to be occupied by the item component.
     */
    public void addItem(final Object cacheKey, final String labelText,
                         final JComponent item, int extraRows) {
        JLabel label = new JLabel();
        if (null != labelText) {
            label.setText(labelText);
            // Unlike the two-argument form, this passes item to setLabelFor even when item is
            // null.
            label.setLabelFor(item);
            labelCache.put(cacheKey, label);
        }
        // A negative extraRows is treated as zero, which falls through to a plain one row append.
        if (0 > extraRows) {
            extraRows = 0;
        }
        maybeUpdateBorder(label);
        maybeUpdateBorder(item);
        CellConstraints cc = new CellConstraints();
        if (0 < extraRows) {
            builder.append(label);
            final JLabel layoutLabels[] = new JLabel[extraRows];
            for (int i = 0; i < extraRows; i++) {
                // The " " placeholder labels make FormLayout create and size the extra rows that
                // the item will span.
                builder.nextLine();
                layoutLabels[i] = builder.append(" ");
            }

            // Each pass through the loop above called nextLine, which moves down two rows (the
            // content row and the line gap row). Stepping back 2 * extraRows returns the cursor to
            // the label's row. With extraRows = 2 that is 4 rows back.
            builder.nextRow(-(2 * extraRows));

            // The item spans its own row plus every gap and placeholder row below it. That is 1 +
            // 2 * extraRows rows, so 5 when extraRows is 2.
            builder.add(item, cc.xywh(builder.getColumn(), builder.getRow(), 1, 1 + 2 * extraRows));

            // This returns the cursor to the last placeholder row, so the next append starts below
            // the spanning item and does not overlap it.
            builder.nextRow(2 * extraRows);
            builder.nextLine();
            
            // Update the visibility of these placeholder labels so it is consistent with 
            // the visibility of the item when we are added to the panel.
            item.addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    // The placeholders are only synced when showing changes, so a later setVisible
                    // on the item alone does not hide them again.
                    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
                    for (JLabel l : layoutLabels) {
                        l.setVisible(item.isVisible());
                    }
                }
            });
         } else {
            builder.append(label, item);
        }
        itemCache.put(cacheKey, item);
    }

    /**
     * Add an item, consisting of 2 components, to this data panel with a label.
     * The components are expected to be of equal size.
     * @param cacheKey The key to be used in adding into our cache (typically
     * the same as the label string).
     * @param labelText The label to be placed next to the item.
     * @param item1 The left hand component to be placed for edit next to the
     * label.
     * @param item2 The right hand component to be placed for edit next to the
     * label.
     * @param extraRows - the number of extra rows for the 2 components.
     */
    public void addItem(final Object cacheKey, final String labelText,
                        final JComponent item1, final JComponent item2, final int extraRows) {
        addItem(cacheKey, labelText, item1, item2, extraRows, null, null);
    }
    
    /**
     * Add an item, consisting of 2 components, to this data panel with a label.
     * The components may have different sizes if you wish.
     * @param cacheKey The key to be used in adding into our cache (typically
     * the same as the label string).
     * @param labelText The label to be placed next to the item.
     * @param item1 The left hand component to be placed for edit next to the
     * label.
     * @param item2 The right hand component to be placed for edit next to the
     * label.
     * @param extraRows - the number of extra rows for the 2 components.
     * @param customItem1RowSpec
     * @param customItem2RowSpec
     */
    public void addItem(final Object cacheKey, final String labelText,
                        final JComponent item1, final JComponent item2,
                        int extraRows, final String customItem1RowSpec,
                        final String customItem2RowSpec) {
        JLabel label = new JLabel();
        if (null != labelText) {
            label.setText(labelText);
            if (null != item1) {
                label.setLabelFor(item1);
            }
            labelCache.put(cacheKey, label);
        }

        // Layout the 2 panels.
        String item1RowSpec;
        if (null == customItem1RowSpec) {
            item1RowSpec = "50dlu:grow";
        } else {
            item1RowSpec = customItem1RowSpec;
        }
        
        String item2RowSpec;
        if (null == customItem2RowSpec) {
            item2RowSpec = "50dlu:grow";
        } else {
            item2RowSpec = customItem2RowSpec;
        }

        // The custom "row" specs are actually used as column specs. They set the widths of the two
        // side by side items, and they default to "50dlu:grow" so both share the space equally.
        FormLayout doubleValueLayout = new FormLayout(new ColumnSpec[] {
                    new ColumnSpec(item1RowSpec),
                    FormFactory.createGapColumnSpec(Sizes.DLUX4),
                    new ColumnSpec(item2RowSpec) },
                    new RowSpec[] {new RowSpec("fill:default:grow")});
        DefaultFormBuilder doubleValueBuilder = new DefaultFormBuilder(doubleValueLayout);
        doubleValueBuilder.append(item1, item2);

        if (0 > extraRows) {
            extraRows = 0;
        }

        maybeUpdateBorder(label);
        // The border goes on the wrapping panel rather than on item1 or item2, so the pad is added
        // only once below the pair.
        maybeUpdateBorder(doubleValueBuilder.getPanel());
        
        CellConstraints cc = new CellConstraints();
        if (0 < extraRows) {
            builder.append(label);
            for (int i = 0; i < extraRows; i++) {
                builder.nextLine();
                builder.append(" ");
            }

            // This uses the same row arithmetic as the single item variant. It steps back 2 *
            // extraRows rows to the label row, then the panel spans 1 + 2 * extraRows rows.
            builder.nextRow(-(2 * extraRows));

            builder.add(doubleValueBuilder.getPanel(),
                        cc.xywh(builder.getColumn(), builder.getRow(), 1, 1 + 2 * extraRows));

            builder.nextRow(2 * extraRows);
            builder.nextLine();
        } else {
            builder.append(label, doubleValueBuilder.getPanel());
        }

        // Only item1 goes into itemCache. removeItem finds the wrapping panel through item1's
        // parent and takes it out with the label, clearing the item2Cache entry too.
        itemCache.put(cacheKey, item1);
        item2Cache.put(cacheKey, item2);
    }

    /**
     * Add an item, consisting of 2 components, to this data panel with a label.
     * The components are expected to be of equal size.
     * @param cacheKey The key to be used in adding into our cache (typically
     * the same as the label string).
     * @param labelText The label to be placed next to the item.
     * @param item1 The left hand component to be placed for edit next to the
     * label.
     * @param item2 The right hand component to be placed for edit next to the
     * label.
     */
    public void addItem(final Object cacheKey,
                        final String labelText,
                        final JComponent item1, final JComponent item2) {
        addItem(cacheKey, labelText, item1, item2, 0);
    }

    /**
     * Add a component (doesn't have a label) to the panel. The component will be
     * resized to entirely fill the panel.
     * @param item The component to be added.
     */
    public void addItem(final JComponent item) {
        maybeUpdateBorder(item);

        // The item spans all three columns (label, gap and item), so it fills the full width. It
        // is not cached, so it cannot be looked up or removed by key.
        builder.append(item, 3);
    }

    /**
     * Add a separator to the panel consisting of a horizontal line and the provided text (in bold)
     * @param cacheKey The identifier with which to add the thing into our caches.
     * @param labelText The text to use as the label (in bold). If this is null, then it
     * won't be displayed
     */
    public void addSeparator(final Object cacheKey, final String labelText) {
        // The separator is stored under cacheKey in itemCache and has no label entry, so
        // removeItem logs a warning about the missing label but still removes the separator.
        JComponent separator = builder.appendSeparator(labelText);
        
        // force the standard paragraph gap instead of the smaller one
        // (only in advanced line gap mode)
        if (advancedLineGapMode)
            separator.setBorder(
                BorderFactory.createCompoundBorder(ADVANCED_SEPARATOR_BORDER, separator.getBorder()));
        
        itemCache.put(cacheKey, separator);
    }
    
    /**
     * Remove the item with the given key from the dialog.
     * @param cacheKey The key used to create the item's label.
     * @return True if the item was removed.
     */
    public boolean removeItem(final Object cacheKey) {
        boolean removed = false;
        Component item = itemCache.get(cacheKey);
        if (null != item) {
            // Only the component itself is removed. The layout rows it occupied stay in the
            // FormLayout, which only revalidate shrinks visually.
            if (item2Cache.containsKey(cacheKey) && null != item.getParent() && item.getParent() != this) {
                item = item.getParent();
            }
            this.remove(item);
            itemCache.remove(cacheKey);
            item2Cache.remove(cacheKey);
            removed = true;
        } else {
            logger.warn("LabelledItemPanel.removeItem() - failed to find item in cache. Key: "
                        + cacheKey);
        }

        Component itemLabel = labelCache.get(cacheKey);
        if (null != itemLabel) {
            this.remove(itemLabel);
            labelCache.remove(cacheKey); // Clear our label cache
            removed = true;
        } else {
            logger.warn("LabelledItemPanel.removeItem() - failed to find label in cache. Key: "
                        + cacheKey);
        }

        // W have now removed the item and its associated label from the dialog so now this dialog
        // must be re-validated to make sure that the gap is filled.
        if (removed) {
            this.revalidate(); // Force a re-validation now that we have changed the contents of this panel
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove all items from the panel and reset.
     */
    public void removeAllItems() {
        itemCache.clear();
        item2Cache.clear();
        labelCache.clear();

        // The builder is recreated because the old one's row cursor and FormLayout still describe
        // the removed rows. Without this, new items would be appended below empty space.
        removeAll();
        builder = new DefaultFormBuilder(new FormLayout(layoutColSpec, layoutRowSpec), this);
        this.revalidate(); // Force a re-validation
    }

    /**
     * Update the requested 'item' (should be JTextField or JTextArea) to contain the new text
     * specified.
     * @param cacheKey The key that was used to identify the item originally,
     * @param newItemText The new text for the item.
     */
    public void updateTextItem(final Object cacheKey, final String newItemText) {
        updateTextItem(cacheKey, newItemText, false);
    }

    /**
     * Update the requested 'item' (should be JTextField or JTextArea) to contain the new text
     * specified.
     * @param cacheKey The key that was used to identify the item originally,
     * @param newItemText The new text for the item.
     * @param dontMoveCaret true if the caret position is not to be reset to the start
     * of the field.
     */
    public void updateTextItem(final Object cacheKey,
                               final String newItemText,
                               final boolean dontMoveCaret) {
        Object obj = itemCache.get(cacheKey);
        if (null != obj && obj instanceof JTextComponent) {
            JTextComponent textComp = (JTextComponent)obj;
            // Unchanged text is skipped so the caret and the selection are not disturbed. A null
            // newItemText would make this equals check false and reach setText, and after that the
            // length check in the caret-keeping branch would throw.
            if (!textComp.getText().equals(newItemText)) {
                int oldCaret = textComp.getCaretPosition();
                textComp.setText(newItemText);
                if (!dontMoveCaret) {
                    textComp.setCaretPosition(0); // Set the caret to the start
                } else {
                    // The old caret is restored only when it lies strictly inside the new text, so
                    // a caret at the very end of a shorter text is left wherever setText put it.
                    if (oldCaret < newItemText.length()) {
                        textComp.setCaretPosition(oldCaret); // Set the caret to the previous pos
                    }
                }
            }
        } else if (null != obj && obj instanceof JScrollPane) {
            // This assumes the scroll pane's view is a JTextComponent. Any other view makes the
            // cast throw.
            JTextComponent textComp =
                (JTextComponent)((JScrollPane)obj).getViewport().getView();
            if (!textComp.getText().equals(newItemText)) {
                int oldCaret = textComp.getCaretPosition();
                textComp.setText(newItemText);
                if (!dontMoveCaret) {
                    textComp.setCaretPosition(0); // Set the caret to the start
                } else {
                    if (oldCaret < newItemText.length()) {
                        textComp.setCaretPosition(oldCaret); // Set the caret to the previous pos
                    }
                }
            }
        } else if (null != obj && obj instanceof JLabel) {
            // Labels are also accepted as text items.
            JLabel textComp = (JLabel)obj;
            textComp.setText(newItemText);
        } else if (null == obj) {
            logger.warn("LabelledItemPanel.updateTextItem() - failed to find item in cache. Key: "
                        + cacheKey);
        }
    }

    /**
     * Update the requested 'label' (should be a JLabel component) to display the provided label
     * text instead of the original associated with this item.
     * @param cacheKey The key that was used to identify the item originally.
     * @param newItemLabel The new text for the label.
     */
    public void updateLabel(final Object cacheKey, final String newItemLabel) {
        Object obj = labelCache.get(cacheKey);
        if (null != obj) {
            ((JLabel)obj).setText(newItemLabel);
        } else {
            logger.warn("LabelledItemPanel.updateLabel() - failed to find item in cache. Key: "
                        + cacheKey);
        }
    }

    /**
     * Update the enabled state of the requested 'label' and 'item' components.
     * @param cacheKey The key that was used to identify the item originally.
     * @param bNewEnabled The enabled state that the labels should be set to.
     */
    public void setItemEnabled(final Object cacheKey, final boolean bNewEnabled) {
        setItemEnabled(cacheKey, bNewEnabled, false);
    }

    /**
     * Update the enabled state of the requested 'label' and 'item' components.
     * 
     * @param cacheKey The key that was used to identify the item originally.
     * @param bNewEnabled The enabled state that the labels and items should be set to.
     * @param affectNestedComponents true if the enabled state should affect sub components,
     * otherwise only the enabled state of the component will be set.
     */
    public void setItemEnabled(final Object cacheKey,
                               final boolean bNewEnabled, final boolean affectNestedComponents) {
        // Affect the label:
        Object obj = labelCache.get(cacheKey);
        if (null != obj) {
            ((JLabel)obj).setEnabled(bNewEnabled);
        } else {
            logger.warn("LabelledItemPanel.setItemEnabled() - failed to find item label in cache. Key: "
                        + cacheKey);
        }

        // Now affect the item itself.
        setItemComponentEnabled(cacheKey, bNewEnabled, affectNestedComponents);
    }

    /**
     * This is as well as the base setEnabled method. It allows callers to call setEnabled on
     * the whole panel and have it automatically postfixed by all the other specific setItemEnabled
     * calls.
     * @param bNewEnabled
     */
    @Override
    public void setEnabled(boolean bNewEnabled) {
        super.setEnabled(bNewEnabled);

        // This goes through labelCache keys only. Items added with a null label, separators and
        // full-width items are not touched.
        for (Object key: labelCache.keySet()) {
            setItemEnabled(key, bNewEnabled);
        }
    }

    /**
     * Update the enabled state of the requested 'item' component.
     * @param cacheKey The key that was used to identify the item originally.
     * @param bNewEnabled The enabled state that the labels and items should
     * be set to.
     */
    public void setItemComponentEnabled(final Object cacheKey,
                                        final boolean bNewEnabled) {
        Object obj = itemCache.get(cacheKey);

        // Nested LabelledItemPanels are skipped here, and so are their contents.
        if (null != obj && obj instanceof JComponent
                && !(obj instanceof LabelledItemPanel)) {
            // For a scroll pane only the view is toggled, so the scroll bars stay usable.
            if (null != obj && obj instanceof JScrollPane) {
                Component c = ((JScrollPane)obj).getViewport().getView();
                c.setEnabled(bNewEnabled);
            } else {
                ((JComponent)obj).setEnabled(bNewEnabled);
            }
        } else if (null == obj) {
            logger.warn("LabelledItemPanel.setItemComponentEnabled() - failed to find item in cache. Key: "
                        + cacheKey);
        }
    }

    /**
     * Update the enabled state of the requested 'item' component.
     *
     * @param cacheKey The key that was used to identify the item originally.
     * @param bNewEnabled The enabled state that the labels and items should be set to.
     * @param affectNestedComponents true if the enabled state should affect sub components,
     * otherwise only the enabled state of the component will be set.
     */
    public void setItemComponentEnabled(final Object cacheKey,
                                        final boolean bNewEnabled,
                                        final boolean affectNestedComponents) {
        Object obj = itemCache.get(cacheKey);
        
        if (null != obj && obj instanceof JComponent
                && !(obj instanceof LabelledItemPanel)) {
            if (null != obj && obj instanceof JScrollPane) {
                Component c = ((JScrollPane)obj).getViewport().getView();
                c.setEnabled(bNewEnabled);
            } else {
                if (affectNestedComponents) {
                    setChildComponentsEnabled((JComponent)obj, bNewEnabled);
                } else {
                    ((JComponent)obj).setEnabled(bNewEnabled);
                }
            }
        } else if (null == obj) {
            logger.warn("LabelledItemPanel.setItemComponentEnabled() - failed to find item in cache. Key: "
                        + cacheKey);
        }
    }


    /**
     * This sets the enabled state depth first, children before the component itself. It stops at
     * nested LabelledItemPanels, and for a scroll pane it sets only the view.
     */
    private void setChildComponentsEnabled(final Component component,
                                           final boolean newEnabled)  {
        if (component == null || (component instanceof LabelledItemPanel)) {
            return;
        }
        if (component instanceof JScrollPane) {
            Component c = ((JScrollPane)component).getViewport().getView();
            c.setEnabled(newEnabled);
            return;
        } else if (component instanceof JComponent) {
            JComponent jComp = (JComponent) component;
            Component[] components = jComp.getComponents();
            
            for (int i = 0; i < components.length; i++) {
                setChildComponentsEnabled(components[i], newEnabled);
            }
        }
        component.setEnabled(newEnabled);
    }

    /**
     * Modify the visibility of the requested item, label and item2 components.
     * @param cacheKey The key that was used to identify the item originally.
     * @param bNewVisible The new visibility of the components.
     */
    public void setItemVisible(final Object cacheKey, final boolean bNewVisible) {
        // First do the label
        JComponent obj = labelCache.get(cacheKey);
        if (null != obj) {
            ((JLabel)obj).setVisible(bNewVisible);
        } else {
            logger.warn("LabelledItemPanel.setItemVisible() - failed to find item label in cache. Key: "
                        + cacheKey);
        }

        // Change the visibility of the actual item
        obj = itemCache.get(cacheKey);
        
        if (null != obj) {
            obj.setVisible(bNewVisible);
            
            // For a two-component item the parent is the wrapping panel, so hiding only item1
            // would leave its cell space taken.
            if (obj.getParent() != this && obj.getParent() instanceof JPanel) {
                // the item is nested in its own panel, e.g. for a two-component item
                ((JPanel)obj.getParent()).setVisible(bNewVisible);
            }
        }
        
        if (null != obj && obj instanceof JComponent
                && !(obj instanceof LabelledItemPanel)) {
            if (null != obj && obj instanceof JScrollPane) {
                // Only the scroll pane's view is changed here.
                Component c = ((JScrollPane)obj).getViewport().getView();
                c.setVisible(bNewVisible);
            } else {
                obj.setVisible(bNewVisible);
            }
        } else if (null == obj) {
            logger.warn("LabelledItemPanel.setItemVisible() - failed to find item in cache. Key: "
                        + cacheKey);
        }

        // finally, the 2nd-ary item
        obj = item2Cache.get(cacheKey);
        
        if (null != obj && obj instanceof JComponent
                && !(obj instanceof LabelledItemPanel)) {
            if (null != obj && obj instanceof JScrollPane) {
                Component c = ((JScrollPane)obj).getViewport().getView();
                c.setVisible(bNewVisible);
            } else {
                obj.setVisible(bNewVisible);
            }
        } else if (null == obj) {
            logger.warn("LabelledItemPanel.setItemVisible() - failed to find item in cache. Key: "
                        + cacheKey);
        }

    }

    /**
     * Update the requested 'item' (should be a nested LabelledItemPanel) to contain an item
     * consisting of a JTextArea contained in a JScrollPane with the provided (non-editable) text.
     * The first time this method is called the nested LabelledItemPanel is created.
     * @param cacheKey The key that was used to identify the nested LabelledItemPanel originally,
     * or the corresponding panel if it is being initially inserted.
     * @param label The text to use for the label for this nested item (ignored if it already
     * exists).
     * @param nestedCacheKey The key to be used to store this nested item in the nested
     * LabelledItemPanel instance.
     * @param newNestedItemLabel The label to use for this nested item.
     * @param newNestedItemText The text to use for this nested item's JTextArea value.
     */
    public void updateNestedLabelledItem(final Object cacheKey, final String label,
                                         final Object nestedCacheKey,
                                         final String newNestedItemLabel, final String newNestedItemText) {
        LabelledItemPanel nestedPanel = null;

        Object obj = itemCache.get(cacheKey);
        // An existing item under cacheKey that is not a LabelledItemPanel is silently left alone,
        // and nothing is added.
        if (null != obj && obj instanceof LabelledItemPanel) {
            nestedPanel = (LabelledItemPanel)obj;
            if (null == nestedPanel.getItem(nestedCacheKey)) {
                // Create the JTextArea and put this nested item into our nested LabelledItemPanel
                JTextArea textArea = new JTextArea(newNestedItemText);
                textArea.setEditable(false);
                textArea.setRows(4);
                // nonEditableBackgroundColour comes from the UIManager when this panel was
                // constructed. It may be null if the look and feel does not define
                // "TextField.inactiveBackground".
                textArea.setBackground(nonEditableBackgroundColour);

                JScrollPane textAreaScrollPane = new JScrollPane(textArea);

                nestedPanel.addItem(nestedCacheKey, newNestedItemLabel, textAreaScrollPane);
            } else {
                nestedPanel.updateLabel(nestedCacheKey, newNestedItemLabel);
                nestedPanel.updateTextItem(nestedCacheKey, newNestedItemText);
            }
        } else if (null == obj) {
            // This path runs only the first time, and this.addItem stores the new panel under
            // cacheKey, so later calls take the update branch above. The label argument is used
            // only here.
            nestedPanel = new LabelledItemPanel();
            // border to make it easier to visually distinguish which items we're displaying
            nestedPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));

            // Create the JTextArea and put this nested item into our nested LabelledItemPanel
            JTextArea textArea = new JTextArea(newNestedItemText);
            textArea.setEditable(false);
            textArea.setRows(4);
            textArea.setBackground(nonEditableBackgroundColour);

            JScrollPane textAreaScrollPane = new JScrollPane(textArea);

            nestedPanel.addItem(nestedCacheKey, newNestedItemLabel, textAreaScrollPane);

            // Finally lets get the nested item panel into this dialog:
            this.addItem(cacheKey, label, nestedPanel);

            // W have now just added the nested item and its associated label to the dialog so now
            // this dialog must be re-validated to make sure that the gap is filled.
            this.revalidate(); // Force a re-validation now that we have changed the contents of this
            // panel
        }
    }

    /**
     * Update the requested 'item' (should be a nested LabelledItemPanel) to
     * contain an item consisting of 2 items.
     * The first is a JTextField with the provided (non-editable) text, followed
     * (directly after) by a JTextArea contained in a JScrollPane with the second
     * set of (non-editable) text.
     *
     * The first time this method is called the nested LabelledItemPanel and all contained
     *  components is created.
     * @param cacheKey The key that was used to identify the nested LabelledItemPanel originally,
     * or the corresponding panel if it is being initially inserted.
     * @param label The text to use for the label for this nested item (ignored if it already
     * exists).
     * @param nestedItemNameCacheKey The key to be used to store the first nested item in the nested
     * LabelledItemPanel instance.
     * @param newNestedItemNameLabel The label to use for the first nested item value.
     * @param newNestedItemNameText The text to use for the first nested item value.
     * @param nestedItemValueCacheKey The key to be used to store the second nested item in the nested
     * LabelledItemPanel instance.
     * @param newNestedItemValueLabel The label to use for the second nested item
     * value.
     * @param newNestedItemValueText The text to use for the second nested item value.
     */
    public void updateNestedNameValueItem(final Object cacheKey,
                                          final String label,
                                          //
                                          final Object nestedItemNameCacheKey,
                                          final String newNestedItemNameLabel,
                                          final String newNestedItemNameText,
                                          //
                                          final Object nestedItemValueCacheKey,
                                          final String newNestedItemValueLabel,
                                          final String newNestedItemValueText) {
        LabelledItemPanel nestedPanel = null;

        // The 1st component of the 2-value combination is a JTextField
        Object obj = itemCache.get(cacheKey);
        // As in updateNestedLabelledItem, a non-panel item under cacheKey means the call does
        // nothing. The name item and the value item are each created on their first use.
        if (null != obj && obj instanceof LabelledItemPanel) {
            nestedPanel = (LabelledItemPanel)obj;
            if (null == nestedPanel.getItem(nestedItemNameCacheKey)) {
                // Create the JTextField and put this nested item into our nested LabelledItemPanel
                JTextField textField = new JTextField(newNestedItemNameText);
                textField.setEditable(false);
                nestedPanel.addItem(nestedItemNameCacheKey, newNestedItemNameLabel, textField);
            } else {
                nestedPanel.updateLabel(nestedItemNameCacheKey, newNestedItemNameLabel);
                nestedPanel.updateTextItem(nestedItemNameCacheKey, newNestedItemNameText);
            }

            // Next (it is not expected that the label will change...but this
            //  is allowed for...) do the second item of the 2
            //  (the layout is already sorted out)
            if (null == nestedPanel.getItem(nestedItemValueCacheKey)) {
                // Create the JTextArea and put this nested item into our nested LabelledItemPanel
                JTextArea textArea = new JTextArea(newNestedItemValueText);
                textArea.setEditable(false);
                textArea.setRows(4);
                textArea.setBackground(nonEditableBackgroundColour);

                JScrollPane textAreaScrollPane = new JScrollPane(textArea);

                nestedPanel.addItem(nestedItemValueCacheKey, newNestedItemValueLabel,
                                    textAreaScrollPane);
            } else {
                nestedPanel.updateLabel(nestedItemValueCacheKey, newNestedItemValueLabel);
                nestedPanel.updateTextItem(nestedItemValueCacheKey, newNestedItemValueText);
            }
        } else if (null == obj) {
            nestedPanel = new LabelledItemPanel();
            // border to make it easier to visually distinguish which items we're displaying
            nestedPanel.setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow")));

            // Create the JTextField and put this nested item into our nested LabelledItemPanel
            JTextField textField = new JTextField(newNestedItemNameText);
            textField.setEditable(false);
            nestedPanel.addItem(nestedItemNameCacheKey, newNestedItemNameLabel, textField);

            // Next on to the second item of our expected tuple...
            // Create the JTextArea and put this nested item into our nested LabelledItemPanel
            JTextArea textArea = new JTextArea(newNestedItemValueText);
            textArea.setEditable(false);
            textArea.setRows(4);
            textArea.setBackground(nonEditableBackgroundColour);

            JScrollPane textAreaScrollPane = new JScrollPane(textArea);

            nestedPanel.addItem(nestedItemValueCacheKey, newNestedItemValueLabel, textAreaScrollPane);

            // Finally let's get the nested item panel into this dialog:
            this.addItem(cacheKey, label, nestedPanel);

            // We have now just added the nested item and its associated
            // label to the dialog so now this dialog must be re-validated
            // to make sure that the gap is filled.
            // Force a re-validation now that we have changed the contents of
            // this panel
            this.revalidate();
        }
    }

    /**
     * Get the data item component associated with the supplied key, as provided when
     * <code>addItem</code> was called.
     * @param key The key identifying the data item.
     * @return The data item component.
     */
    public JComponent getItem(final Object key) {
        // This returns null if nothing was added under the key. For a two-component item it
        // returns item1, not the wrapping panel.
        return itemCache.get(key);
    }

    /**
     * Get a label component associated with the supplied key, as provided when
     * <code>addItem</code> was called.
     * @param key The key identifying the label.
     * @return The label component.
     */
    public JLabel getLabel(final Object key) {
        return labelCache.get(key);
    }

    /**
     * Get the second data item component associated with the supplied key, as
     * provided when <code>addItem</code> was called.
     * @param key The key identifying the data item.
     * @return The data item component.
     */
    public JComponent getItem2(final Object key) {
        return item2Cache.get(key);
    }
}
