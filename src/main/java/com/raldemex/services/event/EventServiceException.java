package com.raldemex.services.event;

import com.raldemex.util.CompoundException;

/**
 * Thrown when the event service cannot carry out a request, for example because the request
 * event has no message id field.
 */
public class EventServiceException extends CompoundException {

	/**
	 * Fixed serialization id; changing it stops serialized instances from being read.
	 */
	private static final long serialVersionUID = 1L;

	public EventServiceException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public EventServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
