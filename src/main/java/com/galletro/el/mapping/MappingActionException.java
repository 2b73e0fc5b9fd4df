/*
 * Checked MappingException subtype for failed actions; the two-argument constructor keeps the
 * underlying failure as the cause.
 */
package com.galletro.el.mapping;

/**
 * Thrown when a mapping action fails.
 */
public class MappingActionException extends MappingException {

	private static final long serialVersionUID = 1L;

	public MappingActionException(String message) {
		super(message);
	}

	public MappingActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
