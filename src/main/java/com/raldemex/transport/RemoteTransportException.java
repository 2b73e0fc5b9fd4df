package com.raldemex.transport;

/**
 * Thrown when the remote component answered with an error of its own; the message is the
 * error text the component sent and the code its HTTP status.
 */
public class RemoteTransportException extends TransportException
{
	/**
	 * code is the HTTP status of the error response, passed on unchanged.
	 */
	public RemoteTransportException(String message, int code)
	{
		super(message, code);
	}
}
