package com.galletro.el.mapping;

/**
 * Thrown when a mapping rule element cannot be parsed.
 */
public class MappingRuleParserException extends MappingException {

	private static final long serialVersionUID = 1L;

	public MappingRuleParserException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so the parse failure behind it stays visible.
	 */
	public MappingRuleParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
