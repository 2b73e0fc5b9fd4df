package com.raldemex.jmon;

/**
 * An exception to represent an error that occurred while updating the values of
 * a prepared event expression.
 */

public class PreparedEventExpressionException extends RuntimeException {
	
	/**
	 * Constructor used to create an exception with the supplied message.
	 * @param message description of the exception
	 */
	public PreparedEventExpressionException(String message) {
		// This is unchecked, so setter callers do not have to catch it even though they declare
		// it.
		super(message);
	}
}
