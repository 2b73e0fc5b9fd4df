package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;

/**
 * Definition of OperationsInterface that specifies the methods that must exist in the Consumer
 * operations family of beans.
 */
public interface ReceiveConsumerOperationsInterface
{
	//Define for the property name for allconn get/set/bindable.
	public static final String PROPERTY_ALL_CONSUMERS_CONNECTED = "allConsumersConnected";

	//---------------------------------------------------------------------------
	
	/**
	 * Creates a new consumer connection. Consumer
	 * connections are not currently persistent. Non-persistent
	 * clients are automatically disconnected if they fail to send a ping
	 * request periodically.
	 * Note: if the correlator has queued a lot of outgoing events it may 
	 * disconnect the client at any time if sending them to the client is
	 * too slow.
	 *
	 * This method call will cause asynchronous connection attempts to be started, and there is no
	 * way of telling if this fails e.g. if the client specifies the wrong host/port for the correlator.
	 * The use of addAsyncConsumer is suggested instead.
	 *
	 * @param receiverName
	 *			The name for the consumer. If an existing consumer has the given name,
	 *			the old one is replaced and all of its subscriptions are cancelled.
	 * @param channelNames The names of channels to subscribe to. Once added they cannot
	 *            be changed.
	 *
	 * @see #addAsyncConsumer(String receiverName, String ... channelNames)
	 */
	public ConsumerOperationsInterface addConsumer(String receiverName, String ... channelNames)
		throws EngineException;
		
	/**
	 * Creates a new consumer connection asynchronously, similar to
	 * {@link #addConsumer(String, String...)}.
	 *
	 * This call will always return an asynchronous connection; however connection failure will mean
	 * that no events are received until the periodic reconnect attempts succeed. The underlying object
	 * will have its property receiverConnected set to true once the connection succeeds.
	 *
	 * @param receiverName
	 *			The name for the consumer. If an existing consumer has the given name,
	 *			the old one is replaced and all of its subscriptions are cancelled.
	 * @param channelNames The names of channels to subscribe to. Once added they cannot
	 *            be changed.
	 *
	 * @see #addConsumer(String, String...)
	 */
	public ConsumerOperationsInterface addAsyncConsumer(String receiverName, String ... channelNames)
		throws EngineException;

	/**
	 * Creates a new consumer connection. Consumer
	 * connections are not currently persistent. Non-persistent
	 * clients are automatically disconnected if they fail to send a ping
	 * request periodically.
	 *
	 * This method call will cause asynchronous connection attempts to be started, and there is no
	 * way of telling if this fails e.g. if the client specifies the wrong host/port for the correlator.
	 * The use of addAsyncConsumer is suggested instead.
	 *
	 * See the equivalent variant with no boolean parameter for more details.
	 *
	 * @deprecated use {@link #addConsumer(String, String[])} instead
	 *
	 * @param receiverName
	 *			The name for the receiver. If an existing receiver has the given name,
	 *			the old one is replaced and all of its subscriptions are cancelled.
	 * @param channelNames
	 *			The names of channels to subscribe to. Once added they cannot
	 *			be changed. To do this, {@link #removeConsumer(String)}
	 *			must be called.
	 * @param disconnectIfSlowReceiver
	 *			If true the correlator is instructed not to wait until timeout
	 *			for any response but to disconnect this client immediately if it fails
	 *			to accept any event send to the client.
	 */
	@Deprecated
	public ConsumerOperationsInterface addConsumer(String receiverName,
			String[] channelNames,
			boolean disconnectIfSlowReceiver)
		throws EngineException;

	/**
	 * Creates a new consumer connection. Consumer
	 * connections are not currently persistent. Non-persistent
	 * clients are automatically disconnected if they fail to send a ping
	 * request periodically.
	 *			
	 * @deprecated use {@link #addConsumer(String, String...)} or {@link #addAsyncConsumer(String, String...)} instead
	 *
	 * @param receiverName
	 *			The name for the receiver. If an existing receiver has the given name,
	 *			the old one is replaced and all of its subscriptions are cancelled.
	 * @param channelNames
	 *			The names of channels to subscribe to. Once added they cannot
	 *			be changed. To do this, {@link #removeConsumer(String)}
	 *			must be called.
	 * @param disconnectIfSlowReceiver
	 *			If true the correlator is instructed not to wait until timeout
	 *			for any response but to disconnect this client immediately if it fails
	 *			to accept any event send to the client.
	 * @param connectAsync If true, this call will be performed asynchronously, i.e. in the background
	 */
	@Deprecated
	public ConsumerOperationsInterface addConsumer(String receiverName,
			String[] channelNames,
			boolean disconnectIfSlowReceiver,
			boolean connectAsync)
		throws EngineException;
	
	/**
	 * Retrieve a consumer with the given name.
	 *
	 * @param receiverName
	 *			The name of the receiver to retrieve
	 * @return The consumer if a consumer with the given name
	 *			exists; otherwise null
	 */
	public ConsumerOperationsInterface getConsumer(String receiverName);
	
	/**
	 * Retrieve an array of the consumers that are present.
	 *
	 * @return An array of all receiver connections attached to this client,
	 *			or an empty array if no connections are attached.
	 */
	public ConsumerOperationsInterface[] getAllConsumers();
	
	/**
	* Checks whether all receivers are connected and authenticated.
	* 
	* @return True if all consumers are connected.
	*/
	public boolean isAllConsumersConnected();
	
	/**
	 * Removes the specified consumer.
	 *
	 * @param receiverName
	 *			The name of the receiver to remove
	 */
	public void removeConsumer(String receiverName)
		throws EngineException;
	
	/**
	 * Removes all receivers from this client.
	 */
	public void removeAllConsumers()
		throws EngineException;

	/**
	 * Whether the client should disconnect the receiver if it is slow.
	 *
	 * @return True if the client should automatically disconnect
	 */
	public boolean isDisconnectIfSlowReceiver();
}
