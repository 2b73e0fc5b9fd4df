/*
 * Defines the field and event types for the JMS runtime's internal control and status events, a
 * parser for the control events, and conversions between those events and JmsReceiver/JmsSender
 * configs. Add receiver and add sender strings go through CONTROL_EVENT_PARSER and have their type
 * checked. Their fields are copied into a new config, their extra parameters are validated, and
 * the config is bound to a JmsConnection looked up by id and initialized. The reverse path needs
 * an initialized config and writes it back as the current add event type. The status helpers copy
 * that add event's fields into a status event by name.
 */
package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.jms.config.JmsConnection;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.correlator.jms.config.MessageDeliveryMode;
import com.raldemex.correlator.jms.config.ReceiverReliability;
import com.raldemex.correlator.jms.config.SenderReliability;
import com.raldemex.event.Event;
import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldTypes;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Prebuilt events etc for JMS internal events.
 */
public final class JmsEvents {
	/**
	 * Only static members exist, so the class is never instantiated.
	 */
	private JmsEvents() {}
	
	/** Overall status of a connection */
	public enum ConnectionStatus {OK, CONNECTING, ERROR}
	/** Status of a particular sender */
	public enum SenderStatus {OK, CONNECTING, ERROR, FATAL_ERROR, REMOVED}
	/** Status of a particular receiver */
	public enum ReceiverStatus {OK, CONNECTING, DESTINATION_NOT_FOUND, ERROR, FATAL_ERROR, REMOVED}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static final Field<String> FIELD_CONNECTION_ID = StringFieldType.TYPE.newField("connectionId"); 
	public static final Field<String> FIELD_RECEIVER_ID = StringFieldType.TYPE.newField("receiverId");
	public static final Field<String> FIELD_SENDER_ID = StringFieldType.TYPE.newField("senderId");
	public static final Field<String> FIELD_DESTINATION = StringFieldType.TYPE.newField("destination");
	public static final Field<String> FIELD_STATUS = StringFieldType.TYPE.newField("status");

	public static final Field<String> FIELD_ERROR_MESSAGE = StringFieldType.TYPE.newField("errorMessage"); 
	/**
	 * The receiver and sender converters treat the keys of this map as extra parameters and reject
	 * any key they don't recognize.
	 */
	public static final Field<Map<String,String>> FIELD_EXTRA_ADD_PARAMS = FieldTypes.dictionary(StringFieldType.TYPE, StringFieldType.TYPE).newField("extraAddParams"); 
	public static final Field<Map<String,String>> FIELD_EXTRA_STATUS_INFO = FieldTypes.dictionary(StringFieldType.TYPE, StringFieldType.TYPE).newField("extraStatusInfo"); 

	// Sender config fields
	public static final Field<String> FIELD_SENDER_RELIABILITY = StringFieldType.TYPE.newField("senderReliability");
	/**
	 * This is a plain key inside the extraAddParams map, not an event field, and only
	 * eventToSender looks it up.
	 */
	public static final String FIELD_EXTRA_PARAM_SENDER_MESSAGE_DELIVERY_MODE = "MessageDeliveryMode";

	// Receiver config fields
	public static final Field<String> FIELD_RECEIVER_RELIABILITY = StringFieldType.TYPE.newField("receiverReliability");
	public static final Field<String> FIELD_DURABLE_TOPIC_SUBSCRIPTION_NAME = StringFieldType.TYPE.newField("durableTopicSubscriptionName");
	public static final Field<String> FIELD_MESSAGE_SELECTOR = StringFieldType.TYPE.newField("messageSelector");
	public static final Field<Boolean> FIELD_NO_LOCAL = BooleanFieldType.TYPE.newField("noLocal");

	// Internal fields
	public static final Field<Long> FIELD_PROCESS_INSTANCE_TOKEN = IntegerFieldType.TYPE.newField("__processInstanceToken");
	/**
	 * Carried by both the flow control marker event and the window update event.
	 */
	public static final Field<Long> FIELD_FLOW_CONTROL_MARKER = IntegerFieldType.TYPE.newField("__flowControlMarker");
	public static final Field<Long> FIELD_FLOW_CONTROL_WINDOW = IntegerFieldType.TYPE.newField("__flowControlWindow");

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Event types 
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Flow control marker event for a receiver.
	 */
	public static final EventType EVENT_RECEIVER_FLOW_CONTROL_MARKER = new EventType("com.raldemex.correlator.jms.JMSReceiverFlowControlMarker", 
			FIELD_RECEIVER_ID,
			FIELD_PROCESS_INSTANCE_TOKEN,
			FIELD_FLOW_CONTROL_MARKER);
	/**
	 * Unlike the marker event, this one carries the window size and is included in
	 * CONTROL_EVENT_PARSER.
	 */
	public static final EventType EVENT_RECEIVER_FLOW_CONTROL_WINDOW_UPDATE = new EventType("com.raldemex.correlator.jms.__JMSReceiverFlowControlWindowUpdate", 
			FIELD_RECEIVER_ID,
			FIELD_PROCESS_INSTANCE_TOKEN,
			FIELD_FLOW_CONTROL_MARKER,
			FIELD_FLOW_CONTROL_WINDOW);

