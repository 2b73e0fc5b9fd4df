package com.raldemex.swing;

import com.raldemex.util.Logger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.CellRendererPane;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * A UI to support multi-line tool tips.
 * <p>
 * To install this in an application GUI call the static utility:<br>
 * {@code MultilineToolTipUI.setupMultilineToolTips();}
 * After this point, and until something else changes the UI, all tooltips will use this multi-line behaviour.
 * <p>
 * The UIManager fields :<br>
 * {@code com.raldemex.MultilineToolTipUI.maxScreenWidthPercent}, {@code com.raldemex.MultilineToolTipUI.maxScreenHeightPercent} may be
 * used to allow the max size to be larger than the preferred default values.
 * (see {@link SwingUtils#sizeTextAreaForScreen(JComponent, Component, boolean, int, int, int, int)} for how these values are used).
 * <p>
 * The tooltip text is shown in a word-wrapped text area sized suitably for the screen.
 * 
 * Like JComponent ToolTips, this UI does NOT support any kind of scrolling.
 */
public class MultilineToolTipUI extends BasicToolTipUI {
	/** The Raldemex util getLogger interface **/
	public static final Logger logger = Logger.getLogger(MultilineToolTipUI.class);
	
	/** The prefix of this tooltip UI's settings in the UIManager **/
	protected static final String MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX = "com.raldemex.MultilineToolTipUI.";
	
	// Called by reflection
	@SuppressWarnings("unused")
    public static ComponentUI createUI(JComponent c) {
		// One stateless-looking instance is shared by every tooltip, but it caches the last text
		// and pane. All tooltips therefore share that cache, which assumes use from the event
		// thread only.
		return sharedInstance;
	}
	
	/**
	 * Must be initialised before createUI is first called, which happens once
	 * setupMultilineToolTips registers this class.
	 */
	protected static MultilineToolTipUI sharedInstance = new MultilineToolTipUI();
	
	private CellRendererPane lastRendererPane;
	
	/** called by reflection */
	protected MultilineToolTipUI() {
	}
	
	/** The tooltip text for the last rendererPane. */
	private String lastText = null;

	/**
	 * Work with an input JToolTip to create a suitable CellRendererPane containing a multi-line text area
	 * with a reasonable size, as computed by
	 * {@link SwingUtils#sizeTextAreaForScreen(JComponent, Component, boolean, int, int, int, int)}.
	 * 
	 * @param c The tooltip, it should give us enough information to generate a suitable tooltip.
	 * @return A CellRendererPane with a suitable size. Its first component is the component to render. Don't keep references!
	 * @see BasicToolTipUI#getPreferredSize(JComponent)
	 */
	protected CellRendererPane getMultiLineTooltipComponent(JToolTip c) {
		String text = c.getTipText();
		if (text == null) {
			// A null tip is treated as empty text, so the equals check and the JTextArea always
			// get a string.
			text = "";
		}
		
		// If we already have a component, and it is in the right state, use it [work with the assumption that multiple UIs can use this UI]
		if (lastRendererPane != null && text.equals(lastText)) {
			return lastRendererPane;
		}
		logger.debug("MultiLineToolTipUI.getMultiLineTooltipComponent - not cached for this text, so recreating it");
			
		lastText = text;
		lastRendererPane = new CellRendererPane();
		// The settings sit in updateUI so that they are applied again whenever the look and feel
		// is reapplied to the area.
		JTextArea textArea = new JTextArea(text) {
			// experiments to match JToolTip's UI:
			@Override
			public void updateUI() {
				super.updateUI();
				setLineWrap(true); 
				// Word wrapping, ensures JTextArea will slightly overestimate the width of text
				setWrapStyleWord(true); 
				// With no highlighter, selection painting is turned off, so the text looks like a
				// plain label.
				setHighlighter(null);
				setEditable(false);
				setFocusable(false);
				LookAndFeel.installBorder(this, "ToolTip.border");
				LookAndFeel.installColorsAndFont(this, "ToolTip.background", "ToolTip.foreground", "ToolTip.font");
			}
		};

		// Wrap in a component that resizes itself suitably to the text
		JComponent textComponent = SwingUtils.sizeTextAreaForScreen(
		        textArea,
				/* parentForScreenSize */c.getComponent(),
				/* boolean horizontal */ false,
				/* preferredScreenWidthPercent */ UIManager.getInt(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"preferredScreenWidthPercent"),
				/* maxLinesForPreferredWidth*/ UIManager.getInt(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"maxLinesForPreferredScreenWidth"),
				/*maxScreenWidthPercent*/ UIManager.getInt(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"maxScreenWidthPercent"),
				/*maxScreenHeightPercent*/ UIManager.getInt(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"maxScreenHeightPercent")
		);
		
		// Only list one component:
		lastRendererPane.add(textComponent);
		// IMPORTANT: link the renderer pane to the tooltip. This means renderer.get(0) calls
		// done by paint() will give the component we just created.
		c.add(lastRendererPane);
		// The pane is sized to the preferred size of the wrapped text, which getPreferredSize
		// reports again for the tooltip itself.
		lastRendererPane.setSize(textComponent.getPreferredSize());
		return lastRendererPane;
	}

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
	}
	
	@Override
	public void uninstallUI(JComponent c) {
		super.uninstallUI(c);
	}
	
	/**
	 * Create the multiline component and paint it.
	 */
	@Override
	public void paint(Graphics g, JComponent c) {
		Dimension size = c.getSize();
		logger.debug("MultilineToolTipUI.paint()");
		// The component being rendered is the first child of the renderer pane. That pane must
		// therefore only ever hold one child.
		CellRendererPane renderer = getMultiLineTooltipComponent((JToolTip)c);
		Component textComponent = renderer.getComponent(0);
		// paintComponent moves the component into the tooltip's bounds. The original bounds are
		// saved here and restored afterwards so that the cached size is not disturbed.
		Rectangle bounds = textComponent.getBounds();
		renderer.paintComponent(g, textComponent, c, 0, 0, size.width, size.height, true);
		textComponent.setBounds(bounds);
	}
	
	@Override
	public Dimension getPreferredSize(JComponent c) {
		return getMultiLineTooltipComponent((JToolTip)c).getComponent(0).getPreferredSize();
	}
	
	@Override
	public Dimension getMinimumSize(JComponent c) {
		// Minimum and maximum sizes are tied to the preferred size so that layouts cannot stretch
		// or squeeze the tooltip away from the size computed for its text.
		return getPreferredSize(c);
	}
	
	@Override
	public Dimension getMaximumSize(JComponent c) {
		return getPreferredSize(c);
	}
	
	/**
	 * Install the MultiLineToolTipUI into the UIManager, 
	 * and set up the default preferred sizes for the tooltip.
	 * <p>
	 * Note: The L&F information (the ToolTipUI) will only be active after a call to {@code SwingUtilities.updateComponentTreeUI()}.
	 * This is typically automatically called when the frame is first repainted, 
	 * but if you're wanting to create/manipulate these component UIs before that time,
	 * you will need to manually call it.
	 */
	public static void setupMultilineToolTips() {
		// Both entries are needed. ToolTipUI names the class, and the class-name key lets
		// UIManager resolve that class through the loader that holds it.
		UIManager.put("ToolTipUI", MultilineToolTipUI.class.getName());
		UIManager.put(MultilineToolTipUI.class.getName(), MultilineToolTipUI.class);
		// Set defaults for the tooltip sizing.
		UIManager.put(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"preferredScreenWidthPercent", new Integer(40));
		UIManager.put(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"maxLinesForPreferredScreenWidth", new Integer(5));
		UIManager.put(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"maxScreenWidthPercent", new Integer(75));
		UIManager.put(MULTILINE_TOOLTIPUI_UIMANAGER_PREFIX+"maxScreenHeightPercent", new Integer(75));
	}
	
	/**
	 * Show a frame with lots of buttons on so you can experiment with different tooltips
	 * @param args Unused
	 */
	public static void main(String[] args) {
		SwingUtils.setRaldemexLookAndFeel();
		setupMultilineToolTips();
		JFrame parent = new JFrame("MultilineToolTipUI Test");
		parent.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel panel = new JPanel();
		parent.setContentPane(panel);
		
		{	// Short - may be on one line, may be more
			parent.getContentPane().add(createButton("vshort", parent, "Hello."));
			parent.getContentPane().add(createButton("short", parent, "Hello there my name's Alex."));
			parent.getContentPane().add(createButton(
			        "med",
					parent,
					"Hello there my name's Alex, and I'm hoping to hit the preferred width with this moderately sized message that isn't too long, but is also not too short.")
			);
			parent.getContentPane()
					.add(createButton(
                            "med2",
							parent,
							"Hello there my name's Alex, and I'm\nhoping to be quite narrow\nwith this message.")
			        );
		}
		
		// The two arguments of generateString are characters per word and then word count, so
		// long4 is 200 words of 100 characters each.
		parent.getContentPane().add(createButton("long", parent, generateString(10, 10)));
		parent.getContentPane().add(createButton("long2", parent, generateString(10, 100)));
		parent.getContentPane().add(createButton("long3", parent, generateString(10, 700)));
		parent.getContentPane().add(createButton("long4", parent, generateString(100, 200)));
		
		parent.pack();
		parent.setLocationRelativeTo(null);
		parent.setVisible(true);
	}
	
	/**
	 * A method to generate long pointless strings (with spaces so we can test word wrapping too).
	 * 
	 * @param charsPerWord    Number of characters in each word.
	 * @param words           Number of words to generate.
	 * @return                The generated string.
	 */
	private static String generateString(int charsPerWord, int words) {
		StringBuffer buffer = new StringBuffer("");
		char currentChar = 'a';
		for (int count = 1; count <= words; count ++) {
			for (int subCount = 1; subCount <= charsPerWord; subCount ++) {
				buffer.append(currentChar);
			}
			// Each word uses the next letter, wrapping from z back to a.
			if (currentChar == 'z') currentChar = 'a';
			else currentChar ++;
			buffer.append(' ');
		}
		// The long unbroken word at the end checks how wrapping handles a word wider than any
		// line.
		buffer.append(" abc yyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyyy X");
		return buffer.toString();
	}
	
	/**
	 * Helper method to display a simple button with our test string in the JFrame parent
	 */
	private static JButton createButton(String caption, final JFrame parent, final String text) {
		JButton button = new JButton(caption);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JOptionPane.showMessageDialog(parent, SwingUtils.sizeTextAreaForScreen(new MultilineLabel(text), parent, true, 0, 0, 0, 0));
			}
		});
		button.setToolTipText(text);
		return button;
	}
}
