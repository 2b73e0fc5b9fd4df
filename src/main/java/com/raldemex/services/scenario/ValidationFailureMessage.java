package com.raldemex.services.scenario;

import java.io.Serializable;

/**
 * Why an input parameter value failed its validation; held by
 * {@link InvalidInputParameterException}.
 */
public class ValidationFailureMessage implements Serializable {

	/**
	 * The class is serializable so that messages travel with a serialized
	 * InvalidInputParameterException. Both fields are Strings.
	 */
	private static final long serialVersionUID = 1L;

	private final String parameterName;
	private final String message;

	public ValidationFailureMessage(String parameterName, String message) {
		this.parameterName = parameterName;
		this.message = message;
	}

	/**
	 * @return the name of the parameter
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * @return the (localized) failure message
	 */
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// For example "count: must be positive". A null name or message prints as "null".
		return parameterName + ": " + message;
	}
}
