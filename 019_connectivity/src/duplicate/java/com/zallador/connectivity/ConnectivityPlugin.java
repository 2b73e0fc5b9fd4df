package com.zallador.connectivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Implement this class to write a Connectivity Plugin.
 * 
 * You must implement start(), shutdown() and hostReady().
 */
public abstract class ConnectivityPlugin {

	/**
	 * Hooks run in the order they were added, after the plugin's own shutdown() has returned or
	 * thrown.
	 */
	private final List<Runnable> postShutdownHooks;

	/**
	 * The API version of the Connectivity Plugins code running on the host.
	 * Connectors can check to see if they need to support older releases by checking this value.
	 */
	public static final String CONNECTIVITY_API_VERSION = "10.5.4.1";

	/**
	 * SLF4J Logger instance used for writing logs.
	 */
	public final Logger logger;

	/**
	 * The configuration Map provided by the Connectivity Plugins Host server.
	 */
	public final Map<String, Object> config;

	/**
	 * The ID of the chain this plugin belongs to, provided by the Connectivity Plugins Host server.
	 */
	public final String chainId;

	/**
	 * The name of the plugin provided by the Connectivity Plugins Host server.
	 */
	public final String pluginName;

	/**
	 * This Host instance is the bridge between your code and the Connectivity Plugins Host server.
	 */
	public final PluginHost host;
	
	private final PluginConstructorParameters params;

	/**
	 * Returns an instance to the StatusReporter.  The StatusReporter can be used to
	 * communicate component and/or connector status information to the Connectivity server.
	 *
	 * @return requested statusReporter.
	 */
	public StatusReporter getStatusReporter() {
		// A missing params object is reported by throwing rather than by returning null, so
		// callers never get a null reporter.
		if (params != null) {
			return params.getStatusReporter();
		} else {
			throw new RuntimeException("Cannot call getStatusReporter when using the legacy constructor");
		}
	}
	
	ConnectivityPlugin(Logger logger, PluginConstructorParameters params) {
		postShutdownHooks = new ArrayList<Runnable>();
		this.logger = logger;
		config = params.getConfig();
		this.chainId = params.getChainId();
		this.pluginName = params.getPluginName();
		this.params = params;
		// Clear all reported statuses once the plugin has shut down
		addPostShutdownHook(new Runnable(){
			public void run(){
				params.getStatusReporter().clearAll();
			}
		});
		this.host = params.getPluginHost();
	}

	/**
	 * Override this method and write the logic to initialize your plugin.
	 * 
	 * It is called by the infrastructure during startup. You should return promptly.
	 * 
	 * @throws Exception
	 *             Any exception thrown from this method will be reported.
	 */
	public abstract void start() throws Exception;

	/**
	 * Override this method and write the logic to terminate your plugin.
	 * 
	 * It is called by the infrastructure when the plugin is being shut down. You should return promptly.
	 * 
	 * @throws Exception
	 *             Any exception thrown from this method will be reported.
	 */
	public abstract void shutdown() throws Exception;

	/**
	 * The finally block makes the post-shutdown hooks run even when shutdown() throws. That
	 * exception still propagates once the hooks finish.
	 */
	private void shutdownInternal(boolean hostShuttingDown) throws Exception {
		try {
			shutdown();
		} finally {
			logger.debug("Calling postShutdown");
			for (Runnable r : postShutdownHooks) {
				try {
					r.run();
				} catch (Exception e) {
					logger.error("Failed to call post-shutdown runnable " + r + ": ", e);
				}
			}
		}
	}
	
	private void addPostShutdownHook(Runnable runnable) {
		postShutdownHooks.add(runnable);
	}

	/**
	 * Override hostReady to write the logic for your plugin.
	 * 
	 * It is called by the infrastructure once the host is ready.
	 * 
	 * @throws Exception
	 *             Any exception thrown from this method will be reported.
	 */
	public abstract void hostReady() throws Exception;

}
