package com.galletro.adapters.services.jms;

import com.galletro.el.expression.BaseELResolver;

import javax.el.ELContext;

/**
 * <code>${jms.jmsx.NAME}</code>: a JMS-defined property (JMSXGroupID, JMSXGroupSeq,
 * JMSXDeliveryCount, ...); NAME may be given with or without the "JMSX" prefix. Read from the
 * received message, written to the "jms_property" parameter.
 */
public class JmsXPropertyELResolver extends BaseELResolver {

	private final boolean rawValues;

	/**
	 * @param rawValues true to read values with their types, false to read them as strings
	 */
	public JmsXPropertyELResolver(boolean rawValues) {
		this.rawValues = rawValues;
	}

	@Override
	protected boolean isResolvable(Object base) {
		return base == JmsELSupport.JMSX_TOKEN;
	}

	@Override
	protected boolean isResolvable(ELContext context, Object base, Object property) {
		return JmsELSupport.isRootWord(base, property, JmsELSupport.JMSX) || isResolvable(base);
	}

	@Override
	public Object getValue(ELContext context, Object base, Object property) {
		if (JmsELSupport.isRootWord(base, property, JmsELSupport.JMSX)) {
			context.setPropertyResolved(true);
			return JmsELSupport.JMSX_TOKEN;
		}
		if (!isResolvable(base)) {
			return null;
		}
		context.setPropertyResolved(true);
		// The prefix is added first, so jms.jmsx.GroupID and jms.jmsx.JMSXGroupID read the same
		// property.
		return JmsPropertyELResolver.readProperty(context, fullName(property), rawValues);
	}

	@Override
	public void setValue(ELContext context, Object base, Object property, Object value) {
		if (isResolvable(base)) {
			// Written to jms_property under the full name, in the same map as jms.property
			// entries.
			JmsELSupport.mapParameter(context, JmsELSupport.JMS_PROPERTY_PARAM).put(fullName(property),
					JmsELSupport.unwrap(value));
			context.setPropertyResolved(true);
		}
	}

	private static String fullName(Object property) {
		String name = String.valueOf(property);
		// The prefix test is case-sensitive: "jmsxGroupID" becomes "JMSXjmsxGroupID".
		return name.startsWith("JMSX") ? name : "JMSX" + name;
	}
}
