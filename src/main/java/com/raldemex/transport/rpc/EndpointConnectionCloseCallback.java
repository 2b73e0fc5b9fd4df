package com.raldemex.transport.rpc;

import java.io.IOException;

/**
 * Removes a closed connection from the Endpoint registry.
 */
public class EndpointConnectionCloseCallback implements ConnectionCloseCallback
{
	public EndpointConnectionCloseCallback()
	{
	}

	public void connectionClosed(Connection connection) throws IOException
	{
		// Drops every registry entry pointing at this connection, in all four maps.
		Endpoint.remove(connection);
	}
}
