package com.raldemex.event.parser.util;

/**
 * The <code>&lt;key&gt;</code> type of a dictionary in event-type XML. It nests like
 * a member's type.
 */
public class FieldKey {
	/**
	 * eventName and eventPackage are set only for an event key type.
	 */
	public String type;
	public String eventName;
	public String eventPackage;
	/** For a dictionary key type, its own key type. */
	public FieldKey key;
	/** For a container key type, its element type. */
	public FieldItem item;
}
