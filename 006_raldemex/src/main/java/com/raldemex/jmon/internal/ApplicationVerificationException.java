package com.raldemex.jmon.internal;

/**
 * Exception thrown when an error occurs during verification of an application.
 */
public class ApplicationVerificationException extends JMonInternalException 
{
	/**
	 * No-arg constructor.
	 */
	public ApplicationVerificationException() {}

	/**
	 * Constructs an exception with the specified detail message.
	 * 
	 * @param msg A string that contains the detail message.
	 */
	public ApplicationVerificationException(String msg) 
	{
		// Message-only form leaves the cause unset.
		super(msg);
	}

	/**
	 * Constructs an exception with the specified nested Throwable exception.
	 * 
	 * @param t The throwable that caused this exception to be thrown.
	 */
	public ApplicationVerificationException(Throwable t) 
	{
		super(t);
	}

	/**
	 * Constructs an exception with the specified detail message and nested Throwable exception.
	 * 
	 * @param msg The detail message.
	 * @param t The throwable that caused this exception to be thrown.
	 */
	public ApplicationVerificationException(String msg, Throwable t) 
	{
		// Keeps both the message and the cause for the stack trace.
		super(msg, t);
	}	
}
