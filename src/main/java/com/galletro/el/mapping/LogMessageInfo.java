package com.galletro.el.mapping;

/**
 * A message a rule produced while it executed.
 */
public interface LogMessageInfo {

	/** Message severities. */
	enum Severity {
		/**
		 * Declared from least to most severe, so ordinal order is severity order.
		 */
		DEBUG, INFO, WARN, ERROR
	}

	String getMessage();

	Severity getSeverity();

	Throwable getThrowable();
}
