package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * An EPL type whose values cannot be carried outside the engine, so the value is kept as the
 * text the engine writes: <code>prefix...)</code>.
 */
abstract class TextFieldType extends FieldType<String> {
	private final String prefix;
	private final String kind;
	private final String noun;
	private final String defaultText;

	TextFieldType(String name, String prefix, String kind, String noun, String defaultText) {
		super(name, String.class, false);
		this.prefix = prefix;
		this.kind = kind;
		this.noun = noun;
		this.defaultText = defaultText;
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// Non-null values go through parse, so text not shaped prefix...) fails when written as it
		// does when read. Null writes the default text.
		sb.append(value == null ? defaultValue() : parse(new Substring(value.toString()).trim()));
	}

	@Override
	protected String parse(Substring value) throws ParserRuntimeException {
		String text = value.toString();
		// Only the ends are checked. Any text that starts with the prefix and ends in ')' passes,
		// and its middle is kept as is.
		if (!text.startsWith(prefix) || !text.endsWith(")"))
			throw new ParserRuntimeException(kind + ": \"" + value + "\" is not a " + noun);
		return text;
	}

	@Override
	public String defaultValue() {
		return defaultText;
	}
}
