package com.raldemex.event.parser.util;

import java.util.List;

/**
 * A <code>&lt;member&gt;</code> of an event definition in event-type XML, read by
 * XStream in {@link EventTypeXMLParser}.
 */
public class EventField {
	/** The member's name. */
	public String name;
	/** The member's type: string, integer, float, decimal, boolean, location, sequence, dictionary, event, optional, any, action, ... */
	public String type;
	/** For an event member, the event's name. */
	public String eventName;
	/** For an event member, the event's package. */
	public String eventPackage;
	/** For an any member, the wildcard attribute. */
	public String wildcard;
	/** For a dictionary member, the key type. */
	public FieldKey key;
	/** For a sequence, dictionary or optional member, the element (value) type. */
	public FieldItem item;
	/** For an action member, its parameters. */
	public List<FieldItem> parameter;
	/** For an action member, its return type. */
	public EventFieldMetaData returns;
}
