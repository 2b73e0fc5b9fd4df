package com.raldemex.correlator.jms.config.api;

/** Callback interface that allows an object to store the classloader used by the correlator for JMS client
 * classes. In rare cases code may need it to dynamically load additional classes that are not JMS APIs.
 */
public interface JmsClassLoaderAware {

	/** The correlator will call this method if the plugin implements this interface.
	 * @param classLoader the classloader for the JMS client classes
	 */
	public void setJmsClassLoader(ClassLoader classLoader);
	
}
