package com.raldemex.correlator.jms.config.api.mapper;

import javax.jms.Destination;
import javax.jms.Session;

/** Information about the sender, to be used when converting Raldemex events into JMS events.
 * 
 * 
 */
public interface JmsSenderMapperContext {
	
	/** Convert from a destination string to a destination.
	 * 
	 * @param destinationString the destination string
	 *  
	 * @return a JMS Destination
	 * 
	 * @throws Exception if destinationString cannot be parsed
	 */
	public Destination stringToDestination(String destinationString) throws Exception;
	
	/** @return the JMS session to use for this sender. The Sender class should not 
	 * use the session after returning, as it may quickly become non-functional.
	 */
	public Session getSession();
	

	/** @return the name of the connection the sender is built on
	 */
	public String getConnectionId();
	
	/** @return the name of the sender
	 */
	public String getSenderId();

}
