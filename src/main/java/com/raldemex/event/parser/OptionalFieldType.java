package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The EPL optional type: either a value of the contained type or empty. The value
 * is the contained value, or null when empty; it is written
 * <code>optional(v)</code> or <code>optional()</code>.
 * Made by {@link FieldTypes#optional(FieldType)}.
 *
 * @param <T> the Java class of the contained value
 */
class OptionalFieldType<T> extends FieldType<T> {
	private static final String PREFIX = "optional(";
	private final FieldType<T> containedType;

	OptionalFieldType(FieldType<T> containedType) {
		// Uses the contained type's class, so an optional<integer> value is a plain Long or null,
		// not a wrapper.
		super("optional<" + containedType.getName() + ">", containedType.getTypeClass(), true);
		this.containedType = containedType;
	}

	@Override
	List<FieldType<?>> getNestedTypes() {
		return Collections.<FieldType<?>>singletonList(containedType);
	}

	@Override
	public void assertAssignable(Object value, String fieldName) {
		// Null is always assignable, as it stands for an empty optional.
		if (value != null) containedType.assertAssignable(value, fieldName);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		sb.append(PREFIX);
		// An empty optional writes optional(); the contained type's own null default is never
		// written here.
		if (value != null) containedType.internalFormat(sb, value, fh, cyclicRefs);
		sb.append(')');
	}

	@Override
	protected T parse(Substring value) throws ParserRuntimeException {
		// The prefix must start the text and ')' must end it. "optional(" alone has the prefix's
		// length but no closing paren, so it fails.
		if (value.length() < PREFIX.length() || !value.substring(0, PREFIX.length()).toString().equals(PREFIX) || !value.endsWith(")"))
			throw new ParserRuntimeException(getName() + ": expected optional(...) but found \"" + value + "\"");
		Substring rest = value.substring(PREFIX.length(), value.length() - 1).trim();
		// optional() and optional( ) both read as null.
		if (rest.length() == 0) return null;
		List<T> contained = new ArrayList<T>(1);
		rest = parseNext(containedType, rest, contained);
		// Text left after the one contained value means more than one value, which fails.
		if (rest.length() != 0) throw new ParserRuntimeException(getName() + ": unexpected text \"" + rest + "\" in \"" + value + "\"");
		return contained.get(0);
	}

	@Override
	public T defaultValue() {
		return null;
	}
}
