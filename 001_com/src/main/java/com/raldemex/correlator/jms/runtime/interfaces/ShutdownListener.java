package com.raldemex.correlator.jms.runtime.interfaces;

/**
 * Completion callback for controller shutdown; the controller is passed untyped so any controller
 * kind can use it.
 */
public interface ShutdownListener {
	/** 
	 * Called when a bridge has completed shutting down, i.e. all the background thread has
	 * stopped and any controller resources have been freed.
	 * <p>
	 * Must be invoked from a background thread.
	 * @param controller
	 * 			The controller that has been shutdown
	 */
	public void onShutdownComplete(Object controller);
}
