package com.raldemex.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * A panel that looks like a flat internal frame: a header with a gradient holding
 * an icon and title on the left and an optional tool bar on the right, above the content.
 */
@SuppressWarnings("serial")
public class SimpleInternalFrame extends JPanel {

	protected final JLabel titleLabel;

	/**
	 * @param icon the header icon, or null
	 * @param title the header title
	 * @param bar the tool bar shown at the right of the header, or null
	 * @param content the content shown below the header, or null
	 */
	public SimpleInternalFrame(Icon icon, String title, JToolBar bar, JComponent content) {
		super(new BorderLayout());
		// Falls back to gray when the look and feel defines no controlShadow.
		setBorder(BorderFactory.createLineBorder(UIManager.getColor("controlShadow") != null ? UIManager.getColor("controlShadow") : Color.GRAY));

		titleLabel = new JLabel(title, icon, JLabel.LEADING);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));

		// paintComponent fills the whole header itself, in place of the usual background fill.
		JPanel header = new JPanel(new BorderLayout()) {
			@Override
			protected void paintComponent(Graphics g) {
				// Read at every paint, so a look and feel change shows without rebuilding the
				// frame.
				Color base = UIManager.getColor("activeCaption");
				if (base == null) base = new Color(200, 210, 230);
				Graphics2D g2 = (Graphics2D) g;
				// Horizontal gradient: the caption colour at the left edge fades to the panel
				// background at the right edge.
				g2.setPaint(new GradientPaint(0, 0, base, getWidth(), 0, getBackground()));
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		header.add(titleLabel, BorderLayout.WEST);
		if (bar != null) {
			// The bar passed in is changed in place; it can no longer float and lets the gradient
			// show through.
			bar.setFloatable(false);
			bar.setOpaque(false);
			header.add(bar, BorderLayout.EAST);
		}
		add(header, BorderLayout.NORTH);
		if (content != null) add(content, BorderLayout.CENTER);
	}
}
