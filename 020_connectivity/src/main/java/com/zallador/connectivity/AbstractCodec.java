package com.zallador.connectivity;

import org.slf4j.Logger;

/**
 * Abstract implementation for codec plug-ins.
 *
 */
public abstract class AbstractCodec extends ConnectivityPlugin implements HostSide, TransportSide {
    
    // Reference to object that will handle messages moving towards the host
    public HostSide hostSide;
    
    // Reference to object that will handle messages moving towards the transport
    public TransportSide transportSide;

    /**
     * Constructs a <code>AbstractCodec</code> instance.
     * 
     * @param logger       the logger instance
     * @param params       configuration parameters for this plug-in
     * 
     * @throws IllegalArgumentException if an exception occurred as result of a parsing config parameters.
     * @throws Exception if an exception is thrown by the plug-in.
     */
	public AbstractCodec(Logger logger, PluginConstructorParameters.CodecConstructorParameters params) throws IllegalArgumentException, Exception {
        super(logger, params);
    }


    /**
     * Wires the next element towards the host; final so subclasses cannot alter the wiring. Until
     * it is called, hostSide is null and forwarding towards the host would fail.
     */
    public final void setNextTowardsHost(HostSide hostSide) {
        this.hostSide = hostSide;
    }

    /**
     * Wires the next element towards the transport; until it is called, transportSide is null and
     * sending a batch towards the transport would fail.
     */
    public final void setNextTowardsTransport(TransportSide transportSide) {
        this.transportSide = transportSide;
    }
    
    /**
     * Starts the codec.  Not necessary for simple codecs.
     *
     * @throws Exception If start fails.
     */
    @Override
    public void start() throws Exception {
        // Default is to do nothing.
    }

    /**
     * Stops the codec.
     *
     * @throws Exception If stop fails.
     */
    @Override
    public void shutdown() throws Exception {
        // Default is to do nothing.
    }
    @Override
    public void hostReady() throws Exception { 
        // Do nothing by default.
    }

    /**
     * @return A meaningful, identifiable descriptor for this codec.
     */
    @Override
    public String toString() {
        // Identifies the codec by chain and plug-in name, for example "chain1.myCodec", so log
        // lines from different chains can be told apart.
        return chainId + "." + pluginName;
    }
    
}
