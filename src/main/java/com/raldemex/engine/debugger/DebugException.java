package com.raldemex.engine.debugger;

import com.raldemex.transport.RemoteTransportException;
import com.raldemex.transport.TransportException;

import java.net.SocketTimeoutException;

/**
 * Thrown when a debugger operation on the engine fails.
 */
public class DebugException extends Exception
{
	/**
	 * Fixed so serialized instances stay readable while the fields do not change.
	 */
	private static final long serialVersionUID = 1L;

	public DebugException(String message)
	{
		super(message);
	}

	public DebugException(Throwable cause)
	{
		super(cause);
	}

	public DebugException(String message, Throwable cause)
	{
		super(message, cause);
	}

	/**
	 * Turns a failed request into the matching debug exception: a request that got no answer in
	 * time becomes a {@link RequestTimedOutException}, an error answered by the engine a
	 * {@link TargetRequestFailedException}, anything else a plain DebugException.
	 *
	 * @param operation what was being done, e.g. "ping"
	 * @param e the failure of the request
	 * @return the exception to throw
	 */
	public static DebugException getException(String operation, TransportException e)
	{
		// For operation "ping" and a failure "timed out", the message is "ping request failed:
		// timed out".
		String message = operation + " request failed: " + e.getMessage();
		// The whole cause chain is searched, so a timeout wrapped at any depth wins, even over an
		// error answered by the engine.
		for (Throwable t = e; t != null; t = t.getCause())
		{
			if (t instanceof SocketTimeoutException)
				return new RequestTimedOutException(message, e);
		}
		// Only the outer exception is tested here, not its causes.
		if (e instanceof RemoteTransportException)
			return new TargetRequestFailedException(message, e);
		return new DebugException(message, e);
	}
}
