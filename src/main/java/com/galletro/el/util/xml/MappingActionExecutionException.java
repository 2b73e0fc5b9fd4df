package com.galletro.el.util.xml;

/**
 * Thrown when an XPath or XSLT transformation fails.
 */
public class MappingActionExecutionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MappingActionExecutionException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying XPath or XSLT failure as the cause.
	 */
	public MappingActionExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
