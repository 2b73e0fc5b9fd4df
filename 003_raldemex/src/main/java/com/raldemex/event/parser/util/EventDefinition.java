package com.raldemex.event.parser.util;

import java.util.ArrayList;
import java.util.List;

public class EventDefinition {
	/**
	 * Holds the name of the event.
	 */
	public String name;
	/**
	 * Holds the package of the event.
	 */
	public String pack;
	/**
	 * A list of EventField containing the member definition of the event
	 */
	public List<EventField> members = new ArrayList<EventField>();
	
	/**
	 * An empty pack counts the same as a null one: the bare name is used, with no leading dot.
	 */
	public String getFullyResolvedEventName() {
		if (pack != null && pack.length() != 0) {
			return pack + "." + this.name;
		} else {
			return name;
		}
	}
}
