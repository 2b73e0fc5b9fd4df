/*
 * Supplies the receive-side rule for choosing a JMS acknowledgement mode and builds the batcher
 * for a receiver. The mode is decided per provider name when the decider is called, not when it is
 * created.
 */
package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.runtime.interfaces.AcknowledgementModeDecider;
import com.raldemex.correlator.jms.runtime.receive.JmsReceiveBatcher;

import javax.jms.Session;

import org.springframework.beans.factory.InitializingBean;

public class DefaultReceiverBatchingPolicy implements InitializingBean {

	@Override
	public void afterPropertiesSet() throws IllegalArgumentException {
		// Override this if you want to do something smarter
	}
	
	public AcknowledgementModeDecider createAcknowledgementModeDecider(final JmsReceiver receiverConfig) {
		return new AcknowledgementModeDecider() {
			@Override public int getAcknowledgeMode(String jmsProviderName) {
				// Only a best-effort receiver whose effective batch size for this provider is
				// exactly 1 gets auto acknowledge. For example, a batch size of 10, or any other
				// reliability, gives client acknowledge.
				if (receiverConfig.getReceiverReliability()==ReceiverReliability.BEST_EFFORT && receiverConfig.getEffectiveMaxBatchSize(jmsProviderName)==1) return Session.AUTO_ACKNOWLEDGE;
				return Session.CLIENT_ACKNOWLEDGE;
			}
		};
	}
	
	public JmsReceiveBatcher createReceiveBatcher(JmsReceiver receiverConfig, String jmsProviderName, int actualAcknowledgeMode) {
		return new JmsReceiveBatcher(receiverConfig, jmsProviderName, actualAcknowledgeMode);
	}
}
