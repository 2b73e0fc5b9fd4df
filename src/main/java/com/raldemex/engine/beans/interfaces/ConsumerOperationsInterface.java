package com.raldemex.engine.beans.interfaces;

import com.raldemex.EngineException;
import com.raldemex.event.IEventListener;

import java.beans.PropertyChangeListener;

/**
 * A named consumer of an engine client: it receives the events sent on its channels and passes
 * them to its event listeners. It fires the properties "consumerConnected" and "consumerChannels".
 * @see ReceiveConsumerOperationsInterface#addConsumer(String, String...)
 */
public interface ConsumerOperationsInterface
{
	/**
	 * @return the unique name of this consumer
	 */
	public String getName();

	/**
	 * @return the channels this consumer receives events from
	 */
	public String[] getChannels();

	/**
	 * Changes the channels this consumer receives events from, reconnecting it if connected.
	 * @param channels the new channels
	 * @throws EngineException if the channels are null or contain null, or reconnecting fails
	 */
	public void setChannels(String[] channels)
		throws EngineException;

	/**
	 * @return true if the consumer is registered with the engine
	 */
	public boolean isConsumerConnected();

	/**
	 * Adds a listener that receives the events delivered to this consumer.
	 * @param listener the listener to add
	 */
	public void addEventListener(IEventListener listener);

	/**
	 * Removes an event listener.
	 * @param listener the listener to remove
	 */
	public void removeEventListener(IEventListener listener);

	/**
	 * @return a copy of the registered event listeners
	 */
	public IEventListener[] getEventListeners();

	/**
	 * Removes every event listener.
	 */
	public void removeAllEventListeners();

	/** Adds a listener notified asynchronously of property changes. */
	public void addPropertyChangeListener(PropertyChangeListener listener);

	/** Removes a listener added with {@link #addPropertyChangeListener(PropertyChangeListener)}. */
	public void removePropertyChangeListener(PropertyChangeListener listener);

	/** Adds a listener notified asynchronously of changes of the named property. */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/** Removes a listener added with {@link #addPropertyChangeListener(String, PropertyChangeListener)}. */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);

	/** Adds a listener notified synchronously, on the thread making the change. */
	public void addPropertyChangeListenerSync(PropertyChangeListener listener);

	/** Removes a listener added with {@link #addPropertyChangeListenerSync(PropertyChangeListener)}. */
	public void removePropertyChangeListenerSync(PropertyChangeListener listener);

	/** Adds a listener notified synchronously of changes of the named property. */
	public void addPropertyChangeListenerSync(String propertyName, PropertyChangeListener listener);

	/** Removes a listener added with {@link #addPropertyChangeListenerSync(String, PropertyChangeListener)}. */
	public void removePropertyChangeListenerSync(String propertyName, PropertyChangeListener listener);
}
