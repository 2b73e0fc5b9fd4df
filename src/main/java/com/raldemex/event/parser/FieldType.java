package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The type of an event field: its name in the event type system (the EPL type
 * name), the Java class of its values, and the reading and writing of those
 * values in the event string format.
 * <p>
 * Types hold no state of a single parse or format call, so one type may be used
 * by several parsers and threads at once.
 *
 * @param <T> the Java class of the values of this type
 */
public abstract class FieldType<T> {

	/**
	 * The container values (events, sequences, dictionaries) made so far by the parse running on
	 * this thread, in the order they were opened, so a back-reference <code>@n</code> can name the
	 * n-th one. Null when no parse is running.
	 */
	private static final ThreadLocal<List<Object>> PARSED_CONTAINERS = new ThreadLocal<List<Object>>();

	private final String name;
	private final Class<T> typeClass;
	/** True for the types made of other values (events, containers, any). */
	@SuppressWarnings("unused")
	private final boolean complex;

	protected FieldType(String name, Class<T> typeClass, boolean complex) {
		this.name = name;
		this.typeClass = typeClass;
		this.complex = complex;
	}

	/**
	 * @return the name of the type, e.g. "integer", "sequence&lt;string&gt;" or the
	 * fully-qualified name of an event type.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the Java class of this type's values
	 */
	public Class<T> getTypeClass() {
		return typeClass;
	}

	/**
	 * @return the types this type is made of (field types, element types), empty for simple types
	 */
	List<FieldType<?>> getNestedTypes() {
		return Collections.emptyList();
	}

	/**
	 * Tells this type, and the types it is made of, that it is registered in the given parser.
	 * 
	 * @param parser the parser the type is registered in
	 * @param visited the types already told, which stops recursive types from looping
	 */
	void setEventParser(EventParser parser, Set<FieldType<?>> visited) {
		// add returns false for a type seen before, which ends the walk on recursive types.
		if (!visited.add(this)) return;
		for (FieldType<?> t : getNestedTypes()) {
			t.setEventParser(parser, visited);
		}
	}

