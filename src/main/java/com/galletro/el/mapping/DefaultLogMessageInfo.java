/*
 * Holds one rule message in final fields, with its severity and an optional throwable.
 */
package com.galletro.el.mapping;

/**
 * Plain {@link LogMessageInfo}.
 */
public class DefaultLogMessageInfo implements LogMessageInfo {

	private final String message;
	private final Severity severity;
	private final Throwable throwable;

	public DefaultLogMessageInfo(String message, Severity severity) {
		this(message, severity, null);
	}

	public DefaultLogMessageInfo(String message, Severity severity, Throwable throwable) {
		this.message = message;
		this.severity = severity;
		this.throwable = throwable;
	}

	public String getMessage() {
		return message;
	}

	public Severity getSeverity() {
		return severity;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	@Override
	public String toString() {
		// For example, WARN with "bad value" and an IOException with message x gives "WARN: bad
		// value (java.io.IOException: x)"; without a throwable the bracketed part is left out.
		return severity + ": " + message + (throwable == null ? "" : " (" + throwable + ")");
	}
}
