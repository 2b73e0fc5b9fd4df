/*
 * Answers only the word body after the jms root token. getValue picks the body by the received
 * message's JMS interface, copying a BytesMessage into a byte array and a MapMessage into an
 * ordered map. setValue unwraps the value, turns a DOM node into its string, then takes the body
 * parameter name from the Properties entry MessageType when it names one of the five body types,
 * else from the value's class. It stores the value under that name through
 * JmsELSupport.setParameter.
 */
package com.galletro.adapters.services.jms;

import com.galletro.caf.util.string.StringUtil;
import com.galletro.el.expression.BaseELResolver;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import org.w3c.dom.Node;

/**
 * <code>${jms.body}</code>: reads the body of the received message (text, byte[], the object,
 * or a map of a MapMessage's entries; null for other messages). Writing sets the body
 * parameter the sender builds the message from: the one the Properties entry "MessageType"
 * names (TextMessage, MapMessage, BytesMessage, ObjectMessage, xmlmessage), else the one that
 * fits the value (String or DOM node: TextMessage, Map: MapMessage, byte[]: BytesMessage, other
 * Serializable: ObjectMessage). A null value writes nothing.
 */
public class JmsBodyELResolver extends BaseELResolver {

	public JmsBodyELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		return false;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, JmsELSupport.BODY);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(context, base, property)) {
			return null;
		}
		context.setPropertyResolved(true);
		Message message = JmsELSupport.message(context);
		try {
			if (message instanceof TextMessage) {
				return ((TextMessage) message).getText();
			} else if (message instanceof BytesMessage) {
				BytesMessage bm = (BytesMessage) message;
				// Resetting first puts the read position at the start even if the body was read
				// before; the second reset leaves it readable again for a later lookup.
				bm.reset();
				byte[] bytes = new byte[(int) bm.getBodyLength()];
				bm.readBytes(bytes);
				bm.reset();
				return bytes;
			} else if (message instanceof ObjectMessage) {
				return ((ObjectMessage) message).getObject();
			} else if (message instanceof MapMessage) {
				MapMessage mm = (MapMessage) message;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (Enumeration<?> names = mm.getMapNames(); names.hasMoreElements();) {
					String name = (String) names.nextElement();
					map.put(name, mm.getObject(name));
				}
				return map;
			}
			// Reached for a null message, when nothing was received, and for StreamMessage or
			// plain Message, which give no body here.
			return null;
		} catch (JMSException e) {
			throw new ELException("Failed to read the JMS message body: " + e, e);
		}
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (!isResolvable(context, base, property)) {
			return;
		}
		context.setPropertyResolved(true);
		Object v = JmsELSupport.unwrap(value);
		// A null value, or a one-element list holding null, is ignored after marking resolved, so
		// any existing body parameter stays.
		if (v == null) {
			return;
		}
		if (v instanceof Node) {
			v = new StringUtil().objectToString(v);
		}
		Properties props = (Properties) JmsELSupport.mappingContext(context).getObject(Properties.class);
		String type = props == null ? null : props.getProperty(JmsELSupport.MESSAGE_TYPE);
		// Example: with no MessageType and a HashMap value, type becomes MapMessage; with
		// MessageType xmlmessage and the Integer 5, the value becomes the string "5".
		if (!isBodyParameter(type)) {
			if (v instanceof String) {
				type = "TextMessage";
			} else if (v instanceof Map) {
				type = "MapMessage";
			} else if (v instanceof byte[] || v instanceof Byte) {
				type = "BytesMessage";
			} else if (v instanceof Serializable) {
				type = "ObjectMessage";
			} else {
				// Reached only for values that are not Serializable.
				throw new ELException("Cannot write a " + v.getClass().getName() + " as a JMS message body");
			}
		} else if ((type.equals("TextMessage") || type.equals("xmlmessage")) && !(v instanceof String)) {
			v = String.valueOf(v);
		}
		// The parameter name is the type itself, so writing a body of another type adds a second
		// parameter rather than replacing this one.
		JmsELSupport.setParameter(context, type, v);
	}

	/**
	 * MessageType values outside these five, such as StreamMessage, make setValue choose the type
	 * by the value's class.
	 */
	private static boolean isBodyParameter(String type) {
		return "TextMessage".equals(type) || "MapMessage".equals(type) || "BytesMessage".equals(type)
				|| "ObjectMessage".equals(type) || "xmlmessage".equals(type);
	}
}
