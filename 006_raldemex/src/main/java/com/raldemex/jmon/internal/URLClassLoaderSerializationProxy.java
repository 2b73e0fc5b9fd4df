package com.raldemex.jmon.internal;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;

/*! 
 * Abstract URLClassLoader base whose constructors mirror those of URLClassLoader.
 */
abstract class URLClassLoaderSerializationProxy extends URLClassLoader 
{
	
	/**
	 * With no URLs, classes are found only through the parent, which defaults to the system class
	 * loader.
	 */
	public URLClassLoaderSerializationProxy()
	{
		// Don't know where it will get its resources
		super( new URL [ ]{});
	}
	
	public URLClassLoaderSerializationProxy(URL [ ] urls)
	{
		super(urls);
	}
	public URLClassLoaderSerializationProxy(URL [ ] url_array_, ClassLoader classLoader)
	{
		super(url_array_, classLoader);	
	}
	public URLClassLoaderSerializationProxy(URL[] url_array_, ClassLoader parent, 
											URLStreamHandlerFactory factory)
	{
		// A null factory falls back to the default URL stream handlers.
		super(url_array_, parent, factory);
		
	}
}
