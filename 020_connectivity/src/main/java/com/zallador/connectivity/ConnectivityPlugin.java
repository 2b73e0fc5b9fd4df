package com.zallador.connectivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Parent class for all connectivity plug-ins.
 *
 */
public abstract class ConnectivityPlugin {
    /**
	 * The release number for the API that the plugin conforms to.
	 */
    public static final String CONNECTIVITY_API_VERSION = "10.7.2.2";

    private final PluginConstructorParameters params;
    
    /**
     * Constructor that takes a logger instance, config property, chain id and
     * a plug-in name for internal monitoring purposes, and a status reporter 
     * for setting arbitrary status to be reported by the platform.
     * 
     * @param logger       the logger instance
     * @param params       parameters as a wrapper class
     */
    ConnectivityPlugin(Logger logger, PluginConstructorParameters params) {
        // Every field below is taken from params, so params must not be null here.
        this.logger = logger;
        this.config = params.getConfig();
        this.chainId = params.getChainId();
        this.pluginName = params.getPluginName();
        this.params = params;
        
        // Registered in the constructor so each plug-in's reported statuses are cleared after
        // shutdown, even when shutdown throws.
        addPostShutdownHook(new Runnable() {
            @Override
            public void run() {
                params.getStatusReporter().clearAll();
            }
        });
        this.host = params.getPluginHost();
    }
    
    /**
     * This method is used to start a plug-in.
     *
     * @throws Exception 
     *  If service fails to start.
     */
    public abstract void start() throws Exception;

    /**
     * This method is called to stop this service.  After
     * this method exits, the plug-in must already be completely
     * shut down.
     * 
     */
    public abstract void shutdown() throws Exception;
    
    /**
     * Wrapper for calling the shutdown method and then calling any registered post shutdown hooks.
     *
     * @throws Exception If the shutdown method fails.
     */
    private void shutdownInternal(boolean hostShuttingDown) throws Exception {
        // The finally block runs the hooks whether or not shutdown succeeds; an exception from
        // shutdown still propagates once they finish.
        try {
            shutdown();
        } finally {
            logger.debug("Calling postShutdown");
            for (Runnable r : postShutdownHooks) {
                // Each hook is guarded on its own so one failing hook does not stop the rest; only
                // Exception is caught, not Error.
                try {
                    r.run();
                } catch (Exception e) {
                    logger.error("Failed to call post-shutdown runnable " + r + ": ", e);
                }
            }
        }
    }

    /**
     * Register a runnable to be called after the plug-in's shutdown method has run,
     * whether or not it succeeded.
     *
     * @param runnable
     */
    private void addPostShutdownHook(Runnable runnable) {
        postShutdownHooks.add(runnable);
    }

    /**
     * Notifies plug-ins that the host component is ready and plug-ins
     * can immediately begin sending messages towards the host
     * if desired.
     *
     */
    public abstract void hostReady() throws Exception;

    /**
     * Hooks run in the order they were registered.
     */
    private final List<Runnable> postShutdownHooks = new ArrayList<Runnable>();

    /**
     * This logger can be used for all logging.
     */
    public final Logger logger;
    
    /** The config properties set for this plug-in */
    public final Map<String, Object> config;

    /** The ID of this plug-in's chain.  Useful for reporting. */
    public final String chainId;
    /** The name of this plug-in within the chain.  Useful for reporting. */
    public final String pluginName;
    /** The <code>PluginHost</code> object that allows plug-ins to perform certain operations. */
    public final PluginHost host;

    /**
     * @return the plug-in's status reporter object
     */
    public StatusReporter getStatusReporter() {
        // Params is always set by the constructor shown, so this branch throws only if that ever
        // changes.
        if (params != null)
            return params.getStatusReporter();
        else
            throw new RuntimeException("Cannot call getStatusReporter when using the legacy constructor");
    }
}
