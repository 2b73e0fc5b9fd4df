package com.raldemex.swing;

import com.raldemex.util.Logger;
import com.raldemex.util.Resources;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Utility class containing various generically-useful Swing-related
 * helper methods.
 *
 */
public class SwingUtils
{
	/**
	 * True iff setRaldemexLookAndFeel() has already been called - prevents it running again.
	 */
	public static boolean isRaldemexLAFSet = false;
	
	private static final Logger LOGGER = Logger.getLogger(SwingUtils.class);
	
	/** Returns a Rectangle for use with restoreWindowStateFromRect,
	 * based on current state of this window <b>on current screen</b>
	 * ie it will extract location data if the frame is not maximized.
	 * 
	 * @param window window whose current state to save
	 * @return the saved size, or an empty rectangle if the window is currently maximized
	 */
	public static Rectangle saveWindowStateToRect(Window window){
		if (window instanceof Frame) {
			Frame frame = (Frame)window;
			int state = frame.getExtendedState();
			// Maximized in either direction counts as maximized. It is saved as the 0x0 marker
			// that restoreWindowStateFromRect treats as "maximize".
			if ((state & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0) {
				LOGGER.info("SwingUtils.saveWindowStateToRect(): saving window state as MAXIMIZED");
				return new Rectangle(0, 0);
			} 
		}
		// Windows that are not Frames have no extended state, so their bounds are always saved.
		Rectangle result = window.getBounds();
		LOGGER.info("SwingUtils.saveWindowStateToRect(): saving window size as "+result);
		return result;
	}
	
	/**
	 * Restores a saved window state to the current window <b>on current screen</b>
	 * ie it will set location and size if the given rectangle is not empty/maximized.
	 * (Eg this can be used for restoring/maximizing in-place)
	 * 
	 * @param window window whose current size should be set 
	 * @param savedSize  saved size (an empty rectangle if the saved window was maximized), or null if nothing was saved
	 * @param minimumSize minimum allowed size of window 
	 * @param defaultSize size defaults to use if nothing saved, or null if not wanted (swing will determine automatically)
	 */
	public static void restoreWindowStateFromRect(Window window, Rectangle savedSize, Dimension minimumSize, Dimension defaultSize){
		Dimension savedSizeDimension = null;
		if (savedSize != null) savedSizeDimension = savedSize.getSize();
		
		LOGGER.debug("SwingUtils.restoreWindowSizeFromRect(): saved size = " + savedSizeDimension);

		// A copy is made so that the clamping below never changes the caller's defaultSize object.
		// savedSize.getSize() already returns a new Dimension.
		if (savedSizeDimension == null && defaultSize != null)
			savedSizeDimension = new Dimension(defaultSize.width, defaultSize.height);
		
		if (savedSizeDimension != null) {

			// This must be computed before the minimum-size clamp below, which would turn 0x0 into
			// at least the minimum size.
			boolean savedSizeIsZero = savedSizeDimension.height==0 && savedSizeDimension.width==0; // special indicator value

			if (minimumSize==null) minimumSize = new Dimension(50, 50);

			// Restrict saved dimensions to a possibly sensible size.
			// Otherwise, we may not restore the window, e.g. due to tiny window sizes from saved size or because it's to big for the screen 
			savedSizeDimension.height = Math.max(savedSizeDimension.height, minimumSize.height);
			savedSizeDimension.width  = Math.max(savedSizeDimension.width,  minimumSize.width);

			// (using insets like this more correct than just getting screen dimensions)
			Insets screenInsets = window.getToolkit().getScreenInsets(window.getGraphicsConfiguration());
			Rectangle screenRect = window.getGraphicsConfiguration().getBounds();
			// The usable area is the bounds of the window's current screen minus the taskbar and
			// other insets. The size therefore depends on which screen the window is on at this
			// moment.
			Dimension screenSize = new Dimension(
					screenRect.width-screenInsets.left-screenInsets.right, 
					screenRect.height-screenInsets.bottom-screenInsets.top);

			LOGGER.debug("SwingUtils.restoreWindowSizeFromRect(): screenSize = " + screenSize);

			final int FUDGE = 30; // allow this much fudge in case we slightly miscalculate the actual screen space
			
			// FUDGE gives 30 pixels of slack. With a usable area of 1920x1040, a saved 1900x1020
			// gives 1930 and 1050; neither is smaller, so the window is maximized. The test uses
			// OR, so it is enough for one dimension to be clearly smaller than the screen. The
			// all-zero rectangle written by saveWindowStateToRect always takes the maximize
			// branch.
			if (!savedSizeIsZero && (savedSizeDimension.height+FUDGE < screenSize.height || savedSizeDimension.width+FUDGE < screenSize.width)) {
				window.setSize(savedSizeDimension);
				// sets window on "current screen"
				window.setLocationRelativeTo(null);
			} else {
				// In the fallback branch a Frame is still resized first, so it has a sensible size
				// if the user later un-maximizes it.
				if (defaultSize != null)
					window.setSize(defaultSize);
				window.setLocationRelativeTo(null);
				
				if (window instanceof Frame) {
					LOGGER.info("SwingUtils.restoreWindowSizeFromRect(): saved size is too large for display area - maximizing window");
					Frame frame = (Frame) window;
					frame.setExtendedState(Frame.MAXIMIZED_BOTH);
				} else {
					LOGGER.info("SwingUtils.restoreWindowSizeFromRect(): saved size is too large for display area  - using default");
				}	
			}

		}

		LOGGER.debug("SwingUtils.restoreWindowSizeFromRect(): new size = " + window.getSize());
	}

	/**
	 * Sets the look and feel for Raldemex PDS. This should
	 * be executing in the Swing event thread before any
	 * Swing class or Swing method is used.
	 */
	public static void setRaldemexLookAndFeel(){
		// This check and the set in the finally block are not synchronized. The method relies on
		// being called from the event dispatch thread, as its javadoc requires.
		if(isRaldemexLAFSet) {
			return;
		}
		
		// check that java can access the graphics environment
		try {
			// In a headless or undisplayed environment AWT can fail with NoClassDefFoundError. It
			// is logged with a hint and rethrown, and isRaldemexLAFSet stays false.
			GraphicsEnvironment.getLocalGraphicsEnvironment();
		} catch(NoClassDefFoundError e){
			LOGGER.fatal("SwingUtils.setRaldemexLookAndFeel - Failed to initialize graphics environment. If running on Unix, please check that the DISPLAY environment variable is set correctly.", e);
			throw e;
		}

		try {
			// We're running inside the PDS if eclipse.home.location is set
			String str = System.getProperty("eclipse.home.location");
			boolean isRunningInPDS = true;
			if(str == null) {
				isRunningInPDS=false;
			}
			// Use the platform look and feel, only switching if it isn't already set when inside the PDS
			if(isRunningInPDS){
				// Inside the PDS the host may already have installed the system look and feel.
				// Setting it again is skipped so existing components are not restyled.
				if (!UIManager.getLookAndFeel().getClass().getName().equalsIgnoreCase(UIManager.getSystemLookAndFeelClassName())) {
					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					LOGGER.info("SwingUtils.setRaldemexLookAndFeel - Initialized System look and feel.");
				}
			}else{
				// turn off narrow buttons
				UIManager.put("jgoodies.useNarrowButtons", false);	
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				LOGGER.info("SwingUtils.setRaldemexLookAndFeel - Initialized System look and feel.");
			}
		} catch (Exception e) {
			LOGGER.error("SwingUtils.setRaldemexLookAndFeel - Could not set look and feel", e);
			// not much else we can do...
		} finally{
			// The flag is set even when setting the look and feel failed, so a failure is reported
			// only once and never retried.
			isRaldemexLAFSet = true;			
		}
		
	}

	/**
	 * <p>Sizes and possibly turns into a scrollable pane, the given textarea, depending
	 * on length and size.
	 * 
	 * <p><b>Returns</b> a component ready to be inserted into a dialog etc.
	 * Possible types of returned components:
	 * <ul>
	 * <li>a JTextArea, ready to be put inside a grid layout
	 * <li>a JScrollPane containing a JTextArea
	 * </ul>
	 * 
	 * Note that the minimum displayed size of the dialog containing the text component
	 * is likely to be determined by the size of its other contents (e.g. padding, buttons)
	 * so there is little point in setting extremely small widths.
	 * 
	 * @param textArea   non-null but probably not yet added to a container (it might be added if it's returned directly, or a scrollpane, by this method)
	 * @param parent     a component that has already been placed in a sensible (visible) location; an IllegalArgumentException is thrown if it is null or not yet displayed
	 * @param allowScroll whether to allow returning a scroll pane if this is big
	 * @param preferredScreenWidthPercent  how much of current screen to use when giving txt area its minimum width 
	 * @param maxLinesForPreferredScreenWidth how many lines to display before increasing width beyond its minimum 
	 * @param maxScreenWidthPercent   maximum width (as percentage of current screen) that may be used
	 * @param maxScreenHeightPercent maximum height (as percentage of current screen) that may be used
	 * 
	 * @return if a scroll pane is created, then you should use getViewport().getView() to obtain the reference to the textarea
	 */  
	public static JComponent sizeTextAreaForScreen(
			JTextArea textArea,
			Component parent,
			boolean allowScroll,
			int preferredScreenWidthPercent,
			int maxLinesForPreferredScreenWidth, // how many lines before switching to maximum width
			int maxScreenWidthPercent, 
			int maxScreenHeightPercent) 
	{
		// The screen size is taken from the parent's graphics configuration, which stays null
		// until the parent is part of a displayed hierarchy.
		if (parent == null || parent.getGraphicsConfiguration() == null) throw new IllegalArgumentException("sizeTextComponentForScreen: parent must be non-null and already added to a displayed container");
		
		// Zero or negative arguments select the defaults, so callers can pass 0 for "use default".
		if (preferredScreenWidthPercent <= 0) preferredScreenWidthPercent = 40;
		if (maxLinesForPreferredScreenWidth <= 0) maxLinesForPreferredScreenWidth = 8;
		if (maxScreenWidthPercent <= 0) maxScreenWidthPercent = 75;
		if (maxScreenHeightPercent <= 0) maxScreenHeightPercent = 75;

		Rectangle screenBounds = parent.getGraphicsConfiguration().getBounds();

		// Example on a 1600-pixel-wide screen with the defaults: maxWidth is 1200 and
		// preferredWidth is 640. A 3000-pixel single line is under 640*8=5120, so it wraps at 640
		// on about five lines.
		int maxWidth = screenBounds.width * maxScreenWidthPercent / 100;
		int preferredWidth = screenBounds.width * preferredScreenWidthPercent / 100;

		String text = textArea.getText();
		Insets insets = textArea.getInsets();

		// work out the maximum pixel width of any single line in the message
		FontMetrics fontMetrics = textArea.getFontMetrics(textArea.getFont());
		int maxMessageLineWidth=0;
		
		// A single line is measured directly. Otherwise each line is measured and the widest one
		// wins. An empty text gives width 0 and takes the "narrow" branch.
		if (text.indexOf('\n') == -1) {
			maxMessageLineWidth = SwingUtilities.computeStringWidth(fontMetrics, text);
		} else {
			BufferedReader r = new BufferedReader(new StringReader(text));
			try {
				String line;
				while((line=r.readLine()) != null) {
					maxMessageLineWidth = Math.max(maxMessageLineWidth, SwingUtilities.computeStringWidth(fontMetrics, line));
				}
			} catch (IOException e) {
				LOGGER.debug("SwingUtils.sizeTextAreaForScreen: unexpected IO error reading string: "+e.getMessage());
			}
		}

		// decide which of the 3 possible widths will be used
		int textAreaWidth;
		if (maxMessageLineWidth < preferredWidth) {
			// just use the entire width of the message if it's narrower than the preferred width
			textAreaWidth = maxMessageLineWidth;
			LOGGER.debug("SwingUtils.sizeTextAreaForScreen: message is narrow so using message width for textarea width");
		} else if (maxMessageLineWidth < preferredWidth*maxLinesForPreferredScreenWidth) {
			// or wrap at around preferredWidth for up to maxLinesForPreferredScreenWidth lines
			textAreaWidth = preferredWidth;
			LOGGER.debug("SwingUtils.sizeTextAreaForScreen: message is fairly narrow so using preferred width");
		} else {
			// otherwise use maxScreenWidthPercent  
			textAreaWidth = maxWidth;
			LOGGER.debug("SwingUtils.sizeTextAreaForScreen: message is fairly/very long so using max width");
		}

		// The width must be set before getPreferredSize is read below, because a wrapping
		// JTextArea computes its preferred height from its current width.
		textArea.setSize(addInsetsToDimension(
				new Dimension(textAreaWidth, textArea.getPreferredSize().height+1), // 1 needed to ensure we allow for final line, even if we severely underestimated width (eg for long messages)
				insets));

		// now the height

		int maxHeight = screenBounds.height * maxScreenHeightPercent / 100;
		// The height is compared without insets, while maxHeight is applied with insets added in
		// the other branches.
		if (textArea.getPreferredSize().height<maxHeight) {
			// it fits so just use it directly
			return textArea;
		} else if (allowScroll) {
			LOGGER.debug("SwingUtils.sizeTextAreaForScreen: message is very long so using scroll pane");

			// else use scrollpane, yuk
			JScrollPane scrollPane = new JScrollPane(
					textArea,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			// The empty border avoids drawing a second border around the text area's own one.
			scrollPane.setBorder(BorderFactory.createEmptyBorder());

			// Alert: scrollpane's width here isn't used if the dialog later 
			//   gets wider (e.g. due to cancel/ok buttons). however it does 
			//   prevent the scrollpane horizontal scrollbars from appearing.
			scrollPane.setPreferredSize(addInsetsToDimension(
					new Dimension(maxWidth, maxHeight), 
					insets));
			
			return scrollPane;
		} else {
			LOGGER.warn("SwingUtils.sizeTextAreaForScreen: message is too long to be displayed: "+text);
			// Without scrolling, the area is capped at maxHeight and the preferred size is pinned
			// to it, so a layout cannot grow it. Text beyond that height is not visible.
			textArea.setSize(addInsetsToDimension(
					new Dimension(textAreaWidth, maxHeight),
					insets));
			textArea.setPreferredSize(textArea.getSize());
			return textArea;
		}
	}

	/** Returns a new dimension enlarged by the given insets. */
	protected static Dimension addInsetsToDimension(Dimension d, Insets i) {
		return new Dimension(d.width+i.left+i.right, d.height+i.top+i.bottom);
	}

	/** When creating main menu items (and some other controls), this string
	 * is used in a label's text to specify where the mnemonic (access key) applies. 
	 * The characters after the mnemonic indicator are used as the mnemonic.
	 * This way you can support multiple languages (and all the different mnemonic 
	 * letters that involves) while still using the mnemonic API properly.
	 */
	public final static String MNEMONIC_INDICATOR = "&&";

	/** Returns the mnemonic.
	 * 
	 * @return  the upper-cased character immediately after the MNEMONIC_INDICATOR string, or -1 if there is none
	 * @param labelWithMnemonic text from a control's label, possibly including the MNEMONIC_INDICATOR string
	 * 
	 * @see SwingUtils#MNEMONIC_INDICATOR
	 */
	public static int getMnemonic(String labelWithMnemonic) {
		if (labelWithMnemonic.indexOf(MNEMONIC_INDICATOR) < 0) return -1;
		// The character right after the indicator is used, so an indicator at the very end of the
		// label makes charAt throw StringIndexOutOfBoundsException. The result is upper-cased
		// because mnemonics match key codes, which are upper case for letters.
		return Character.toUpperCase(labelWithMnemonic.charAt(labelWithMnemonic.indexOf(MNEMONIC_INDICATOR)+MNEMONIC_INDICATOR.length()));
	}

	/**
	 * Returns the index where the indicator started. After stripping, that is exactly the index of
	 * the mnemonic character in the displayed text.
	 */
	public static int getDisplayedMnemonicIndex(String labelWithMnemonic) {
		if (labelWithMnemonic.indexOf(MNEMONIC_INDICATOR) < 0) return -1;
		return labelWithMnemonic.indexOf(MNEMONIC_INDICATOR);
	}

	public static String stripMnemonicIndicator(String labelWithMnemonic) {
		// replaceAll takes a regular expression. "&&" has no special meaning there, so it matches
		// literally. Every occurrence is removed, not just the first.
		return labelWithMnemonic.replaceAll(MNEMONIC_INDICATOR, "");
	}

	/** Call this method to set a label on a button including parsing the
	 * MNEMONIC_INDICATOR string in the provided string and setting
	 * up the correct mnemonic.
	 * 
	 * @see SwingUtils#MNEMONIC_INDICATOR
	 */
	public static void setTextAndMnemonic(String labelWithMnemonic, AbstractButton button) {
		if (labelWithMnemonic==null) return;
		button.setText(SwingUtils.stripMnemonicIndicator(labelWithMnemonic));
		button.setMnemonic(SwingUtils.getMnemonic(labelWithMnemonic));
		button.setDisplayedMnemonicIndex(SwingUtils.getDisplayedMnemonicIndex(labelWithMnemonic));
	}

	/** Call this method to set the text on a label including parsing the
	 * MNEMONIC_INDICATOR string in the provided string and setting
	 * up the correct displayed mnemonic.
	 * 
	 * @see SwingUtils#MNEMONIC_INDICATOR
	 */
	public static void setTextAndMnemonic(String labelWithMnemonic, JLabel label) {
		if (labelWithMnemonic==null) return;
		label.setText(SwingUtils.stripMnemonicIndicator(labelWithMnemonic));
		label.setDisplayedMnemonic(SwingUtils.getMnemonic(labelWithMnemonic));
		label.setDisplayedMnemonicIndex(SwingUtils.getDisplayedMnemonicIndex(labelWithMnemonic));
	}
	
	/** Utility to convert a JButton into the PDS OK button, including setting text, mnemonic
	 * and adding an action listener.
	 * 
	 * @param okButton an existing JButton to convert
	 * @param listener listener to invoke, or null if you want to add your own
	 * 
	 * @return okButton for convenience
	 */
	public static JButton initializeOKButton(JButton okButton, final SwingFactory.OKCancelListener listener) {
		// Specify the button properties
		okButton.setText(UIManager.getString("OptionPane.okButtonText"));
		// A value of 0 means "no usable mnemonic" (see getMnemonicFromUIManagerKey), so 0 can
		// never be set from the UIManager.
		int mnemonic = getMnemonicFromUIManagerKey("OptionPane.okButtonMnemonic");
		if(mnemonic != 0) {
			okButton.setMnemonic(mnemonic);
		} else {
			// If no numeric mnemonic is defined, the first character of the localized button text
			// is used by placing the indicator in front of it. An empty text would make
			// getMnemonic throw.
			okButton.setMnemonic(getMnemonic(MNEMONIC_INDICATOR + okButton.getText()));
		}
		if (listener != null)
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					listener.okButtonPressed(e);
				}
			});
		return okButton;
	}

	/** Utility to convert a JButton into the PDS Cancel button, including setting text, mnemonic
	 * and adding an action listener.
	 * 
	 * @param cancelButton an existing JButton to convert
	 * @param listener listener to invoke, or null if you want to add your own
	 * 
	 * @return cancelButton for convenience
	 */
	public static JButton initializeCancelButton(JButton cancelButton, final SwingFactory.OKCancelListener listener) {
		// Specify the button properties
		cancelButton.setText(UIManager.getString("OptionPane.cancelButtonText"));
		int mnemonic = getMnemonicFromUIManagerKey("OptionPane.cancelButtonMnemonic");
		if(mnemonic != 0) {
			cancelButton.setMnemonic(mnemonic);
		} else {
			cancelButton.setMnemonic(getMnemonic(MNEMONIC_INDICATOR + cancelButton.getText()));
		}
		if (listener != null) {
			AbstractAction cancelAction = new AbstractAction() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					listener.cancelButtonPressed(e);
				}
			};
			cancelButton.addActionListener(cancelAction);
			
			// Bind the escape key in the focused window to the cancel action
			cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelKeyPressed");
	        cancelButton.getActionMap().put("cancelKeyPressed", cancelAction);
		}
		return cancelButton;
	}
	
	/**
	 * Returns the mnemonic defined in the UIManager for the key label provided. The
	 * method returns 0 if the key exists but it is not a number, or if the key cannot be found.
	 * 
	 * @param key the key defined in the UIManager for the mnemonic.
	 * 
	 * @return 0 if no proper mnemonic key could be found for the supplied key, or the value 
	 *         from the UIManager parsed as an integer
	 */
	private static int getMnemonicFromUIManagerKey(String key) {
		// The cast assumes the UIManager stores this value as a String. A value of another type
		// would throw ClassCastException instead of returning 0.
		String value = (String)UIManager.get(key);
		if(value == null) {
			return 0;
		} else {
			int mnemonic = 0;
            try {
            	mnemonic=Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
            	mnemonic = 0;
            }
			return mnemonic;
		}
	}

	private static volatile Thread.UncaughtExceptionHandler exceptionHandler = null;
	
	/** 
	 * Installs a default Swing uncaught exception handler that
	 * (unlike the default one) logs the error rather than writing to System.err. 
	 */
	public static void installUncaughtExceptionLogger() {
		// Each call replaces the previous handler, both the JVM-wide default and the one
		// SwingUncaughtExceptionHandler forwards to.
		exceptionHandler = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
                LOGGER.error("Thread ["+t.getName()+"] failed with error: ", e);
            }
        };
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		// The sun.awt.exception.handler property names a class, not an instance. That class must
		// keep a public no-argument constructor and a public handle(Throwable) method. It reaches
		// the handler through the static field set just above, so the field must be assigned
		// before the property.
		System.setProperty("sun.awt.exception.handler", SwingUncaughtExceptionHandler.class.getName());
	}

	/**
	 * A variant of installUncaughtExceptionLogger which tries to report
	 * uncaught exceptions out to the user in a dialog box as well as logging them.
	 */
	public static void installUncaughtExceptionLogger(final Window dialogParentWindow) {
		// Checked here rather than when an exception arrives, because a null parent would
		// otherwise surface only inside the handler.
		if (dialogParentWindow==null) throw new NullPointerException("installUncaughtExceptionLogger(dialogParentWindow=null)");
		exceptionHandler = new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
                LOGGER.error("Thread ["+t.getName()+"] failed with error: ", e);
                
                // show the error to the user, who may choose to exit the application
                reportInternalError(dialogParentWindow, t, e);
            }
        };
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		System.setProperty("sun.awt.exception.handler", SwingUncaughtExceptionHandler.class.getName());
	}
	
	/** Installed via the sun.awt.exception.handler system property; forwards to the current exception handler. */
	public static class SwingUncaughtExceptionHandler {
	    public void handle(Throwable e) {
	    	// The volatile field is read once into a local, so a concurrent reinstall cannot swap
	    	// the handler between the null check and the call.
	    	Thread.UncaughtExceptionHandler theExceptionHandler = exceptionHandler;
	    	if (theExceptionHandler==null) // not possible unless misconfigured
	    		throw new RuntimeException("Exception handler configured incorrectly", e);
	    	theExceptionHandler.uncaughtException(Thread.currentThread(), e);
	    }}

	/** 
	 * For an internal error like OutOfMemoryError, attempt to popup a dialog box to tell the 
	 * user what has happened. If the user confirms the dialog, the program exits.
	 * If such a dialog is already displayed, the error is only logged.
	 */
	public static void reportInternalError(final Window dialogParentWindow, Throwable t) {
		reportInternalError(dialogParentWindow, java.lang.Thread.currentThread(), t);
	}

	/** Can be called from other thread */
	private static void reportInternalError(final Window dialogParentWindow, final Thread thread, final Throwable t) {
		LOGGER.debug("SwingUtils.reportInternalError(): "+t.getMessage());

		try {
			// compareAndSet lets only one caller at a time own the dialog; any other error
			// arriving while it is up, from any thread, is only logged. The flag is cleared in the
			// runnable's finally block, not here.
			if (!reportFatalErrorDialogDisplayed.compareAndSet(false, true)) {
				LOGGER.warn("SwingUtils.reportInternalError(): not warning about exception because dialog is already displayed (" + t.getMessage() + ")");
				return;
			}

			// the dialog is shown on the event dispatch thread
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						MessageDialog messageDialog = new MessageDialog(Resources.getCommonResources());

						if (messageDialog.showOKCancelDialog(dialogParentWindow, MessageDialog.Icons.ERROR, true, "swing.SwingUtils.reportInternalErrorDialog", t, thread.getName())) { 				
							LOGGER.info("SwingUtils.reportInternalError(): user chose to terminate the application now");
							System.exit(1);
						}
					} finally {
						// Clearing the flag only after the dialog closes lets a later error show a
						// new dialog. Clearing it earlier would allow stacked dialogs.
						reportFatalErrorDialogDisplayed.set(false);
					}
				}};

			// Off the event dispatch thread the dialog is queued with invokeLater, so this method
			// returns before the user answers. On the dispatch thread it runs inline and blocks
			// until the dialog closes.
			if (!SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeLater(runnable);
			else runnable.run();
		} catch (Throwable t2) {
			// Any failure while setting up the report, even an error such as OutOfMemoryError,
			// ends the process with status 2. Status 1 above means the user chose to exit.
			LOGGER.fatal("SwingUtils.reportInternalError(): Caught exception trying to report fatal error - will now exit immediately: ", t2);
			System.exit(2);
		}

	}
	private static final java.util.concurrent.atomic.AtomicBoolean reportFatalErrorDialogDisplayed = new java.util.concurrent.atomic.AtomicBoolean(false);

	/**
	 * A single shared instance holds no state, so it can be added to any number of components.
	 */
	private static final ActionListener focusNextOnEnterListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
	};

	/** Returns an action listener which can be added to a control so that pressing enter moves the focus on
	 * to the next component. Eg
	 * <pre>
	 *     jTextArea1.addActionListener(SwingUtils.getFocusNextOnEnterListener());
	 * </pre>
	 */
	public static ActionListener getFocusNextOnEnterListener() {
		return focusNextOnEnterListener;
	};

	/** Returns an action listener which can be added to a control so that pressing enter
	 * causes a button click (unless it's disabled). Not for use with multiline text
	 * areas etc, which intentionally have line returns. Eg
	 * @param buttonToClick
	 * <pre>
	 *     jTextField1.addActionListener(SwingUtils.getClickButtonOnEnterListener(myOKButton));
	 * </pre>
	 */
	public static ActionListener getClickButtonOnEnterListener(final JButton buttonToClick) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// doClick runs the button's listeners synchronously and shows the pressed state
				// briefly.
				if (buttonToClick.isEnabled()) buttonToClick.doClick(); 
			}};
	}

	/** Adds a focus-next-on-enter listener to each of the specified components
	 * @see #getFocusNextOnEnterListener()
	 */
	public static void addFocusNextOnEnterListeners(JTextField... components) {
		for (JTextField c:components) c.addActionListener(getFocusNextOnEnterListener());
	}

	/** Causes a particular component to be given the focus when the window is shown
	 * and the first time it is activated. */
	public static void setInitiallyFocusedComponent(Component component, Window window) {
		FocusComponentOnActivateListener listener = new FocusComponentOnActivateListener(component);
		window.addComponentListener(listener);
		window.addWindowListener(listener);
	}
	
	private static class FocusComponentOnActivateListener extends WindowAdapter implements ComponentListener {
		Component c;
		FocusComponentOnActivateListener(Component c) {
			this.c=c;
		}
		// whether the window has been activated since it was last hidden
		boolean windowHasBeenActivated = false; 
		
		public void windowActivated(WindowEvent e) {
			if (!windowHasBeenActivated && c.isEnabled()) c.requestFocusInWindow();
			windowHasBeenActivated=true;
		}
		
		/**
		 * Focus is requested on every show, not just the first. Only activation is limited to once
		 * per showing.
		 */
		public void componentShown(ComponentEvent e) {
			if (c.isEnabled()) c.requestFocusInWindow();
		}

		public void componentResized(ComponentEvent e) { }
		public void componentMoved(ComponentEvent e) { }
		public void componentHidden(ComponentEvent e) {
			windowHasBeenActivated = false;
		}
	}

	/** Some components (notably JFormattedTextField) de-activate some of these settings.
	 * Note that you may need to do this in addition to JFormattedTextField's screwing around 
	 * with them: sometimes it needs to be done after calling 
	 * (e.g. components created referenced by setComponent() in a FormBuilder after 
	 * FormBuilder.build() is called).  */
	public static void restoreStandardFocusTraversalKeys(JComponent c) {
		java.util.Set<KeyStroke> forwardTraversalKeys = new java.util.HashSet<KeyStroke>(); 
		forwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)); 
		// Modifier 2 is CTRL_MASK, so Tab and Ctrl+Tab move forward. Below, 1 is SHIFT_MASK and 3
		// is Shift+Ctrl, and both move backward.
		forwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 2)); 
		c.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardTraversalKeys);

		java.util.Set<KeyStroke> backwardTraversalKeys = new java.util.HashSet<KeyStroke>(); 
		backwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 1)); 
		backwardTraversalKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 3)); 
		c.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardTraversalKeys);		
	}

	/**
	 * Accepts a single dropped file, whose path becomes the text, or a non-blank dropped string,
	 * which is trimmed. With replaceExisting false the text is appended after a space.
	 */
	public static void addFileDropTargetSupport(final JTextComponent c, final boolean replaceExisting) {
		new java.awt.dnd.DropTarget(c, java.awt.dnd.DnDConstants.ACTION_COPY_OR_MOVE, new java.awt.dnd.DropTargetListener() {
			public void dropActionChanged(DropTargetDragEvent dtde) { }
			public void dragOver(DropTargetDragEvent dtde) { }
			public void dragExit(DropTargetEvent dte) {  }

			public void dragEnter(DropTargetDragEvent dtde) {
				if (LOGGER.debugEnabled()) LOGGER.debug("SwingUtils.addDropTargetSupport.dragEnter(): started drag: action="+dtde.getDropAction()+", flavors="+dtde.getCurrentDataFlavorsAsList()+", source="+dtde.getSource());

				boolean accept = false;

				if (dtde.getTransferable().isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
					try {
						Object transferData = dtde.getTransferable().getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
						// A drag is accepted only for exactly one file, and only while the
						// component is enabled and editable. Strings are not checked here but are
						// handled in drop.
						if (((List<?>) transferData).size() == 1) {
							LOGGER.debug("SwingUtils.addDropTargetSupport.dragEnter(): accepting drag");
							accept = true;
						}
					} catch (Exception e) { // ignore
						accept = false;
					}
				}
				if (!c.isEnabled() || !c.isEditable()) accept=false;

				if (accept) dtde.acceptDrag(DnDConstants.ACTION_COPY);
				else {
					LOGGER.info("SwingUtils.addDropTargetSupport.dragEnter(): rejecting drag");
					dtde.rejectDrag();
				}
			}

			public void drop(DropTargetDropEvent dtde) {
				try {
					String newText = null;
					if (dtde.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)) {
						// acceptDrop must come before getTransferData. Some platforms only deliver
						// the data once the drop has been accepted.
						dtde.acceptDrop(DnDConstants.ACTION_COPY);

						List<?> objectList = (List<?>) dtde.getTransferable().getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor);
						if (objectList.size() != 1) throw new IOException("List has wrong number of entries");
						newText = ((File) objectList.get(0)).getPath();
					} else if (dtde.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.stringFlavor)) {
						dtde.acceptDrop(DnDConstants.ACTION_COPY);

						String text = (String) dtde.getTransferable().getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor);
						if (text == null || text.trim().length() == 0) throw new IOException("String is empty or null");
						newText = text.trim(); 
					}

					final String newTextFinal = newText;
					if (newText != null) {
						// The text is changed later on the event dispatch thread, and
						// enabled/editable are checked again at that point, since they may have
						// changed since the drag began.
						SwingUtilities.invokeLater(new Runnable() { public void run() {
							if (!c.isEnabled() || !c.isEditable()) return;
							if (replaceExisting) c.setText(newTextFinal);
							else c.setText(c.getText() + " " + newTextFinal);
						}});
					}

					// A drop with neither supported flavor still completes successfully, without
					// changing the text.
					dtde.getDropTargetContext().dropComplete(true);			
				} catch (java.io.IOException e) {
					LOGGER.warn("SwingUtils.addDropTargetSupport.drop(): got IOException: "+e);
					// Wrong file counts, blank strings and unreadable flavors all end here: the
					// drop is rejected and the user hears a beep.
					dtde.rejectDrop();
					Toolkit.getDefaultToolkit().beep();
				} catch (UnsupportedFlavorException e) {
					LOGGER.warn("SwingUtils.addDropTargetSupport.drop(): got IOException: "+e);
					dtde.rejectDrop();
					Toolkit.getDefaultToolkit().beep();
				}
			}
		});
	}

	/**
	 * Create a dimension in DLUs -- pass to
	 * setPreferredSize or setMaximumSize etc.
	 * Handy for specifying several widths and heights all
	 * in the same units. Usage example:
	 * 
	 * <pre>
	 * jButton.setMaximumSize(SwingUtils.createDluDimension(jButton,495,56));
	 * </pre>
	 */
	public static Dimension createDluDimension(Component component, int dluWidth, int dluHeight) {
		// The conversion depends on the component's font, so the same DLU values give different
		// pixel sizes on different components.
		return new Dimension(
				Sizes.dialogUnitXAsPixel(dluWidth, component),
				Sizes.dialogUnitYAsPixel(dluHeight, component));
	}

	/**
	 * Returns a scaled instance of this ImageIcon.
	 * This method saves you the hassle of accessing the internal Image
	 * to create a new one.
	 * 
	 * If either newWidth or newHeight is negative then the scaling will preserve the
	 * aspect ratio of the image -- otherwise the image will be distorted if necessary
	 * to have the new width and height specified.
	 * 
	 * @param iIcon the icon to scale
	 * @param newWidth the new width in points of the icon.
	 * @param newHeight the new height in points of the icon.
	 * @param imageHint an integer constant, the scaling hint defined in java.awt.Image
	 * 
	 * @return a new ImageIcon with its width and height, or null if iIcon is null
	 */
	public static ImageIcon getScaledImageIcon(ImageIcon iIcon, int newWidth, int newHeight, int imageHint) {
		if (iIcon == null) return null;
		// getScaledInstance may scale lazily, so the returned icon can report its size only after
		// the image has loaded.
		Image scaledImage = iIcon.getImage().getScaledInstance(newWidth, newHeight, imageHint);
		return new ImageIcon(scaledImage);
	}

	/**
	 * Expand (or collapse) all the nodes in the tree.
	 * 
	 * @param tree the tree to process
	 * @param expand true if we want to expand, false if we want to collapse.
	 */
	public static void expandAllTreeNodes(JTree tree, boolean expand) {
		TreeNode root = (TreeNode)tree.getModel().getRoot();

		// Traverse tree from root
		expandAllTreeNodes(tree, new TreePath(root), expand);
	}
	
	/**
	 * Children are visited before their parent, so collapsing works from the leaves upward. The
	 * recursion depth equals the tree depth. Expanding a path also expands its ancestors.
	 */
	private static void expandAllTreeNodes(JTree tree, TreePath parent, boolean expand) {
		// Traverse children
		TreeNode node = (TreeNode)parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration<?> e=node.children(); e.hasMoreElements(); ) {
				TreeNode n = (TreeNode)e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAllTreeNodes(tree, path, expand);
			}
		}

		// Expansion or collapse is done bottom-up
		if (expand) {
			tree.expandPath(parent);
		} else {
			tree.collapsePath(parent);
		}
	}

}
