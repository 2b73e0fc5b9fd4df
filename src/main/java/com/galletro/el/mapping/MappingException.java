/*
 * Root checked exception of the mapping layer; its four constructors hand message and cause
 * straight to Exception.
 */
package com.galletro.el.mapping;

/**
 * Checked exception of the mapping layer.
 */
public class MappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappingException() {
		super();
	}

	public MappingException(Throwable cause) {
		super(cause);
	}

	public MappingException(String message) {
		super(message);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}
}
