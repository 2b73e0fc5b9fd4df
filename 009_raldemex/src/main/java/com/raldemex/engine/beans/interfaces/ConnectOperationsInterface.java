package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.engine.ConnectMode;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.beans.EngineClientBean;

/**
*	Connect operations interface definition.
**/
public interface ConnectOperationsInterface
{
	/**
	 * Tells the correlator to open connections.
	 */
	public void setReceiverConnections(EngineConnection... connections)
		throws EngineException;
	
	/**
	* Tells the correlator to open persistent connections.
	* 
	* @deprecated Use setReceiverConnections instead
	*/
	@Deprecated
	public void setPersistentReceiveConnections(EngineConnection... connections)
		throws EngineException;
	
	/**
	 * Returns connections that corresponds to the connections created by the method setReceiverConnections.
	 */
	public EngineConnection[] getReceiverConnections()
		throws EngineException;
	
	/**
	* Attach as a consumer of an existing client connection.
	* If channels is not empty, the client subscribes to those channels
	*/
	public void attachAsConsumerOfEngine(EngineClientBean client, String[] channels)
	throws EngineException;

	/**
	* Attach to the engine as a consumer.
	*/
	public void attachAsConsumerOfEngine(String host, int port,
										 String[] channels,
										 boolean disconnectSlowReceiver,
										 ConnectMode connectMode)
	throws EngineException;
	
	/**
	* Attach to the engine as a consumer.
	* If channels is not empty, the client subscribes to those channels
	*/
	public void attachAsConsumerOfEngine(String host, int port,
										 String[] channels,
										 boolean disconnectSlowReceiver)
	throws EngineException;

	/**
	* Attach to the engine as a consumer.
	* If channels is not empty, the client subscribes to those channels
	*/
	public void attachAsConsumerOfEngine(String host, int port, String[] channels)
	throws EngineException;
	
	/**
	* Detach as consumer from a client connection.
	* It is not possible to remove only one of the channels to which 
	* this client has subscribed. To achieve this, the user has to 
	* detach as consumer from the client and re-attach giving the new
	* list of channels. 
	* If channels is not empty, and this client is subscribed to those
	* channels, they are removed.
	* If channels is empty or this client is not subscribed to those
	* channels then this client is completely detached as a consumer
	* (meaning no more events will be forwarded) 
	*/
	public void detachAsConsumerOfEngine(EngineClientBean client, String[] channels)
	throws EngineException;
	
	/**
	* Detach as consumer from a client connection.
	* It is not possible to remove only one of the channels to which 
	* The client subscribes. To achieve this, the user has to 
	* detach as consumer from the client and re-attach giving the new
	* list of channels. 
	* If channels is not empty, and client is subscribed to those
	* channels, they are removed.
	* If channels is empty or client is not subscribed to those
	* channels then client is completely detached as a consumer
	* (meaning no more events will be forwarded) 
	*/
	public void detachAsConsumerOfEngine(EngineClientBean client, String[] channels, ConnectMode connectMode)
		throws EngineException;
	
	/**
	* Detach as a consumer of the engine.
	* It is not possible to remove only one of the channels to which 
	* this client has subscribed. To achieve this, the user has to 
	* detach as consumer from the client and re-attach giving the new
	* list of channels. 
	* If channels is not empty, and this client is subscribed to those
	* channels, they are removed.
	* If channels is empty or this client is not subscribed to those
	* channels then this client is completely detached as a consumer
	* (meaning no more events will be forwarded) 
	*/
	public void detachAsConsumerOfEngine(String host, int port, String[] channels)
	throws EngineException;
	
	/**
	* Detach as a consumer of the engine.
	* It is not possible to remove only one of the channels to which 
	* this client has subscribed. To achieve this, the user has to 
	* detach as consumer from the client and re-attach giving the new
	* list of channels. 
	* If channels is not empty, and this client is subscribed to those
	* channels, they are removed.
	* If channels is empty or this client is not subscribed to those
	* channels then this client is completely detached as a consumer
	* (meaning no more events will be forwarded) 
	*/
	public void detachAsConsumerOfEngine(String host, int port, String[] channels, ConnectMode connectMode)
		throws EngineException;
}
