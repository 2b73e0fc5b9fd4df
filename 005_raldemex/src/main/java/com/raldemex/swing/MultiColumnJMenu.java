package com.raldemex.swing;

import com.raldemex.awt.VGridLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * A JMenu that uses multiple columns for its popup if necessary.
 * In other words, if the number of menu items would mean that they could be split into two columns 
 * and still fit on screen, then two columns are used.
 * 
 * If the menu items still don't fit, then three columns will be tried.
 * etc.
 */
public class MultiColumnJMenu extends JMenu
{
	/**
	 * The screen height is read once at class load, so a later change of resolution or a move to
	 * another monitor is not reflected.
	 */
	private static final int SCREEN_HEIGHT = (int)Toolkit.getDefaultToolkit().getScreenSize().getHeight();

	public MultiColumnJMenu()
	{
		super();
	}
	
	public MultiColumnJMenu(String text)
	{
		super(text);
	}
	
	public MultiColumnJMenu(String text, boolean tearOff)
	{
		super(text, tearOff);
	}
	
	public MultiColumnJMenu(Action a)
	{
		super(a);
	}
	
	public void setPopupMenuVisible(boolean b)
	{
		JPopupMenu c = getPopupMenu();
		// see if we need to use the usual behaviour
		// or get slightly clever and do the multi column hackery
		if( b )
		{
			Dimension dim = c.getPreferredSize();
			// The layout is switched only when the popup is taller than the screen. Once set, it
			// is never reverted even if items are later removed.
			if( dim.height > SCREEN_HEIGHT )
			{
				// Zero rows lets the number of columns drive the grid. There is one column per
				// full screen height plus two spare, so a 2500 px menu on a 1000 px screen gets 2
				// + 2 = 4 columns.
				c.setLayout(new VGridLayout(0, (dim.height/SCREEN_HEIGHT)+2));
				// The menu item background is copied onto the popup so that any gaps in the grid
				// match the items.
				Color col = (Color)UIManager.get("MenuItem.background");
				if( col != null )
					c.setBackground(col);
			}
		}
		super.setPopupMenuVisible(b);
	}
}
