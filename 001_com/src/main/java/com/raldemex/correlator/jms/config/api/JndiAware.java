package com.raldemex.correlator.jms.config.api;

import com.raldemex.correlator.jms.config.JndiContext;

/** Callback interface that allows an object to be given an object corresponding to a JNDI connection, which is 
 * required, for instance, to look up connectionfactory and destination objects. The method is 
 * passed an object from the default JNDI context.
 */
public interface JndiAware {

	/** The correlator will call this method if the plugin implements this interface.
	 * @param jndi a JNDI context object corresponding to the default JNDI context
	 */
	public void setDefaultJndiContext(JndiContext jndi);
	
}
