package com.raldemex.services.adbc.query;

import com.raldemex.services.adbc.ADBCServiceException;

/**
 * Thrown when a query cannot be started.
 */
public class QueryException extends ADBCServiceException {

	/**
	 * Fixed serialization id; changing it stops previously serialized instances from being read.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what failed
	 */
	public QueryException(String message) {
		super(message);
	}
}
