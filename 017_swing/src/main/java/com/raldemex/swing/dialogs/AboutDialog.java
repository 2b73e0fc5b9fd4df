package com.raldemex.swing.dialogs;

import com.raldemex.swing.AboutPanel;
import com.raldemex.swing.SwingUtils;
import com.raldemex.util.Resources;
import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.factories.Borders;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
 * 
 * A modal about dialog showing an {@link AboutPanel} with buttons to copy the
 * version information to the clipboard and to close the dialog.
 * 
 */
public class AboutDialog extends JDialog
{

	private static final long serialVersionUID = 0L;

	protected static final Resources resources = Resources.getCommonResources ();

	private static final String RESOURCE_KEY="swing.AboutDialog";

	/**
	 * Create an dialog.
	 * 
	 * @param parentWindow
	 *            the owner for this dialog
	 * @param buildId
	 *            a string identifying the specific build. This will normally be
	 *            the Raldemex previous build ID appended with a build specific
	 *            string.
	 * @param productName
	 *            the appName of the product the about dialog is for
	 *            (displayed in message along with version info if
	 *            specified)
	 * @param fullProductVersion
	 *            full product version. If set to null product version info will not be
	 *            displayed.
	 */
	public AboutDialog(Dialog parentWindow, String buildId, String productName, String fullProductVersion)
	{
		// Modal to its owner, so showDialog blocks the caller until the dialog is disposed.
		super(parentWindow, true);
		init(buildId, productName, fullProductVersion);
	}

	/**
	 * Create an dialog.
	 * 
	 * @param parentWindow
	 *            the owner for this dialog
	 * @param buildId
	 *            a string identifying the specific build. This will normally be
	 *            the Raldemex previous build ID appended with a build specific
	 *            string.
	 * @param productName
	 *            the appName of the product the about dialog is for
	 *            (displayed in message along with version info if
	 *            specified)
	 * @param fullProductVersion
	 *            full product version. If set to null product version info will not be
	 *            displayed.
	 */
	public AboutDialog(	Frame parentWindow,
						String buildId,
						String productName,
						String fullProductVersion	)
	{
		super(parentWindow, true);
		init(buildId, productName, fullProductVersion);
	}

	protected void init(String buildId, String productName, String fullProductVersion)
	{
		setTitle(resources.getString(RESOURCE_KEY+".title"));
		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// A null name becomes empty here, but AboutPanel still rejects it as blank, so a name is
		// effectively required.
		if (productName == null) productName = "";
		final AboutPanel aboutPanel = new AboutPanel(
							buildId,
							productName,
							fullProductVersion	);
		
		 // Handle the "OK" button
	    JButton okButton = new JButton();

		// One action serves both the OK button and the ESC key, so both paths just dispose the
		// dialog.
		final AbstractAction okAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
		    {
		        dispose();
	        }
        };
	    SwingUtils.initializeOKButton(okButton, null);
	    okButton.addActionListener(okAction);
   
	    // Make ESC close the dialog
	    okButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelKeyPressed");
	    // The ESC binding uses WHEN_IN_FOCUSED_WINDOW, so it fires whichever component in the
	    // dialog has focus.
	    okButton.getActionMap().put("cancelKeyPressed",okAction);

	    // Enter triggers OK through the root pane default button.
	    getRootPane().setDefaultButton(okButton);
	    SwingUtils.setInitiallyFocusedComponent(okButton, this);
	    
	    
	    // Handle the "Copy" button
	    JButton copyButton = new JButton();
        SwingUtils.setTextAndMnemonic(Resources.getCommonResources().getString(RESOURCE_KEY+".copyButton.text"), copyButton);
        copyButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				aboutPanel.copyToClipboard();
			}
		});

        // The main panel

        JPanel panel = new JPanel(new GridBagLayout());
        // Dialog border insets pad the separator and button bar but not the about panel, so the
        // image reaches the dialog edges.
        Insets dialogInset = Borders.DIALOG_BORDER.getBorderInsets(this);
        panel.add(aboutPanel,       new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,           0, 0),                0, 0));
        // Weighty of 0 keeps the separator at its preferred height while the about panel takes any
        // extra space.
        panel.add(new JSeparator(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, dialogInset.bottom, 0),                0, 0));

        ButtonBarBuilder bbb = new ButtonBarBuilder();
        bbb.addFixed(copyButton);
        bbb.addGlue();
        bbb.addGridded(okButton);        

        panel.add(bbb.getPanel(), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, dialogInset.left, dialogInset.bottom, dialogInset.right), 0, 0));

		setContentPane(panel);

		// Packing after setting the content pane sizes the dialog to the fixed layout; with
		// resizing disabled this size stays.
		pack();
	}

	/**
	 * Show or hide the dialog
	 * 
	 * @param show
	 *            true if to be displayed, false if to be hidden
	 */
	public void setVisible(boolean show)
	{
		if (show)
		{
			// Centres on the owner each time the dialog is shown; a null owner centres on the
			// screen.
			setLocationRelativeTo(getOwner());
		}
		super.setVisible(show);
	}

	/**
	 * Show this dialog
	 * 
	 */
	public void showDialog()
	{
		setVisible(true);
	}

	public static void main(String[] args)
	{
		SwingUtils.setRaldemexLookAndFeel();
		
		JFrame jf = new JFrame("Test app");
		jf.setLocationRelativeTo(null);
		jf.setVisible(true);
					
			// With a modal dialog this call blocks until it is closed, so the frame is disposed
			// only afterwards.
			final AboutDialog aboutId = new AboutDialog(jf, "rel/10.5.4.x@386484", "Test", "TEST 10.5.4.1.386484");
			aboutId.showDialog();
		jf.dispose();
	}

}
