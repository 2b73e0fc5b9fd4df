package com.raldemex.swing;

import com.raldemex.util.Logger;
import com.raldemex.util.Resources;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * AbstractResourceAction provides a common implementation for reading icons, mnemonics 
 * and descriptive text from a {@link Resources} property
 * file. 
 */
public abstract class AbstractResourceAction  extends AbstractAction {

    private static final Logger logger = Logger.getLogger(AbstractResourceAction.class);

/** The key of this action in the resources object */
	protected final String actionKey;
	
	/** The resources object used by this action */
	protected final Resources resources;
	
	/** The parent window to use for dialogs and similar */
	protected Window parentWindow;
	
	/* Icon reference kept so it can be flushed in cleanup() */
	private ImageIcon icon;
	
	/**
	 * Creates a new ResourceAction object initialized to TRANSLATABLE strings loaded from the specified resources.
	 * <p>Resources read:</p>
	 * <ul>
	 * <li>actionKey.name (the mnemonic is taken from this)</li>
	 * <li>actionKey.tooltip</li>
	 * <li>actionKey.icon</li>
	 * <li>actionKey.accelerator</li>
	 * </ul>
	 */
	protected AbstractResourceAction(String actionKey, Resources resources, Window parentWindow) {
		this.actionKey = actionKey;
		this.resources = resources;
		this.parentWindow = parentWindow;

        String name = getResourceString("name"); //$NON-NLS-1$
		// The mnemonic indicator is removed for display; the mnemonic itself is read from the raw
		// name below.
		putValue(Action.NAME, SwingUtils.stripMnemonicIndicator(name));

		putValue(Action.SHORT_DESCRIPTION, resources.getStringWithDefault (actionKey + ".tooltip", null));		 //$NON-NLS-1$

		icon = resources.getIcon(actionKey + ".icon"); //$NON-NLS-1$
		// The blank icon stands for a missing icon, so in that case no small icon is set.
		if (icon != Resources.getBlank16x16Icon())
			putValue (Action.SMALL_ICON, icon);

		putValue(Action.MNEMONIC_KEY, new Integer (SwingUtils.getMnemonic(name)));

		// accelerators may be null and then we put a null value as the accelerator - this is ok 
		putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(resources.getStringWithDefault (actionKey + ".accelerator", null)));		 //$NON-NLS-1$
	}
	
	public void cleanup() {
		// Flushing frees the cached image data; dropping the window reference lets it be garbage
		// collected.
		if(icon!=null)icon.getImage().flush();
		parentWindow = null;
	}
	
	@Override
	public final void actionPerformed(ActionEvent e) {
	    assert SwingUtilities.isEventDispatchThread() : 
	        "Attempting to call action " + getClass() + " from a thread other than the Swing thread (" + Thread.currentThread().getName() + ")";
	    // Guards against re-entry, such as an action that calls itself through a delegated text
	    // action, while it is running.
	    if (actionPerformedExecuting) return;
        actionPerformedExecuting = true;
        try {
            // Prevents the action proceeding if it has been disabled since it was started
            // (ie like from another user action)
            if(!isEnabled()) return;
            doActionPerformed(e);
        } catch (Exception ex) {
            logger.error(getClass().getSimpleName() + ".actionPerformed(): Unhandled exception: ", ex);
            // Without a parent window no dialog can be shown, so the exception is rethrown to the
            // caller.
            if(parentWindow != null) {
                MessageDialog messageDialog = new MessageDialog(Resources.getCommonResources());
                messageDialog.showMessageDialog(parentWindow, MessageDialog.Icons.ERROR, "swing.AbstractResourceAction.internalErrorDialog", ex);
            } else {
                throw new RuntimeException(ex);
            }
        } finally {
            actionPerformedExecuting = false;
        }
	}
	
	/**
     * This method performs the action on behalf of actionPerformed() but has a
     * protection that prevents nested calls and actions that are implicitly
     * called into (like delegating to a TextAction of JTextComponent). Use this
     * instead of overriding actionPerformed().
     * 
     * @see Action#actionPerformed(ActionEvent)
     */
    protected abstract void doActionPerformed(ActionEvent event);
    private volatile boolean actionPerformedExecuting = false;

	/* Simplified method to read this action's resource strings */	
	public String getResourceString(final String keySuffix, final Object... params)
	{
		// Keys are "<actionKey>.<suffix>", e.g. "file.open.name".
		return resources.getString(actionKey + "." + keySuffix, params); //$NON-NLS-1$
	}

}
