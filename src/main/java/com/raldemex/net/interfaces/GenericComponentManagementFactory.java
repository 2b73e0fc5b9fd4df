package com.raldemex.net.interfaces;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.transport.management.HTTPClientConnector;

/**
 * Creates clients of the generic component management service of a remote component.
 */
public class GenericComponentManagementFactory
{
	/** The port used when none is given */
	public static final int DEFAULT_PORT = ConnectionConstants.DEFAULT_PORT;

	/**
	 * Holds only static members.
	 */
	private GenericComponentManagementFactory() {}

	/**
	 * Creates a client for the component at host:port. No request is sent until a method is called.
	 *
	 * @param host the component's host
	 * @param port the component's management port
	 * @return the client
	 * @throws GenericComponentManagementException if the client cannot be created
	 */
	public static GenericComponentManagement createGenericComponentManagement(String host, int port) throws GenericComponentManagementException
	{
		// The client also implements PingableClient, and PingableClientFactory relies on this when
		// it casts the result.
		return new GenericComponentManagementClient(new HTTPClientConnector(host, port));
	}
}
