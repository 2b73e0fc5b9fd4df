package com.raldemex.swing;

import com.raldemex.util.Images;
import com.raldemex.util.Resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * The {@link AboutPanel} class is used to display a consistent "About" panel
 * for all Raldemex Java applications.
 *
 *
 */
public class AboutPanel extends JPanel {
	// these control the layout of contents in this AboutPanel
	private static final GridBagConstraints gbc = new GridBagConstraints();
	static {
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
	}

	/**
	 * The text copied to the clipboard when {@link #copyToClipboard()} is called.
	 */
	protected final String ALL_VERSION_INFO;

	/**
	 * Constructs a new {@link AboutPanel}.
	 *
	 * @param buildno The buildno Ex. rel/e10.2.3.x@208348
	 * @param raldemexProductName Name of the Raldemex product
	 * @param appVersionString (optional) A version string that specifies this
	 *                         particular instance of the product. Omit if the product
	 *                         version is sufficient.
	 */
	public AboutPanel(String buildno, String raldemexProductName, String appVersionString) {
		this(buildno, raldemexProductName, appVersionString, 
				 "Copyright (c) 2013-2021 Vendorco, Sampletown, Exampleland and/or Vendorco USA Inc., Othertown, Exampleland, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Vendorco.\n\nThe name Vendorco and all Vendorco product names are either trademarks or registered trademarks of Vendorco and/or Vendorco USA Inc. and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n\nDetailed information on trademarks and patents owned by Vendorco and/or its subsidiaries is located at http://vendorco.example/licenses.\n\nThis software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Vendorco Products / Copyright and Trademark Notices of Vendorco Products\". These documents are part of the product documentation, located at http://vendorco.example/licenses and/or in the root installation directory of the licensed product(s).");
	}	
	
	/**
	 * Constructs a new {@link AboutPanel}.
	 * 
	 * @param buildno The buildno Ex. rel/e10.2.3.x@208348
	 * @param raldemexProductName Name of the Raldemex product
	 * @param appVersionString (optional) A version string that specifies this
	 *                         particular instance of the product. Omit if the product
	 *                         version is sufficient.
	 * @param copyright (optional) A copyright string; null is treated as empty.
	 */
	private AboutPanel(String buildno, String raldemexProductName, String appVersionString, String copyright) {
		// arg sanity
		if (raldemexProductName == null || raldemexProductName.trim().length() == 0)
			throw new IllegalArgumentException("appName must be specified");
		raldemexProductName = raldemexProductName.trim(); // ditch blank whitespace

		if (buildno == null || buildno.trim().length() == 0)
			throw new IllegalArgumentException("buildNumber must be specified");

		// An app version equal to the build number would only repeat it, so it is dropped along
		// with null or blank values; only the blank check trims.
		if (appVersionString == null || appVersionString.trim().length() == 0 || buildno.equals(appVersionString))
			appVersionString = null;
		if (appVersionString != null)
			appVersionString = appVersionString.trim(); // ditch blank whitespace

		copyright = checkString(copyright);

		// The product name always gets the fixed version suffix, e.g. "Correlator" becomes
		// "Correlator 10.7".
		String appName = raldemexProductName + " " + "10.7";
		// The main version string displays product.
		
		// The info text displays: version (optional) \n build id: 234234 (library 234256) \n copyright
		String infoText = "";
		
		if (appVersionString != null) {
			infoText += appVersionString + "\n";
		}

		//library build number may already be inserted in constructor arg build number rather then as a suffix
		{
		// The library build id is appended unless the caller's build number is exactly that id,
		// e.g. "rel/e10.2.3.x@208348" becomes "rel/e10.2.3.x@208348 (library
		// rel/10.7.2.x@394180)".
		if(!"rel/10.7.2.x@394180".equals(buildno))
			buildno += " (library " + "rel/10.7.2.x@394180" +")";
		}

		infoText += "Build id: " + buildno + "\n\n"; // buildno
		infoText += copyright; // copyright
		
		
		// Full version info goes into the clipboard.
		ALL_VERSION_INFO = raldemexProductName + "\n" + infoText;

		// A null layout means children are placed only by their setBounds calls, so the
		// coordinates below must fit the 460x310 background image.
		JPanel foregroundPanel = new JPanel(null);
		setOpaque(false);

		// Wrapping and read-only settings live in updateUI so a look-and-feel change, which calls
		// updateUI again, does not reset them.
		JTextArea productNameArea = new JTextArea() {
			@Override
			public void updateUI() {
				// this is called by javax.swing when a theme change occurs,
				// so the text area settings are re-applied here.
				super.updateUI();
				setLineWrap(true);
				setWrapStyleWord(true);
				setEditable(false);
			}
		};

		productNameArea.setFont(new Font("Tahoma", Font.PLAIN, 20));
		productNameArea.setOpaque(false);
		productNameArea.setForeground(Color.BLACK);
		// Placed below the logo area of the background image; 60 pixels tall leaves room for a
		// wrapped second line at 20pt.
		productNameArea.setBounds(35, 135, 400, 60);
		productNameArea.setText(appName);

		foregroundPanel.add(productNameArea);

		JTextArea infoTextArea = new JTextArea() {
			@Override
			public void updateUI() {
				// this is called by javax.swing when a theme change occurs,
				// so the text area settings are re-applied here.
				super.updateUI();
				setLineWrap(true);
				setWrapStyleWord(true);
				setEditable(false);
			}
		};

		infoTextArea.setFont(new Font("Tahoma", Font.PLAIN, 9));
		infoTextArea.setOpaque(false);
		infoTextArea.setForeground(Color.DARK_GRAY);
		// Starts just under the product name; its 300 pixel height runs past the 310 pixel image,
		// so long text is cut off by the panel bounds.
		infoTextArea.setBounds(35, 200, 400, 300);
		infoTextArea.setText(infoText);

		foregroundPanel.add(infoTextArea);

		ImageIcon logoImageIcon = Resources.getCommonResources().getCommonIcon(Images.RALDEMEX_ABOUT_IMAGE_460x310);

		JPanel displayPanel = BackgroundImagePanel.wrapInBackgroundImage(foregroundPanel, logoImageIcon);

		// place bkg+components and exit
		setLayout(new GridBagLayout());
		// The shared constraints fill the whole cell, so the image panel grows with this panel.
		add(displayPanel, gbc);
	}

	/*
	 * Return a proper empty string if null.
	 */
	private String checkString(final String value) {
		// Null becomes "", otherwise the value is trimmed.
		return null==value?"":value.trim();
	}
	/**
	 * Copy all of the version info to the clipboard.
	 */
	public void copyToClipboard() {
		final Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		final Transferable transferableText = new StringSelection(ALL_VERSION_INFO);
		// No clipboard owner is passed, so no one is told when the contents are replaced.
		systemClipboard.setContents(transferableText, null);
	}
}
