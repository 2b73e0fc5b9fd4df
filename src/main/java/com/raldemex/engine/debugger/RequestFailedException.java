package com.raldemex.engine.debugger;

/**
 * A request to the engine could not be carried out.
 */
public class RequestFailedException extends DebugException
{
	/**
	 * Fixed so serialized instances stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	public RequestFailedException(Throwable cause)
	{
		super(cause);
	}

	public RequestFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
