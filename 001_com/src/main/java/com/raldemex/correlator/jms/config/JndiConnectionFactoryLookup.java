/*
 * Presents a connection factory bound in JNDI as a plain ConnectionFactory: each createConnection
 * call resolves the factory by name through the explicit JndiContext, else the default one, and
 * delegates to it without caching.
 */
package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.JndiAware;
import com.raldemex.util.ExceptionUtil;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * Looks up the connection factory from a named connection factory in JNDI.
 */
public class JndiConnectionFactoryLookup implements ConnectionFactory, JndiAware {
	private JndiContext defaultContext;
	private JndiContext context;
	
	public void setDefaultJndiContext(JndiContext context) {
		this.defaultContext = context;
	}
	public void setJndiContext(JndiContext context) { 
		this.context = context;
	}
	
	private String jndiName;
	/**
	 * JNDI name of the connection factory
	 */
	public String getJndiName () {
		return jndiName;
	}
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;		
	}
	
	// not cached; each call performs a fresh JNDI lookup
	protected ConnectionFactory getConnectionFactory() throws JMSException {
		if (jndiName == null)
			throw new IllegalArgumentException("jndiName property was not specified");
		// An explicitly set context wins over the default one; if neither is set the call fails
		// before any lookup.
		JndiContext contextToUse = context!=null ? context : defaultContext; 
		if (contextToUse==null)
			throw new IllegalArgumentException("jndiContext property must be specified in order to use JNDI connection factory lookup");
		try {
			// Must run in the calling thread before lookup, because JndiContext checks that
			// thread's context class loader.
			contextToUse.initContextClassLoader();
			return contextToUse.lookup(ConnectionFactory.class, getJndiName());
		} catch (Exception e) { 
			// Runtime exceptions pass through unchanged; checked ones such as NamingException
			// become a JMSException keeping the original as cause.
			if (e instanceof RuntimeException) throw (RuntimeException)e;
			JMSException jmsEx = new JMSException(ExceptionUtil.getMessageFromException(e));
			jmsEx.initCause(e);
			throw jmsEx;
		} 
	}

	public Connection createConnection() throws JMSException {
		return getConnectionFactory().createConnection();
	}
	
	public Connection createConnection(String username, String password) throws JMSException {
		return getConnectionFactory().createConnection(username, password);
	}
}
