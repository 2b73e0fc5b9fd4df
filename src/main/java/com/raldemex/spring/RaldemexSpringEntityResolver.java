package com.raldemex.spring;

import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.core.io.ResourceLoader;

/**
 * Entity resolver of the Spring configuration files: DTDs and XML schemas, including those of the
 * custom namespaces, resolve from the classpath through META-INF/spring.schemas, so that no
 * configuration needs network access; anything else resolves relative to the configuration file.
 */
public class RaldemexSpringEntityResolver extends ResourceEntityResolver
{
	/**
	 * @param resourceLoader the loader (normally the application context) used for entities that are
	 * not known schemas or DTDs
	 */
	public RaldemexSpringEntityResolver(ResourceLoader resourceLoader)
	{
		// ResourceEntityResolver tries the classpath DTD and schema mappings first, then resolves
		// other entities relative to the resource loader.
		super(resourceLoader);
	}
}
