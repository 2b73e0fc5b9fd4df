package com.raldemex.services.event;

/**
 * Thrown when no response to a request arrives within the timeout.
 */
public class ResponseTimeoutException extends EventServiceException {

	/**
	 * Fixed serialization id, so serialized instances stay readable.
	 */
	private static final long serialVersionUID = 1L;

	public ResponseTimeoutException(String message) {
		super(message);
	}

	public ResponseTimeoutException(String message, Throwable cause) {
		super(message, cause);
	}
}
