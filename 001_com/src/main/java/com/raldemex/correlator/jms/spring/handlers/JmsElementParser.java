package com.raldemex.correlator.jms.spring.handlers;

import com.raldemex.correlator.jms.config.JmsConnection;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.util.StringUtil;

import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Parser for the JMS connection, receiver and sender bean elements.
 */
public class JmsElementParser extends AbstractSingleBeanDefinitionParser {

	/**
	 * @param element
	 * @return the bean class for the element's local name, or null if it is not recognised
	 */
	protected Class<?> getBeanClass(Element element) {
		String node = element.getLocalName();
		if ("connection".equals(node)) {
			return JmsConnection.class;
		} else if ("receiver".equals(node)) {
			return JmsReceiver.class;
		} else if ("sender".equals(node)) {
			return JmsSender.class;
		}
		return null;
	}
	
	@Override
	protected void doParse(Element element, ParserContext parserContext,
			BeanDefinitionBuilder builder) {
		// An empty or missing id is rejected because its value becomes the connection, receiver or
		// sender id property below.
		if (StringUtil.isEmptyString(element.getAttribute(ID_ATTRIBUTE)))
			throw new IllegalArgumentException("Missing required '"+ID_ATTRIBUTE+"' attribute on "+element.getNodeName()+" element");

		// Parses the element as a standard bean and copies its property values onto this parser's
		// definition.
		BeanDefinitionHolder def=parserContext.getDelegate().parseBeanDefinitionElement(element);
		builder.getRawBeanDefinition().setPropertyValues(def.getBeanDefinition().getPropertyValues());
		// autowire by type; the property values come from the parsed configuration
		builder.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE);
		
		String propertyName = null;
		// The id property name depends on the element kind; unrecognised elements get no id
		// property.
		if (getBeanClass(element) == JmsConnection.class) propertyName = "connectionId";
		else if (getBeanClass(element) == JmsReceiver.class ) propertyName = "receiverId";
		else if (getBeanClass(element) == JmsSender.class ) propertyName = "senderId";
		// Set the connectionId, senderId, or receiverId
		if (propertyName != null) builder.getRawBeanDefinition().getPropertyValues().getPropertyValueList().add(
			new PropertyValue(propertyName, def.getBeanName()));
	}
}
