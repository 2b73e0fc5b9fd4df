package com.raldemex.services.scenario;

import com.raldemex.util.CompoundRuntimeException;

/**
 * Thrown when the scenario service meets something it cannot handle, for example a scenario
 * definition with an unknown parameter type.
 */
public class ScenarioServiceException extends CompoundRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked: fromScenarioType throws it with no throws clause, so callers are never forced to
	 * catch it.
	 */
	public ScenarioServiceException(String message) {
		super(message);
	}

	public ScenarioServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public ScenarioServiceException(Throwable cause) {
		super(cause);
	}
}
