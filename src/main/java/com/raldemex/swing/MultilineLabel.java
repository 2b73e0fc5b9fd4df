package com.raldemex.swing;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.LookAndFeel;

/**
 * A read-only, word-wrapping text area that looks like a label, for texts
 * too long for a single line.
 */
@SuppressWarnings("serial")
public class MultilineLabel extends JTextArea {

	/**
	 * @param text the text to show
	 */
	public MultilineLabel(String text) {
		super(text);
	}

	/** Reapplies the label look after every look and feel change. */
	@Override
	public void updateUI() {
		// super.updateUI resets the text area look, so the label settings must come after it.
		super.updateUI();
		setLineWrap(true);
		setWrapStyleWord(true);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		// Without a highlighter the text cannot be shown as selected.
		setHighlighter(null);
		setBorder(BorderFactory.createEmptyBorder());
		// Takes colours and font from the current look and feel so the text matches plain labels.
		LookAndFeel.installColorsAndFont(this, "Label.background", "Label.foreground", "Label.font");
	}
}
