package com.raldemex.correlator.jms.config.api.mapper;

import javax.jms.Destination;

/** Information about the receiver, to be used when converting JMS events into Raldemex events.
 * 
 * 
 */
public interface JmsReceiverMapperContext {
	/** @return the name of the JMS connection/connectionfactory, if any.
	 */
	public String getConnectionId();

	/** @return the name of the JMS receiver instance.
	 */
	public String getReceiverId();
	
	/**
	 * Transform a javax.jms.Destination into a human-friendly string.
	 *
	 * @param destination the destination object
	 * @return a String corresponding to the destination
	 * @throws Exception if destination is not recognized
	 */
	public String destinationToString(Destination destination) throws Exception;
}
