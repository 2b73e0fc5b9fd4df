/*
 * Immutable snapshot of one output bridge, mirroring InputBridgeInfo but holding the
 * EventAcknowledgmentListener that acknowledgements go to instead of a receiver, and with no
 * derived last-acknowledged getter. Fields are public and final, and the asserts (non-null id,
 * init string and listener, positive sequence number) run only with assertions enabled.
 */
package com.raldemex.correlator.generictransport;

/**
 * Holds state information about an output bridge.
 */
public class OutputBridgeInfo implements BridgeInfo {
	public final String bridgeId;
	public final String initEventString;
	public final boolean isStatic;
	public final long nextSequenceNumber;
	public final boolean isDestroyPending;
	public final EventAcknowledgmentListener outputBridge;
	
	public OutputBridgeInfo(String bridgeId, String initEventString, boolean isStatic, 
						long nextSequenceNumber, boolean isDestroyPending, EventAcknowledgmentListener outputBridge) { 
		assert bridgeId != null;
		assert initEventString != null;
		assert outputBridge != null;
		assert nextSequenceNumber > 0;
		this.bridgeId = bridgeId;
		this.initEventString = initEventString;
		this.isStatic = isStatic;
		this.nextSequenceNumber = nextSequenceNumber;
		this.isDestroyPending = isDestroyPending;
		this.outputBridge = outputBridge;		
	}
	
	public String toString() {
		return "OutputBridge(" + bridgeId + ")";
	}

	public String getBridgeId() {
		return bridgeId;
	}

	public boolean isStatic() {
		return isStatic;
	}

}
