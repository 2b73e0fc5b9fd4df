package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * The EPL listener type. A listener cannot be carried outside the engine, so the
 * value is the listener's text as the engine writes it, kept as is.
 */
public class ListenerFieldType extends FieldType<String> {

	public static final ListenerFieldType TYPE = new ListenerFieldType();

	private ListenerFieldType() {
		super("listener", String.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// A non-null value is trimmed and checked by parse, so blank text fails when written as it
		// does when read. Null writes listener().
		sb.append(value == null ? defaultValue() : parse(new Substring(value.toString()).trim()));
	}

	@Override
	protected String parse(Substring value) throws ParserRuntimeException {
		if (value.length() == 0) throw new ParserRuntimeException("ListenerType: missing value");
		return value.toString();
	}

	@Override
	public String defaultValue() {
		return "listener()";
	}
}
