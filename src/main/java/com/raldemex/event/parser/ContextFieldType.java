package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * The EPL context type. The value is the context's event string form,
 * <code>context(id,"name",receivesInput)</code>, kept as text.
 */
public class ContextFieldType extends FieldType<String> {
	private static final String PREFIX = "context(";

	public static final ContextFieldType TYPE = new ContextFieldType();

	private ContextFieldType() {
		super("context", String.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		sb.append(value == null ? defaultValue() : parse(new Substring(value.toString()).trim()));
	}

	@Override
	protected String parse(Substring value) throws ParserRuntimeException {
		String text = value.toString();
		if (!text.startsWith(PREFIX) || !text.endsWith(")"))
			throw new ParserRuntimeException("ContextType: \"" + value + "\" is not a context");
		return text;
	}

	@Override
	public String defaultValue() {
		return "context(0,\"\",false)";
	}
}
