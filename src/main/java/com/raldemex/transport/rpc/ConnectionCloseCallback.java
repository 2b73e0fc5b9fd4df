package com.raldemex.transport.rpc;

import java.io.IOException;

/**
 * Told when a connection has closed.
 */
public interface ConnectionCloseCallback
{
	/**
	 * Called once the connection has closed; an IOException goes back to the caller.
	 */
	void connectionClosed(Connection connection) throws IOException;
}
