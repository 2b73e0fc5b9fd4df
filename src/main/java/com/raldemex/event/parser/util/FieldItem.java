package com.raldemex.event.parser.util;

import java.util.List;

/**
 * The <code>&lt;item&gt;</code> (element or value) type of a sequence, dictionary or
 * optional in event-type XML. It nests like a member's type.
 */
public class FieldItem {
	/**
	 * For an event item type, the event's name and package; otherwise null.
	 */
	public String type;
	public String eventName;
	public String eventPackage;
	/** For a dictionary item type, its key type. */
	public FieldKey key;
	/** For a container item type, its element type. */
	public FieldItem item;
	/** For an action item type, its parameters. */
	public List<EventFieldMetaData> parameter;
}
