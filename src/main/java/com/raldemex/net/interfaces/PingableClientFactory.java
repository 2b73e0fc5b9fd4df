package com.raldemex.net.interfaces;

import com.raldemex.util.CompoundException;

/**
 * Creates {@link PingableClient} connections to servers that serve generic component management.
 */
public class PingableClientFactory
{
	private PingableClientFactory() {}

	/**
	 * Connects to a server and pings it once.
	 *
	 * @param host the server host
	 * @param port the server port
	 * @return a client whose ping() asks the server again
	 * @throws CompoundException if the server does not answer the first ping
	 */
	public static PingableClient connectToServer(String host, int port) throws CompoundException
	{
		GenericComponentManagement client = GenericComponentManagementFactory.createGenericComponentManagement(host, port);
		// Pings before returning, so an unreachable server fails here rather than at the caller's
		// first ping.
		client.ping();
		// The cast holds because the factory returns a GenericComponentManagementClient, which
		// implements PingableClient.
		return (PingableClient) client;
	}
}
