/*
 * Chooses a sender's JMS acknowledgement mode from its effective batch size, evaluated per
 * provider name.
 */
package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.runtime.interfaces.AcknowledgementModeDecider;

import javax.jms.Session;

import org.springframework.beans.factory.InitializingBean;

public class DefaultSenderBatchingPolicy implements InitializingBean {

	@Override
	public void afterPropertiesSet() throws Exception {
		// Override this if you want to do something smarter
	}
	
	public AcknowledgementModeDecider createAcknowledgementModeDecider(final JmsSender senderConfig) {
		return new AcknowledgementModeDecider() {
			@Override public int getAcknowledgeMode(String jmsProviderName) {
				// A batch size of 1 sends with auto acknowledge. Any other size, such as 50, uses
				// a transacted session so that sends are grouped into transactions.
				if (senderConfig.getEffectiveMaxBatchSize(jmsProviderName)==1) return Session.AUTO_ACKNOWLEDGE;
				return Session.SESSION_TRANSACTED;
			}
		};
	}
}
