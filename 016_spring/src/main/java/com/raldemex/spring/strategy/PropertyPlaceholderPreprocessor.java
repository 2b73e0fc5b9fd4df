/*
 * Loads every given properties file into one shared Properties set, then rewrites a DOM tree in
 * place, replacing each attribute value and text node value with the configured strategy's
 * substitution result. Files load in array order, so a key repeated in a later file replaces the
 * earlier value. Recursion descends only into element children.
 */
package com.raldemex.spring.strategy;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Simple implementation of StrategyProcessor, requires
 * URLs to properties files 
 */
public class PropertyPlaceholderPreprocessor implements StrategyProcessor
{
	private final Properties properties;
	private final PropertySubstitutionStrategy propertySubstitutionStrategy;
	
	public PropertyPlaceholderPreprocessor(URL[] propertiesFileUrls, PropertySubstitutionStrategy propertySubstitutionStrategy) throws Exception 
	{
		this(new Properties(), propertySubstitutionStrategy);
		
		for (URL url: propertiesFileUrls)
		{
			URLConnection connection = url.openConnection();
			InputStream is = connection.getInputStream();
			// A missing stream is reported as FileNotFoundException, so construction fails before
			// any document is preprocessed.
			if (is == null)
			{
				throw new FileNotFoundException("Cannot open .properties file: "+url);
			}
			else
			{
				try
				{
					properties.load(is);
				} finally
				{
					// Closed in finally so the stream is released even when load throws on
					// malformed content.
					is.close();
				}		
			}
		}
	}
	
	
	private PropertyPlaceholderPreprocessor(Properties properties, PropertySubstitutionStrategy propertySubstitutionStrategy)
	{
		this.properties = properties;
		this.propertySubstitutionStrategy = propertySubstitutionStrategy;		
	}
	
	@Override
	public void preprocess(Node root)
	{
		// Attributes first
		if (root.hasAttributes()) 
		{
			NamedNodeMap attributes = root.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++)
			{
				Node node = attributes.item(i);
				if (node.getNodeValue() != null)
				{
					node.setNodeValue(substitute(node.getNodeValue()));
				}
			}
		}

		// Then child nodes and values
		NodeList nodeList = root.getChildNodes();
		
	    for (int i = 0; i < nodeList.getLength(); i++) 
	    {
	        Node node = nodeList.item(i);
	        
	        // Only plain text nodes are substituted; CDATA sections, comments and processing
	        // instructions keep any placeholders unchanged.
	        if (node.getNodeType() == Node.TEXT_NODE && node.getNodeValue() != null)
	        {
	        	node.setNodeValue(substitute(node.getNodeValue()));
	        }
	        
	        if (node.getNodeType() == Node.ELEMENT_NODE)
	        {
	    		preprocess(node);
	        }
	    }
	}
	
	/**
	 * Each call passes the same Properties instance, so every attribute and text node resolves
	 * against one merged key set.
	 */
	protected String substitute(String string)
	{
		return propertySubstitutionStrategy.substitute(properties, string);
	}
}
