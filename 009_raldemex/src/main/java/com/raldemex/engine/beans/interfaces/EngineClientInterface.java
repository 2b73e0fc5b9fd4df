package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.net.beans.interfaces.PingClientInterface;

import java.beans.PropertyChangeListener;

/**
*	EngineClient Bean interface definition.
*/
public interface EngineClientInterface
	extends
		PingClientInterface,
		DeleteOperationsInterface,
		InjectOperationsInterface,
		InspectOperationsInterface,
		SendOperationsInterface,
		WatchOperationsInterface,
		ReceiveConsumerOperationsInterface,
		ConnectOperationsInterface
{
	// Define the monitor only property
	public static final String PROPERTY_MONITOR_ONLY = "monitorOnly";
	// Define the receive only property
	public static final String PROPERTY_RECEIVE_ONLY = "receiveOnly";
	// Default monitor only value
	public static final boolean DEFAULT_MONITOR_ONLY = false;
	/**
	 * By default a client is neither monitor-only nor receive-only. These defaults go with the
	 * property names above, which listeners registered through addPropertyChangeListener(String,
	 * ...) can filter on. Listeners run on the correlator's communication thread and must not send
	 * requests back to the correlator. They persist across reconnects, so remove them explicitly
	 * when the object reconnects or they will be notified twice.
	 */
	public static final boolean DEFAULT_RECEIVE_ONLY = false;

	// -------------------------------------------------------------------------
	
	/**
	* Connect the Engine in the background.
	*/
	public void connectInBackground();
	
	/**
	* Sets the reconnect policy.
	*/
	public void setReconnectPolicy(ReconnectPolicyInterface reconnectPolicy);
	
	/**
	* Sets the reconnect retry period in milliseconds. 
	* @param reconnectPeriod The reconnect retry period in milliseconds.
	*/
	public void setReconnectPeriod(long reconnectPeriod);

	// -------------------------------------------------------------------------

	/**
	 * Remove a property change listener.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener);
	
	/**
	 * Remove a property change listener.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Adds a property change listener, which will be persisted over restarts. Note, listeners are not
	 * removed over restarts, so you must explicitly remove listeners when the object is reconnected.
	 * This should only be used where the object ID is not immediately known, otherwise use
	 * the appropriate createEventHandler APIs.
     * The listener is called from the correlator's communication thread, and must not send 
     * requests back to the correlator. If you need to do this we strongly recommend creating a
     * thread and having the listener pass messages to that thread.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Adds a property change listener, which will be persisted over restarts. Note, listeners will not be
	 * removed over restarts, so you must explicitly remove listeners when the object is reconnected.
	 * This should only be used where the object ID is not immediately known, otherwise use
	 * the appropriate createEventHandler APIs.
     *
     * The listener is called from the correlator's communication thread, and must not send 
     * requests back to the correlator. If you need to do this we strongly recommend creating a
     * thread and having the listener pass messages to that thread.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Adds a property change listener, which will be persisted over restarts. Note, listeners will not be
	 * removed over restarts, so you must explicitly remove listeners when the object is reconnected.
	 * This should only be used where the object ID is not immediately known, otherwise use
	 * the appropriate <code>createEventListener()</code> APIs
	 * <P>
	 * Unlike <code>addPropertyChangeListener()</code>, this method executes the
	 * callback <i>synchronously</i> on the client's receiver thread,
	 * preventing the receiver thread from executing any other actions
	 * including operation calls until the callback is complete.
	 * This may impact the client's ability to send requests across connections
	 * if the callback is long running.</p>
	 * @deprecated
	 */
	@Deprecated
	public void addPropertyChangeListenerSync(PropertyChangeListener listener);

	/**
	 * Adds a property change listener, which will be persisted over restarts. Note, listeners will not be
	 * removed over restarts, so you must explicitly remove listeners when the object is reconnected.
	 * This should only be used where the object ID is not immediately known, otherwise use
	 * the appropriate <code>createEventListener()</code> APIs
	 * <P>
	 * Unlike <code>addPropertyChangeListener()</code>, this method executes the
	 * callback <i>synchronously</i> on the client's receiver thread,
	 * preventing the receiver thread from executing any other actions
	 * including operation calls until the callback is complete.
	 * This may impact the client's ability to send requests across connections
	 * if the callback is long running.</p>
	 * @deprecated
	 */
	@Deprecated
	public void addPropertyChangeListenerSync(String propertyName, PropertyChangeListener listener);
	
	/**
	 * Remove a property change listener.
	 * @deprecated
	 */
	@Deprecated
	public void removePropertyChangeListenerSync(PropertyChangeListener listener);
	
	/**
	 * Remove a property change listener.
	 * @deprecated
	 */
	@Deprecated
	public void removePropertyChangeListenerSync(String propertyName, PropertyChangeListener listener);

	/**
	 * Notifies all listeners of receipt of any pending received events, ie those received before this call.
	 * Future or in-progress events are not notified.
	 */
	public void flushListeners();

	// -------------------------------------------------------------------------
	
	/**
	* Sets the engine host. This must be called before a connect method is invoked.
	*
	* @param connectAddress The engine host address
	* @throws EngineException if the EngineClient has already connected or is already connecting
	*/
	public void setHost(String connectAddress)
		throws EngineException;

	/**
	* Sets the engine port. This must be called before a connect method is invoked.
	*
	* @param connectPort The engine port
	* @throws EngineException if the EngineClient has already connected or is already connecting
	*/
	public void setPort(int connectPort)
		throws EngineException;
	/**
	* Sets the process name. This must be called before a connect method is invoked.
	*
	* @param processName A unique name in this receiver to identify this client process 
	* @throws EngineException if the EngineClient has already connected or is already connecting
	*/
	public void setProcessName(final String processName) throws EngineException;

	/**
	* Connects to engine socket.
	* @throws EngineException if the bean is not ready to connect
	*/
	public void connectNow() throws EngineException;
	
	/**
	* Disconnects from engine socket.
	*/
	public void disconnect() throws EngineException;
	
	/**
	 * Call at the end of a callback to avoid blocking until a network
	 * read returns an error, or something is sent. Until this is called any
	 * received responses and events will not be delivered. However you cannot
	 * block on user callbacks, as they also run on that thread.
	 */
	public void pingServer()
	throws EngineException;

}
