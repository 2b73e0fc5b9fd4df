package com.galletro.el.expression;

import javax.el.ELException;

/**
 * Thrown by resolvers when an expression cannot be evaluated.
 */
public class ExpressionException extends ELException {

	private static final long serialVersionUID = 1L;

	/**
	 * As an ELException it is unchecked, so it passes through resolver methods without being
	 * declared.
	 */
	public ExpressionException(String message) {
		super(message);
	}
}
