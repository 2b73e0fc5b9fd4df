/*
 * Builds the mapping context for turning an event into a JMS message, and then builds that message
 * from the parameter map that the mapping rules filled in. createInputMappingContext stores the
 * mappable event, its two ids and a resolver context that holds the parsed input event.
 * getSenderCompositeJMSMessage first creates the message body from the first body parameter it
 * finds, then applies headers, then properties. Headers and properties run only after the message
 * exists, because both write to it. Destination, priority, delivery mode and time to live are
 * stored on the returned holder rather than on the message.
 */
package com.raldemex.correlator.jms.adaptersmapper;

import com.raldemex.adapters.el.resolvers.RaldemexResolverContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperContext;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMessageHolder;
import com.raldemex.correlator.jms.config.api.mapper.MappableRaldemexEvent;
import com.raldemex.event.Event;
import com.raldemex.event.parser.EventParser;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.Parameter;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.el.mapping.MappingContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Base for mappers that turn an Raldemex event into a JMS message: builds the mapping context and
 * then assembles body, headers and properties from the resulting parameter map.
 */
public class AdaptersBaseMessageMapper
{
	private static final Logger LOGGER = Logger.getLogger(AdaptersBaseMessageMapper.class);

	/**
	 * Keys for the event's ids in the mapping context; the JMS-to-event mapper reads parameters
	 * with these same names back from the parameter map.
	 */
	protected static final String MESSAGE_SOURCE_ID = "messageSourceId"; //$NON-NLS-1$

	protected static final String UNIQUE_MESSAGE_ID = "uniqueMessageId"; //$NON-NLS-1$

	/**
	 * Boolean.getBoolean is true only when the system property is set to "true", ignoring case, so
	 * an unset property leaves this false and every MappingContext here is created with true.
	 */
	private final boolean DEFAULT_SIMPLE_1PADAPTERS_WARNING_LOGGING = Boolean.getBoolean("com.raldemex.correlator.jms.adaptersmapper.DEFAULT_SIMPLE_1PADAPTERS_WARNING_LOGGING"); //$NON-NLS-1$

