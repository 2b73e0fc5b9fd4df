package com.raldemex.event;

/**
 * An event consumer that is told when its supplier disconnects it.
 */
public interface DisconnectableEventConsumer extends EventConsumer {
	/**
	 * Called when the supplier ends the connection.
	 * 
	 * @param reason why the connection ended
	 */
	void disconnect(String reason);
}
