package com.raldemex.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;

/**
 * A grid layout that fills the grid column by column, top to bottom, rather than row by row
 * as GridLayout does. As in GridLayout, a rows value of 0 means as many rows as needed for the
 * given number of columns: rows = ceil(count / cols).
 */
public class VGridLayout extends GridLayout {
	private static final long serialVersionUID = 1L;

	public VGridLayout(int rows, int cols) {
		super(rows, cols);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			int count = parent.getComponentCount();
			if (count == 0) return;
			int rows = getRows();
			int cols = getColumns();
			// As in GridLayout, a nonzero rows value wins and the columns are derived: 7
			// components with rows 3 give cols 3. With rows 0, cols must be nonzero.
			if (rows > 0) {
				cols = (count + rows - 1) / rows;
			} else {
				rows = (count + cols - 1) / cols;
			}
			Insets insets = parent.getInsets();
			int hgap = getHgap();
			int vgap = getVgap();
			// Integer division: leftover pixels stay empty at the right and the bottom.
			int w = (parent.getWidth() - (insets.left + insets.right) - (cols - 1) * hgap) / cols;
			int h = (parent.getHeight() - (insets.top + insets.bottom) - (rows - 1) * vgap) / rows;
			for (int i = 0; i < count; i++) {
				// Indices run down a column first: with rows 3, component 4 goes to column 1, row
				// 1.
				int col = i / rows;
				int row = i % rows;
				Component c = parent.getComponent(i);
				c.setBounds(insets.left + col * (w + hgap), insets.top + row * (h + vgap), w, h);
			}
		}
	}
}
