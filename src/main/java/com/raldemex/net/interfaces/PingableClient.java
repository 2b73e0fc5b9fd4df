package com.raldemex.net.interfaces;

import com.raldemex.util.CompoundException;

/**
 * A connection to a server that can be pinged to check that it is alive.
 */
public interface PingableClient
{
	/**
	 * Checks that the server answers.
	 * @throws CompoundException if the server cannot be reached or does not answer
	 */
	void ping() throws CompoundException;
}
