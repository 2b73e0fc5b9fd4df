package com.raldemex.correlator.generictransport.jni;

import com.raldemex.correlator.generictransport.AbstractEventReceiver;

/**
 * Input bridge whose event delivery goes to native code through the handle bridgeRef;
 * acknowledgement buffering is inherited from AbstractEventReceiver.
 */
class CorrelatorInputBridgeJNI extends AbstractEventReceiver {

	private final long bridgeRef;

	private CorrelatorInputBridgeJNI(long bridgeRef) {
		this.bridgeRef = bridgeRef;
	}
	
	private native void handleEvents(String[] events, String[] originalChannels, 
				long firstSequenceNum, long bridgeRef);

	public void handleEvents(String[] events, long firstSequenceNum) {
		// The native method takes one channel per event, so a same-length array of empty strings
		// is passed.
		String [] channels = new String [events.length];
		for( int i=0; i<channels.length; i++) 
			channels[i]="";
		handleEvents( events, channels, firstSequenceNum, bridgeRef);
	}


	/**
	 * Make accessible from C++.
	 */
	@Override
	protected void acknowledgeEventsToSender(long sequenceNumberToAcknowledge) {
		super.acknowledgeEventsToSender( sequenceNumberToAcknowledge);
	}
}
