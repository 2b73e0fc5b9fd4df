package com.raldemex.spring;

import com.raldemex.spring.strategy.StrategyProcessing;
import com.raldemex.spring.strategy.StrategyProcessingDefinitionDocumentReader;
import com.raldemex.spring.strategy.StrategyProcessor;

import java.io.File;
import java.net.MalformedURLException;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Extends xml application context allowing for preprocessing of DOM hiearchy before being sent to 
 * Spring for bean construction.  Used for customization where expansion or verification of 
 * configuration settings outside of native Spring capabilities is required.  Strategy is
 * similar to post processing beans except customization is at the XML DOM level rather than java
 * bean level.
 */
public class RaldemexSpringXmlContext extends FileSystemXmlApplicationContext implements StrategyProcessing, DisposableBean
{
	/**
	 * Closing the context on destroy lets this context be disposed like any other bean, shutting
	 * down every singleton it created.
	 */
	@Override
	public void destroy()
	{
		this.close();
	}	
	
	private String FILE_PREFIX = "file:";
	private StrategyProcessor propertyPlaceholderStrategy;
	
	/**
	 * Construct using configuration file location(s) and preprocessor
	 * @param configLocations array of XML file locations
	 * @param propertyPlaceholderStrategy processing strategy to be used, such as property place holder substitution
	 */
	public RaldemexSpringXmlContext(String[] configLocations, StrategyProcessor propertyPlaceholderStrategy)
	{
		// For FileSystemApplicationContext provide URL with 'file:' prefix
		// to avoid default behaviour of converting to classpath
		int len = configLocations.length;
		// Paths already starting with "file:" are passed through unchanged; the incoming array is
		// rewritten in place, so the caller sees the converted URLs.
		for (int i = 0; i < len; i++) {
			if(!configLocations[i].startsWith(FILE_PREFIX)) {
				try
				{
					// A relative path is resolved against the working directory by File, e.g.
					// "conf/a.xml" becomes an absolute "file:" URL.
					configLocations[i] = new File(configLocations[i]).toURI().toURL().toExternalForm();
				} catch (MalformedURLException e)
				{
					throw new IllegalArgumentException("Cannot convert path to URL '"+configLocations[i]+"': "+e, e);
				}
			}
		}
		
		setConfigLocations(configLocations);
		// The strategy must be assigned before refresh(), because refresh parses the XML and the
		// document reader asks this context for the strategy.
		this.propertyPlaceholderStrategy = propertyPlaceholderStrategy;
		refresh();
	}
	
		
	/**
	 * Installs the document reader that runs the placeholder strategy over each DOM before Spring
	 * builds beans from it.
	 */
	@Override
	protected void initBeanDefinitionReader(XmlBeanDefinitionReader beanDefinitionReader)
	{
		beanDefinitionReader.setDocumentReaderClass(StrategyProcessingDefinitionDocumentReader.class);
		beanDefinitionReader.setEntityResolver(new RaldemexSpringEntityResolver(this));
	}
	
	@Override
	public StrategyProcessor getPropertyPlaceholderStrategy()
	{
		return propertyPlaceholderStrategy;
	}
}
