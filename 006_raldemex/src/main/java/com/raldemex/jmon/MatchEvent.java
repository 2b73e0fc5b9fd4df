package com.raldemex.jmon;

import java.util.EventObject;
import java.util.HashMap;

/**
 * Class that defines events associated with pattern matching, when using 
 * JMon. This is a simple container class for the matching sub-events.
 */
@SuppressWarnings({"rawtypes","unchecked"})

public class MatchEvent extends EventObject{

	/** Matching events that cause the <code>MatchListener</code> to fire. */
	protected HashMap matchingEvents = null;

	/**
	 * Private constructor can create an empty event.
	 * @param source the <code>EventExpression</code> to be used
	 */
	private MatchEvent(EventExpression source){
		super(source);
	}
	
	/**
	 * Constructor used internally. Constructor is protected to allow
	 * specific sub-events to be constructed by those sub-events.
	 * @param source the <code>EventExpression</code> to monitor
	 * @param matchingEvents the set of matched events that causes the match
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected MatchEvent(EventExpression source, HashMap matchingEvents) {
		// Chaining to the private constructor keeps one place that passes the source to
		// EventObject.
		this(source);
		this.matchingEvents=matchingEvents;
	}
	
	/**
	 * Get the <code>HashMap</code> of matching events.
	 * @return matchingEvents HashMap 
	 */
	public HashMap getMatchingEvents() {
		return matchingEvents;
	}
	
	/**
	 * Get the matching event for a particular variable name.
	 * @param key The variable where the event is stored.
	 * @return the matching event, or null if there are no matching events
	 */
	public Event getMatchingEvent(String key) {
		// With no map at all, this returns null for any key; the map's own get also gives null for
		// an unknown key.
		return matchingEvents!=null?(Event)matchingEvents.get(key):null;
	}

	/**
	 * DO NOT USE THIS METHOD.<br>
	 * Any attempt to set the matching events directly may result in
	 * unpredictable behaviour.
	 *
	 * @param replacementEvents the set of matching events to replace the current events
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	void setMatchingEvents(HashMap replacementEvents) {
		// The map is stored as given, so later changes the caller makes to it show through.
		this.matchingEvents=replacementEvents;
	}
}
