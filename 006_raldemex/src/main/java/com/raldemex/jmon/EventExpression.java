package com.raldemex.jmon;

import com.raldemex.jmon.internal.CorrelatorSupport;
import com.raldemex.jmon.internal.JMonApplicationClassLoader;

import java.io.Serializable;

/**
 * A class representing an event expression that can be used for listening for a
 * specific event pattern.
 *
 */

public class EventExpression implements Serializable {
	
	/** The stored expression. */
	private String expression;
	/** ClassLoader of the first listener added, used for listener removal. */
	private JMonApplicationClassLoader jmonClassLoader;
	
	/**
	 * Constructor used to instantiate the object.
	 * @param eventExpressionString the event expression to be represented by an EventExpression
	 */
	public EventExpression(String eventExpressionString) {
		this.expression = eventExpressionString;
	}

	/** Returns the string that represents this event expression. 
	 * @return eventExpressionString String representation of the event expression
	 */
	public String getEventExpressionString() {
		return this.expression;
	}

	/** Returns the string representation of the event expression.
	 * uses getEventExpressionString method in order to be consistent.
	 * @return eventExpressionString String representation of the event expression
	 */
	@Override
	public String toString() {
		return getEventExpressionString();
	}

	/**
	 * Adds a match listener to listen for occurrences of this event expression.
	 *
	 * @param listenerToAdd object capable of handling match events
	 */
	public void addMatchListener(MatchListener listenerToAdd) {
		// Need to store the jmon classloader in order to deal with match
		// listener removal
		if (jmonClassLoader == null) {
			// Only the first listener's loader is kept, and removeAllMatchListeners later passes
			// that loader.
			this.jmonClassLoader = (JMonApplicationClassLoader) listenerToAdd.getClass().getClassLoader();
		}
		CorrelatorSupport.addMatchListener(this, listenerToAdd);
	}

	/** Removes a match listener. 
	 * @param listenerToRemove a MatchListener to be removed
	 */
	public void removeMatchListener(MatchListener listenerToRemove) {
		CorrelatorSupport.removeMatchListener(this, listenerToRemove);
	}

	/** Remove all match listeners on an EventExpression object. */
	public void removeAllMatchListeners() {
		// If no listener was ever added, there is nothing to remove, and the call is skipped.
		if (jmonClassLoader != null) {
			CorrelatorSupport.removeAllMatchListeners(this, jmonClassLoader);
		}
	}
}
