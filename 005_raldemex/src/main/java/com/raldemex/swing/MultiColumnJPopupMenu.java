package com.raldemex.swing;

import com.raldemex.awt.VGridLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * A JPopupMenu that uses multiple columns for its popup if necessary.
 * In other words, if the number of menu items would mean that they could be split into two columns 
 * and still fit on screen, then two columns are used.
 * 
 * If the menu items still don't fit, then three columns will be tried.
 * etc.
 */
@SuppressWarnings("serial")
public class MultiColumnJPopupMenu extends JPopupMenu
{
	/**
	 * The screen height is read once at class load, so later changes of screen size are not seen.
	 */
	private static final int SCREEN_HEIGHT = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();

	public MultiColumnJPopupMenu()
	{
		super();
	}
	
	public MultiColumnJPopupMenu(String s)
	{
		super(s);
	}
	
	public void setVisible(boolean b)
	{
		// see if we need to use the usual behaviour
		// or get slightly clever and do the multi column hackery
		if( b )
		{
			Dimension dim = this.getPreferredSize();
			// The layout is replaced only when the popup overflows the screen. It stays in place
			// for every later showing.
			if( dim.height > SCREEN_HEIGHT )
			{
				
				// Zero rows makes the column count decide the grid. For example, a height of 1800
				// on a 1000 screen gives 1 + 2 = 3 columns.
				this.setLayout(new VGridLayout(0, (dim.height/SCREEN_HEIGHT)+2));
				Color col = (Color)UIManager.get("MenuItem.background");
				if( col != null )
					this.setBackground(col);
			}
		}
		super.setVisible(b);
	}
}
