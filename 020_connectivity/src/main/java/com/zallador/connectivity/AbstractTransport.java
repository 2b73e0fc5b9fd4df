package com.zallador.connectivity;

import org.slf4j.Logger;

/**
 * Abstract implementation for transport plug-ins.
 *
 */
public abstract class AbstractTransport extends ConnectivityPlugin implements TransportSide {
    
    public HostSide hostSide;

    /**
     * Constructs a <code>AbstractTransport</code> instance.
     * 
     * @param logger       the logger instance
     * @param params       configuration parameters for this plug-in
     * 
     * @throws IllegalArgumentException if an exception occurred as result of a parsing
     *             config parameters.
     * @throws Exception if an exception is thrown by the plug-in.  
     */
	public AbstractTransport(Logger logger, PluginConstructorParameters.TransportConstructorParameters params) throws IllegalArgumentException, Exception {
        super(logger, params);
    }


    /**
     * Final so subclasses cannot alter the wiring; hostSide stays null until this is called.
     */
    public final void setNextTowardsHost(HostSide next) {
        hostSide = next;
    }
    

    /**
     * Starts the implementation.  Start anything that needs to occur
     * regardless of whether or not the host is ready.
     *
     * @throws Exception If start fails.
     */
    @Override
    public void start() throws Exception { /* do nothing by default */ }

    /**
     * Stops the implementation.
     *
     * @throws Exception If stop fails.
     */
    @Override
    public void shutdown() throws Exception { /* do nothing by default */ }
    
    @Override
    public void hostReady() throws Exception { /* do nothing by default */ }
    
    /**
     * @return A meaningful, identifiable descriptor for this transport.
     */
    @Override
    public String toString() {
        // Identifies the transport as "chainId.pluginName", for example "chain1.myTransport".
        return chainId + "." + pluginName;
    }


}
