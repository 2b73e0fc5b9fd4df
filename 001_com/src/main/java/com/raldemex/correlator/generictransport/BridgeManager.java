package com.raldemex.correlator.generictransport;

/**
 * Manages the creation and destruction of input and output bridges.
 */
public interface BridgeManager {
	
	/**
	 * Called to schedule the creation of an input (i.e. event receiver) bridge.
	 * @param bridgeId Identifies the bridge
	 * @param initEventString String representation of the initialization event.
	 * @param isStatic True if this bridge was created from a static init event.
	 * @param allowEventFailure If true this method may return false to indicate that a bridge could not be created
	 * @return true if creation has been successfully scheduled, or false if scheduling failed.
	 */
	boolean scheduleCreateInputBridge(String bridgeId, String initEventString, boolean isStatic, 
				boolean allowEventFailure);
	
	/**
	 * Called to destroy an input (i.e. event receiver) bridge.
	 * @param bridgeId Identifies the bridge
	 */
	boolean scheduleDestroyInputBridge(String bridgeId);

	/**
	 * Called when a request for an input (i.e. event receiver) bridge destruction has been scheduled and processed. 
	 * @param bridgeId Identifies the bridge
	 * @param initEventString String representation of the initialization event.
	 */
	void destroyInputBridge(String bridgeId, String initEventString);
	
	/**
	 * Called to schedule the creation of an output (i.e. event sender) bridge.
	 * @param bridgeId Identifies the bridge
	 * @param initEventString String representation of the initialization event.
	 * @param isStatic True if this bridge was created from a static init event.
	 * @param allowEventFailure If true this method may return false to indicate that a bridge could not be created
	 * @return true if creation has been successfully scheduled, or false if scheduling failed.
	 */
	boolean scheduleCreateOutputBridge(String bridgeId, String initEventString, boolean isStatic,
				boolean allowEventFailure);
	
	/**
	 * Called to destroy an output (i.e. event sender) bridge.
	 * @param bridgeId Identifies the bridge
	 */
	boolean scheduleDestroyOutputBridge(String bridgeId);

	/**
	 * Called when a request for an output (i.e. event sender) bridge destruction has been scheduled and processed. 
	 * @param bridgeId Identifies the bridge
	 * @param initEventString String representation of the initialization event.
	 */
	void destroyOutputBridge(String bridgeId, String initEventString);
	
	/**
	 * Allocate the next input id.
	 * @return The next available id.
	 */
	long allocateInputId();

	/**
	 * Allocate the next output id.
	 * @return The next available id.
	 */
	long allocateOutputId();
}
