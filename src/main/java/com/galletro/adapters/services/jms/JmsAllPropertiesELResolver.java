package com.galletro.adapters.services.jms;

import com.galletro.el.expression.BaseELResolver;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * <code>${jms.properties}</code>: all application properties of the received message (those not
 * starting with "JMSX") as a map; writing a map merges it into the "jms_property" parameter.
 */
public class JmsAllPropertiesELResolver extends BaseELResolver {

	public JmsAllPropertiesELResolver() {
	}

	@Override
	protected boolean isResolvable(Object base) {
		// Resolution happens only at the word under the root. A base alone never decides, so the
		// three-argument check below carries it.
		return false;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, word());
	}

	/** @return the word under <code>jms</code> this resolver answers */
	String word() {
		return JmsELSupport.PROPERTIES;
	}

	/** @return whether the property belongs to this resolver's map */
	boolean accept(String name) {
		return !name.startsWith("JMSX");
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (!isResolvable(context, base, property)) {
			return null;
		}
		// Marked resolved before the message lookup, so with no received message the expression
		// gives null and no later resolver is asked.
		context.setPropertyResolved(true);
		Message message = JmsELSupport.message(context);
		if (message == null) {
			return null;
		}
		// LinkedHashMap keeps the order in which getPropertyNames lists the properties.
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		try {
			for (Enumeration<?> names = message.getPropertyNames(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				// accept splits the properties between this map and the JMSX one.
				if (accept(name)) {
					properties.put(name, message.getObjectProperty(name));
				}
			}
		} catch (JMSException e) {
			throw new ELException("Failed to read JMS properties: " + e, e);
		}
		return properties;
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (isResolvable(context, base, property)) {
			// "jms." + word() names the written expression in the error, e.g. "jms.properties" or
			// "jms.jmsxProperties".
			JmsELSupport.putAll(context, JmsELSupport.JMS_PROPERTY_PARAM, value, "jms." + word());
			context.setPropertyResolved(true);
		}
	}
}
