package com.raldemex.event.parser;

/**
 * Thrown when an event string or a field value cannot be parsed, formatted or
 * assigned. Unchecked, so it passes through code that only handles the
 * engine's checked exceptions.
 */
public class ParserRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ParserRuntimeException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's toString.
	 */
	public ParserRuntimeException(Throwable cause) {
		super(cause);
	}

	public ParserRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
