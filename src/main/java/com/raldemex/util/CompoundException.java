package com.raldemex.util;

/**
 * Checked exception that may wrap a nested exception.
 */
public class CompoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public CompoundException() {
		super();
	}

	public CompoundException(String message) {
		super(message);
	}

	public CompoundException(Throwable cause) {
		super(cause);
	}

	public CompoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/** True if this exception wraps another. */
	public boolean hasNestedException() {
		return getCause() != null;
	}

	/** The innermost nested exception, or null if there is none. */
	public Throwable getRootCause() {
		Throwable root = getCause();
		// Stops at a cause that reports itself as its own cause, so such a throwable ends the walk
		// instead of looping.
		while (root != null && root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}
}
