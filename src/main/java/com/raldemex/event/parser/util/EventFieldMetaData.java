package com.raldemex.event.parser.util;

import java.util.List;

/**
 * A <code>&lt;parameter&gt;</code> or <code>&lt;returns&gt;</code> of an action type in
 * event-type XML. Events with action members are dropped, so this is only read.
 */
public class EventFieldMetaData {
	/**
	 * A field whose XML element is absent is left null.
	 */
	public String name;
	public String type;
	/** Nested parameters. */
	public List<EventFieldMetaData> parameter;
}
