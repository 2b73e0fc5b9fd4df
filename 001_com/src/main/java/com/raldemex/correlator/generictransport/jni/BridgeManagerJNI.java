/*
 * Implements BridgeManager with every method native, so bridge scheduling, destruction and id
 * allocation all happen in native code, and the class keeps no Java state.
 * GenericTransportController hands a new instance to JmsControllerFactory.
 */
package com.raldemex.correlator.generictransport.jni;

import com.raldemex.correlator.generictransport.BridgeManager;

class BridgeManagerJNI implements BridgeManager {

	public native boolean scheduleCreateInputBridge(String bridgeId,
			String initEventString, boolean isStatic, boolean scheduleCreateOnly);
	public native boolean scheduleDestroyInputBridge(String bridgeId);
	public native void destroyInputBridge(String bridgeId,
			String initEventString);
	public native boolean scheduleCreateOutputBridge(String bridgeId,
			String initEventString, boolean isStatic, boolean scheduleCreateOnly);
	public native boolean scheduleDestroyOutputBridge(String bridgeId);
	public native void destroyOutputBridge(String bridgeId, 
			String initEventString);
	public native long allocateInputId();
	public native long allocateOutputId();

}
