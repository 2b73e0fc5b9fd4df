/*
 * Checks that VGridLayout, given zero rows and two columns, works out the row count from the
 * number of components and fills each column top to bottom before starting the next.
 */
package com.raldemex.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.awt.Rectangle;

import org.junit.jupiter.api.Test;

class VGridLayoutTest {

	@Test
	void fillsColumnsTopToBottomWithRowsFromCount() {
		Container parent = new Container();
		parent.setLayout(new VGridLayout(0, 2));
		for (int i = 0; i < 5; i++) parent.add(new Container());
		// The 200 by 300 area split into 2 columns and 3 rows gives cells 100 wide (200 / 2) and
		// 100 tall (300 / 3), and the expected bounds leave no gap between cells.
		parent.setSize(200, 300);
		parent.doLayout();
		// 5 items in 2 columns: 3 rows, filled down the first column first
		assertEquals(new Rectangle(0, 0, 100, 100), parent.getComponent(0).getBounds());
		assertEquals(new Rectangle(0, 100, 100, 100), parent.getComponent(1).getBounds());
		assertEquals(new Rectangle(0, 200, 100, 100), parent.getComponent(2).getBounds());
		assertEquals(new Rectangle(100, 0, 100, 100), parent.getComponent(3).getBounds());
		assertEquals(new Rectangle(100, 100, 100, 100), parent.getComponent(4).getBounds());
	}
}
