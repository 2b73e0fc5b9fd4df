/*
 * Registers one parser for each supported element name. Classpath elements go to the classpath
 * parser, and each of connection, sender and receiver gets its own JmsElementParser.
 */
package com.raldemex.correlator.jms.spring.handlers;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Parses the Spring schema.
 */
public class JmsNamespaceHandler extends NamespaceHandlerSupport {

	@Override
	public void init() {
		registerBeanDefinitionParser("classpath", new JmsClasspathElementParser());
		registerBeanDefinitionParser("connection", new JmsElementParser());
		registerBeanDefinitionParser("sender", new JmsElementParser());
		registerBeanDefinitionParser("receiver", new JmsElementParser());
	}
}