	/**
	 * createInitialStatusEvent(JmsConnection) fills in only the connection id; status and error
	 * fields stay unset.
	 */
	public static final EventType EVENT_CONNECTION_STATUS = new EventType("com.raldemex.correlator.jms.JMSConnectionStatus", 
			FIELD_CONNECTION_ID, FIELD_STATUS, FIELD_ERROR_MESSAGE, FIELD_EXTRA_STATUS_INFO);
	
	/**
	 * Field order differs from the legacy type, but eventToReceiver reads fields by name, so both
	 * layouts give the same receiver.
	 */
	public static final EventType EVENT_ADD_RECEIVER = new EventType("com.raldemex.correlator.jms.__AddReceiver", 
			FIELD_CONNECTION_ID, FIELD_RECEIVER_ID, FIELD_DESTINATION, FIELD_RECEIVER_RELIABILITY, FIELD_DURABLE_TOPIC_SUBSCRIPTION_NAME, FIELD_MESSAGE_SELECTOR, FIELD_NO_LOCAL, FIELD_EXTRA_ADD_PARAMS);
	/** 
	 * Legacy add receiver event
	 */
	public static final EventType EVENT_LEGACY_ADD_RECEIVER = new EventType("com.raldemex.jms.AddReceiver", 
			FIELD_CONNECTION_ID, FIELD_RECEIVER_ID, FIELD_DESTINATION, FIELD_MESSAGE_SELECTOR, FIELD_NO_LOCAL, FIELD_DURABLE_TOPIC_SUBSCRIPTION_NAME, FIELD_RECEIVER_RELIABILITY, FIELD_EXTRA_ADD_PARAMS);

	/**
	 * Status of a receiver, including its configuration.
	 */
	public static final EventType EVENT_RECEIVER_STATUS = new EventType("com.raldemex.correlator.jms.JMSReceiverStatus", 
			FIELD_CONNECTION_ID, FIELD_RECEIVER_ID, FIELD_STATUS, FIELD_ERROR_MESSAGE, FIELD_EXTRA_STATUS_INFO, FIELD_DESTINATION, FIELD_RECEIVER_RELIABILITY, FIELD_DURABLE_TOPIC_SUBSCRIPTION_NAME, FIELD_MESSAGE_SELECTOR, FIELD_NO_LOCAL, FIELD_EXTRA_ADD_PARAMS);
	
	/**
	 * Carries only the receiver id.
	 */
	public static final EventType EVENT_REMOVE_RECEIVER = new EventType("com.raldemex.correlator.jms.__RemoveReceiver", 
			FIELD_RECEIVER_ID);

	/**
	 * Has the same fields, in the same order, as the legacy add sender type.
	 */
	public static final EventType EVENT_ADD_SENDER = new EventType("com.raldemex.correlator.jms.__AddSender", 
			FIELD_CONNECTION_ID, FIELD_SENDER_ID, FIELD_SENDER_RELIABILITY, FIELD_EXTRA_ADD_PARAMS);
	/** 
	 * Legacy add sender event
	 */
	public static final EventType EVENT_LEGACY_ADD_SENDER = new EventType("com.raldemex.jms.AddSender", 
			FIELD_CONNECTION_ID, FIELD_SENDER_ID, FIELD_SENDER_RELIABILITY, FIELD_EXTRA_ADD_PARAMS);

	/**
	 * Status of a sender, including its configuration.
	 */
	public static final EventType EVENT_SENDER_STATUS = new EventType("com.raldemex.correlator.jms.JMSSenderStatus", 
			FIELD_CONNECTION_ID, FIELD_SENDER_ID, FIELD_STATUS, FIELD_ERROR_MESSAGE, FIELD_EXTRA_STATUS_INFO, FIELD_SENDER_RELIABILITY, FIELD_EXTRA_ADD_PARAMS);

