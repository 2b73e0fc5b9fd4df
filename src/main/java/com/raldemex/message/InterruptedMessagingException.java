/*
 * Reports a messaging wait that was interrupted and keeps the interruption as its cause; the
 * one-argument form takes its text from that cause.
 */
package com.raldemex.message;

import com.raldemex.util.ExceptionUtil;

/**
 * A messaging operation was interrupted while it waited.
 */
public class InterruptedMessagingException extends MessagingException
{
	private static final long serialVersionUID = 1L;

	public InterruptedMessagingException(Throwable cause)
	{
		super(ExceptionUtil.getMessageFromException(cause), cause);
	}

	public InterruptedMessagingException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
