package com.raldemex.adapters.el.resolvers;

import com.raldemex.event.Event;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.galletro.caf.util.string.StringUtil;
import com.galletro.el.expression.foreach.EachValueHolder;
import com.galletro.el.mapping.MappingContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.el.ELContext;
import javax.el.ELException;

import org.w3c.dom.Node;

/**
 * What the event resolvers share.
 * <p>
 * <code>${raldemexEvent}</code> is the event being sent (when mapping an event to a message) or
 * the event being built (when mapping a message to an event; its type is the mapping block's
 * property "eventType"). <code>${raldemexEvent['f']}</code> is its field f; writes are converted
 * to the field's type (text is parsed in event form). On the event being built,
 * <code>['dict']['key']</code> writes a dictionary entry and <code>['seq'][i]</code> a sequence
 * element; writing a single value to a sequence field appends it.
 */
final class RaldemexELSupport {

	/**
	 * ROOT is the EL name. INPUT and OUTPUT are the keys of the event lists in the resolver
	 * context.
	 */
	static final String ROOT = "raldemexEvent";
	static final String INPUT = "raldemexInput";
	static final String OUTPUT = "raldemexOutput";
	static final String EVENT_TYPE_PROPERTY = "eventType";

	/** A dictionary or sequence field of the event being built. */
	static final class FieldRef {
		final Event event;
		final String field;
		final FieldType<?> type;

		FieldRef(Event event, String field, FieldType<?> type) {
			this.event = event;
			this.field = field;
			this.type = type;
		}

		@Override
		public String toString() {
			return ROOT + "['" + field + "']";
		}
	}

	private RaldemexELSupport() {
	}

	static MappingContext mappingContext(ELContext context) {
		return (MappingContext) context.getContext(MappingContext.class);
	}

	static RaldemexResolverContext resolverContext(ELContext context) {
		MappingContext mc = mappingContext(context);
		// A missing mapping context and a missing resolver context both fail with the same
		// ELException.
		RaldemexResolverContext rc = mc == null ? null : (RaldemexResolverContext) mc.getObject(RaldemexResolverContext.class);
		if (rc == null) {
			throw new ELException("No RaldemexResolverContext in the mapping context");
		}
		return rc;
	}

	static EventParser parser(ELContext context) {
		EventParser parser = (EventParser) resolverContext(context).getObject(EventParser.class);
		// Falls back to the default parser when the resolver context holds none.
		return parser != null ? parser : EventParser.getDefaultParser();
	}

	static Event inputEvent(ELContext context) {
		List<?> in = (List<?>) resolverContext(context).getObject(INPUT);
		// Only the first input event is used. A missing or empty input list means no event is
		// being sent.
		return (in == null || in.isEmpty()) ? null : (Event) in.get(0);
	}

	@SuppressWarnings("unchecked")
	static Event outputEvent(ELContext context) {
		RaldemexResolverContext rc = resolverContext(context);
		List<Event> out = (List<Event>) rc.getObject(OUTPUT);
		// An output event stored earlier, by a write or a previous read, is reused, so all
		// expressions of a mapping build the same event.
		if (out != null && !out.isEmpty()) {
			return out.get(0);
		}
		// Otherwise a new event is created and stored, of the type named by the block's
		// "eventType" property with surrounding whitespace trimmed.
		Properties props = (Properties) mappingContext(context).getObject(Properties.class);
		String typeName = props == null ? null : props.getProperty(EVENT_TYPE_PROPERTY);
		if (typeName == null) {
			throw new ELException("The mapping block has no property \"" + EVENT_TYPE_PROPERTY + "\" naming the event type to build");
		}
		EventType type = parser(context).getEventType(typeName.trim());
		if (type == null) {
			throw new ELException("Unknown event type \"" + typeName + "\" in property \"" + EVENT_TYPE_PROPERTY + "\"");
		}
		Event event = new Event(type);
		setOutputEvent(context, event);
		return event;
	}

	static void setOutputEvent(ELContext context, Event event) {
		// Replaces the whole output list, dropping any earlier event.
		List<Event> out = new ArrayList<Event>(1);
		out.add(event);
		resolverContext(context).setObject(OUTPUT, out);
	}

	@SuppressWarnings("unchecked")
	static boolean isOutputEvent(ELContext context, Event event) {
		List<Event> out = (List<Event>) resolverContext(context).getObject(OUTPUT);
		// Compared by identity, so an equal but different event does not count as the one being
		// built.
		return out != null && !out.isEmpty() && out.get(0) == event;
	}

	/**
	 * Matches the field by exact name. An unknown field, or an event without a type, raises
	 * PropertyNotFoundException.
	 */
	static FieldType<?> fieldType(Event event, String field) {
		EventType type = event.getEventType();
		if (type != null) {
			for (com.raldemex.event.parser.Field<?> f : type.getFields()) {
				if (f.getName().equals(field)) {
					return f.getType();
				}
			}
		}
		throw new javax.el.PropertyNotFoundException("Event type " + event.getName() + " has no field \"" + field + "\"");
	}

