package com.raldemex.correlator.jms.runtime.interfaces;

/** 
 * Called when JMS connections are connected or disconnected, to allow the Raldemex engine interface to listen to port
 * connectivity state. */
public interface ConnectionStateListener {
	/** Notifies the listener that a port has become connected or disconnected.
	 * 
	 * Must be called AFTER the tick() call that propagates the given state time. Should not be
	 * called for the seed connections.
	 * 
	 * @param portName
	 * @param stateTime state time, approximately correct but doesn't have to be exactly the right state time
	 * @param connectionIsEstablished 
	 */
	public void onConnectionStateChanged(String portName, long stateTime, boolean connectionIsEstablished);
}
