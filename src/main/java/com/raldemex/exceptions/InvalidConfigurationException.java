package com.raldemex.exceptions;

/**
 * Thrown when configuration is invalid. Unchecked, so it can be thrown from 
 * configuration-parsing callbacks that declare no exceptions.
 */
public class InvalidConfigurationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public InvalidConfigurationException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so it shows in the stack trace.
	 */
	public InvalidConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
