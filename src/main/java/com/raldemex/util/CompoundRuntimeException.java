package com.raldemex.util;

/**
 * Unchecked exception that may wrap a nested exception.
 */
public class CompoundRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CompoundRuntimeException(String message) {
		super(message);
	}

	public CompoundRuntimeException(Throwable cause) {
		super(cause);
	}

	public CompoundRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The innermost nested exception, or null if there is none. */
	public Throwable getRootCause() {
		Throwable root = getCause();
		// Same walk as in CompoundException: a self-reporting cause ends it.
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}
}
