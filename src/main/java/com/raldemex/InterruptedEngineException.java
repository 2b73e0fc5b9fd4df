package com.raldemex;

/**
 * Thrown when an engine operation is abandoned because the thread was interrupted.
 */
public class InterruptedEngineException extends EngineException {
	private static final long serialVersionUID = 1L;

	/**
	 * Both constructors leave the warnings empty.
	 */
	public InterruptedEngineException(String message, Throwable cause) {
		super(message, cause);
	}

	public InterruptedEngineException(Throwable cause) {
		super(cause);
	}
}
