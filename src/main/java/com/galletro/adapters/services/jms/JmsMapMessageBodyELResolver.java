/*
 * Resolution takes two steps, as for headers: jms.mapBody returns MAP_BODY_TOKEN, and a key read
 * on that token names an entry. Reading takes the entry from a received MapMessage. Writing puts
 * it into the MapMessage body parameter, which JmsELSupport.mapParameter creates when it is
 * missing or not a map.
 */
package com.galletro.adapters.services.jms;

import com.galletro.el.expression.BaseELResolver;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;

/**
 * <code>${jms.mapBody.KEY}</code>: an entry of a received MapMessage (null for other messages);
 * writing puts the entry into the "MapMessage" body parameter.
 */
public class JmsMapMessageBodyELResolver extends BaseELResolver {

	public JmsMapMessageBodyELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		return base == JmsELSupport.MAP_BODY_TOKEN;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, JmsELSupport.MAP_BODY) || isResolvable(base);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (JmsELSupport.isRootWord(base, property, JmsELSupport.MAP_BODY)) {
			context.setPropertyResolved(true);
			return JmsELSupport.MAP_BODY_TOKEN;
		}
		if (!isResolvable(base)) {
			return null;
		}
		context.setPropertyResolved(true);
		Message message = JmsELSupport.message(context);
		// No message, or any message that is not a MapMessage, gives null after marking resolved.
		if (!(message instanceof MapMessage)) {
			return null;
		}
		try {
			return ((MapMessage) message).getObject(String.valueOf(property));
		} catch (JMSException e) {
			throw new ELException("Failed to read MapMessage entry '" + property + "': " + e, e);
		}
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (isResolvable(base)) {
			// This is the parameter name JmsBodyELResolver picks for map bodies, so entries
			// written here land in the same map, and writing a whole map to jms.body replaces it.
			JmsELSupport.mapParameter(context, "MapMessage").put(String.valueOf(property), JmsELSupport.unwrap(value));
			context.setPropertyResolved(true);
		}
	}
}
