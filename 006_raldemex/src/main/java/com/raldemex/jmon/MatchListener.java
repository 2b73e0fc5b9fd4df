package com.raldemex.jmon;

import java.io.Serializable;
import java.util.EventListener;

/**
 * Interface that allows users to write a listener and register to be invoked
 * once a certain condition happens.
 */
public interface MatchListener extends EventListener, Serializable {
	/**
	 * Called when an <code>MatchEvent</code> occurs.
	 * @param e Match event that occurred
	 */
	public void match(MatchEvent e);
}
