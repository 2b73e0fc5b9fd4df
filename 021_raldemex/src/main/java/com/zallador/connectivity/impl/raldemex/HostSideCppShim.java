/*
 * Forwards batches of messages travelling towards the host to a native object, using the sending
 * helpers inherited from BaseCppShim.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.HostSide;
import com.zallador.connectivity.Message;

import java.util.List;

public class HostSideCppShim extends BaseCppShim implements HostSide {

	private HostSideCppShim(long cppObjectBarePtr, String chainName) {
		super(cppObjectBarePtr, chainName);
	}
	
	@Override
	public void sendBatchTowardsHost(List<Message> msgs) {		
		// The list is turned into a byte array and handed over in a single sendNative call.
		this.sendNative(convertListMessageToByteArray(msgs));		
	}
}
