package com.raldemex.services.event.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.parser.EventParser;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.ThreadJoinManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The event service: logical channels ({@link EventServiceChannel}) over one engine client, each
 * channel one engine consumer. All channels share one {@link EventParser}, which holds the event
 * types registered on any of them.
 * <p>
 * The engine client's "beanConnected" property is fired again as {@link #PROPERTY_CONNECTED}.
 * 
 * The EventService class should NOT be included in the public API JavaDoc.
 */
public class EventService implements IEventService, PropertyChangeListener {

	private static final Logger LOGGER = Logger.getLogger(EventService.class);

	/** How long closing waits for the threads of the removed channels, in milliseconds. */
	private static final long THREAD_JOIN_MILLIS = 5000;

	/**
	 * Shared by all instances, so each service gets its own number for toString(), which starts
	 * its consumers' names.
	 */
	private static final AtomicInteger instanceLastId = new AtomicInteger(0);

	private final int instanceId;
	private final EngineClientInterface engineClient;
	/** True if this service made its engine client, and so disconnects it on close. */
	private final boolean ownsEngineClient;
	/**
	 * One parser for all channels, so an event type registered on one channel is parsed on every
	 * channel.
	 */
	private final EventParser eventParser = new EventParser();
	/** The channels by the canonical key of their channel names ({@link #setToString(Set)}). */
	private final Map<String, EventServiceChannel> channels = new LinkedHashMap<String, EventServiceChannel>();
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final ThreadJoinManager threadJoinManager = new ThreadJoinManager(THREAD_JOIN_MILLIS);

	private volatile boolean disconnectIfSlow = false;
	private volatile boolean destroyed = false;

	/**
	 * @param engineClient the engine client to work over
	 * @param ownsEngineClient true if the service is to close the engine client when it is closed
	 */
	public EventService(EngineClientInterface engineClient, boolean ownsEngineClient) {
		if (null == engineClient) throw new NullPointerException("EventService.<init> - the engineClient parameter must be non-null.");
		this.instanceId = instanceLastId.incrementAndGet();
		this.engineClient = engineClient;
		this.ownsEngineClient = ownsEngineClient;
		// Removed again in close(); until then, propertyChange relays connection changes.
		engineClient.addPropertyChangeListener("beanConnected", this);
	}

	public EngineClientInterface getEngineClient() {
		return engineClient;
	}

	/**
	 * @return the parser shared by the channels of this service
	 */
	EventParser getEventParser() {
		return eventParser;
	}

	public void setDisconnectIfSlow(boolean disconnectIfSlow) {
		this.disconnectIfSlow = disconnectIfSlow;
	}

	/**
	 * @return the canonical key of a set of channel names: the names in their set order, joined
	 * with commas (a single name is its own key)
	 */
	String setToString(Set<String> names) {
		StringBuilder buf = new StringBuilder();
		for (Iterator<String> i = names.iterator(); i.hasNext();) {
			buf.append(i.next());
			if (i.hasNext()) buf.append(',');
		}
		return buf.toString();
	}

	private String key(String[] names) {
		// A TreeSet sorts the names and drops duplicates, so {"b","a"} and {"a","b","a"} both give
		// the key "a,b" and the same channel.
		return setToString(new TreeSet<String>(Arrays.asList(names)));
	}

	public IEventServiceChannel addChannel(String[] channelNames, Map<String, Object> config) {
		if (null == channelNames || 0 == channelNames.length) throw new IllegalArgumentException("EventService.addChannel() - at least one channel name is needed");
		synchronized (channels) {
			// Checked under the channels lock, which close() also holds while setting destroyed.
			// So no channel can be added after close() has collected the channels to destroy.
			if (destroyed) throw new CompoundRuntimeException("This EventService has been closed and cannot add channels.");
			String key = key(channelNames);
			EventServiceChannel channel = channels.get(key);
			if (channel == null) {
				LOGGER.debug("EventService.addChannel() - adding channel for: " + key);
				// The channel gets the disconnectIfSlow value current now; later
				// setDisconnectIfSlow calls do not change existing channels.
				channel = new EventServiceChannel(this, new TreeSet<String>(Arrays.asList(channelNames)), config, disconnectIfSlow);
				channels.put(key, channel);
			}
			return channel;
		}
	}

	public void removeChannel(String[] channelNames) {
		EventServiceChannel channel;
		synchronized (channels) {
			// Removed under the lock and destroyed outside it, so waiting for the channel's
			// threads does not block other channel operations.
			channel = channels.remove(key(channelNames));
		}
		if (channel != null) channel.destroy(threadJoinManager);
	}

	public IEventServiceChannel getChannel(String[] channelNames) {
		synchronized (channels) {
			return channels.get(key(channelNames));
		}
	}

	public void sendEvent(Event event) throws EngineException {
		// A volatile read; no lock is taken.
		if (destroyed) throw new CompoundRuntimeException("This EventService has been closed and cannot send events.");
		engineClient.sendEvents(event);
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public boolean isConnected() {
		return engineClient.isBeanConnected();
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Fires the engine client's connection changes as {@link #PROPERTY_CONNECTED}.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Nothing is fired once the service is closed, and other properties of the engine client
		// are ignored.
		if (destroyed || !"beanConnected".equals(evt.getPropertyName())) return;
		// PropertyChangeSupport does not fire when the old and new values are equal and non-null.
		propertyChangeSupport.firePropertyChange(PROPERTY_CONNECTED, evt.getOldValue(), evt.getNewValue());
	}

	public void close() {
		List<EventServiceChannel> toRemove;
		synchronized (channels) {
			// A second call to close() returns at once.
			if (destroyed) return;
			destroyed = true;
			toRemove = new ArrayList<EventServiceChannel>(channels.values());
			// The map is emptied under the lock; the channels are destroyed outside it.
			channels.clear();
		}
		LOGGER.info("Closing " + this);
		// destroyed is already true, so no connection change from the disconnect below is relayed
		// either way.
		engineClient.removePropertyChangeListener("beanConnected", this);
		for (EventServiceChannel channel : toRemove) {
			if (!channel.isDestroyed()) channel.destroy(threadJoinManager);
		}
		// Only an engine client this service owns is closed; one the caller manages stays open.
		if (ownsEngineClient) engineClient.close();
		// Waits for the threads of the destroyed channels, after the engine client is closed.
		threadJoinManager.joinAll();
		// Listeners are dropped last, once every channel and the engine client are gone.
		for (PropertyChangeListener l : propertyChangeSupport.getPropertyChangeListeners()) {
			propertyChangeSupport.removePropertyChangeListener(l);
		}
	}

	/**
	 * @return the name of this service, which starts the names of its engine consumers
	 */
	public String toString() {
		return "EventService" + instanceId;
	}
}
