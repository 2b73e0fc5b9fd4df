/*
 * Answers only the word headers after the jms root token. Reading copies each name in
 * JmsHeaderELResolver.HEADER_NAMES, through its getHeader, into a map that keeps that order, with
 * values in their raw types. Writing hands the value to JmsELSupport.putAll, which merges a map
 * into the jms_header parameter.
 */
package com.galletro.adapters.services.jms;

import com.galletro.el.expression.BaseELResolver;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * <code>${jms.headers}</code>: reads all headers of the received message as a (mutable) map
 * of name to value; writing a map merges it into the "jms_header" parameter.
 */
public class JmsAllHeadersELResolver extends BaseELResolver {

	public JmsAllHeadersELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		// The base alone never decides: the word is recognised only with the root token and the
		// property together.
		return false;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, JmsELSupport.HEADERS);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(context, base, property)) {
			return null;
		}
		// Marked resolved before the message check, so with no received message, as while sending,
		// the result is null and no later resolver answers instead.
		context.setPropertyResolved(true);
		Message message = JmsELSupport.message(context);
		if (message == null) {
			return null;
		}
		Map<String, Object> headers = new LinkedHashMap<String, Object>();
		try {
			for (String name : JmsHeaderELResolver.HEADER_NAMES) {
				headers.put(name, JmsHeaderELResolver.getHeader(message, name));
			}
		} catch (JMSException e) {
			// A failing getter aborts the whole map; no partial map is returned.
			throw new ELException("Failed to read JMS headers: " + e, e);
		}
		return headers;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (isResolvable(context, base, property)) {
			// A null value writes nothing, and a non-map throws an ELException naming jms.headers
			// before the property is marked resolved.
			JmsELSupport.putAll(context, JmsELSupport.JMS_HEADER_PARAM, value, "jms.headers");
			context.setPropertyResolved(true);
		}
	}
}
