package com.raldemex.jmon;

/**
 * Interface for monitors that need to be notified when unloaded from a running correlator.
 */
public interface Unloadable {

    /** Invoked when unloading this Monitor. */
	public void onUnload();

	
}
