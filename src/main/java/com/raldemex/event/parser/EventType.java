package com.raldemex.event.parser;

import com.raldemex.event.Event;
import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An event type: a fully-qualified name and an ordered list of fields. Its values
 * are {@link Event}s, written <code>pkg.Name(field1,field2,...)</code> with the
 * fields in declaration order.
 * <p>
 * The same type object may be registered in several parsers; parsing and
 * formatting do not depend on which parser it was registered in last.
 */
public class EventType extends FieldType<Event> {
	private final List<Field<?>> fields = new ArrayList<Field<?>>();

	public EventType(String name, Field<?>... fields) {
		super(name, Event.class, true);
		for (Field<?> f : fields) {
			addField(f);
		}
	}

	/**
	 * Adds a field after the existing ones.
	 */
	public void addField(Field<?> field) {
		fields.add(field);
	}

	/**
	 * @return the fields in declaration order (read-only)
	 */
	public List<Field<?>> getFields() {
		return Collections.unmodifiableList(fields);
	}

	@Override
	List<FieldType<?>> getNestedTypes() {
		List<FieldType<?>> types = new ArrayList<FieldType<?>>(fields.size());
		for (Field<?> f : fields) {
			types.add(f.getType());
		}
		return types;
	}

	/**
	 * Besides passing the parser on, makes the event types this one is made of known to the
	 * parser when it does not know a type of that name yet, so their events can be parsed too.
	 */
	@Override
	void setEventParser(EventParser parser, Set<FieldType<?>> visited) {
		// Types already visited are skipped, so recursive event types do not loop. The base call
		// adds this type to visited.
		if (visited.contains(this)) return;
		// A type the parser already has under this name is kept, so the first registration wins.
		if (parser.getType(getName()) == null) parser.internalRegisterType(this);
		super.setEventParser(parser, visited);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// Null is written as a default event, with every field at its default.
		if (value == null) value = defaultValue();
		if (!(value instanceof Event)) {
			throw new ParserRuntimeException("Raldemex event field value of type " + getName() + " cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
		Event event = (Event) value;
		EventType type = event.getEventType();
		if (type == null) {
			// an event received as text, of a type not known here, keeps its text
			sb.append(event.getText());
			return;
		}
		if (cyclicRefs) {
			int index = fh.reference(event);
			if (index >= 0) {
				sb.append('@').append(index);
				return;
			}
		}
		sb.append(type.getName()).append('(');
		boolean first = true;
		// The fields come from the event's own type, which is not necessarily this object.
		for (Field<?> f : type.fields) {
			if (!first) sb.append(',');
			first = false;
			f.getType().internalFormat(sb, event.getField(f.getName()), fh, cyclicRefs);
		}
		sb.append(')');
	}

	@Override
	protected Event parse(Substring value) throws ParserRuntimeException {
		return parse(value, new ArrayList<Field<?>>());
	}

	/**
	 * Parses an event of this type.
	 * 
	 * @param whole the trimmed event text <code>Name(...)</code>, or a back-reference
	 * @param work receives the fields as they are parsed
	 * @return the event
	 * @throws ParserRuntimeException if the text is not an event of this type
	 */
	Event parse(Substring whole, List<Field<?>> work) throws ParserRuntimeException {
		// Only the outermost parse creates and clears the back-reference record; nested parses add
		// to it.
		boolean outermost = startParse();
		try {
			// The back-reference check comes first, because @n has no brackets to check.
			if (isBackReference(whole)) return backReference(whole);
			int open = whole.indexOf('(');
			if (open < 0 || !whole.endsWith(")"))
				throw new ParserRuntimeException("EventType " + getName() + ": \"" + whole + "\" is not a valid event string");
			String typeName = whole.substring(0, open).trim().toString();
			if (!typeName.equals(getName()))
				throw new ParserRuntimeException("EventType " + getName() + ": cannot parse an event of type \"" + typeName + "\"");
			Event event = new Event(this);
			// The event is recorded before its fields are parsed, so a field holding @n can refer
			// to it. In A(@0) the @0 is the A event itself.
			registerParsed(event);
			Substring rest = whole.substring(open + 1, whole.length() - 1).trim();
			boolean first = true;
			for (Field<?> f : fields) {
				// Every field must be present. For a type with fields a and b, Name(1) fails at b.
				if (!first) {
					if (rest.length() == 0)
						throw new ParserRuntimeException("EventType " + getName() + ": missing field \"" + f.getName() + "\" in \"" + whole + "\"");
					rest = afterSeparator(rest, ',', "EventType " + getName());
				}
				first = false;
				rest = parseField(event, f, rest);
				work.add(f);
			}
			if (rest.length() != 0)
				throw new ParserRuntimeException("EventType " + getName() + ": unexpected text \"" + rest + "\" after the last field in \"" + whole + "\"");
			return event;
		} catch (ParserRuntimeException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ParserRuntimeException("EventType " + getName() + ": cannot parse \"" + whole + "\": " + e, e);
		} finally {
			endParse(outermost);
		}
	}

	private static <T> Substring parseField(Event event, Field<T> f, Substring rest) {
		Substring token = f.getType().nextToken(rest);
		T value;
		try {
			value = f.getType().parse(token.trim());
		} catch (ParserRuntimeException e) {
			throw new ParserRuntimeException("field \"" + f.getName() + "\": " + e.getMessage(), e);
		}
		event.setField(f, value);
		// The cut uses the untrimmed token length, so the rest starts after the token's trailing
		// spaces.
		return after(rest, token.length());
	}

	/**
	 * @return a new event of this type with every field at its type's default value
	 */
	@Override
	public Event defaultValue() {
		return new Event(this);
	}
}
