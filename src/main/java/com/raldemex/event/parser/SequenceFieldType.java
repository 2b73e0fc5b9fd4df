/*
 * Converts sequences between Lists and [a,b] text, passing each element to the element type. When
 * cycles are possible, formatting numbers each list in the shared FieldTypeFormatHelper and writes
 * a repeated one as @n; parsing registers lists in the same order so @n resolves to the same
 * object.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The EPL sequence type: an ordered list of values of one element type, held as
 * a mutable {@link List} (an ArrayList when parsed) and written <code>[a,b]</code>.
 *
 * @param <T> the Java class of the elements
 */
public class SequenceFieldType<T> extends FieldType<List<T>> {
	private final FieldType<T> elementType;

	@SuppressWarnings("unchecked")
	public SequenceFieldType(FieldType<T> elementType) {
		super("sequence<" + elementType.getName() + ">", (Class<List<T>>) (Class<?>) List.class, true);
		this.elementType = elementType;
	}

	@Override
	List<FieldType<?>> getNestedTypes() {
		return Collections.<FieldType<?>>singletonList(elementType);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value == null) {
			// A null sequence still uses up a number, keeping the count in step with parse, which
			// registers a new empty list for "[]".
			if (cyclicRefs) fh.reference(new Object());
			sb.append("[]");
			return;
		}
		if (!(value instanceof List)) {
			throw new ParserRuntimeException("Raldemex " + getName() + " field value cannot be assigned from an object of type \"" + value.getClass() + "\"");
		}
		if (cyclicRefs) {
			// A list met a second time gets its earlier number, so a top-level list holding itself
			// is written [@0].
			int index = fh.reference(value);
			if (index >= 0) {
				sb.append('@').append(index);
				return;
			}
		}
		sb.append('[');
		boolean first = true;
		for (Object element : (List<?>) value) {
			if (!first) sb.append(',');
			first = false;
			elementType.internalFormat(sb, element, fh, cyclicRefs);
		}
		sb.append(']');
	}

	@Override
	protected List<T> parse(Substring value) throws ParserRuntimeException {
		if (isBackReference(value)) return backReference(value);
		Substring rest = between(value, '[', ']', getName());
		List<T> list = new ArrayList<T>();
		// Registering before the elements lets an element @n name this very list.
		registerParsed(list);
		while (rest.length() > 0) {
			rest = parseNext(elementType, rest, list);
			if (rest.length() > 0) {
				rest = afterSeparator(rest, ',', getName());
				// A trailing comma, as in "[1,2,]", is rejected rather than read as an empty
				// element.
				if (rest.length() == 0) throw new ParserRuntimeException(getName() + ": missing element after ',' in \"" + value + "\"");
			}
		}
		return list;
	}

	@Override
	public List<T> defaultValue() {
		return new ArrayList<T>();
	}
}
