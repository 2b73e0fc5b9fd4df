/*
 * Forwards batches of messages travelling towards the transport to a native object, using the
 * inherited BaseCppShim helpers.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.Message;
import com.zallador.connectivity.TransportSide;

import java.util.List;

public class TransportSideCppShim extends BaseCppShim implements TransportSide {
	private TransportSideCppShim(long cppObjectBarePtr, String chainName) {
		super(cppObjectBarePtr, chainName);
	}

	@Override
	public void sendBatchTowardsTransport(List<Message> msgs) {		
		// The list is turned into a byte array and handed over in a single sendNative call.
		this.sendNative(convertListMessageToByteArray(msgs));
	}

}
