package com.raldemex.transport;

import com.raldemex.util.CompoundException;

/**
 * Thrown when a request to a remote component cannot be carried out: it could not be sent,
 * no usable response came back, or the response was an error. The code is the HTTP status
 * of the response, or 0 when there was none.
 */
public class TransportException extends CompoundException
{
	/**
	 * HTTP status, or 0 when no response came back; set once.
	 */
	private final int code;

	public TransportException(String message)
	{
		// 0 marks that there was no response.
		this(message, 0);
	}

	public TransportException(String message, int code)
	{
		super(message);
		this.code = code;
	}

	public TransportException(String message, Throwable cause)
	{
		// No response, so the code is 0.
		this(message, cause, 0);
	}

	public TransportException(String message, Throwable cause, int code)
	{
		super(message, cause);
		this.code = code;
	}

	/** @return the HTTP status code of the response, or 0 if there was no response */
	public int getCode()
	{
		return code;
	}
}