	/**
	 * The context argument is not read here. The result carries three things: the event under its
	 * class key, the ids under the string keys above, and a resolver context whose "raldemexInput"
	 * list holds at most one parsed event.
	 */
	protected MappingContext createInputMappingContext(final MappableRaldemexEvent mappableEvent, final JmsSenderMapperContext context,
		final EventParser parser)
	{
		MappingContext mapContext = new MappingContext(!DEFAULT_SIMPLE_1PADAPTERS_WARNING_LOGGING);
		mapContext.addObject(MappableRaldemexEvent.class, mappableEvent);
		mapContext.addObject(UNIQUE_MESSAGE_ID, mappableEvent.getUniqueMessageId());
		mapContext.addObject(MESSAGE_SOURCE_ID, mappableEvent.getMessageSourceId());
		RaldemexResolverContext resolverContext;
		resolverContext = new RaldemexResolverContext();
		List<Event> eventList = new ArrayList<Event>();
		String eventString = mappableEvent.getEventString();
		// With no parser or no event string the list stays empty, and "raldemexInput" is still set so
		// resolvers see an empty list rather than nothing.
		if (parser != null && eventString != null)
		{
			// Nothing here catches exceptions, so anything thrown while parsing the event string
			// leaves this method without a context.
			eventList.add(parser.parse(eventString));
		}


		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("The event list set as the raldemexInput in the RaldemexResolverContext is:  " + eventList);
		}
		resolverContext.setObject("raldemexInput", eventList); //$NON-NLS-1$
		mapContext.addObject(RaldemexResolverContext.class, resolverContext);
		return mapContext;
	}

	/**
	 * Convert a select resolver results to javax.jms.Destination object
	 *
	 * @param result result of select raldemex-el resolver call
	 * @return destination object or <b>null</b> if not found or invalid
	 * @throws Exception
	 */
	protected Destination resolveDestination(JmsSenderMapperContext context, Object result) throws Exception
	{
		Destination dest = null;
		// A String such as a queue name goes through the sender context's conversion, and a
		// Destination is returned as it is. Any other type, including null, gives null, which
		// callers treat as "leave unset".
		if (result != null && result instanceof String)
		{
			dest = context.stringToDestination((String) result);
		}
		else if (result != null && result instanceof Destination)
			dest = (Destination) result;
		return dest;
	}


	/**
	 * Internal function to build the JMS message from the parameter map
	 *
	 * @return holder of the JMS message used for JMS Sending
	 */
	protected JmsSenderMessageHolder getSenderCompositeJMSMessage(JmsSenderMapperContext context,
		MappableRaldemexEvent event, ParameterMap paramMap, String messageType) throws Exception
	{
		// The holder is returned even when no message could be created, so callers must check
		// whether it holds a message before sending.
		JmsSenderMessageHolder sendableJmsMessageHolder = new JmsSenderMessageHolder();
		Message jmsMsg = createJMSMessage(context, paramMap, messageType);
		if (jmsMsg != null)
		{
			// Headers run before properties, and both run only on a created message. A header
			// failure therefore stops the method before any property is applied.
			updateJMSHeaders(sendableJmsMessageHolder, context, paramMap, jmsMsg);
			updateJMSProperties(context, paramMap, jmsMsg);
			sendableJmsMessageHolder.setJmsMessage(jmsMsg);
		}
		return sendableJmsMessageHolder;
	}

	/**
	 * Returns null when the context or parameter map is null, or when the chosen body parameter
	 * has a null value.
	 */
	private Message createJMSMessage(JmsSenderMapperContext context, ParameterMap paramMap, String messageType) throws JMSException
	{
		Object parameterValue;
		Message msg = null;
		Parameter parameter;
		// A null context means something went wrong in the mapping engine; log it and create no message
		if (context == null)
		{
			LOGGER.error("The JmsMessageSenderMapperContext is null, it should never be null"); //$NON-NLS-1$
			return null;
		}
		// Every message below is created from this one session, so the message belongs to the
		// sender context's session.
		Session session = context.getSession();

		if (paramMap != null)
		{
			// Body parameters are tried in a fixed order: TextMessage, MapMessage, xmlmessage,
			// ObjectMessage, then BytesMessage, and the first one present wins. A present
			// parameter with a null value yields no message; the later kinds are not tried.
			parameter = paramMap.getParameter("TextMessage"); //$NON-NLS-1$
			if (parameter != null)
			{
				parameterValue = parameter.getParameterValue();
				if (parameterValue != null)
				{
					TextMessage textMessage = session.createTextMessage();
					// The value is cast to String, so any other type throws a ClassCastException
					// out of this method.
					textMessage.setText((String) parameterValue);
					msg = textMessage;
				}
			} // parameter = TextMessage
			else
			{
				parameter = paramMap.getParameter("MapMessage"); //$NON-NLS-1$
				if (parameter != null)
				{
					parameterValue = parameter.getParameterValue();
					if (parameterValue != null)
					{
						MapMessage mapMessage = session.createMapMessage();
						// A value that is not a Map still produces a MapMessage, but an empty one.
						if (parameterValue instanceof Map)
						{
							Map<String, Object> paramValueMap = (Map<String, Object>) parameterValue;
							for (String key : paramValueMap.keySet())
							{
								// The JMS MapMessage accepts only primitive wrappers, String and
								// byte[] as values; any other value makes setObject throw.
								mapMessage.setObject(key, paramValueMap.get(key));
							}
						}
						msg = mapMessage;
					}
				} // parameter = MapMessage
				else
				{
					// This name is matched in lowercase, unlike the others, and it produces the
					// same kind of TextMessage as the TextMessage parameter.
					parameter = paramMap.getParameter("xmlmessage"); //$NON-NLS-1$
					if (parameter != null)
					{
						parameterValue = parameter.getParameterValue();
						if (parameterValue != null)
						{
							TextMessage xmlMessage = session.createTextMessage();
							xmlMessage.setText((String) parameterValue);
							msg = xmlMessage;
						}
					} // parameter = xmlmessage
					else
					{
						parameter = paramMap.getParameter("ObjectMessage"); //$NON-NLS-1$
						if (parameter != null)
						{
							parameterValue = parameter.getParameterValue();
							if (parameterValue != null)
							{
								ObjectMessage objectMessage = session.createObjectMessage();
								// A non-Serializable value is dropped with an info log, and the
								// ObjectMessage is still returned empty.
								if (parameterValue instanceof Serializable)
								{
									objectMessage.setObject((Serializable) parameterValue);
								}
								else
								{
									LOGGER.info("The Object received is not an instance of Serializable hence, discarding it. Created Empty ObjectMessage"); //$NON-NLS-1$
								}
								msg = objectMessage;
							}
						} // parameter = ObjectMessage
						else
						{
							parameter = paramMap.getParameter("BytesMessage"); //$NON-NLS-1$
							if (parameter != null)
							{
								parameterValue = parameter.getParameterValue();
								if (parameterValue != null)
								{
									BytesMessage bytesMessage = session.createBytesMessage();
									// A single Byte writes one byte and a byte[] writes the whole
									// array. Anything else, such as a String, leaves the message
									// empty.
									if (parameterValue instanceof Byte)
									{
										bytesMessage.writeByte(((Byte) parameterValue).byteValue());
									}
									else if (parameterValue instanceof byte[])
									{
										bytesMessage.writeBytes(((byte[]) parameterValue));
									}
									else
									{
										LOGGER.info("The value received is not a valid Bytes Message value hence, discarding it. Created Empty BytesMessage"); //$NON-NLS-1$
									}
									msg = bytesMessage;
								}
							} // parameter = BytesMessage
							//The parameterMap has no body parameter, just create an empty message of the requested type
							else
							{
								// With no body parameter, the requested type picks an empty
								// message, matched exactly and case-sensitively. For example,
								// "xmlmessage" gives a TextMessage, while an unknown name such as
								// "textmessage", or a null type, gives a plain Message.
								if (messageType != null)
								{
									if (messageType.equals("TextMessage")) //$NON-NLS-1$
									{
										msg = session.createTextMessage();
									}
									else if (messageType.equals("MapMessage")) //$NON-NLS-1$
									{
										msg = session.createMapMessage();
									}
									else if (messageType.equals("BytesMessage")) //$NON-NLS-1$
									{
										msg = session.createBytesMessage();
									}
									else if (messageType.equals("ObjectMessage")) //$NON-NLS-1$
									{
										msg = session.createObjectMessage();
									}
									else if(messageType.equals("xmlmessage")) //$NON-NLS-1$
									{
										msg = session.createTextMessage();
									}
									else
									{
										msg = session.createMessage();
									}
								}
								else
								{
									msg = session.createMessage();
								}
							}
						}
					}
				}
			}
		}

		return msg;
	}

	/**
	 * Reads the "jms_header" map and applies the headers it recognises; unrecognised names are
	 * ignored without a log. Only the correlation id, type and reply-to are written on the
	 * message; the rest go on the holder for the send call.
	 */
	private void updateJMSHeaders(JmsSenderMessageHolder sendableJmsMessageHolder, JmsSenderMapperContext context, ParameterMap paramMap,
		Message jmsMsg) throws Exception
	{
		Parameter parameter;
		Object parameterValue;
		// paramMap is not checked here because this method is only reached when a message was
		// created, which needs a non-null parameter map.
		parameter = paramMap.getParameter("jms_header"); //$NON-NLS-1$
		if (parameter != null)
		{
			parameterValue = parameter.getParameterValue();
			// The cast happens before the null check and outside the try, so a "jms_header" value
			// that is not a Map throws a ClassCastException without the header-name wrapping.
			Map<String, Object> parameterValueMap = (Map<String, Object>) parameterValue;
			if (parameterValueMap != null)
			{
				for (Map.Entry<String, Object> entry : parameterValueMap.entrySet())
				{
					String headerName = entry.getKey();
					Object headerValue = entry.getValue();
					// Entries with a null name or a null value are skipped rather than clearing
					// the header.
					if (headerName != null && headerValue != null)
					{
						try
						{
							if (headerName.equals("JMSCorrelationID")) //$NON-NLS-1$
							{
								jmsMsg.setJMSCorrelationID((String) headerValue);
							}
							else if (headerName.equals("JMSDestination")) //$NON-NLS-1$
							{
								// A destination that resolves to null is skipped silently, and the
								// holder keeps whatever destination it already had.
								Destination dest = resolveDestination(context, headerValue);
								if (dest != null)
								{
									sendableJmsMessageHolder.setDestination(dest);
								}
							}
							else if (headerName.equals("JMSReplyTo")) //$NON-NLS-1$
							{
								Destination dest = resolveDestination(context, headerValue);
								if (dest != null)
								{
									jmsMsg.setJMSReplyTo(dest);
								}
							}
							else if (headerName.equals("JMSType")) //$NON-NLS-1$
							{
								jmsMsg.setJMSType((String) headerValue);
							}
							else if (headerName.equals("JMSPriority")) //$NON-NLS-1$
							{
								// The value must already be a Number; for example, a Double 4.7
								// becomes priority 4, while the String "4" fails and is wrapped
								// below.
								sendableJmsMessageHolder.setPriority(objectToNumber(headerValue).intValue());
							}
							else if (headerName.equals("JMSDeliveryMode")) //$NON-NLS-1$
							{
								sendableJmsMessageHolder.setDeliveryMode(objectToNumber(headerValue).intValue());
							}
							else if (headerName.equals("JMSExpiration") || headerName.equals("JMSTimeToLive")) //$NON-NLS-1$ //$NON-NLS-2$
							{
								// Both names set the same time to live on the holder. If both are
								// present, whichever the map iterates last wins.
								sendableJmsMessageHolder.setTimeToLive(objectToNumber(headerValue).longValue());
							}
						}
						catch (Exception e)
						{
							// Wraps any failure with the header name and value, so the string "4"
							// for JMSPriority is reported as "Failed to set JMS header
							// 'JMSPriority' to '4': …".
							throw new IllegalArgumentException(
								"Failed to set JMS header '" + headerName + "' to '" + headerValue + "': " + ExceptionUtil.getMessageFromException(e), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						}
					}
				}
			}
		}
	}

	/**
	 * Accepts only values that are already a Number; strings are never parsed, so "10" throws a
	 * NumberFormatException.
	 */
	private static Number objectToNumber(Object o)
	{
		if (o instanceof Number)
		{
			return (Number) o;
		}
		else
		{
			throw new NumberFormatException("The specified value is not a valid number"); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the "jms_property" map into message properties, choosing the typed setter by the
	 * value's runtime class. Unlike headers, failures here propagate as JMSException without
	 * wrapping.
	 */
	private void updateJMSProperties(JmsSenderMapperContext context, ParameterMap paramMap, Message jmsMsg) throws JMSException
	{
		Parameter parameter;
		Object parameterValue;
		parameter = paramMap.getParameter("jms_property"); //$NON-NLS-1$
		if (parameter != null)
		{
			parameterValue = parameter.getParameterValue();
			Map<String, Object> parameterValueMap = (Map<String, Object>) parameterValue;
			if (parameterValueMap != null)
			{
				// A null value matches no branch, not even the Object one, so that property is
				// skipped.
				for (String propertyName : parameterValueMap.keySet())
				{
					Object propertyValue = parameterValueMap.get(propertyName);
					if (propertyValue instanceof String)
					{
						jmsMsg.setStringProperty(propertyName, (String) propertyValue);
					}
					else if (propertyValue instanceof Integer)
					{
						jmsMsg.setIntProperty(propertyName, (Integer) propertyValue);
					}
					else if (propertyValue instanceof Long)
					{
						jmsMsg.setLongProperty(propertyName, (Long) propertyValue);
					}
					else if (propertyValue instanceof Short)
					{
						jmsMsg.setShortProperty(propertyName, (Short) propertyValue);
					}
					else if (propertyValue instanceof Double)
					{
						jmsMsg.setDoubleProperty(propertyName, (Double) propertyValue);
					}
					else if (propertyValue instanceof Float)
					{
						jmsMsg.setFloatProperty(propertyName, (Float) propertyValue);
					}
					else if (propertyValue instanceof Byte)
					{
						jmsMsg.setByteProperty(propertyName, (Byte) propertyValue);
					}
					else if (propertyValue instanceof Boolean)
					{
						jmsMsg.setBooleanProperty(propertyName, (Boolean) propertyValue);
					}
					else if (propertyValue instanceof Object)
					{
						// Per JMS, setObjectProperty accepts only primitive wrappers and String,
						// so other types such as a List throw here.
						jmsMsg.setObjectProperty(propertyName, propertyValue);
					}

				}
			}
		}
	}
}
