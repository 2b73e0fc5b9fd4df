package com.raldemex.event;

import com.raldemex.EngineException;

/**
 * The supplying end of a connection that delivers events to an
 * {@link EventConsumer}.
 */
public interface EventSupplier {
	/**
	 * Ends the connection.
	 * 
	 * @param validConnection false if the connection is known to be broken already, so no
	 * orderly close is attempted
	 * @throws EngineException if the connection cannot be closed
	 */
	void disconnect(boolean validConnection) throws EngineException;
}
