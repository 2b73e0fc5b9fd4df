package com.zallador.connectivity;

/**
 * Allows plug-ins to communicate certain requests to the host environment.  
 * <code>PluginHost</code> objects cannot be directly instantiated.
 */
public interface PluginHost {
    /**
     * Enables the system wide reliability strategy.
     * 
     * @param direction one of {@link Direction#TOWARDS_HOST} or {@link Direction#TOWARDS_TRANSPORT}.
     */
    public void enableReliability(Direction direction);
    
    
    /**
     * @return If system is in the process of terminating, return true; else false.
     */
    public boolean isShuttingDown();

    /**
     * Blocks until the chain of this plug-in has been started.
     */
    public void waitForChainStarted();
}
