package com.raldemex.jmon.internal;

import com.raldemex.jmon.Event;
import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchEvent;

import java.util.HashMap;

/**
 * <p>
 * Provides MatchEvent support functionality.
 * </p>
 */
public class MatchEventSupport {

  
	/**
	 * <p>
	 * Create a MatchEvent.
	 * </p>
	 * 
	 * @param expression
	 *            The match's source expression.
	 * @param assignedNames
	 *            The assigned event names. Note that a name may be repeated.
	 * @param assignedEvents
	 *            The assigned events. This array MUST correspond exactly with
	 *            the names array above.
	 * @return MatchEvent the created MatchEvent
	 */
	public static MatchEvent createMatchEvent(EventExpression expression,
			String[] assignedNames, Event[] assignedEvents) {
		MatchEvent match = null;
		// Cloning gives each MatchEvent its own map, so the shared empty map is never filled.
		HashMap map = (HashMap) emptyMap.clone();
		
		for (int i=0; i<assignedNames.length; i++) { 
			
			// Null events are skipped, and for a repeated name the first non-null event wins. For
			// example, names {a,a} with events {null,e2} map a to e2.
			if (assignedEvents[i] != null) {
				if (!map.containsKey(assignedNames[i])) {
					map.put(assignedNames[i], assignedEvents[i]);
				}
			}
			
				
		}
		
		
		match = new MatchEventHelper(expression, map);
		
		return match;
	}
	
    /**
    * The empty hashmap.
    */
   private static final HashMap emptyMap = new HashMap(); 
	
	/**
	 * Not instantiable
	 */
	private MatchEventSupport() {}
}
