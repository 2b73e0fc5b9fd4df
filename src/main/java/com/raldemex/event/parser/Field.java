package com.raldemex.event.parser;

/**
 * A named field of an event type, with the type of its value.
 *
 * @param <T> the Java class of the field's value
 */
public class Field<T> {
	private final String name;
	private final FieldType<T> type;

	/**
	 * Both are final and set only here; neither is checked for null.
	 */
	public Field(String name, FieldType<T> type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public FieldType<T> getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + ": " + type.getName();
	}
}
