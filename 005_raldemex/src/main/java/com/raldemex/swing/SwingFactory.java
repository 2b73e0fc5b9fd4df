package com.raldemex.swing;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.factories.ComponentFactory;
import com.jgoodies.forms.factories.DefaultComponentFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Utility class for most commonly used swing features.
 */
public class SwingFactory {
    private static final SwingFactory INSTANCE = new SwingFactory();
    
    /**
     * A single shared JGoodies component factory is used for the titled separators.
     */
    private static final ComponentFactory COMPONENT_FACTORY = DefaultComponentFactory.getInstance();
    
    private SwingFactory() {
        // private to prevent construction
    }

    public static SwingFactory getInstance(){
        return INSTANCE;
    }
    
    /**
     * Convenience method for {@link #createSeparator(String, int)}, using
     * <code>SwingConstants.LEFT</code> as default title position.
     * 
     * @param title
     *            the title to be displayed on the separator
     * @return the JComponent that displays the separator with the title
     */
    public JComponent createSeparator(String title) {
        return createSeparator(title, SwingConstants.LEFT);
    }
    
    /**
     * Convenience method to create a titled separator.
     * 
     * @param title
     *            the title to be displayed on the separator
     * @param titleAlignment
     *            the title position
     * @return the JComponent that displays the separator with the title
     */
    public JComponent createSeparator(String title, int titleAlignment) {
        return COMPONENT_FACTORY.createSeparator(title, titleAlignment);
    }
    
    /**
     * Creates and returns a <code>JScrollpane</code> without a visible
     * border. The inner border is installed by the scroll pane, but not 
     * by this method.
     * 
     * @return a new scroll pane without a border
     */
    public JScrollPane createStrippedScrollPane(Component component) {
        JScrollPane scrollPane = new JScrollPane(component);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        return scrollPane;
    }
    
    public JSplitPane createStrippedSplitPane(int orientation, Component comp1, Component comp2,
        double resizeWeight)
    {
        // BorderlessSplitPane turns one-touch expanding on; it is turned off again on the next
        // line, so panes from here never have the arrows.
        JSplitPane split = new BorderlessSplitPane(orientation, comp1, comp2);
        split.setResizeWeight(resizeWeight);
        split.setOneTouchExpandable(false);
        split.setBorder(BorderFactory.createEmptyBorder());
        return split;
    }
    
    public SimpleInternalFrame createSimpleInternalFrame(String title) {
        return createSimpleInternalFrame(null, title);
    }
    
    public SimpleInternalFrame createSimpleInternalFrame(Icon icon, String title) {
        return createSimpleInternalFrame(icon, title, null, null);
    }
    
    public SimpleInternalFrame createSimpleInternalFrame(String title, JToolBar bar, JComponent content) {
        return createSimpleInternalFrame(null, title, bar, content);
    }
    
    public SimpleInternalFrame createSimpleInternalFrame(Icon icon, String title, JToolBar bar,
        JComponent content)
    {
        return new SimpleInternalFrame(icon, title, bar, content);
    }
    
    public interface OKCancelListener {
        void okButtonPressed(ActionEvent e);
        void cancelButtonPressed(ActionEvent e);
    }

    /**
     * A borderless split pane that uses EmptyBorder to remove the divider border.
     */
    private static final class BorderlessSplitPane extends JSplitPane
    {
        /** An empty border used to replace the dull divider component border. */
        private static final Border EMPTY_BORDER = new EmptyBorder(0, 0, 0, 0);

        /**
         * Creates a split pane with the specified orientation and components.
         *
         * @param newOrientation HORIZONTAL_SPLIT or VERTICAL_SPLIT
         * @param newLeftComponent the left/top component in the split pane
         * @param newRightComponent the right/bottom component in the split pane
         */
        public BorderlessSplitPane(int newOrientation, Component newLeftComponent,
            Component newRightComponent)
        {
            super(newOrientation, newLeftComponent, newRightComponent);
            // The component border is set again after construction; this border and the divider
            // border are separate.
            setBorder(EMPTY_BORDER);
            setOneTouchExpandable(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void updateUI()
        {
            // Swing swaps in a new UI and divider on every look-and-feel change, so the divider
            // border must be removed again each time.
            super.updateUI();
            removeDividerBorder();
        }

        /**
         * Removes the border on the BasicSplitPaneDivider.
         */
        private void removeDividerBorder()
        {
            // The cast fails for a look and feel whose UI is not a BasicSplitPaneUI.
            BasicSplitPaneUI ui = (BasicSplitPaneUI)getUI();
            // Wrapped as a UIResource so it reads as a look-and-feel default, the kind a later UI
            // install may replace.
            ui.getDivider().setBorder(new BorderUIResource(EMPTY_BORDER));
        }
    }
    
    /**
     * Create an OK, Cancel button bar with default text.
     */
    public JPanel createOKCancelPanel(OKCancelListener listener) {
        // Blank buttons are passed on for SwingUtils to set up together with the listener.
        return createOKCancelPanel(listener, new JButton(), new JButton());
    }
    
    /**
     * Build an OK, Cancel button bar.  The parameter buttons can be arbitrarily configured in their
     * own right (e.g. to set text/mnemonics); the listener is attached to them by this method.
     */
    public JPanel createOKCancelPanel(OKCancelListener listener, JButton okButton, JButton cancelButton) {
        return ButtonBarFactory.buildOKCancelBar(
                SwingUtils.initializeOKButton(okButton, listener),  
                SwingUtils.initializeCancelButton(cancelButton, listener)
                );    
        
    }
    
    /**
     * Creates a JComponent that contains a VERTICAL_SEPARATOR at the
     * same height as an (icon-only) button, so that it's easily visible in a tool bar.
     */
    public JComponent createVisibleToolBarSeparator() {
        JComponent s = new JSeparator(SwingConstants.VERTICAL);
        int w = s.getPreferredSize().width;
        // Keeps the separator's own width; the height of 16 matches an icon-only toolbar button.
        s.setPreferredSize(new Dimension(w * 1, 16));
        s.setMaximumSize(s.getPreferredSize());
        s.setMinimumSize(s.getPreferredSize());
        JComponent result = new JPanel(new BorderLayout());
        result.add(s, BorderLayout.CENTER);
        // Example: a separator 2 pixels wide gets 8 pixels of padding on each side.
        result.setBorder(BorderFactory.createEmptyBorder(0, w * 4, 0, w * 4));
        // Capped at the separator's size so a toolbar layout does not stretch the wrapper.
        result.setMaximumSize(s.getPreferredSize());
        return result;
    }

}
