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
 * A panel containing the Raldemex logo together with the product name, version,
 * build id and copyright notice.
 * 
 */
@SuppressWarnings("serial")
public class AboutPanel extends JPanel {

	/**
	 * Shared by every instance; it is only read after the static block runs, which is safe because
	 * add copies the constraints.
	 */
	private static final GridBagConstraints gbc = new GridBagConstraints();

	/**
	 * Product name, version, build id and copyright text to be copied to clipboard.
	 */
	protected final String ALL_VERSION_INFO;

	static {
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
	}

	/**
	 * Create an about panel.
	 * 
	 * @param buildId
	 *            A string identifying the specific build. This will normally be
	 *            the Raldemex previous build ID appended with a build specific
	 *            string.
	 * @param productName
	 *            Product name
	 * @param fullProductVersion
	 *            full product version.
	 * 
	 */
	public AboutPanel(String buildId, String productName, String fullProductVersion) {
		this(
				buildId,
				productName,
				fullProductVersion,
				"Copyright (c) 2013-2020 Example Vendor, Sampletown, and/or Example Vendor Americas Inc., Othertown, and/or its subsidiaries and/or its affiliates and/or their licensors. Use, reproduction, transfer, publication or disclosure is prohibited except as specifically provided for in your License Agreement with Example Vendor.\n\nThe name Example Vendor and all Example Vendor product names are either trademarks or registered trademarks of Example Vendor and/or Example Vendor Americas Inc. and/or its subsidiaries and/or its affiliates and/or their licensors. Other company and product names mentioned herein may be trademarks of their respective owners.\n\nDetailed information on trademarks and patents owned by Example Vendor and/or its subsidiaries is located at http://vendor.example/licenses.\n\nThis software may include portions of third-party products. For third-party copyright notices, license terms, additional rights or restrictions, please refer to \"License Texts, Copyright Notices and Disclaimers of Third Party Products\". For certain specific third-party license restrictions, please refer to section E of the Legal Notices available under \"License Terms and Conditions for Use of Example Vendor Products / Copyright and Trademark Notices of Example Vendor Products\". These documents are part of the product documentation, located at http://vendor.example/licenses and/or in the root installation directory of the licensed product(s)."
							);
	}

	/**
	 * Create an about panel.
	 * 
	 * @param buildId
	 *            A string identifying the specific build. This will normally be
	 *            the Raldemex previous build ID appended with a build specific
	 *            string.
	 * @param productName
	 *            Product name
	 * @param fullProductVersion
	 *            full product version.
	 * @param copyright a copyright attribution, or null
	 * 
	 */
	private AboutPanel(String buildId, String productName, String fullProductVersion, String copyright) {
		// Name and build id are required and throw IllegalArgumentException when null or blank;
		// the version is optional.
		if(productName==null || productName.trim().length()==0) {
			throw new IllegalArgumentException("appName must be specified");			
		}
		productName = productName.trim();
		
		if(buildId==null || buildId.trim().length()==0) {
			throw new IllegalArgumentException("buildNumber must be specified");			
		}
		
		// A blank version, or one equal to the build id, is dropped so the build id is not shown
		// twice; the version line is then omitted.
		if((fullProductVersion==null || fullProductVersion.trim().length()==0) || buildId.equals(fullProductVersion)) {
			 fullProductVersion=null;
		}
		if (fullProductVersion!=null) fullProductVersion = fullProductVersion.trim();
		copyright = checkString(copyright);
		String allproductName = productName + " " + "10.5";
		String allProductVersion = "";
		
		// build info
		if (fullProductVersion!= null) allProductVersion += fullProductVersion + "\n";
		// A build id that differs from the library build gets the library build appended, e.g. "x"
		// becomes "x (library rel/10.5.4.x@386484)"; a matching id is shown unchanged.
		if (!"rel/10.5.4.x@386484".equals(buildId)) buildId += " (library " + "rel/10.5.4.x@386484" + ")";
		allProductVersion += "Build id: " + buildId + "\n\n";
			
		// copyright notice
		allProductVersion +=copyright;
		ALL_VERSION_INFO = productName + "\n" + allProductVersion;

		// A null layout means children are placed only by the absolute bounds set below, sized to
		// fit the 460x310 background image.
		final JPanel foregroundPanel = new JPanel(null);
		setOpaque(false);
		
		final JTextArea productNamePane = new JTextArea() {
			// Wrapping and read-only state are reapplied after every look-and-feel change, since
			// updateUI runs on construction and on each UI switch.
			public void updateUI() {
				super.updateUI();
				setLineWrap(true);
				setWrapStyleWord(true);
				setEditable(false);
			}
        };
		productNamePane.setFont(new Font("Tahoma", Font.PLAIN, 20));
		productNamePane.setOpaque(false);
		productNamePane.setForeground(Color.BLACK);
		productNamePane.setBounds(35, 135, 400, 60);
		productNamePane.setText(allproductName);
		foregroundPanel.add(productNamePane);
		
		final JTextArea versionLabel = new JTextArea() {
			public void updateUI() {
				super.updateUI();
				setLineWrap(true);
				setWrapStyleWord(true);
				setEditable(false);
			}
        };
		versionLabel.setFont(new Font("Tahoma", Font.PLAIN, 9));
		versionLabel.setOpaque(false);
		versionLabel.setForeground(Color.DARK_GRAY);
		versionLabel.setBounds(35, 200, 400, 300);
		versionLabel.setText(allProductVersion);
		foregroundPanel.add(versionLabel);

		final ImageIcon logoImageIcon = Resources.getCommonResources().getCommonIcon(Images.RALDEMEX_ABOUT_IMAGE_460x310);

		JPanel displayPanel = BackgroundImagePanel.wrapInBackgroundImage(foregroundPanel, logoImageIcon);

		setLayout(new GridBagLayout());
		add(displayPanel, gbc);
	}

	/**
	 * Returns an empty string for null, otherwise the trimmed value.
	 */
	private String checkString(String s) {
		return null == s ? "" : s.trim();
	}
	
	/**
	 * Copies all version information to the clipboard as plain text.
	 */
	public void copyToClipboard() {
		Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();		
		Transferable transferableText = new StringSelection(ALL_VERSION_INFO);

		// No clipboard owner is registered, so the panel is not told when other content replaces
		// this text.
		systemClipboard.setContents(transferableText, null);
	}

}
