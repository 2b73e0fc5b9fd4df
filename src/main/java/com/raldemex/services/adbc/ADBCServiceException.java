package com.raldemex.services.adbc;

/**
 * Thrown when a request to the ADBC data service fails: bad arguments, no answer, or an
 * error message in the adapter's reply.
 */
public class ADBCServiceException extends Exception {

	/**
	 * Fixed serial version. Only a message is carried, with no cause.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public ADBCServiceException(String message) {
		super(message);
	}
}
