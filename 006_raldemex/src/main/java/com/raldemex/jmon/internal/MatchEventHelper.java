package com.raldemex.jmon.internal;

import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchEvent;

import java.util.HashMap;

/**
 * <p>Class abuse in order to work around package visibility issues
 * relating to MatchEvent construction.</p> 
 */
class MatchEventHelper extends MatchEvent {
	
	/**
	 * <p>Creates a MatchEventHelper (i.e. a MatchEvent).</p>
	 * 
	 * @param source The EventExpression source expression as passed to JMon
	 * @param matchingEvents Something that maps all the required variable names
	 * to their corresponding event values
	 */
	MatchEventHelper(EventExpression source, HashMap matchingEvents) {
		// Gives this package access to MatchEvent's constructor through a subclass. The map is
		// passed on as given.
		super(source,matchingEvents);
	}
}
