package com.raldemex.event.parser;

import com.raldemex.event.Event;
import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The EPL any type: a value of any type, written with its type name as
 * <code>any(integer,3)</code>, or <code>any()</code> when empty. The value is the
 * contained value itself (e.g. a Long, an Event, a List), or null when empty.
 * <p>
 * Event type names are looked up in the parser this type is registered in (the
 * default parser if it is registered in none).
 */
public class AnyFieldType extends FieldType<Object> {
	private static final String PREFIX = "any(";

	/**
	 * Volatile, so that a parser set on one thread is seen by other threads that use this type.
	 */
	private volatile EventParser parser;

	public AnyFieldType() {
		super("any", Object.class, true);
	}

	/**
	 * Used for nested any types, so that they look up names in the same parser as the any that
	 * contains them.
	 */
	private AnyFieldType(EventParser parser) {
		this();
		this.parser = parser;
	}

	@Override
	void setEventParser(EventParser parser, Set<FieldType<?>> visited) {
		// Kept before the base call. The base walk finds no nested types for any, since its
		// contained type differs per value.
		this.parser = parser;
		super.setEventParser(parser, visited);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		sb.append(PREFIX);
		if (value != null) {
			String typeName = typeNameOf(value);
			FieldType<?> type = resolveType(typeName);
			sb.append(typeName).append(',');
			// The contained type can turn on back-references, so an any holding a recursive event
			// still writes repeats as @n.
			type.internalFormat(sb, value, fh, cyclicRefs || type.mayHoldCycles());
		}
		sb.append(')');
	}

	@Override
	protected Object parse(Substring value) throws ParserRuntimeException {
		if (value.length() < PREFIX.length() || !value.substring(0, PREFIX.length()).toString().equals(PREFIX) || !value.endsWith(")"))
			throw new ParserRuntimeException("AnyType: expected any(...) but found \"" + value + "\"");
		Substring rest = value.substring(PREFIX.length(), value.length() - 1).trim();
		// Both any() and any( ) give null, which is the empty value.
		if (rest.length() == 0) return null;
		// The type name may itself hold commas, as in dictionary<string,integer>.
		int depth = 0;
		int comma = -1;
		// This stops at the first top-level comma. In dictionary<string,integer>,{"a":1} the inner
		// comma is at depth 1, so comma becomes 26.
		for (int pos = 0; pos < rest.length() && comma < 0; pos++) {
			char c = rest.charAt(pos);
			if (c == '<') depth++;
			else if (c == '>') depth--;
			else if (c == ',' && depth == 0) comma = pos;
		}
		if (comma < 0) throw new ParserRuntimeException("AnyType: missing value in \"" + value + "\"");
		FieldType<?> type = resolveType(rest.substring(0, comma).trim().toString());
		List<Object> contained = new ArrayList<Object>(1);
		rest = parseNext(type, after(rest, comma + 1), contained);
		// The contained value must use all of the text up to the closing bracket.
		if (rest.length() != 0) throw new ParserRuntimeException("AnyType: unexpected text \"" + rest + "\" in \"" + value + "\"");
		return contained.get(0);
	}

	@Override
	public Object defaultValue() {
		return null;
	}

	/**
	 * Finds the type of the given name: a type known to the parser (built-in types and event
	 * types), <code>any</code>, or a <code>sequence&lt;T&gt;</code>,
	 * <code>dictionary&lt;K,V&gt;</code> or <code>optional&lt;T&gt;</code> of those.
	 */
	private FieldType<?> resolveType(String name) {
		// Falls back to the default parser when this type has not been registered in one.
		EventParser p = parser != null ? parser : EventParser.getDefaultParser();
		FieldType<?> type = p.getType(name);
		// A type known to the parser is used before the container names below are tried.
		if (type != null) return type;
		if (name.equals("any")) return new AnyFieldType(p);
		if (name.startsWith("sequence<") && name.endsWith(">")) {
			return new SequenceFieldType<>(resolveType(name.substring("sequence<".length(), name.length() - 1).trim()));
		}
		if (name.startsWith("optional<") && name.endsWith(">")) {
			return FieldTypes.optional(resolveType(name.substring("optional<".length(), name.length() - 1).trim()));
		}
		if (name.startsWith("dictionary<") && name.endsWith(">")) {
			String inner = name.substring("dictionary<".length(), name.length() - 1);
			int depth = 0;
			for (int pos = 0; pos < inner.length(); pos++) {
				char c = inner.charAt(pos);
				if (c == '<') depth++;
				else if (c == '>') depth--;
				else if (c == ',' && depth == 0) {
					// The split is at the first top-level comma, so a nested key type such as
					// dictionary<a,b> stays whole.
					return new DictionaryFieldType<>(resolveType(inner.substring(0, pos).trim()), resolveType(inner.substring(pos + 1).trim()));
				}
			}
		}
		// A dictionary name with no top-level comma also ends here.
		throw new ParserRuntimeException("AnyType: unknown type \"" + name + "\"");
	}

	/**
	 * The type name for a value; for sequences and dictionaries it is taken from their first
	 * element, or is <code>any</code> when they are empty.
	 */
	private static String typeNameOf(Object value) {
		if (value instanceof String) return StringFieldType.TYPE.getName();
		if (value instanceof Long) return IntegerFieldType.TYPE.getName();
		if (value instanceof Double) return FloatFieldType.TYPE.getName();
		if (value instanceof Boolean) return BooleanFieldType.TYPE.getName();
		if (value instanceof DecimalFieldValue) return DecimalFieldType.TYPE.getName();
		if (value instanceof Location) return LocationFieldType.TYPE.getName();
		if (value instanceof Event) return ((Event) value).getName();
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			// Only the first element names the type, so a mixed list is named after it. An empty
			// list, or a null first element, gives sequence<any>.
			return "sequence<" + (list.isEmpty() || list.get(0) == null ? "any" : typeNameOf(list.get(0))) + ">";
		}
		if (value instanceof Map) {
			Map<?,?> map = (Map<?,?>) value;
			if (map.isEmpty()) return "dictionary<any,any>";
			Map.Entry<?,?> first = map.entrySet().iterator().next();
			return "dictionary<" + typeNameOf(first.getKey()) + "," + (first.getValue() == null ? "any" : typeNameOf(first.getValue())) + ">";
		}
		// Integers must be Long and floats must be Double, so an Integer or a Float value ends up
		// here.
		throw new ParserRuntimeException("AnyType: a value of " + value.getClass().getName() + " has no event type");
	}
}
