package com.raldemex.dashboard;

/**
 * A dashboard server did not answer within the time given.
 */
public class CommandTimeOutException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller must handle a server that stays silent.
	 */
	public CommandTimeOutException(String message)
	{
		super(message);
	}
}
