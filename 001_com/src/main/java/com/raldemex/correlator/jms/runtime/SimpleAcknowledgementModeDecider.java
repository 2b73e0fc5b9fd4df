package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.jms.runtime.interfaces.AcknowledgementModeDecider;

/** Provider implementation of {@link AcknowledgementModeDecider} that always chooses a 
 * fixed acknowledgement mode passed to the constructor.
 */
public class SimpleAcknowledgementModeDecider implements AcknowledgementModeDecider {
	private final int ackMode;

	public SimpleAcknowledgementModeDecider(int ackMode) {
		this.ackMode = ackMode;
	}

	@Override
	public int getAcknowledgeMode(String providerType) {
		return ackMode;
	}
}
