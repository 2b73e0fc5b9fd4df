/*
 * A codec that passes batches unchanged between its host side and its transport side, and holds
 * batches going towards the transport until the chain has started. Send failures are logged rather
 * than propagated. Before shutdown, each failure is warned about. After shutdown, only the first
 * failure is warned about, so that a stopping chain does not flood the log.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.AbstractCodec;
import com.zallador.connectivity.Message;
import com.zallador.connectivity.PluginConstructorParameters;

import java.util.List;

import org.slf4j.Logger;

/**
 * Java version of the InterstitialCodecTransportShim.
 */
public class InterstitialShim extends AbstractCodec {
	
	private boolean stopped = false;
	/**
	 * Set once the post-shutdown warning has been logged, so that later failures stay quiet.
	 */
	private boolean stoppedException = false;
	private PluginHostImpl pluginHost;
	
	public InterstitialShim(Logger logger, PluginConstructorParameters.CodecConstructorParameters params) throws IllegalArgumentException, Exception 
	{
		super(logger, params);
		// The cast relies on params being a PluginConstructorParametersImpl whose pluginHost is a
		// PluginHostImpl; any other kind throws ClassCastException here.
		this.pluginHost = (PluginHostImpl) ((PluginConstructorParametersImpl) params).pluginHost;
	}

	public void shutdown() {
		stopped = true;
	}
	
	public void sendBatchTowardsHost(List<Message> msgs) {
		try {
			this.hostSide.sendBatchTowardsHost(msgs);
		} catch (Exception e) {
			logException(this.hostSide.getClass().getSimpleName(), e);
		}
	}

	public void sendBatchTowardsTransport(List<Message> msgs) {
		try {
			// Block until the chain has started before passing messages on
			this.pluginHost.waitForChainStarted();
			this.transportSide.sendBatchTowardsTransport(msgs);
		} catch (Exception e) {
			String name = this.transportSide.getClass().getSimpleName();
			logException(name, e);
		}
	}

	private void logException(String name, Exception e) {
		if (stopped) {
			if (!stoppedException) {
				this.logger.warn("An exception was thrown sending events after shutdown - events probably lost");
				this.logger.debug("Exception thrown sending events after shutdown: ",e);
	    		stoppedException = true;
	    	}

		} else {
			this.logger.warn("Plug-in " + name + " failed to send a batch of events: " + e.toString());
			this.logger.debug("Plug-in failed to send a batch of events with: ",e);
     	}
	}
}
