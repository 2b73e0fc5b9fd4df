/*
 * Immutable snapshot of one input bridge: its id, init event string, static flag, next sequence
 * number, pending-destroy flag and the EventReceiver for its events. Fields are public and final,
 * and the asserts run only when assertions are enabled.
 */
package com.raldemex.correlator.generictransport;

/**
 * Holds state information about an input bridge.
 */
public class InputBridgeInfo implements BridgeInfo {
	public final String bridgeId;
	public final String initEventString;
	public final boolean isStatic;
	public final long nextSequenceNumber;
	public final boolean isDestroyPending;
	public final EventReceiver inputBridge;
	
	public InputBridgeInfo(String bridgeId, String initEventString, boolean isStatic, 
						long nextSequenceNumber, boolean isDestroyPending, EventReceiver inputBridge) { 
		assert bridgeId != null;
		assert initEventString != null;
		assert inputBridge != null;
		// Keeps getLastAcknowledgedSequenceNumber at 0 or above.
		assert nextSequenceNumber > 0;
		this.bridgeId = bridgeId;
		this.initEventString = initEventString;
		this.isStatic = isStatic;
		this.nextSequenceNumber = nextSequenceNumber;
		this.isDestroyPending = isDestroyPending;
		this.inputBridge = inputBridge;		
	}

	/**
	 * Derived from the next expected number: nextSequenceNumber 5 gives 4.
	 */
	public final long getLastAcknowledgedSequenceNumber() {
		return nextSequenceNumber-1;
	}
	
	public String toString() {
		return "InputBridge(" + bridgeId + ")";
	}

	public String getBridgeId() {
		return this.bridgeId;
	}

	public boolean isStatic() {
		return ( this.isStatic);
	}

}