	static boolean isSequence(FieldType<?> type) {
		// Types are classified by name prefix only, e.g. "sequence<...>".
		return type.getName().startsWith("sequence<");
	}

	static boolean isDictionary(FieldType<?> type) {
		return type.getName().startsWith("dictionary<");
	}

	/** @return the type names inside the outer angle brackets, split at top-level commas */
	static List<String> nestedTypeNames(FieldType<?> type) {
		String name = type.getName();
		List<String> parts = new ArrayList<String>();
		int open = name.indexOf('<');
		// A name without angle brackets gives an empty list, so nestedType returns null and
		// convert keeps values unchanged.
		if (open < 0 || !name.endsWith(">")) {
			return parts;
		}
		String inner = name.substring(open + 1, name.length() - 1);
		int depth = 0, start = 0;
		// Commas inside nested brackets belong to the nested type. Example:
		// "dictionary<A,sequence<B>>" gives "A" and "sequence<B>".
		for (int i = 0; i < inner.length(); i++) {
			char c = inner.charAt(i);
			if (c == '<') {
				depth++;
			} else if (c == '>') {
				depth--;
			} else if (c == ',' && depth == 0) {
				parts.add(inner.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(inner.substring(start).trim());
		return parts;
	}

	static FieldType<?> nestedType(ELContext context, FieldType<?> type, int index) {
		List<String> names = nestedTypeNames(type);
		// An index beyond the nested names gives null, which means no conversion.
		return index < names.size() ? parser(context).getType(names.get(index)) : null;
	}

	static Object unwrap(Object value) {
		// For-each iterations pass a holder, and the value inside it is what gets converted.
		return value instanceof EachValueHolder ? ((EachValueHolder) value).getValue() : value;
	}

	/**
	 * Converts a value to a field type: values of the type's class are kept (collections get
	 * their elements converted), numbers are narrowed or widened, anything else is parsed from its
	 * text in event form (a string field takes the text as it is).
	 *
	 * @param type the field type, or null to keep the value
	 */
	static Object convert(ELContext context, Object value, FieldType<?> type) {
		value = unwrap(value);
		if (value == null || type == null) {
			return value;
		}
		if (value instanceof Node) {
			// DOM nodes are turned into text first, so they are parsed like strings.
			value = new StringUtil().objectToString(value);
		}
		if (!isSequence(type) && value instanceof Collection && ((Collection<?>) value).size() == 1) {
			// an XPath action gives a list even for one result
			value = ((Collection<?>) value).iterator().next();
			// A single null result converts to null rather than being parsed.
			if (value == null) {
				return null;
			}
		}
		Class<?> c = type.getTypeClass();
		try {
			// A string for a sequence field is not split here and falls through to the type's own
			// parser. Anything else becomes a new list: collections and arrays element by element,
			// a single value as a one-element list.
			if (isSequence(type) && !(value instanceof String)) {
				FieldType<?> elementType = nestedType(context, type, 0);
				List<Object> list = new ArrayList<Object>();
				if (value instanceof Collection) {
					for (Object o : (Collection<?>) value) {
						list.add(convert(context, o, elementType));
					}
				} else if (value.getClass().isArray()) {
					for (int i = 0; i < Array.getLength(value); i++) {
						list.add(convert(context, Array.get(value, i), elementType));
					}
				} else {
					list.add(convert(context, value, elementType));
				}
				return list;
			}
			// A map for a dictionary has its keys and values converted. Other values for a
			// dictionary fall through and are parsed from text.
			if (isDictionary(type) && value instanceof Map) {
				FieldType<?> keyType = nestedType(context, type, 0);
				FieldType<?> valueType = nestedType(context, type, 1);
				Map<Object, Object> map = new LinkedHashMap<Object, Object>();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					map.put(convert(context, e.getKey(), keyType), convert(context, e.getValue(), valueType));
				}
				return map;
			}
			// The sequence and dictionary branches come first, so their elements are converted
			// even when the container already has the right class.
			if (c.isInstance(value)) {
				return value;
			}
			if (c == String.class) {
				return value.toString();
			}
			// Numbers of another class are narrowed or widened. Example: Integer 5 becomes Long 5,
			// and Double 2.9 becomes Long 2 (truncated).
			if (value instanceof Number && c == Long.class) {
				return ((Number) value).longValue();
			}
			if (value instanceof Number && c == Double.class) {
				return ((Number) value).doubleValue();
			}
			// Anything else is parsed from its trimmed text. A ParserRuntimeException from any
			// step becomes an ELException naming the value and the type.
			return type.parse(value.toString().trim());
		} catch (ParserRuntimeException e) {
			throw new ELException("Cannot convert \"" + value + "\" to " + type.getName() + ": " + e.getMessage(), e);
		}
	}
}
