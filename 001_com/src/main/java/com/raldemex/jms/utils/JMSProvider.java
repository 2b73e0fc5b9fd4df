package com.raldemex.jms.utils;

import javax.jms.Connection;

/**
 * Identifies the JMS provider.
 */
public enum JMSProvider {
	SONICMQ, PRAMATI, WEBSPHEREMQ, WEBSPHEREAPPSERVER, WEBLOGIC, JBOSS, HORNETQ, UNIVERSALMESSAGING, WEBMETHODS, RABBITMQ, SOLACE, UNKNOWN;

	/**
	 * Check whether the provider is of type <name>.
	 * 
	 * @param name
	 *            Provider type name.
	 * 
	 * @return true if this provider is of the specified type, false otherwise.
	 */
	public boolean is(String name) {
		return this.name().equals(name);
	}

	/**
	 * Identifies the JMS provider based on the class name of the Connection specified,
	 * unless overridden by the com.raldemex.jms.JMSProvider system property.
	 * 
	 * @param con
	 *            The Connection used to determine the provider type.
	 * 
	 * @return A JMSProvider type.
	 */
	public static JMSProvider fromConnection(Connection con) {
		String providerOverride = System.getProperty("com.raldemex.jms.JMSProvider", "");

		if (providerOverride.length() > 0) {
			// The override must exactly match a constant name, for example "WEBLOGIC"; any other
			// non-empty value makes valueOf throw IllegalArgumentException. It is consulted even
			// when con is null.
			return JMSProvider.valueOf(providerOverride);
		}

		if (con == null) {
			return UNKNOWN;
		}

		String clazz = con.getClass().getName();

		// Order matters because the tests are substring matches: the first match wins, so
		// ".ibm.mq." is tested before ".ibm.ws." and a class name holding several markers gets the
		// earliest one listed.
		if (clazz.contains("progress.")) {
			return SONICMQ;
		} else if (clazz.contains(".pramati.")) {
			return PRAMATI;
		} else if (clazz.contains(".ibm.mq.")) {
			return WEBSPHEREMQ;
		} else if (clazz.contains(".ibm.ws.")) {
			return WEBSPHEREAPPSERVER;
		} else if (clazz.contains("weblogic.")) {
			return WEBLOGIC;
		} else if (clazz.contains(".jboss.")) {
			return JBOSS;
		} else if (clazz.contains(".hornetq.")) {
			return HORNETQ;
		} else if (clazz.contains(".nirvana.")) {
			return UNIVERSALMESSAGING;
		} else if (clazz.contains(".webmethods.")) {
			return WEBMETHODS;
		} else if (clazz.contains(".rabbitmq.")) {
			return RABBITMQ;
		} else if (clazz.contains(".solace")) {
			return SOLACE;
		}

		return UNKNOWN;
	}
}
