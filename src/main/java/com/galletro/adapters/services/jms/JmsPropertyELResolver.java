package com.galletro.adapters.services.jms;

import com.galletro.el.expression.BaseELResolver;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * <code>${jms.property.NAME}</code>: reads a property of the received message (null when it is
 * not set); writes the entry NAME of the "jms_property" parameter, whose value's class chooses
 * the typed setter.
 */
public class JmsPropertyELResolver extends BaseELResolver {

	private final boolean rawValues;

	/**
	 * @param rawValues true to read property values with their types, false to read them as
	 *            strings
	 */
	public JmsPropertyELResolver(boolean rawValues) {
		this.rawValues = rawValues;
	}

	@Override
	protected boolean isResolvable(Object base) {
		return base == JmsELSupport.PROPERTY_TOKEN;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, JmsELSupport.PROPERTY) || isResolvable(base);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (JmsELSupport.isRootWord(base, property, JmsELSupport.PROPERTY)) {
			context.setPropertyResolved(true);
			return JmsELSupport.PROPERTY_TOKEN;
		}
		if (!isResolvable(base)) {
			return null;
		}
		context.setPropertyResolved(true);
		// Resolved even without a message; readProperty then gives null.
		return readProperty(context, String.valueOf(property), rawValues);
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (isResolvable(base)) {
			JmsELSupport.mapParameter(context, JmsELSupport.JMS_PROPERTY_PARAM).put(String.valueOf(property),
					JmsELSupport.unwrap(value));
			context.setPropertyResolved(true);
		}
	}

	/**
	 * Shared with the jmsx resolver, which passes the full JMSX name.
	 */
	static Object readProperty(ELContext context, String name, boolean rawValues) {
		Message message = JmsELSupport.message(context);
		if (message == null) {
			return null;
		}
		try {
			// Unset names give null in both modes, before any typed read.
			if (!message.propertyExists(name)) {
				return null;
			}
			// getStringProperty converts the stored type to a string, e.g. an int 7 reads as "7".
			return rawValues ? message.getObjectProperty(name) : message.getStringProperty(name);
		} catch (JMSException e) {
			throw new ELException("Failed to read JMS property '" + name + "': " + e, e);
		}
	}
}
