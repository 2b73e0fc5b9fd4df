package com.raldemex.correlator.jms.runtime.interfaces;

/**
 * Lets the session creator choose an acknowledgement mode per destination before a session is
 * opened.
 */
public interface AcknowledgementModeDecider {
	/**
	 * Get the acknowledgement mode to be used for the given JMS
	 * destination name.
	 * <p>
	 * If this call causes a new session to be created, that
	 * session needs to have the returned session mode. 
	 * @param destinationName
	 * @return one of the <code>Session.FOO</code> constants.
	 * @see Session
	 */
	int getAcknowledgeMode(final String destinationName);
}