	/**
	 * Carries only the sender id.
	 */
	public static final EventType EVENT_REMOVE_SENDER = new EventType("com.raldemex.correlator.jms.__RemoveSender", 
			FIELD_SENDER_ID);

	/** 
	 * Simple JMS text message event carrying the connection, destination and message body. 
	 */
	public static final EventType EVENT_TEXT_MESSAGE = new EventType("com.raldemex.jms.TextMessage", 
			FIELD_CONNECTION_ID, FIELD_DESTINATION, StringFieldType.TYPE.newField("body"));
	
	// Internal event types used with control event receivers
	public static final EventType EVENT_CONTROL_EVENT_RECEIVER_INPUT_BRIDGE = new EventType("com.raldemex.correlator.jms.__ControlEventReceiverBridge"); 
	/**
	 * Carries only the receiver id and is one of the types CONTROL_EVENT_PARSER accepts.
	 */
	public static final EventType EVENT_RECEIVER_ACKNOWLEDGE_AND_RESUME = new EventType("com.raldemex.correlator.jms.__ReceiverAcknowledgeAndResume", 
			FIELD_RECEIVER_ID);
	/**
	 * Indicates that app-controlled receiving is suspended for a receiver.
	 */
	public static final EventType EVENT_APP_CONTROLLED_RECEIVING_SUSPENDED = new EventType("com.raldemex.correlator.jms.JMSAppControlledReceivingSuspended",
			FIELD_RECEIVER_ID);

	// Sender flush request and its acknowledgement
	public static final Field<Long> FIELD_REQUEST_ID = IntegerFieldType.TYPE.newField("requestId");
	public static final Field<String> FIELD_CHANNEL_NAME = StringFieldType.TYPE.newField("channelName");
	/**
	 * The requestId is echoed back in EVENT_SENDER_FLUSHED alongside the sender id.
	 */
	public static final EventType EVENT_SENDER_FLUSH_REQUEST = new EventType("com.raldemex.correlator.jms.__JMSSenderFlush", 
			FIELD_REQUEST_ID,
			FIELD_CHANNEL_NAME);
	/**
	 * Acknowledges the send flush request
	 * @see JmsEvents#EVENT_SENDER_FLUSH_REQUEST
	 */
	public static final EventType EVENT_SENDER_FLUSHED = new EventType("com.raldemex.correlator.jms.JMSSenderFlushed", FIELD_REQUEST_ID, FIELD_SENDER_ID);

	/** Used to parse the control events */
	public static final EventParser CONTROL_EVENT_PARSER = new EventParser(EVENT_ADD_RECEIVER, EVENT_LEGACY_ADD_RECEIVER, EVENT_REMOVE_RECEIVER, EVENT_ADD_SENDER, EVENT_LEGACY_ADD_SENDER, EVENT_REMOVE_SENDER, EVENT_CONTROL_EVENT_RECEIVER_INPUT_BRIDGE, EVENT_RECEIVER_FLOW_CONTROL_WINDOW_UPDATE, EVENT_RECEIVER_ACKNOWLEDGE_AND_RESUME, EVENT_SENDER_FLUSH_REQUEST);
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Conversion helpers
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static Event createInitialStatusEvent(JmsConnection config) {
		// The other status fields are left unset.
		Event e = new Event(EVENT_CONNECTION_STATUS);
		e.setField(FIELD_CONNECTION_ID, config.getConnectionId());
		return e;
	}
	
