package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * The EPL channel type. The value is the channel's event string form,
 * <code>com.raldemex.Channel("name")</code> or
 * <code>com.raldemex.Channel(context(...))</code>, kept as text.
 */
public class ChannelFieldType extends FieldType<String> {
	private static final String PREFIX = "com.raldemex.Channel(";

	public static final ChannelFieldType TYPE = new ChannelFieldType();

	private ChannelFieldType() {
		super("com.raldemex.Channel", String.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		sb.append(value == null ? defaultValue() : parse(new Substring(value.toString()).trim()));
	}

	@Override
	protected String parse(Substring value) throws ParserRuntimeException {
		String text = value.toString();
		if (!text.startsWith(PREFIX) || !text.endsWith(")"))
			throw new ParserRuntimeException("ChannelType: \"" + value + "\" is not a channel");
		return text;
	}

	@Override
	public String defaultValue() {
		return PREFIX + "\"\")";
	}
}
