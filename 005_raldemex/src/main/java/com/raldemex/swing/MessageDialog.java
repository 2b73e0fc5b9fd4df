package com.raldemex.swing;

import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;
import com.raldemex.util.Resources;

import java.awt.Component;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Allows modal message dialogs to be shown for typical user interactions such as warning of errors. It is based on the long-standing JOptionPane but improves upon it by:
 * <ul>
 * <li>Integrating with a custom {@link Resources} object to avoid the need to hardcode strings in the code.
 * <li>Removing the need for programmers to provide the message title, which is automatically extracted from the resources.
 * <li>Presenting a dialog which knows how big to make itself (for example providing nicely sized word-wrapped strings)
 * <li>Allowing message arguments to be added to handle non-static strings more gracefully (unfortunately JOptionPane pushes this too up to the calling code).
 * <li>Exposing all requests through a central, typed class, whereas JOptionPane has complex signatures which are very error-prone without IDE support.
 * </ul>
 * <p>When setting out the following examples, please assume the presence of a {@link Resources} instance called "myResources" and a {@link Window} called "myWindow".
 * <b>Warning dialog</b>
 * <p>A warning dialog requires at a minimum a message key which refers to a title (followed by ".title" from the resources) and a message (followed by ".message" from the resources).
 * <p>You can pass around additional parameters expected in the message by appending them after the "myMessageKey" argument. See the {@link Resources} object and format of strings for details.
 * <p>
 * A simple usage is<br>
 * <code>new MessageDialog(myResources).showMessageDialog(myWindow, MessageDialog.Icons.WARNING, "myMessageKey");</code>
 * <p>
 * The myMessageKey resources might look like: <br>myMessageKey.title = A warning
 * <br>myMessageKey.message = A bad thing happened
 *
 * <b>OK/Cancel dialog</b>
 * <p>An OK/Cancel dialog is a useful way to get confirmation of something and (if so) permission to continue.
 * It requires a default result for if the user clicks the 'X' to close the dialog.
 * <p>
 * <code>
 * {@code
 * boolean userSaidOK = new MessageDialog(myResources)
 * .showOKCancelDialog(myWindow, MessageDialog.Icons.WARNING, false, "myMessageKey");
 * if (userSaidOK) {
 * // carry on
 * } else {
 * // get outta here
 * }
 * }
 * </code>
 * <p>The myMessageKey resources might look like: <br>myMessageKey.title = A warning
 * <br>myMessageKey.message = A bad thing happened. Is it okay to do X?
 * <p>
 * 
 * <b>Error dialog</b>
 * <p>When errors occur it is sometimes useful to display exception text on a dialog. The MessageDialog performs some basic exception formatting, notably for CompoundRuntimeException and InvocationTargetException.
 * <p>See the {@link #exceptionToString} method for details.
 * <p> 
 * The myMessageKey resources would typically contain something like: <br>myMessageKey.title = An error
 * <br>myMessageKey.message = A run-time exception occurred: {0}
 * <p>
 * <code>
 * {@code
 * try{
 *  // do stuff that might except
 * } catch (Throwable e) {
 *  new MessageDialog(myResources)
 *  .showMessageDialog(myWindow, MessageDialog.Icons.ERROR, "myMessageKey", e);
 * }
 * }
 * </code>
 *
 */
public class MessageDialog {
	
	/**
	 * Types of Icons available.
	 * 
	 */
	public enum Icons {
		ERROR, INFORMATION, WARNING, QUESTION, NONE;
	}
	
	/**
	 * Options for a Yes/No/Cancel  dialog,
	 * 
	 */
	public enum YesNoCancelOptions {
		YES, NO, CANCEL;
	}
	
	/**
	 * Shared by every instance; exceptionToString is static and logs through it too.
	 */
	private static final Logger logger = Logger.getLogger(MessageDialog.class);

	protected Resources resources;
	
	/** 
	 * @param resources      Used to extract postfixed resources (for example please see the class comments)
	 * <p>
	 * You should not normally need to provide other resources to use this class.
	 */
	public MessageDialog(Resources resources) {
		// Rejected at construction so that every dialog lookup of ".message" and ".title" can
		// dereference resources without a check.
		if (resources == null) {
			throw new IllegalArgumentException("MessageDialog cannot be created with a null resources object");
		}
		this.resources = resources;
	}
	
	/**
	 * Button captions come from the installed look and feel and are read once at class load, so a
	 * later change of look and feel or locale does not update them.
	 */
	private static final String OK_OPTION_MESSAGE = UIManager.getString("OptionPane.okButtonText");
	private static final String CANCEL_OPTION_MESSAGE = UIManager.getString("OptionPane.cancelButtonText");
	private static final String YES_OPTION_MESSAGE = UIManager.getString("OptionPane.yesButtonText");
	private static final String NO_OPTION_MESSAGE = UIManager.getString("OptionPane.noButtonText");
	
	/**
	 * Show a modal OK/Cancel Dialog on the given parent.
	 * @param parent         The parent on which to display the message dialog (must not be null).
	 * @param icon           The icon to place on the dialog.
	 * @param defaultOkay    The default return is okay (true) or not?
	 * @param messageKey     The key for the resource, the title and message resources are expected to be postfixed '.title' and '.message'
	 * @param messageArguments  See {@link Resources#getString(String, Object...)} for details
	 * @return               True if the dialog was closed with okay, false if cancel or closed using the X
	 */
	public boolean showOKCancelDialog(Component parent, Icons icon, boolean defaultOkay,  String  messageKey, Object... messageArguments) {
		// The button captions double as the option values, so the default must be one of the same
		// String objects passed in the options array.
		return showDialog(parent, JOptionPane.OK_CANCEL_OPTION, 
				new String[] {OK_OPTION_MESSAGE, CANCEL_OPTION_MESSAGE},
				defaultOkay ? OK_OPTION_MESSAGE : CANCEL_OPTION_MESSAGE,
				icon,
				messageKey, messageArguments) == JOptionPane.OK_OPTION;
	}
	
	/**
	 * Show a modal Yes/No Dialog on the given parent.
	 * @param parent         The parent on which to display the message dialog (must not be null).
	 * @param icon           The icon to place on the dialog.
	 * @param defaultYes     The default return is yes (true) or not?
	 * @param messageKey     The key for the resource, the title and message resources are expected to be postfixed '.title' and '.message'
	 * @param messageArguments  See {@link Resources#getString(String, Object...)} for details
	 * @return               True if the dialog was closed with yes, false if no or closed using the X
	 */
	public boolean showYesNoDialog(Component parent, Icons icon, boolean defaultYes,  String  messageKey, Object... messageArguments) {
		// Closing with the X returns CLOSED_OPTION, which is not YES_OPTION, so it yields false
		// whatever defaultYes says.
		return showDialog(parent, JOptionPane.YES_NO_OPTION, 
				new String[] {YES_OPTION_MESSAGE, NO_OPTION_MESSAGE},
				defaultYes ? YES_OPTION_MESSAGE : NO_OPTION_MESSAGE,
				icon,
				messageKey, messageArguments) == JOptionPane.YES_OPTION;
	}
	
	
	/**
	 * Show a modal Yes/No/Cancel Dialog on the given parent.
	 * 
	 * @param parent               The parent on which to display the message dialog (must not be null).
	 * @param icon                 The icon to place on the dialog.
	 * @param defaultOption        Which of yes/no/cancel is the default?
	 * @param messageKey           The key for the resource, the title and message resources are expected to be postfixed '.title' and '.message'
	 * @param messageArguments     See {@link Resources#getString(String, Object...)} for details
	 * @return                     The option chosen.
	 */
	public YesNoCancelOptions showYesNoCancelDialog(Component parent, Icons icon, YesNoCancelOptions defaultOption,
			String messageKey, Object... messageArguments) {
		String defaultOptionString;
		// A null defaultOption throws NullPointerException here, before any dialog is shown.
		switch (defaultOption) {
		case YES : 
			defaultOptionString = YES_OPTION_MESSAGE;
			break;
		case NO : 
			defaultOptionString = NO_OPTION_MESSAGE;
			break;
		// Any value other than YES or NO, which today is only CANCEL, makes Cancel the default
		// button.
		default :
			defaultOptionString = CANCEL_OPTION_MESSAGE; 
			break;
		}
		
		int result = showDialog(parent, JOptionPane.YES_NO_CANCEL_OPTION, 
				new String[] {YES_OPTION_MESSAGE, NO_OPTION_MESSAGE, CANCEL_OPTION_MESSAGE},
				defaultOptionString,
				icon,
				messageKey, messageArguments);
		
		// JOptionPane returns the index of the chosen button: 0 for Yes, 1 for No, 2 for Cancel.
		// Closing with the X gives CLOSED_OPTION, which falls to the default and reads as CANCEL.
		switch (result) {
		case JOptionPane.YES_OPTION : 
			return YesNoCancelOptions.YES;
		case JOptionPane.NO_OPTION : 
			return YesNoCancelOptions.NO;
		default :
			return YesNoCancelOptions.CANCEL;
		}
	}
	
	/**
	 * Shows a modal message dialog with just an OK button (useful for errors, exceptions and general infomation).
	 * 
	 * @param parent            The parent on which to display the message dialog (must not be null).
	 * @param icon              The icon to place on the dialog.
	 * @param messageKey	   	The key for the resource, the title and message resources are expected to be postfixed '.title' and '.message'
	 * @param messageArguments  See {@link Resources#getString(String, Object...)} for details
	 */
	public void showMessageDialog(Component parent, Icons icon, String messageKey, Object... messageArguments) {
		// The dialog type is ignored once an explicit options array is given, so the single OK
		// button is all the user sees. There is no default button.
		showDialog(parent, JOptionPane.YES_NO_OPTION, 
				new String[] {OK_OPTION_MESSAGE},
				null,
				icon,
				messageKey, messageArguments);
	}
	
	/**
	 * Extract a useful human-readable string from an exception. This handles the following cases:
	 * <ul>
	 * <li> CompoundRuntimeException:  we return the root cause instead.
	 * <li> InvocationTargetException:  we return the wrapped exception.
	 * <li> Exceptions with no message:  we return the class.
	 * <li> Exceptions with a message that ends in '.' or '!': we remove that.
	 * </ul> 
	 * 
	 * @param sourceException  The exception to translate.
	 * @return                 A string. Never null.
	 */
	protected static String exceptionToString(Throwable sourceException) {
		// sourceException must not be null. Only the top stack frame is logged at info level when
		// there is one; the full trace goes to debug.
		logger.info("MessageDialog.exceptionToString: processing exception of type " + sourceException.getClass() + 
				" with message \"" + sourceException.getMessage() + 
				(sourceException.getStackTrace().length > 0 ? " at: "+sourceException.getStackTrace()[0].toString() : "")
		);
		logger.debug("MessageDialog.exceptionToString: processing exception ", sourceException);
		
		Throwable exception = sourceException;
		
		// Unwrapping runs in this order, compound first and then invocation target, and only one
		// level of each. A compound whose root cause is itself an InvocationTargetException is
		// therefore unwrapped twice.
		if (exception instanceof CompoundRuntimeException && ((CompoundRuntimeException)exception).getRootCause() != null) {
			exception = ((CompoundRuntimeException) exception).getRootCause();
		}
		
		if (exception instanceof InvocationTargetException && ((InvocationTargetException) exception).getCause() != null) {
			exception = ((InvocationTargetException) exception).getCause();
		}
		
		String result = exception.getLocalizedMessage();
		// Falls back to the plain message when the localized one is null or empty.
		if (result == null || result.length() == 0) result = exception.getMessage();
		if (result != null) result = result.trim();
		// Blank or missing messages show the class name, so the result is never null or empty. For
		// example, new NullPointerException() gives "java.lang.NullPointerException".
		if (result == null || result.length() == 0) result = exception.getClass().getName();
		
		// Only one trailing character is removed, so that the text can sit inside a sentence that
		// supplies its own punctuation. "Failed!!" becomes "Failed!".
		if (result.endsWith(".") || result.endsWith("!")) {
			result = result.substring(0, result.length() -1);
		}
			
		return result;
	}
	
	/**
	 * Shows a message dialog of the given type.
	 * 
	 * @param parent            The parent on which to display the message dialog (must not be null).
	 * @param dialogType        The type of 'JOptionPane style' dialog to display.
	 * @param options           The list of options to display, for example pass just OK_OPTION_MESSAGE for a single-button dialog.
	 * @param defaultOption		The default chosen option
	 * @param icon              The icon to place on the dialog.
	 * @param messageKey	   	The key for the resource, the title and message resources are expected to be postfixed '.title' and '.message'
	 * @param messageArguments  See {@link Resources#getString(String, Object...)} for details
	 * @return               	The result.
	 */
	protected int showDialog(Component parent, int dialogType, String[] options, String defaultOption, Icons icon, String messageKey, Object... messageArguments) {

		// Check the parent! Not allowed to be null.
		if (parent == null) {
		    // Thrown here on purpose, because JOptionPane would otherwise accept a null parent and
		    // show an ownerless dialog.
		    throw new NullPointerException("Attempting to display dialog with parent window set to null (" + messageKey + ")");
        }
		else if (!(parent instanceof Window)) {
			// We need a Window or we can't move/centre the dialog:
			Component maybeParent = SwingUtilities.getAncestorOfClass(Window.class, parent);
			// Components not yet added to a window have no Window ancestor. The dialog is still
			// shown, but with the component itself as the parent.
			if (maybeParent == null) {
				logger.warn("MessageDialog.showDialog: can't find parent window for component: " + parent);				
			}
			else {
				parent = maybeParent;
			}
		}
		
		/* Check parameters for exceptions: */
		for (int count = 0; count < messageArguments.length; count ++) {
			if (messageArguments[count] instanceof Throwable) {
				messageArguments[count] = exceptionToString((Throwable) messageArguments[count]);
			}
		}
		
		// The message resource must exist, and whatever getString returns is trimmed, so it must
		// not be null.
		String message = resources.getString(messageKey+".message", messageArguments).trim();
		
		logger.info("MessageDialog.showDialog(): message is \"" + message + "\"");
		
		/* Create message component for dialog, using sizeTextAreaForScreen to dynamically size component based on text size: */
		@SuppressWarnings("deprecation")
		Component messageComponent;
		// parent can no longer be null at this point, so the MultilineLabel branch is the one that
		// runs.
		if (parent == null) {
			messageComponent = new JLabel(message);
		} else {
			messageComponent = SwingUtils.sizeTextAreaForScreen(new MultilineLabel(message), parent, true, 0, 0, 0, 0);
		}
		
		int messageIconType;
		// A null icon throws NullPointerException. NONE maps to a plain message with no icon.
		switch (icon) {
		case ERROR : messageIconType = JOptionPane.ERROR_MESSAGE; break;
		case INFORMATION : messageIconType = JOptionPane.INFORMATION_MESSAGE; break;
		case QUESTION : messageIconType = JOptionPane.QUESTION_MESSAGE; break;
		case WARNING : messageIconType = JOptionPane.WARNING_MESSAGE; break;
		default : messageIconType = JOptionPane.PLAIN_MESSAGE;
		}
		
		/* Show the dialog: */
		return JOptionPane.showOptionDialog(parent, 
				messageComponent,
				resources.getString(messageKey+".title", messageArguments),
				dialogType,
				messageIconType,
				null,
				options,
				defaultOption);
	}
}
