/*
 * Forwards host operations to native code, passing with each call the chain pointer given at
 * construction.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.Direction;
import com.zallador.connectivity.PluginHost;

/**
 * Transport and Codecs use this to perform Host operations.
 */
public class PluginHostImpl implements PluginHost {

    private final long ptr;

    public PluginHostImpl(long ptr) {
	this.ptr = ptr;
    }

    @Override
    public void enableReliability(Direction direction) {
	// The direction reaches native code as 1 for towards-host and 2 for towards-transport; any
	// other value makes no call.
	switch (direction) {
	case TOWARDS_HOST:
	    enableReliabilityImpl(1, ptr);
	    break;
	case TOWARDS_TRANSPORT:
	    enableReliabilityImpl(2, ptr);
	}
    }
    
    @Override
	public boolean isShuttingDown() {
		return isHostShuttingDownImpl(ptr);
	}
    
    @Override
	public void waitForChainStarted() {
		// Blocks the calling thread until the native side reports that the chain has started.
		waitForChainStartedImpl(ptr);
	}
    
	private native void enableReliabilityImpl(int direction, long ptr);
	private native boolean isHostShuttingDownImpl(long ptr);
	private native void waitForChainStartedImpl(long ptr);
}