	/**
	 * Converts an add receiver string of either type into an initialized JmsReceiver. Other parsed
	 * types raise ParserRuntimeException; unknown extra parameters or connection ids raise
	 * IllegalArgumentException.
	 */
	public static JmsReceiver eventToReceiver(String initEventString, Map<String, JmsConnection> connectionConfigMap) throws ParserRuntimeException {
		final Event e = JmsEvents.CONTROL_EVENT_PARSER.parse(initEventString);
		// Other types the parser accepts, such as __RemoveReceiver or __AddSender, are rejected
		// here.
		if ((e.getEventType() != EVENT_ADD_RECEIVER) && (e.getEventType() != EVENT_LEGACY_ADD_RECEIVER)) {
			throw new ParserRuntimeException("Invalid add receiver event string of type: '" + e.getEventType().getName() + "'");
		}	
		final JmsReceiver r = new JmsReceiver();
		r.setReceiverId(e.getField(FIELD_RECEIVER_ID));
		r.setDestination(e.getField(FIELD_DESTINATION));
		r.setMessageSelector(e.getField(FIELD_MESSAGE_SELECTOR));
		r.setNoLocal(e.getField(FIELD_NO_LOCAL));
		r.setDurableTopicSubscriptionName(e.getField(FIELD_DURABLE_TOPIC_SUBSCRIPTION_NAME));
		// An empty reliability keeps the JmsReceiver default. A non-empty value must match a
		// ReceiverReliability constant name exactly, or valueOf throws IllegalArgumentException.
		if (!StringUtil.isEmptyString(e.getField(FIELD_RECEIVER_RELIABILITY)))
			r.setReceiverReliability(ReceiverReliability.valueOf(e.getField(FIELD_RECEIVER_RELIABILITY)));
		
		// Extra parameters: take out the recognized ones, any remaining are rejected
		r.setDupDetectionDomainId(e.getField(FIELD_EXTRA_ADD_PARAMS).remove("dupDetectionDomainId"));
		

		// The recognized key was removed from the parsed event's map above, so any key still
		// present throws on the first pass. For example, {"dupDetectionDomainId":"d1","foo":"x"}
		// fails naming 'foo'.
		for (String key: e.getField(FIELD_EXTRA_ADD_PARAMS).keySet()) { // reject unrecognized extra parameters
			throw new IllegalArgumentException("Receiver '"+r.getReceiverId()+"' specifies an unsupported parameter '"+key+"'");
		}
		
		final String connectionId = e.getField(FIELD_CONNECTION_ID);
		// A connection id that is absent from the map yields null and is reported below.
		final JmsConnection connection = connectionConfigMap.get(connectionId); // assume no need to lock
		if (connection == null) throw new IllegalArgumentException("Receiver '"+r.getReceiverId()+"' has unknown connectionId '"+connectionId+"'");
		
		// init runs only after every check has passed, so a rejected event never produces an
		// initialized receiver.
		r.init(connection);
		return r;
	}

	/**
	 * Requires an initialized config. It always writes the current __AddReceiver type, never the
	 * legacy one, and turns a null selector or subscription name into a non-null string.
	 */
	public static Event receiverToEvent(JmsReceiver receiverConfig) throws ParserRuntimeException {
		receiverConfig.checkInitialized();
		final Event e = new Event(EVENT_ADD_RECEIVER);
		e.setField(FIELD_CONNECTION_ID, receiverConfig.getConnectionId());
		e.setField(FIELD_RECEIVER_ID, receiverConfig.getReceiverId());
		e.setField(FIELD_DESTINATION, receiverConfig.getDestination());
		e.setField(FIELD_RECEIVER_RELIABILITY, receiverConfig.getReceiverReliability().name());
		e.setField(FIELD_DURABLE_TOPIC_SUBSCRIPTION_NAME, StringUtil.makeNonNullString(receiverConfig.getDurableTopicSubscriptionName()));
		e.setField(FIELD_MESSAGE_SELECTOR, StringUtil.makeNonNullString(receiverConfig.getMessageSelector()));
		e.setField(FIELD_NO_LOCAL, receiverConfig.getNoLocal());
		
		// Only a non-empty dupDetectionDomainId is written, which is the one extra key
		// eventToReceiver accepts, so the output parses back.
		final Map<String,String> extraParams = new HashMap<String,String>();
		if (!StringUtil.isEmptyString(receiverConfig.getDupDetectionDomainId()))
			extraParams.put("dupDetectionDomainId", receiverConfig.getDupDetectionDomainId());
		e.setField(FIELD_EXTRA_ADD_PARAMS, extraParams);
		
		return e;
	}
	
	/**
	 * Fields are copied by name because EVENT_RECEIVER_STATUS contains every add receiver field.
	 * Status, errorMessage and extraStatusInfo stay unset.
	 */
	public static Event createInitialStatusEvent(JmsReceiver config) {
		final Event add = receiverToEvent(config);
		final Event e = new Event(EVENT_RECEIVER_STATUS);
		for (Map.Entry<String,Object> entry: add.getFieldsMap().entrySet()) e.setField(entry.getKey(), entry.getValue());
		return e;
	}

