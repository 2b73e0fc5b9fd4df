package com.raldemex.swing.dialogs;

import com.raldemex.swing.AboutPanel;
import com.raldemex.swing.SwingUtils;
import com.raldemex.util.Resources;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Provide "about" dialog for product.
 */
public class AboutDialog extends JDialog {
	private static final long	serialVersionUID	= 0L;

	protected final static Resources resources = Resources.getCommonResources();
	private static final String	RESOURCE_KEY	= "swing.AboutDialog";

	/**
	 * @param parentDlg Parent dialog.
	 * @param buildNum  Application build (e.g. "96468")
	 * @param productName Display name of product
	 * @param productVersion version number (may be prefixed from product)
	 */
	public AboutDialog(final Dialog parentDlg, String buildNum, String productName, String productVersion) {
		// Modal: showDialog blocks until the dialog is disposed.
		super(parentDlg, true);
		init(buildNum, productName, productVersion);
	}

	/**
	 * @param parentDlg Parent frame.
	 * @param revision  Raldemex application revision (e.g. "96468", "$URL: ... $ @ ...")
	 * @param productName Display name of product
	 * @param productVersion version number (may be prefixed from product)
	 */
	public AboutDialog(final Frame parentDlg, String revision, String productName, String productVersion) {
		super(parentDlg, true);
		init(revision, productName, productVersion);
	}

	protected void init(String revision, String productName, String productVersion) {
		
		setTitle(resources.getString(RESOURCE_KEY + ".title"));
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Only the product name gets an empty-string default. Revision and version go to
		// AboutPanel unchanged.
		if (productName == null) productName = "";
		
		final AboutPanel aboutPanel = new AboutPanel(revision, productName, productVersion);
		
		JButton closeButton = new JButton();
		SwingUtils.initializeOKButton(closeButton, null);
		AbstractAction closeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				dispose();
			}
		};
		closeButton.addActionListener(closeAction);
		// Add "ESC" == "close" functionality.
		closeButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelKeyPressed");
		// Escape runs the same action object as clicking Close, so both dispose the dialog.
		closeButton.getActionMap().put("cancelKeyPressed", closeAction);

		// make the "close" button the default button for this dialog.
		// (N.B.: This must not be done if we do not close the dialog when clicked;
		// otherwise, the Enter key will always close the dialog, even when the user
		// is typing into another component inside the dialog.)
		getRootPane().setDefaultButton(closeButton);

		// Give close button initial focus.
		SwingUtils.setInitiallyFocusedComponent(closeButton, this);
		
		JButton copyButton = new JButton();
		SwingUtils.setTextAndMnemonic(Resources.getCommonResources().getString(RESOURCE_KEY+".copyButton.text"), copyButton);
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				aboutPanel.copyToClipboard();
			}
		});
		
		JPanel panel = new JPanel(new java.awt.GridBagLayout());
		// The panel has no border of its own. The standard dialog border's insets supply the
		// spacing below the separator and around the button bar.
		java.awt.Insets borderInsets = Borders.DIALOG_BORDER.getBorderInsets(this);
		
		panel.add(aboutPanel, new java.awt.GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, 
				new java.awt.Insets(0, 0, 0, 0), 0, 0));
		
		panel.add(new JSeparator(), new java.awt.GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 
				java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.BOTH, 
				new java.awt.Insets(0, 0, borderInsets.bottom, 0), 0, 0));
		

		ButtonBarBuilder b = new ButtonBarBuilder();
		b.addFixed(copyButton);
		// The glue pushes Close to the right edge and leaves Copy at the left.
		b.addGlue();
		b.addGridded(closeButton);
		
		panel.add(b.getPanel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
				java.awt.GridBagConstraints.NORTHEAST, java.awt.GridBagConstraints.HORIZONTAL, 
				new java.awt.Insets(0, borderInsets.left, borderInsets.bottom, borderInsets.right), 0, 0));

		setContentPane(panel);
		pack();
	}

	/**
	 * Setting the visibility also sets the dialog position relative to the parent.
	 * @param b True to show the dialog
	 */
	public void setVisible(boolean b) {
		// Re-centred on every show, so the dialog follows the owner if it has moved.
		if (b)
			setLocationRelativeTo(getOwner());
		super.setVisible(b);
	}

	/** 
	 * Display the dialog and run the modal event loop. When this method returns, the dialog has
	 * been closed. To reuse the dialog, call this method again. */
	public void showDialog() {
		setVisible(true);
	}


	/**
	 * Manual check that shows the dialog over an empty frame.
	 */
	public static void main(String[] args) {
		SwingUtils.setRaldemexLookAndFeel();
		
		JFrame owner = new JFrame("Test app");
		owner.setLocationRelativeTo(null);
		owner.setVisible(true);
		
		AboutDialog one = new AboutDialog(owner, "rel/10.7.2.x@394180", "Test", "TEST 10.7.2.2.394180");
		one.showDialog();
		
		// Disposed after the modal dialog returns, so no window stays open.
		owner.dispose();
	}

}
