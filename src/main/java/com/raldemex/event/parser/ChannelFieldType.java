package com.raldemex.event.parser;

/**
 * The EPL channel type. The value is the channel's event string form,
 * <code>com.raldemex.Channel("name")</code> or
 * <code>com.raldemex.Channel(context(...))</code>, kept as text.
 */
public class ChannelFieldType extends TextFieldType {

	/**
	 * This is the only instance. The constructor is private, so every channel field shares this
	 * type object.
	 */
	public static final ChannelFieldType TYPE = new ChannelFieldType();

	private ChannelFieldType() {
		super("com.raldemex.Channel", "com.raldemex.Channel(", "ChannelType", "channel", "com.raldemex.Channel(\"\")");
	}
}
