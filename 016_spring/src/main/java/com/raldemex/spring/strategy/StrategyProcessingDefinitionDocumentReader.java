package com.raldemex.spring.strategy;

import com.raldemex.exceptions.InvalidConfigurationException;

import org.springframework.beans.factory.xml.DefaultBeanDefinitionDocumentReader;
import org.springframework.core.io.ResourceLoader;
import org.w3c.dom.Element;

/**
 * Document reader utilizes property place holder strategy to configure Spring XML configuration.
 */
public class StrategyProcessingDefinitionDocumentReader extends DefaultBeanDefinitionDocumentReader
{
	@Override
	protected void preProcessXml(Element root)
	{
		ResourceLoader resourceLoader = this.getReaderContext().getReader().getResourceLoader();
		// The reader's resource loader is the owning context, which is how RaldemexSpringXmlContext
		// hands its strategy to this reader.
		if (resourceLoader instanceof StrategyProcessing)
		{
			StrategyProcessor placeholderProcessor = ((StrategyProcessing)resourceLoader).getPropertyPlaceholderStrategy();
			if (placeholderProcessor != null)
			{
				try
				{
					placeholderProcessor.preprocess(root);
				} catch (InvalidConfigurationException e)
				{
					String file = getReaderContext().getResource().getFilename();
					// The file description is appended only when the message does not already name
					// the file, so it never appears twice.
					if (file == null || e.getMessage().contains(file))
					{
						// No extra info required
						throw e;
					}
					else
					{
						// Strips the "URL [file:" wrapper so the user sees a plain path.
						throw new InvalidConfigurationException(e.getMessage()+" (while loading "+getReaderContext().getResource().getDescription().replace("URL [file:", "").replace("]", "")+")", e);
					}
				}
			}
		}
	}
}
