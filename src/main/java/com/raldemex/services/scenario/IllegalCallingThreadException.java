package com.raldemex.services.scenario;

/**
 * Thrown when an instance is created, edited or deleted from a thread that delivers the scenario
 * service's notifications: that thread would wait for itself.
 */
public class IllegalCallingThreadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param operation the operation refused, e.g. "create"
	 */
	public IllegalCallingThreadException(String operation) {
		// The message names the current thread, so a log shows which callback thread made the
		// refused call.
		super("Cannot " + operation + " a scenario instance from a scenario service callback thread (" + Thread.currentThread().getName() + ")");
	}
}
