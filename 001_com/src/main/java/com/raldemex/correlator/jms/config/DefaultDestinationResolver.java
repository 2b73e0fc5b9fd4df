package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.JndiAware;
import com.raldemex.jms.utils.DestinationInfo;
import com.raldemex.util.Logger;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.Session;
import javax.naming.NoInitialContextException;

/** Attempts to resolve an Destination object for use with a JMS transport, based on 
 * a string specified in the event mapping layer or JMS configuration file.
 */
public class DefaultDestinationResolver implements JndiAware {
	
	private static final Logger LOGGER = Logger.getLogger(DefaultDestinationResolver.class);
		
	/** default JNDI object, or null */
	private JndiContext jndiContext;

	/** {@inheritDoc} */
	public void setDefaultJndiContext(JndiContext jndiContext) {
		this.jndiContext = jndiContext;
	}
	
	/** If a JNDI context is set, initializes the thread's context class loader for communication with JNDI.
	 */
	public void initContextClassLoader() {
		if (jndiContext != null) {
			jndiContext.initContextClassLoader();
		}
	}

	/** Resolves a "queue:", "topic:" or "jndi:" prefixed string to a Destination. */
    public Destination stringToDestination(String destination, Session session) 
    throws Exception, IllegalArgumentException {
		// Null and empty strings are rejected before any prefix check.
		if (destination==null || destination.length() == 0) {
    		throw new IllegalArgumentException("Empty JMS destination '' specified");
    	}
		// Only "queue:" and "topic:" prefixes are resolved through the session. For example,
		// "queue:orders" becomes queue name "orders".
		try {
    		if (destination.startsWith("queue:")) {
    			return new DestinationInfo(destination.substring("queue:".length()), true).createDestination(session);
    		}
    		else if (destination.startsWith("topic:")) {
    			return new DestinationInfo(destination.substring("topic:".length()), false).createDestination(session);
    		}
		} catch (InvalidDestinationException ex) {
			// If the cause is a missing initial context, retry the name as a JNDI destination
			if (!(ex.getCause() instanceof NoInitialContextException)) {
				throw ex;
			}
			if (LOGGER.debugEnabled()) LOGGER.debug("Failed to find JMS destination '"+destination+"' so implementing Pramati workaround and treating it as a JNDI name");
			// Rewrites the string to the JNDI form using the text after the first colon. For
			// example, "topic:a/b" becomes "jndi:a/b", which then goes through the JNDI branch
			// below.
			destination="jndi:"+destination.substring(destination.indexOf(':')+1);
		}
		if (destination.startsWith("jndi:")) {
			// Read into a local once so that the null and enabled checks and the lookup all use
			// the same context.
			final JndiContext jndiContext = this.jndiContext;
			if (jndiContext != null && jndiContext.isEnabled()) {
				return jndiContext.lookup(Destination.class, destination.substring("jndi:".length()));
			} else {
				throw new IllegalArgumentException("Cannot resolve JNDI destination '"+destination+"' because no JNDI context configuration has been specified");
			}
		} 
		
		// Reached for any string without a recognised prefix, such as "orders".
		throw new IllegalArgumentException("Invalid JMS destination specified with missing jndi/queue/topic: prefix '"+destination+"'");
    }

    /** Converts a Destination to its "queue:" or "topic:" prefixed string form. */
    public String destinationToString(Destination destination) throws Exception {
    	DestinationInfo di = DestinationInfo.getDestinationInfo(destination);
    	// Produces the same prefixed form that stringToDestination accepts, for example
    	// "queue:orders".
    	return (di.isQueue() ? "queue:" : "topic:") + di.getDestinationName();
    }

	/** Checks JNDI connectivity if a JNDI context is enabled, to help flush out 
	 * configuration problems at startup.
	 * @return the value reported by the JNDI connectivity check, or 0 if no JNDI context is enabled
	 */
	public long checkConnectivity() throws Exception {
		long connectivityTime = 0;
		if (jndiContext!=null && jndiContext.isEnabled()) {
			connectivityTime = jndiContext.checkJndiConnectivity();
		}
		return connectivityTime;
	}

}
