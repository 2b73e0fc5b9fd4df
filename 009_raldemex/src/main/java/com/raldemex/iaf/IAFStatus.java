package com.raldemex.iaf;

/**
 * An interface for reading status from an adapter
 */
public interface IAFStatus {
	
	/**
 	 * @return uptime of the adapter
	 */
	public long getUptime();
	
	/**
 	 * @return uptime since the last reconfiguration
	 */
	public long getUptimeSinceLastReconfiguration();
	
	/**
 	 * @return number of reconfigurations since startup
	 */
	public int getNumReconfigurations();
	
	/**
 	 * @return the number of transport components provided by the adapter
	 */
	public int getNumTransports();
	
	/**
 	 * @return the number of codec components provided by the adapter
	 */
	public int getNumCodecs();
	
	/**
 	 * @return the number of downstream mappings
	 */
	public int getNumDownstreamMappings();
	
	/**
 	 * @return the number of upstream mappings
	 */
	public int getNumUpstreamMappings();
	
	/**
	 * @return the number of raldemex sinks in the mappers
	 */
	public int getNumRaldemexSinks();
	
	/**
	 * @return the number of raldemex sources in the mappers
	 */
	public int getNumRaldemexSources();
	
	/**
	 * @return number of messages received from transports
	 */
	public long getNumTransportReceived();
	
	/**
	 * @return number of messages sent to transports
	 */
	public long getNumTransportSent();
	
	/**
	 * @return number of messages received from Raldemex
	 */
	public long getNumRaldemexReceived();
	
	/**
	 * @return number of messages sent to Raldemex
	 */
	public long getNumRaldemexSent();
	
	/**
	 * @return the status of each transport
	 */
	public IAFComponentStatus[] getTransportStatus();
	
	/**
	 * @return the status of each codec
	 */
	public IAFComponentStatus[] getCodecStatus();
	
	/**
	 * @return the status of the mapper
	 */
	public IAFComponentStatus getMapperStatus();
	
	/**
	 * @return the status of the Raldemex objects used by the mapper to send/receive messages
	 */
	public IAFComponentStatus getRaldemexStatus();
	
	
	/**
	 * @return the class name for this object followed by textual descriptions of the objects contents
	 */
	public String toString();
}
