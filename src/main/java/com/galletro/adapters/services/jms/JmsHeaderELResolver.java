/*
 * Resolution takes two steps: jms.header returns the shared HEADER_TOKEN, and a property read on
 * that token names a header. Reading maps the name to the matching Message getter and, unless
 * rawValues is set, turns a non-null value into its string. Writing puts the unwrapped value under
 * the name in the jms_header map parameter. getHeader and HEADER_NAMES are also used by
 * JmsAllHeadersELResolver.
 */
package com.galletro.adapters.services.jms;

import com.galletro.el.expression.BaseELResolver;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * <code>${jms.header.NAME}</code>: reads a header of the received message (JMSCorrelationID,
 * JMSDeliveryMode, JMSDestination, JMSExpiration, JMSMessageID, JMSPriority, JMSRedelivered,
 * JMSReplyTo, JMSTimestamp, JMSType); writes the entry NAME of the "jms_header" parameter the
 * sender builds the message from (JMSTimeToLive sets the time to live).
 */
public class JmsHeaderELResolver extends BaseELResolver {

	/**
	 * Example: with false, JMSPriority 4 reads as "4" and JMSDestination as its toString; a null
	 * header stays null.
	 */
	private final boolean rawValues;

	/**
	 * @param rawValues true to read header values as they are (numbers, Destinations), false to
	 *            read them as strings
	 */
	public JmsHeaderELResolver(boolean rawValues) {
		this.rawValues = rawValues;
	}

	@Override
	protected boolean isResolvable(Object base) {
		// Identity comparison: only the token instance that getValue hands out marks the second
		// step.
		return base == JmsELSupport.HEADER_TOKEN;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, JmsELSupport.HEADER) || isResolvable(base);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		// First step: the returned token becomes the base of the next property, which then names
		// the header.
		if (JmsELSupport.isRootWord(base, property, JmsELSupport.HEADER)) {
			context.setPropertyResolved(true);
			return JmsELSupport.HEADER_TOKEN;
		}
		// Any other base is left to other resolvers, without marking resolved.
		if (!isResolvable(base)) {
			return null;
		}
		context.setPropertyResolved(true);
		Message message = JmsELSupport.message(context);
		if (message == null) {
			return null;
		}
		try {
			Object value = getHeader(message, String.valueOf(property));
			return (rawValues || value == null) ? value : String.valueOf(value);
		} catch (JMSException e) {
			throw new ELException("Failed to read JMS header '" + property + "': " + e, e);
		}
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (isResolvable(base)) {
			// Names are not checked against HEADER_NAMES on write, so any name, JMSTimeToLive
			// included, goes into the map.
			JmsELSupport.mapParameter(context, JmsELSupport.JMS_HEADER_PARAM).put(String.valueOf(property),
					JmsELSupport.unwrap(value));
			context.setPropertyResolved(true);
		}
	}

	/**
	 * Primitive header values come back boxed, and an unknown name throws an ELException instead
	 * of returning null.
	 */
	static Object getHeader(Message m, String name) throws JMSException {
		if (name.equals("JMSCorrelationID")) {
			return m.getJMSCorrelationID();
		} else if (name.equals("JMSDeliveryMode")) {
			return m.getJMSDeliveryMode();
		} else if (name.equals("JMSDestination")) {
			return m.getJMSDestination();
		} else if (name.equals("JMSExpiration")) {
			return m.getJMSExpiration();
		} else if (name.equals("JMSMessageID")) {
			return m.getJMSMessageID();
		} else if (name.equals("JMSPriority")) {
			return m.getJMSPriority();
		} else if (name.equals("JMSRedelivered")) {
			return m.getJMSRedelivered();
		} else if (name.equals("JMSReplyTo")) {
			return m.getJMSReplyTo();
		} else if (name.equals("JMSTimestamp")) {
			return m.getJMSTimestamp();
		} else if (name.equals("JMSType")) {
			return m.getJMSType();
		}
		throw new ELException("Unknown JMS header '" + name + "'");
	}

	/**
	 * This order is the order of the map JmsAllHeadersELResolver builds.
	 */
	static final String[] HEADER_NAMES = { "JMSCorrelationID", "JMSDeliveryMode", "JMSDestination", "JMSExpiration",
			"JMSMessageID", "JMSPriority", "JMSRedelivered", "JMSReplyTo", "JMSTimestamp", "JMSType" };
}
