package com.raldemex.message;

/**
 * No reply came from the remote component in time.
 */
public class TimeoutException extends MessagingException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Callers catching MessagingException also catch this, so catch it first to handle timeouts
	 * apart from other failures.
	 */
	public TimeoutException(String message)
	{
		super(message);
	}
}
