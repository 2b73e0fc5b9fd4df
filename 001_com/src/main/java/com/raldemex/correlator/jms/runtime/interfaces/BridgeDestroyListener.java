package com.raldemex.correlator.jms.runtime.interfaces;

/**
 * Callback for asynchronous bridge teardown; it reports failure through success=false rather than
 * by throwing.
 */
public interface BridgeDestroyListener {
	/** 
	 * Called when a bridge has completed shutting down, i.e. all the background thread has
	 * stopped and any controller resources have been freed.
	 * <p>
	 * Must be invoked from a background thread.
	 *  
	 * @param success True if the bridge was successfully destroyed.
	 * If false, bridgeId may be null.
	 * @param bridgeId The Raldemex relative bridge ID
	 * @param message The error message if <code>success==false</code>.
	 */
	public void onDestroyBridgeComplete(boolean success, String bridgeId, String message);
}
