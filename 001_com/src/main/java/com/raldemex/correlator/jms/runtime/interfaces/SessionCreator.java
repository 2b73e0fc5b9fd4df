package com.raldemex.correlator.jms.runtime.interfaces;

import com.raldemex.correlator.jms.runtime.JmsSessionHolder;

import javax.jms.JMSException;

/**
 * Interface used to enable concurrent (idempotent) create/resume of JMS
 * sessions to be done at a single point in the Controller classes.
 */
public interface SessionCreator {

	/**
	 * @param acknowledgeModeDecider - object implementing the
	 * 	decision on which ack mode to use based on the JMS
	 * 	destination being posted to in a given event
	 * @return the session object to use
	 * @throws IllegalStateException If there is no configure
	 * 	receiver.
	 * @throws JMSException If JMS connect fails.
	 */
	public JmsSessionHolder createSession(
			AcknowledgementModeDecider acknowledgeModeDecider)
			throws IllegalStateException, JMSException;
}
