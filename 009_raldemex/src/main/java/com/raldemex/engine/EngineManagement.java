package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;

/**
 * Management and event connection to one engine; it is also an EventConsumer, so events can be
 * passed in through sendEvents.
 */
public interface EngineManagement
extends
	EventConsumer,
	AutoCloseable {
	
	/**
	 * Close this connection; declares no checked exception.
	 */
	@Override
	public void close();

	/**
	 * <p><b>Shut down the client connection</b></p>
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void disconnect()  throws EngineException;

	/**
	 * @param src the Raldemex Monitor Definition Language source
	 * @return an array of the definition names that were injected
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public String[] injectMonitorScript(MonitorScript src)
	throws EngineException;

	/**
	 * @param src the Raldemex Monitor Definition Language source
	 * @param fileName A file name that is used for the injected source
	 * @return an array of the definition names that were injected
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public String[] injectMonitorScript(MonitorScript src, String fileName)
	throws EngineException;

	/**
	 * <p><b>Delete a definition or deployment name</b></p>
     * @param name the name to delete
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void deleteName(String name)
	throws EngineException;

	/**
	 * <p><b>Force deletion of a definition or deployment name</b></p>
     * @param name the name to delete
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void forceDeleteName(String name)
	throws EngineException;

	/**
	 * <p><b>Kill a definition or deployment name</b></p>
     * @param name the name to kill
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void killName(String name)
	throws EngineException;

	/**
	 * <p>Delete everything that was injected</p>
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void deleteAll()
	throws EngineException;

	/**
	 * @param deploymentPackageBytes the package contents
	 * @return an array of injected names
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public String[] injectJava(byte[] deploymentPackageBytes)
	throws EngineException;

	/**
	 * @param deploymentPackageBytes the package contents
	 * @param instanceID a name passed along with the package
	 * @return an array of injected names
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public String[] injectCDP(byte[] deploymentPackageBytes, String instanceID) throws EngineException;

	/**
	 * @throws com.raldemex.EngineException runtime exception
	 * @return an <code>EngineStatus</code> object
	 */
	public EngineStatus getStatus()
	throws EngineException;

	/**
	 * @throws com.raldemex.EngineException runtime exception
	 * @return an <code>EngineInfo</code> object
	 */
	public EngineInfo inspectEngine()
	throws EngineException;

	/**
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void ping()
	throws EngineException;

	/**
	 * <p><b>Check whether this is connected</b></p>
	 * @return true if connected, else false
	 * @throws InterruptedEngineException if canceled by another thread
	 */
	public boolean isConnected()
	throws InterruptedEngineException;

	/**
	 * <p><b>Connect this EngineManagement to an event consumer</b></p>
	 * @param supplier the event consumer to connect
	 * @param childChannels An optional array of child channel names to subscribe to.
	 * @return the connected event supplier
	 * @throws com.raldemex.EngineException runtime exception
	 * @see EventConsumer
	 * @see EventSupplier
	 */
	public EventSupplier connectEventConsumer(EventConsumer supplier, String[] childChannels)
	throws EngineException;

	/**
	 * <p><b>Connect this EngineManagement to an event consumer and specify disconnectSlow option</b></p>
	 * @param supplier the event consumer to connect
	 * @param childChannels An optional array of child channel names to subscribe to.
	 * @param disconnectSlow causes the server to disconnect this client if it is not reading from the connection frequently enough
	 * @return the connected event supplier
	 * @throws com.raldemex.EngineException runtime exception
	 * @deprecated call connectEventConsumer with supplier and childChannels instead
	 * @see EventConsumer
	 * @see EventSupplier
	 */
	@Deprecated
	public EventSupplier connectEventConsumer(EventConsumer supplier, String[] childChannels, boolean disconnectSlow)
	throws EngineException;

	/**
	 * <p><b>Attach this EngineManagement as an event consumer to an EngineManagement as an event supplier</b></p>
	 * @param supplier an EngineManagement through which this event consumer
	 * can receive other events.
	 * @param childChannels An optional array of child channel names to which the
	 * new EventConsumer wishes to subscribe.
	 * @throws com.raldemex.EngineException runtime exception
	 * @see EventConsumer
	 */
	public void attachAsEventConsumerTo(EngineManagement supplier, String[] childChannels)
	throws EngineException;

	/**
	 * <p><b>Detach this EngineManagement from an EngineManagement to which it 
	 * was attached as a consumer of a set of channels</b></p>
	 * <p>This is the opposite of {@link #attachAsEventConsumerTo(EngineManagement, String[])}.</p>
	 * @param supplier the supplier of the events
	 * @param channels the channels to remove the consumer from
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void detachAsEventConsumerFrom(EngineManagement supplier, String[] channels) 
	throws EngineException;

	/**
	 * <p><b>Detach this EngineManagement from an EngineManagement to which it 
	 * was attached as a consumer of a set of channels</b></p>
	 * <p>This is the opposite of {@link #attachAsEventConsumerTo(EngineManagement, String[], boolean, ConnectMode)}.</p>
	 * @param supplier the supplier of the events
	 * @param channels the channels to remove the consumer from
	 * @param connectMode either LEGACY or PARALLEL
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void detachAsEventConsumerFrom(EngineManagement supplier, String[] channels, ConnectMode connectMode) 
	throws EngineException;

	/**
	 * <p><b>Attach this EngineManagement as an event consumer to an EngineManagement as an event supplier and specify disconnect option</b></p>
	 * @param supplier an event supplier through which this event consumer
	 * can receive other events.
	 * @param childChannels An optional array of child channel names to which the
	 * new EventConsumer wishes to subscribe. 
	 * @param disconnectSlow causes the server to disconnect this client if it is not reading from the connection frequently enough
	 * @throws com.raldemex.EngineException runtime exception
	 * @see EventConsumer
	 */
	public void attachAsEventConsumerTo(EngineManagement supplier, String[] childChannels, boolean disconnectSlow)
	throws EngineException;

	/**
	 * <p><b>Attach this EngineManagement as an event consumer to an EngineManagement as an event supplier and specify disconnect option and connect mode</b></p>
	 * @param supplier an event supplier through which this event consumer
	 * can receive other events.
	 * @param childChannels An optional array of child channel names to which the
	 * new EventConsumer wishes to subscribe. 
	 * @param disconnectSlow causes the server to disconnect this client if it is not reading from the connection frequently enough
	 * @param connectMode either LEGACY or PARALLEL
	 * @throws com.raldemex.EngineException runtime exception
	 * @see EventConsumer
	 */
	public void attachAsEventConsumerTo(EngineManagement supplier, String[] childChannels, boolean disconnectSlow, ConnectMode connectMode)
	throws EngineException;

	/**
	 * <p><b>Attach this EngineManagement as an event consumer to an engine 
	 * whose network host and port are specified</b></p>
	 * <p>See {@link #attachAsEventConsumerTo(EngineManagement, String[])}
	 * for a parameter description</p>
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @param childChannels the child channels to connect to
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void attachAsEventConsumerTo(String host, int port, String[] childChannels)
	throws EngineException;

	/**
	 * <p><b>Attach this EngineManagement as an event consumer to an engine whose network host and port are specified and specify disconnect option</b></p>
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @param childChannels the child channels to connect to
	 * @param disconnectSlow causes the server to disconnect this client if it is not reading from the connection frequently enough
	 * @throws com.raldemex.EngineException runtime exception
	 * @see EventConsumer
	 */
	public void attachAsEventConsumerTo(String host, int port, String[] childChannels, boolean disconnectSlow)
	throws EngineException;

	/**
	 * <p><b>Attach this EngineManagement as an event consumer to an engine whose network host and port are specified and specify disconnect option and connect mode</b></p>
	 * @param host the host to connect to
	 * @param port the port to connect to
	 * @param childChannels the child channels to connect to
	 * @param disconnectSlow causes the server to disconnect this client if it is not reading from the connection frequently enough
	 * @param connectMode either LEGACY or PARALLEL
	 * @throws com.raldemex.EngineException runtime exception
	 * @see EventConsumer
	 */
	public void attachAsEventConsumerTo(String host, int port, String[] childChannels, boolean disconnectSlow, ConnectMode connectMode)
	throws EngineException;

	/**
	 * <p><b>Detach this EngineManagement as an event consumer from an engine whose network host and port are specified</b></p>
	 * <p>Note: this differs from {@link #detachAsEventConsumerFrom(EngineManagement, String[])}
	 * in that it specifies the supplier by address and port
	 * (rather than using the supplier object itself).</p> 
	 * @param host the host to detach from
	 * @param port the port to detach from
	 * @param childChannels the child channels to detach from
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void detachAsEventConsumerFrom(String host, int port, String[] childChannels)
	throws EngineException;

	/**
	 * <p><b>Detach this EngineManagement as an event consumer from an engine whose network host and port are specified</b></p>
	 * <p>Note: this differs from {@link #detachAsEventConsumerFrom(EngineManagement, String[], ConnectMode)}
	 * in that it specifies the supplier by address and port
	 * (rather than using the supplier object itself).</p> 
	 * @param host the host to detach from
	 * @param port the port to detach from
	 * @param childChannels the child channels to detach from
	 * @param connectMode either LEGACY or PARALLEL
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void detachAsEventConsumerFrom(String host, int port, String[] childChannels, ConnectMode connectMode)
	throws EngineException;

	/**
	 * <p><b>Set up persistent TCP receiver connections to the specified list of targets</b></p>
	 * @param targets an array of targets to connect to
	 * @throws com.raldemex.EngineException runtime exception
	 * @deprecated use {@link #setReceiverConnections(EngineConnection...)} instead
	 */
	@Deprecated
	public void setPersistentReceiveConnections(EngineConnection ... targets) 
	throws EngineException;

	/**
	 * <p><b>Set up TCP receiver connections to the specified list of targets</b></p>
	 * @param targets an array of targets to connect to
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void setReceiverConnections(EngineConnection ... targets) 
	throws EngineException;

	/**
	 * <p><b>Gets the receiver connections of this client</b></p>
	 * @return an array of receiver connections
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public EngineConnection[] getReceiverConnections()
	throws EngineException;

	/**
	 * <p><b>Get a string representation of the engine&#39;s version</b></p>
	 * @return the version
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public String getEngineVersion()
	throws EngineException;

	/**
	 * <p><b>Send an array of events to the associated correlator</b></p>
	 * @param eventArray array of events
	 * @throws com.raldemex.EngineException runtime exception
	 */
	@Override
	public void sendEvents(Event[] eventArray)
	throws EngineException;

	/**
	 * <p><b>Send an array of events to the associated correlator without batching</b></p>
	 * @param eventArray array of events
	 * @throws com.raldemex.EngineException runtime exception
	 */
	public void sendEventsNoBatching(Event[] eventArray)
	throws EngineException;

	/**
	 * <p><b> Flush all buffered events queued to be sent </b></p>
	 * @throws com.raldemex.EngineException runtime exception
	 * @throws InterruptedException if interrupted while flushing
	 */
	public void flushEvents()
	throws EngineException, InterruptedException;

	/**
	 * <p><b> Get the physical component ID </b></p>
	 * @return the ID of the remote component this EngineManagement is connected to
	 */
	public long getRemotePhysicalComponentID();

}
