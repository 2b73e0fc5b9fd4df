package com.galletro.adapters.services.jms;

/**
 * <code>${jms.jmsxProperties}</code>: the JMS-defined ("JMSX") properties of the received
 * message as a map; writing a map merges it into the "jms_property" parameter.
 */
public class JmsxAllPropertiesELResolver extends JmsAllPropertiesELResolver {

	public JmsxAllPropertiesELResolver() {
	}

	@Override
	String word() {
		// Also changes the word in write errors to "jms.jmsxProperties".
		return JmsELSupport.JMSX_PROPERTIES;
	}

	@Override
	boolean accept(String name) {
		// The exact complement of the parent's test, so the two maps split the properties with no
		// overlap.
		return name.startsWith("JMSX");
	}
}
