package com.raldemex.engine.debugger;

/**
 * A request to the engine got no answer in time.
 */
public class RequestTimedOutException extends DebugException
{
	/**
	 * Fixed so serialized instances stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	public RequestTimedOutException(String message)
	{
		super(message);
	}

	public RequestTimedOutException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
