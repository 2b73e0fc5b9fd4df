/*
 * Parses a "JMS" classpath element for Spring. Each nested bean element is parsed by
 * JmsElementParser and named by its id attribute. When the resulting definition has a resolved
 * bean class that implements JmsClassLoaderAware, a jmsClassLoader property is added. That
 * property holds the reader context's bean class loader.
 */
package com.raldemex.correlator.jms.spring.handlers;

import com.raldemex.correlator.jms.config.api.JmsClassLoaderAware;
import com.raldemex.spring.nshandlers.ClasspathElementParser;
import com.raldemex.util.Logger;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class JmsClasspathElementParser extends ClasspathElementParser {
	private static final Logger LOGGER = Logger.getLogger(JmsClasspathElementParser.class);
	
	public JmsClasspathElementParser() {
		super("JMS");
	}

	@Override
	protected BeanDefinitionHolder getCustomBeanDefinitionHolder(ParserContext parserContext, Element bean) {
		// The id is read here as the bean name; JmsElementParser rejects an element whose id is
		// empty.
		return new BeanDefinitionHolder(
			new JmsElementParser().parse(bean, parserContext), bean.getAttribute("id"));
	}

	@Override
	protected void processBeanDefinitionHolder(ParserContext parserContext, BeanDefinitionHolder beanDefinitionHolder) {
		// JmsClassLoaderAware beans are injected with the Classloader so that they can use it while loading resources from the Classpath
		AbstractBeanDefinition bDef = (AbstractBeanDefinition)beanDefinitionHolder.getBeanDefinition();
		// A definition that holds only a class name rather than a loaded class is skipped, so it
		// gets no class loader.
		if (bDef.hasBeanClass()) {
			Class<?> beanClazz = bDef.getBeanClass();
			LOGGER.debug("BeanDefinitionHolder's classloader :: "+beanDefinitionHolder.getClass().getClassLoader());
			LOGGER.debug("Beans classloader (for bean updated ::"+beanDefinitionHolder.getBeanName()+")"+":: "+beanClazz.getClassLoader());
			
			ClassLoader loader =  parserContext.getReaderContext().getBeanClassLoader();
			// isAssignableFrom also matches subclasses and implementing classes, not only the
			// interface itself.
			if(JmsClassLoaderAware.class.isAssignableFrom(beanClazz)){
				beanDefinitionHolder.getBeanDefinition().getPropertyValues().addPropertyValue("jmsClassLoader", loader);
			}
		}
	
	}
}