	/**
	 * Mirrors eventToReceiver for senders: it checks the type, copies fields, validates extra
	 * parameters and binds the sender to its connection.
	 */
	public static JmsSender eventToSender(String initEventString, Map<String, JmsConnection> connectionConfigMap) throws ParserRuntimeException {
		final Event e = JmsEvents.CONTROL_EVENT_PARSER.parse(initEventString);
		if ((e.getEventType() != EVENT_ADD_SENDER) && (e.getEventType() != EVENT_LEGACY_ADD_SENDER)) {
			throw new ParserRuntimeException("Invalid add sender event string of type: '" + e.getEventType().getName() + "'");
		}	
		final JmsSender s = new JmsSender();
		s.setSenderId(e.getField(FIELD_SENDER_ID));
		// An empty reliability keeps the JmsSender default. A non-empty value must be a
		// SenderReliability constant name, or valueOf throws.
		if (!StringUtil.isEmptyString(e.getField(FIELD_SENDER_RELIABILITY)))
			s.setSenderReliability(SenderReliability.valueOf(e.getField(FIELD_SENDER_RELIABILITY)));

		final Map<String, String> extraParam = e.getField(FIELD_EXTRA_ADD_PARAMS);
		
		// The MessageDeliveryMode key is accepted and left in the map. An empty value keeps the
		// default delivery mode, and any other key throws IllegalArgumentException.
		for(String key : extraParam.keySet()){
			if(key.equals(JmsEvents.FIELD_EXTRA_PARAM_SENDER_MESSAGE_DELIVERY_MODE)){
				final String value = extraParam.get(key);
				if(!StringUtil.isEmptyString(value))
					s.setMessageDeliveryMode(MessageDeliveryMode.valueOf(extraParam.get(key)));
			}
			else{
				throw new IllegalArgumentException("Sender '" + s.getSenderId() + "' specifies an unsupported parameter '"+key+"'");
			}
		}
		
		final String connectionId = e.getField(FIELD_CONNECTION_ID);
		// A missing connection id gives null, which is rejected on the next line.
		final JmsConnection connection = connectionConfigMap.get(connectionId); // assume no need to lock
		if (connection == null) throw new IllegalArgumentException("Sender '"+s.getSenderId()+"' has unknown connectionId '"+connectionId+"'");
		
		// Binding happens only after the extra parameters and the connection have been validated.
		s.init(connection);
		return s;
	}
	/**
	 * Reads senderId and connectionId from any parsed control event without checking its type, and
	 * returns two channel names for that sender.
	 */
	public static String [] eventToChannel(String initEventString) throws ParserRuntimeException {
		final Event e = JmsEvents.CONTROL_EVENT_PARSER.parse(initEventString);
		final String senderId = e.getField(FIELD_SENDER_ID);
		final String connectionId = e.getField(FIELD_CONNECTION_ID);
		final String channelName = "jms:"+senderId;
		
		// For connectionId "c1" and senderId "c1-default-sender" the result is
		// {"jms:c1-default-sender","jms:c1:default"}; for senderId "s2" it is
		// {"jms:s2","jms:c1:s2"}.
		if (senderId.equals(RuntimeUtils.getDefaultSenderId(connectionId)))
			return new String[] { channelName, "jms:"+connectionId+":default" }; // use short channel name for default sender only
		else
			return new String[] { channelName, "jms:"+connectionId+":"+senderId };
	}

	/**
	 * Requires an initialized config and always writes the current __AddSender type.
	 */
	public static Event senderToEvent(JmsSender senderConfig) throws ParserRuntimeException {
		senderConfig.checkInitialized();
		final Event e = new Event(EVENT_ADD_SENDER);
		e.setField(FIELD_CONNECTION_ID, senderConfig.getConnectionId());
		e.setField(FIELD_SENDER_ID, senderConfig.getSenderId());
		e.setField(FIELD_SENDER_RELIABILITY, senderConfig.getSenderReliability().name());

		// The map is always written empty, so a configured message delivery mode is not carried
		// into the event.
		final Map<String, String> extraParms = new HashMap<String, String>();
		e.setField(FIELD_EXTRA_ADD_PARAMS, extraParms);

		return e;
	}

	/**
	 * Fields are copied by name into EVENT_SENDER_STATUS, which contains every add sender field.
	 * The status and error fields stay unset.
	 */
	public static Event createInitialStatusEvent(JmsSender config) {
		final Event add = senderToEvent(config);
		final Event e = new Event(EVENT_SENDER_STATUS);
		for (Map.Entry<String,Object> entry: add.getFieldsMap().entrySet()) e.setField(entry.getKey(), entry.getValue());
		return e;
	}
}
