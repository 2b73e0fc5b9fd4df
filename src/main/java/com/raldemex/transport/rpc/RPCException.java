package com.raldemex.transport.rpc;

import com.raldemex.message.MessagingException;
import com.raldemex.util.ExceptionUtil;

/**
 * A failure of the RPC layer: the request could not be sent or its reply not read.
 */
public class RPCException extends MessagingException
{
	private static final long serialVersionUID = 1L;

	public RPCException(String message)
	{
		super(message);
	}

	public RPCException(Throwable cause)
	{
		// The message is taken from the cause, so its text shows at this level too.
		super(ExceptionUtil.getMessageFromException(cause), cause);
	}
}
