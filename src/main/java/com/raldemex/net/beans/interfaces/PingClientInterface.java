package com.raldemex.net.beans.interfaces;

import com.raldemex.util.CompoundException;

/** Bean interface of a client that can ping its server.
 */
public interface PingClientInterface extends BaseClientInterface
{
	/** Pings the server, connecting first if not connected.
	 * @throws CompoundException if the server cannot be reached or does not answer
	 */
	void pingServer() throws CompoundException;
}
