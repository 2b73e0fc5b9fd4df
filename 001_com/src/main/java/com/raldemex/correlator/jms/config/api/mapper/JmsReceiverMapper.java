package com.raldemex.correlator.jms.config.api.mapper;

import javax.jms.JMSException;
import javax.jms.Message;

/** Converts from JMS (receiver side) to Raldemex events.
 * 
 */
public interface JmsReceiverMapper {
	/** Convert a JMS message (received from a subscribing destination) into an Raldemex event.
	 * 
	 * @param receiverContext Information about the receiver
	 * @param jmsMessageReceived JMS message which has been received by a receiver thread
	 * @return an Raldemex event and a uniqueMessageId. Must not be null, unless you either 
	 * throw an exception or want this message to be discarded.
	 * @throws JMSException if the event cannot be formed correctly because of a JMS problem
	 * @throws Exception if the message cannot be mapped 
	 */
	public MappableRaldemexEvent mapJmsToRaldemexMessage(JmsReceiverMapperContext receiverContext, Message jmsMessageReceived) throws Exception, JMSException;

	/** Called during shut down */
	public void destroy();
}
