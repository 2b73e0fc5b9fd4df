package com.raldemex.engine.debugger;

/**
 * The engine answered a request with an error, or with a reply that could not be read.
 */
public class TargetRequestFailedException extends RequestFailedException
{
	/**
	 * Fixed so serialized instances stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	public TargetRequestFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
