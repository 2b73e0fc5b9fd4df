package com.raldemex.services.event;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * Sends events to an engine and receives them on logical channels
 * ({@link IEventServiceChannel}), over one engine client.
 * <p>
 * Made with {@link EventServiceFactory}. The property {@link #PROPERTY_CONNECTED} is fired with a
 * Boolean whenever the engine client connects or disconnects.
 */
public interface IEventService {

	/** Property fired when the connection to the engine is made (true) or lost (false). */
	public static final String PROPERTY_CONNECTED = "com.raldemex.services.event.IEventService.Connected";

	/**
	 * @return the engine client this service works over
	 */
	public EngineClientInterface getEngineClient();

	/**
	 * Sets whether the engine may disconnect the channels made from now on when they are slow.
	 */
	public void setDisconnectIfSlow(boolean disconnectIfSlow);

	/**
	 * Adds a logical channel receiving the events of the given engine channels. If a channel of
	 * the same channel names exists already, that channel is returned.
	 * 
	 * @param channels the engine channel names ("" is the default channel)
	 * @param config the channel configuration (see {@link IEventServiceChannel}); may be null
	 * @return the channel
	 */
	public IEventServiceChannel addChannel(String[] channels, Map<String, Object> config);

	/**
	 * Removes and destroys the channel of the given channel names, if there is one.
	 */
	public void removeChannel(String[] channels);

	/**
	 * @return the channel of the given channel names, or null if there is none
	 */
	public IEventServiceChannel getChannel(String[] channels);

	/**
	 * Sends an event to the engine.
	 * 
	 * @throws com.raldemex.util.CompoundRuntimeException if the service has been closed
	 */
	public void sendEvent(Event event) throws EngineException;

	/**
	 * @return true once the service has been closed
	 */
	public boolean isDestroyed();

	/**
	 * @return true while the engine client is connected
	 */
	public boolean isConnected();

	/**
	 * Adds a listener for the given property (for example {@link #PROPERTY_CONNECTED}).
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Removes a listener added with {@link #addPropertyChangeListener(String, PropertyChangeListener)}.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Removes every channel and, if the service made its engine client, disconnects it.
	 */
	public void close();
}
