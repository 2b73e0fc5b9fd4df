package com.zallador.connectivity;

import java.util.Map;

/**
 * A wrapper class for plug-in constructor parameters.
 */
public interface PluginConstructorParameters {
    /**
     * @return The config properties set for this plug-in.
     */
    public Map<String, Object> getConfig();
    
    /**
     * @return The ID of this plug-in's chain.  Useful for reporting.
     */
    public String getChainId();
    
    /**
     * @return The name of this plug-in within the chain.  Useful for reporting.
     */
    public String getPluginName();
    
    /**
     * @return The <code>StatusReporter</code> instance associated with this plug-in.
     */
    public StatusReporter getStatusReporter();
    
    /**
     * @return The <code>PluginHost</code> object that allows plug-ins to perform certain operations.
     */
    public PluginHost getPluginHost();
    
    
    /**
     * Wrapper class for transport constructor parameters.
     */
    public static interface TransportConstructorParameters extends PluginConstructorParameters {
        
    }
    
    /**
     * Wrapper class for codec constructor parameters.
     */
    public static interface CodecConstructorParameters extends PluginConstructorParameters {
        
    }
}
