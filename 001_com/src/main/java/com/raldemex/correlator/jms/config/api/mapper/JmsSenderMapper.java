package com.raldemex.correlator.jms.config.api.mapper;

/** Interface for converting Raldemex events into JMS events.
 * 
 */
public interface JmsSenderMapper {
	
	/** Convert a MappableRaldemexEvent to a data structure containing JMS fields. 
	 * 
	 * @param senderContext Information about the sender
	 * @param mappableRaldemexEvent The Raldemex event
	 * @return a message of the appropriate type and the destination which it corresponds to.
	 * @throws Exception if it not possible to convert this Raldemex event to a JMS message.
	 */
	public JmsSenderMessageHolder mapRaldemexToJmsMessage(JmsSenderMapperContext senderContext, MappableRaldemexEvent mappableRaldemexEvent) throws Exception;
	
	/** Called during shut down */
	public void destroy();
}
