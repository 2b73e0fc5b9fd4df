package com.raldemex.message;

import com.raldemex.util.CompoundException;

/**
 * A failure of the messaging library: connecting, sending, acknowledging or disconnecting.
 */
public class MessagingException extends CompoundException
{
	/**
	 * Fixed serial version, so serialized instances stay readable while the class's fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public MessagingException(String message)
	{
		super(message);
	}

	public MessagingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