	/**
	 * Appends the value in event string form.
	 * 
	 * @param sb the buffer to write to
	 * @param value the value, of this type's class (null writes the type's empty form)
	 * @param fh the state of this format call
	 * @param cyclicRefs true if container values met again are written as back-references
	 */
	abstract void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs);

	/**
	 * Returns the text of the next value at the start of the given text: everything up to the next
	 * top-level <code>,</code>, <code>:</code> or closing bracket, skipping over brackets and quoted
	 * strings.
	 * 
	 * @param restTrimmed the rest of an event string, starting with the value
	 * @return the value's text (not trimmed at its end)
	 */
	protected Substring nextToken(Substring restTrimmed) {
		// A back-reference ends at its last digit, whatever comes after it.
		Substring positionalToken = handlePositionalToken(restTrimmed);
		if (positionalToken != null)
			return positionalToken;
		int depth = 0;
		int length = restTrimmed.length();
		for (int pos = 0; pos < length; pos++) {
			char c = restTrimmed.charAt(pos);
			switch (c) {
			case '"':
				// Brackets, commas and colons inside quotes are skipped. Escaped quotes are
				// handled by endOfQuotedString.
				pos = endOfQuotedString(restTrimmed, pos);
				break;
			case '(':
			case '[':
			case '{':
				depth++;
				break;
			case ')':
			case ']':
			case '}':
				// A closing bracket at depth 0 belongs to the enclosing value and ends this token.
				// In f(1,2)) the token is f(1,2).
				if (depth == 0) return restTrimmed.substring(0, pos);
				depth--;
				break;
			case ',':
			case ':':
				// The ':' also ends a token, so a dictionary key stops before its value.
				if (depth == 0) return restTrimmed.substring(0, pos);
				break;
			default:
				break;
			}
		}
		// If no separator is found at depth 0, the whole text is the value.
		return restTrimmed;
	}

	/**
	 * Returns the back-reference token (<code>@</code> followed by digits) at the start of the
	 * text, or null if the text does not start with one.
	 */
	protected Substring handlePositionalToken(Substring restTrimmed) {
		int length = restTrimmed.length();
		// A digit must follow the @, so @x is not taken as a back-reference here.
		if (length < 2 || restTrimmed.charAt(0) != '@' || !Character.isDigit(restTrimmed.charAt(1))) return null;
		int pos = 2;
		while (pos < length && Character.isDigit(restTrimmed.charAt(pos))) pos++;
		return restTrimmed.substring(0, pos);
	}

	/**
	 * Checks that a value may be stored in a field of this type.
	 * 
	 * @param value the value (null is allowed)
	 * @param fieldName the name of the field, for the message
	 * @throws ParserRuntimeException if the value is not of this type's class
	 */
	public void assertAssignable(Object value, String fieldName) {
		// Null passes, because every type writes null as its empty or default form.
		if (value != null && !typeClass.isInstance(value)) {
			throw new ParserRuntimeException("Invalid value type for \"" + fieldName + "\".  Expecting type of " + typeClass
					+ " (" + name + ") but parameter value type is " + value.getClass().getName());
		}
	}

	/**
	 * Parses one value token.
	 * 
	 * @param value the trimmed text of exactly one value
	 * @return the value
	 * @throws ParserRuntimeException if the text is not a value of this type
	 */
	protected abstract T parse(Substring value) throws ParserRuntimeException;

	/**
	 * Parses the event string form of a value of this type.
	 * 
	 * @param value the text, which must hold exactly one value
	 * @return the value
	 * @throws ParserRuntimeException if the text is not a value of this type
	 */
	public T parse(String value) throws ParserRuntimeException {
		if (value == null) throw new ParserRuntimeException(name + ": cannot parse a null string");
		Substring text = new Substring(value).trim();
		// A parse that is already running on this thread is joined, so back-reference indices
		// continue from it.
		boolean outermost = startParse();
		try {
			Substring token = nextToken(text);
			// The token must cover the whole text. For an integer, "1,2" fails because text
			// follows the 1.
			if (token.length() != text.length())
				throw new ParserRuntimeException(name + ": unexpected text after the value in \"" + value + "\"");
			return parse(token.trim());
		} catch (ParserRuntimeException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new ParserRuntimeException(name + ": cannot parse \"" + value + "\": " + e, e);
		} finally {
			// The record is cleared only if this call started it.
			endParse(outermost);
		}
	}

	/**
	 * @return the value a new field of this type holds
	 */
	public abstract T defaultValue();

	/**
	 * @return a new field of this type
	 */
	public Field<T> newField(String name) {
		return new Field<T>(name, this);
	}

	/**
	 * Writes a value in event string form.
	 * 
	 * @param value the value, of this type's class
	 * @return the text
	 * @throws ParserRuntimeException if the value is not of this type
	 */
	public String format(Object value) {
		StringBuilder sb = new StringBuilder();
		// Back-references are written only for types that can hold cycles. Other types write
		// repeated values in full.
		internalFormat(sb, value, new FieldTypeFormatHelper(), mayHoldCycles());
		return sb.toString();
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * True if this type is, or is made of, a type that contains itself, so that its values may
	 * refer back to themselves.
	 */
	boolean mayHoldCycles() {
		return reachesCycle(this, new HashSet<FieldType<?>>(), new HashSet<FieldType<?>>());
	}

	private static boolean reachesCycle(FieldType<?> type, Set<FieldType<?>> path, Set<FieldType<?>> done) {
		// path holds the types on the current walk, and meeting one again is a cycle. A type in
		// done was already explored and found no cycle.
		if (path.contains(type)) return true;
		if (!done.add(type)) return false;
		path.add(type);
		for (FieldType<?> t : type.getNestedTypes()) {
			if (reachesCycle(t, path, done)) return true;
		}
		// The type is removed on the way back, so a type reached by two branches is not counted as
		// a cycle.
		path.remove(type);
		return false;
	}

	// ------------------------------------------------------------------------------------------
	// Helpers for the types of this package
	// ------------------------------------------------------------------------------------------

	/**
	 * Starts the record of container values for back-references, unless a parse is already
	 * running on this thread.
	 * 
	 * @return true if this call started it, and must end it
	 */
	static boolean startParse() {
		// A nested parse keeps the running record, so @n counts containers across the whole
		// string.
		if (PARSED_CONTAINERS.get() != null) return false;
		PARSED_CONTAINERS.set(new ArrayList<Object>());
		return true;
	}

	static void endParse(boolean outermost) {
		// Removing the record lets the next parse on this thread start numbering at 0.
		if (outermost) PARSED_CONTAINERS.remove();
	}

	/** Records a container value made by the running parse, before its content is parsed. */
	static void registerParsed(Object container) {
		List<Object> containers = PARSED_CONTAINERS.get();
		// Nothing is recorded outside a parse.
		if (containers != null) containers.add(container);
	}

	/**
	 * @return true if the token is a back-reference <code>@n</code>
	 */
	static boolean isBackReference(Substring token) {
		// Only the @ is checked here; backReference rejects anything that is not a number.
		return token.length() > 1 && token.charAt(0) == '@';
	}

	/**
	 * Resolves a back-reference token to the container value it names.
	 */
	T backReference(Substring token) {
		List<Object> containers = PARSED_CONTAINERS.get();
		int index;
		try {
			// Indices count from 0 in the order the containers were opened.
			index = Integer.parseInt(token.substring(1, token.length()).toString());
		} catch (NumberFormatException e) {
			throw new ParserRuntimeException(name + ": invalid back-reference \"" + token + "\"", e);
		}
		// Only containers opened earlier in the same parse can be named.
		if (containers == null || index >= containers.size())
			throw new ParserRuntimeException(name + ": back-reference \"" + token + "\" names no earlier value");
		Object value = containers.get(index);
		// A container of another Java class is rejected, for example a map where an event is
		// expected.
		if (!typeClass.isInstance(value))
			throw new ParserRuntimeException(name + ": back-reference \"" + token + "\" names a value of another type");
		return typeClass.cast(value);
	}

	/**
	 * @return the index of the quote that closes the string opening at start, or the last index if
	 * it is not closed
	 */
	static int endOfQuotedString(Substring s, int start) {
		int length = s.length();
		for (int pos = start + 1; pos < length; pos++) {
			char c = s.charAt(pos);
			// A backslash skips the next character, so an escaped quote does not close the string.
			if (c == '\\') pos++;
			else if (c == '"') return pos;
		}
		// An unclosed string runs to the end of the text.
		return length - 1;
	}

	/** The text after the first count characters, trimmed. */
	static Substring after(Substring s, int count) {
		return s.substring(count, s.length()).trim();
	}

	/**
	 * Checks that the rest of a list starts with a separator and returns the text after it.
	 */
	static Substring afterSeparator(Substring rest, char separator, String context) {
		if (rest.length() == 0 || rest.charAt(0) != separator)
			throw new ParserRuntimeException(context + ": expected '" + separator + "' but found \"" + rest + "\"");
		return after(rest, 1);
	}

	/**
	 * Parses the next value of the given type at the start of the rest of a list.
	 * 
	 * @param values receives the value
	 * @return the text after the value, trimmed
	 */
	static <V> Substring parseNext(FieldType<V> type, Substring rest, List<? super V> values) {
		Substring token = type.nextToken(rest);
		values.add(type.parse(token.trim()));
		// The cut uses the untrimmed token length, so the token's trailing spaces are dropped with
		// it.
		return after(rest, token.length());
	}

	/**
	 * Returns the content of a token between the given brackets, trimmed.
	 */
	static Substring between(Substring token, char open, char close, String context) {
		int length = token.length();
		// The brackets must be the first and last characters. {} gives empty content.
		if (length < 2 || token.charAt(0) != open || token.charAt(length - 1) != close)
			throw new ParserRuntimeException(context + ": expected " + open + "..." + close + " but found \"" + token + "\"");
		return token.substring(1, length - 1).trim();
	}
}
