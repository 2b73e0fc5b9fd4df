package com.raldemex.services.scenario;

import com.raldemex.util.CompoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thrown when input parameter values are refused, with a message per failing parameter.
 */
public class InvalidInputParameterException extends CompoundException {

	private static final long serialVersionUID = 1L;

	/**
	 * The list starts empty. An exception with no messages added is still legal, and then only its
	 * main message explains the refusal.
	 */
	private final List<ValidationFailureMessage> validationFailureMessages = new ArrayList<ValidationFailureMessage>();

	public InvalidInputParameterException(String message) {
		super(message);
	}

	/**
	 * Adds the reason a parameter failed.
	 */
	public void addValidationFailureMessage(String parameterName, String message) {
		validationFailureMessages.add(new ValidationFailureMessage(parameterName, message));
	}

	/**
	 * @return true if any parameter failure has been added
	 */
	public boolean containsValidationFailureMessages() {
		return !validationFailureMessages.isEmpty();
	}

	/**
	 * @return the parameter failures, in the order they were added
	 */
	public List<ValidationFailureMessage> getValidationFailureMessages() {
		// This is a read-only view over the live list: callers cannot change it, and messages
		// added later still show through.
		return Collections.unmodifiableList(validationFailureMessages);
	}
}
