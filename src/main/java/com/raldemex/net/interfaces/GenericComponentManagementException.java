package com.raldemex.net.interfaces;

import com.raldemex.util.CompoundException;

/**
 * Thrown when a generic component management operation fails, locally or on the remote component.
 */
public class GenericComponentManagementException extends CompoundException
{
	/**
	 * Use the constructor with a cause when wrapping a transport or parse failure, so the
	 * underlying exception is passed on.
	 */
	public GenericComponentManagementException(String message)
	{
		super(message);
	}

	public GenericComponentManagementException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
