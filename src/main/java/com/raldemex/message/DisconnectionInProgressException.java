package com.raldemex.message;

/**
 * The connection is being taken down, so the operation was refused.
 */
public class DisconnectionInProgressException extends MessagingException
{
	/**
	 * Changing this stops instances serialized with the old value from being read.
	 */
	private static final long serialVersionUID = 1L;

	public DisconnectionInProgressException(String message)
	{
		super(message);
	}
}
