package com.raldemex.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A panel that paints an image behind a transparent foreground component.
 * The panel's preferred, minimum and maximum size is the size of the image.
 */
@SuppressWarnings("serial")
public class BackgroundImagePanel extends JPanel {

	/** The image painted behind the foreground */
	protected final ImageIcon image;

	protected BackgroundImagePanel(JComponent foreground, ImageIcon image) {
		super(new BorderLayout());
		this.image = image;
		// The icon's size is fixed once, at construction. Preferred, minimum and maximum all equal
		// it, so layouts neither stretch nor shrink the panel.
		Dimension size = new Dimension(image.getIconWidth(), image.getIconHeight());
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		// The foreground must not paint its own background, or it would cover the image.
		foreground.setOpaque(false);
		add(foreground, BorderLayout.CENTER);
	}

	/**
	 * Wraps the foreground in a panel that paints the image behind it. The foreground is made
	 * transparent and fills the panel, so children it places at absolute positions appear over
	 * the image.
	 * 
	 * @param foreground the component to show over the image
	 * @param image the background image, which also gives the panel's size
	 * @return the wrapping panel
	 */
	public static JPanel wrapInBackgroundImage(JComponent foreground, ImageIcon image) {
		return new BackgroundImagePanel(foreground, image);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// The superclass fills the background first. Drawing the image before this call would have
		// it painted over.
		super.paintComponent(g);
		// The image is drawn unscaled at the top left. Passing this panel as observer repaints it
		// as the image loads.
		g.drawImage(image.getImage(), 0, 0, this);
	}
}
