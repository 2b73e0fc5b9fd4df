package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMessageHolder;
import com.raldemex.correlator.jms.config.api.mapper.MappableRaldemexEvent;
import com.raldemex.correlator.jms.config.api.mapper.SimpleAbstractJmsMessageMapper;
import com.raldemex.correlator.jms.runtime.JmsEvents;
import com.raldemex.event.Event;
import com.raldemex.util.StringUtil;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

/**
 * Maps between JMS TextMessages and Raldemex text message events, and
 * allows uniqueMessageId and messageSourceId to persist between them.
 * 
 * <p> This class delegates JMS sender/receiver responsibilities to the delegate that has been set (if non-null), 
 * so all other classes including the default implementation can be combined with this class. 
 * 
 */
public class SimpleTextMessageMapper extends SimpleAbstractJmsMessageMapper {
	
	@Override
	public MappableRaldemexEvent mapJmsToRaldemexMessage(JmsReceiverMapperContext context, Message m) throws Exception, JMSException {
		// Only TextMessage is accepted; any other type throws, so the wrapper in the base class
		// never reaches a delegate for such messages.
		if (!(m instanceof TextMessage)) throw new Exception("Unsupported JMS message type: " + m.getClass().getName());
		
		TextMessage t = (TextMessage)m;

		Event e = new Event(JmsEvents.EVENT_TEXT_MESSAGE);
		e.setField(JmsEvents.FIELD_CONNECTION_ID, context.getConnectionId());
		e.setField(JmsEvents.FIELD_DESTINATION, context.destinationToString(m.getJMSDestination()));
		// A null text body becomes a non-null string so the event's body field is always set.
		e.setField("body", StringUtil.makeNonNullString(t.getText()));

		// These two properties carry the ids across the JMS hop; absent or empty values end up as
		// null in MappableRaldemexEvent.
		String uniqueMessageId = m.getStringProperty("PROGRESS_UNIQUE_MESSAGE_ID");
		String messageSourceId = m.getStringProperty("PROGRESS_MESSAGE_SOURCE_ID");
		return new MappableRaldemexEvent(e.getText(), uniqueMessageId, messageSourceId);
	}

	@Override
	public JmsSenderMessageHolder mapRaldemexToJmsMessage(JmsSenderMapperContext context, MappableRaldemexEvent eventWithId) throws Exception {
		Event e = JmsEvents.EVENT_TEXT_MESSAGE.parse(eventWithId.getEventString());
		
		// The body and destination fields are cast to String, so the parsed event must use the
		// text message event type.
		TextMessage t = context.getSession().createTextMessage((String)e.getField("body"));
		Destination dest = context.stringToDestination(e.getField(JmsEvents.FIELD_DESTINATION));

		// Properties are set only when present, so a message that arrived without ids is sent
		// without them too.
		if (eventWithId.getUniqueMessageId() != null) t.setStringProperty("PROGRESS_UNIQUE_MESSAGE_ID", eventWithId.getUniqueMessageId());
		if (eventWithId.getMessageSourceId() != null) t.setStringProperty("PROGRESS_MESSAGE_SOURCE_ID", eventWithId.getMessageSourceId());
	
		JmsSenderMessageHolder sendableJmsMessageHolder = new JmsSenderMessageHolder();
		sendableJmsMessageHolder.setDestination(dest);
		sendableJmsMessageHolder.setJmsMessage(t);
		return sendableJmsMessageHolder;
	}
}
