package com.raldemex.event;

import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.ParserRuntimeException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An event: either typed, made from an {@link EventType} with a value per field,
 * or made from its event string (as events are read from files or received from
 * the engine), with an optional channel and time.
 * <p>
 * An event made from text keeps that text, and parses itself with the parser
 * given to {@link #setEventParser(EventParser)} the first time a field is read or
 * set. Setting a field makes the event's text be written anew from its fields.
 * {@link #toString()} returns the event string, the same as {@link #getText()}.
 */
public class Event {
	/** The type; null for an event made from text until it is parsed. */
	private volatile EventType type;
	/** The field values in declaration order; null for an event made from text until it is parsed. */
	private volatile Object[] values;
	/** The event string an event was made from, until a field is set; null for typed events. */
	private volatile String text;
	private final String channel;
	private final double time;
	private volatile EventParser parser;

	/**
	 * Creates an event of the given type with every field at its type's default value.
	 */
	public Event(EventType type) {
		// A typed event has no text; getText formats it from the values.
		this.type = type;
		List<Field<?>> fields = type.getFields();
		Object[] defaults = new Object[fields.size()];
		for (int i = 0; i < defaults.length; i++) {
			defaults[i] = fields.get(i).getType().defaultValue();
		}
		this.values = defaults;
		// Typed events always go to the default channel with time 0.
		this.channel = null;
		this.time = 0.0;
	}

	/**
	 * Creates an event from its event string, for the default channel.
	 */
	public Event(String text) {
		this(text, null);
	}

	/**
	 * Creates an event from its event string, for the given channel (null or "" for the default
	 * channel).
	 */
	public Event(String text, String channel) {
		this(text, channel, 0.0);
	}

	/**
	 * Creates an event from its event string, for the given channel, with the given time in
	 * seconds.
	 */
	public Event(String text, String channel, double time) {
		// An event made from text needs its text for its name and for parsing.
		if (text == null) throw new IllegalArgumentException("The event text cannot be null");
		this.text = text;
		this.channel = channel;
		this.time = time;
	}

	/**
	 * Sets the parser used to find the type of an event made from text.
	 */
	public void setEventParser(EventParser parser) {
		this.parser = parser;
	}

	/**
	 * @return the event's type; for an event made from text and not yet parsed, the type of its
	 * name in the attached parser, or null if there is none
	 */
	public EventType getEventType() {
		EventType t = type;
		if (t != null) return t;
		EventParser p = parser;
		// Looks the type up by name without parsing, so a malformed body goes unnoticed here.
		return p == null ? null : p.getEventType(getName());
	}

	/**
	 * @return the name of the event's type
	 */
	public String getName() {
		EventType t = type;
		if (t != null) return t.getName();
		String name = EventParser.getTypeName(text);
		// If no type name can be taken from the text, the whole trimmed text is used as the name.
		return name != null ? name : text.trim();
	}

	/**
	 * @return the event string
	 */
	public String getText() {
		String t = text;
		if (t != null) return t;
		// Reached only for typed events or after a field was set, when the type is known.
		return type.format(this);
	}

	/**
	 * @return the time of the event in seconds (0 when it has none)
	 */
	public double getTime() {
		return time;
	}

	/**
	 * @return the channel of the event; null or "" for the default channel
	 */
	public String getChannel() {
		return channel;
	}

	/**
	 * @return the value of the field of the given field's name
	 * @throws ParserRuntimeException if the type has no such field, or the event cannot be parsed
	 */
	@SuppressWarnings("unchecked")
	public <T> T getField(Field<T> field) {
		return (T) getField(field.getName());
	}

	/**
	 * @return the value of the named field: a Long, Double, Boolean, String,
	 * DecimalFieldValue, Location, Event, List or Map (lists and maps are mutable)
	 * @throws ParserRuntimeException if the type has no such field, or the event cannot be parsed
	 */
	public Object getField(String name) {
		// Throws ParserRuntimeException when an event made from text has no parser set.
		parseText();
		return values[indexOf(name)];
	}

	/**
	 * Sets the field of the given field's name.
	 * 
	 * @return this event
	 * @throws ParserRuntimeException if the type has no such field or the value is of the wrong type
	 */
	public <T> Event setField(Field<T> field, T value) {
		return setField(field.getName(), value);
	}

	/**
	 * Sets the named field.
	 * 
	 * @return this event
	 * @throws ParserRuntimeException if the type has no such field or the value is of the wrong type
	 */
	public Event setField(String name, Object value) {
		parseText();
		int index = indexOf(name);
		// Checked before storing, so a rejected value leaves the event as it was.
		type.getFields().get(index).getType().assertAssignable(value, name);
		values[index] = value;
		// Drops the old text so getText writes it anew from the fields.
		text = null;
		return this;
	}

	/**
	 * @return a new map of field name to value, in declaration order
	 */
	public Map<String,Object> getFieldsMap() {
		parseText();
		List<Field<?>> fields = type.getFields();
		Map<String,Object> map = new LinkedHashMap<String,Object>();
		for (int i = 0; i < fields.size(); i++) {
			// Values are the stored objects, not copies, so changing a list or map in the result
			// changes the event.
			map.put(fields.get(i).getName(), values[i]);
		}
		return map;
	}

	/**
	 * @return the event string, the same as {@link #getText()}
	 */
	@Override
	public String toString() {
		return getText();
	}

	private int indexOf(String name) {
		List<Field<?>> fields = type.getFields();
		// A linear search by exact, case-sensitive name.
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(name)) return i;
		}
		throw new ParserRuntimeException("Event type " + type.getName() + " has no field \"" + name + "\"");
	}

	/**
	 * Gives an event made from text its type and values, by parsing the text with the attached
	 * parser.
	 */
	private void parseText() {
		// Checked again under the lock so two threads do not both parse.
		if (values != null) return;
		synchronized (this) {
			if (values != null) return;
			EventParser p = parser;
			if (p == null)
				throw new ParserRuntimeException("Cannot read the fields of event \"" + text + "\": no event parser was set");
			Event parsed = p.parse(text);
			// The type is written before the values: a reader that sees values non-null, which
			// marks a parsed event, then also sees the type.
			type = parsed.type;
			values = parsed.values;
		}
	}
}
