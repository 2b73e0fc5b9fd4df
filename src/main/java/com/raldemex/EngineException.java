package com.raldemex;

import com.raldemex.util.CompoundException;

/**
 * Thrown by the engine client API when an operation on the engine fails. It may carry 
 * warnings reported along with the failure.
 */
public class EngineException extends CompoundException {
	private static final long serialVersionUID = 1L;

	private static final String[] NO_WARNINGS = new String[0];

	private final String[] warnings;

	public EngineException(String message) {
		// The cast selects the warnings constructor, because a bare null would match the cause
		// constructor too.
		this(message, (String[]) null);
	}

	public EngineException(String message, Throwable cause) {
		super(message, cause);
		this.warnings = NO_WARNINGS;
	}

	public EngineException(String message, String[] warnings) {
		super(message);
		// Copied, so later changes to the caller's array leave the exception unchanged. Null
		// becomes the shared empty array.
		this.warnings = warnings == null ? NO_WARNINGS : warnings.clone();
	}

	public EngineException(Throwable cause) {
		super(cause);
		this.warnings = NO_WARNINGS;
	}

	/** The warnings reported with this failure; never null. */
	public String[] getWarnings() {
		// Returns a copy, so callers cannot alter the stored warnings or the shared empty array.
		return warnings.clone();
	}
}
