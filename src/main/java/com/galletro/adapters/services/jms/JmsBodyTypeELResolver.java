/*
 * Answers only the word bodyType after the jms root token. Reading names the received message's
 * JMS interface, checked in a fixed order with Message as the fallback. Writing stores the
 * unwrapped value's string as MessageType in this mapping's own Properties layer from
 * JmsELSupport.writableProperties. JmsBodyELResolver reads that same entry when a body is written.
 */
package com.galletro.adapters.services.jms;

import com.galletro.el.expression.BaseELResolver;

import javax.el.ELContext;
import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * <code>${jms.bodyType}</code>: the kind of the received message (TextMessage, BytesMessage,
 * MapMessage, ObjectMessage, StreamMessage or Message); writing sets the Properties entry
 * "MessageType", the kind of message the sender creates when no body is written.
 */
public class JmsBodyTypeELResolver extends BaseELResolver {

	public JmsBodyTypeELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		return false;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, JmsELSupport.BODY_TYPE);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(context, base, property)) {
			return null;
		}
		context.setPropertyResolved(true);
		Message m = JmsELSupport.message(context);
		// With no received message the answer is null, not Message.
		if (m == null) {
			return null;
		}
		return m instanceof TextMessage ? "TextMessage" : m instanceof BytesMessage ? "BytesMessage"
				: m instanceof MapMessage ? "MapMessage" : m instanceof ObjectMessage ? "ObjectMessage"
						: m instanceof StreamMessage ? "StreamMessage" : "Message";
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (!isResolvable(context, base, property)) {
			return;
		}
		Object v = JmsELSupport.unwrap(value);
		if (v != null) {
			// Any string is stored; only the five body type names change how JmsBodyELResolver
			// picks the body parameter.
			JmsELSupport.writableProperties(context).setProperty(JmsELSupport.MESSAGE_TYPE, v.toString());
		}
		// A null value is still marked resolved, so the write ends here with nothing stored.
		context.setPropertyResolved(true);
	}
}
