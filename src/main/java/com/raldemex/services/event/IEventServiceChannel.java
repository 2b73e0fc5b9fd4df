package com.raldemex.services.event;

import com.raldemex.EngineException;
import com.raldemex.event.Event;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;

import java.util.Map;
import java.util.Set;

/**
 * A logical channel of an {@link IEventService}: one engine consumer subscribed to one or more
 * engine channels. Events received on it are parsed with the event types registered on the
 * service and passed to the listeners registered for their type; responses to requests sent
 * through it are matched on their message id.
 * <p>
 * Configuration keys (the map given to {@link IEventService#addChannel(String[], Map)}):
 * <ul>
 * <li>{@code enforceResponseSequencing} (Boolean, default true): a response blocks the channel
 * until the requester calls {@link IResponseWrapper#releaseLock()};</li>
 * <li>{@code defaultRequestResponseTimeout} (Long, milliseconds; default from the system property
 * {@link #PROP_DEFAULT_REQUEST_RESPONSE_TIMEOUT}, else 3000; the system property
 * {@link #PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT} overrides both);</li>
 * <li>{@code messageIdFieldName} (String, default "messageId");</li>
 * <li>{@code inboundEventQueueSoftReferencePrefixes} (Set of String): events whose text starts
 * with one of these are queued by soft reference and may be dropped when memory is short.</li>
 * </ul>
 */
public interface IEventServiceChannel {

	/** System property: the default request-response timeout in milliseconds. */
	public static final String PROP_DEFAULT_REQUEST_RESPONSE_TIMEOUT = "com.raldemex.services.event.defaultRequestResponseTimeout";

	/** System property: a request-response timeout in milliseconds that overrides any configured one. */
	public static final String PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT = "com.raldemex.services.event.overrideRequestResponseTimeout";

	/** Default soft reference prefixes: none (put null in a configuration to disable them). */
	public static final Set<String> DEFAULT_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES = null;

	/**
	 * @return the name of the channel (its channel names, joined)
	 */
	public String getName();

	/**
	 * @return the configuration of the channel
	 */
	public Map<String, Object> getConfig();

	/**
	 * Drops the events received and not yet processed.
	 */
	public void clearProcessingQueue();

	/**
	 * Sends a request and waits, for the channel's default timeout, for the response of the given
	 * type that carries the same message id. The message id field of the request is set.
	 * 
	 * @return the response, whose {@link IResponseWrapper#releaseLock()} the caller must call;
	 * null if the channel has been destroyed
	 * @throws ResponseTimeoutException if no response arrives in time
	 */
	public IResponseWrapper requestResponse(Event requestEvent, EventType responseEventType)
			throws ResponseTimeoutException, EngineException, EventServiceException;

	/**
	 * As {@link #requestResponse(Event, EventType)}, waiting for the given time in milliseconds.
	 */
	public IResponseWrapper requestResponse(Event requestEvent, EventType responseEventType, long timeout)
			throws ResponseTimeoutException, EngineException, EventServiceException;

	/**
	 * Sends a request and passes its response, or the failure to get one within the channel's
	 * default timeout, to the listener on another thread.
	 */
	public void asyncRequestResponse(IResponseListener responseListener, Event requestEvent, EventType responseEventType)
			throws EngineException, EventServiceException;

	/**
	 * As {@link #asyncRequestResponse(IResponseListener, Event, EventType)}, waiting for the
	 * given time in milliseconds.
	 */
	public void asyncRequestResponse(IResponseListener responseListener, Event requestEvent, EventType responseEventType,
			long timeout) throws EngineException, EventServiceException;

	/**
	 * Sets the listener that gets the responses no waiting request took (for example after a
	 * timeout).
	 */
	public void setLateResponseListener(IEventListener eventListener);

	/**
	 * Adds a listener for the events of every registered type.
	 */
	public void addEventListener(IEventListener eventListener);

	/**
	 * Registers the event type and adds a listener for its events.
	 */
	public void addEventListener(IEventListener eventListener, EventType eventType);

	/**
	 * Removes a listener added with {@link #addEventListener(IEventListener)}.
	 */
	public void removeEventListener(IEventListener eventListener);

	/**
	 * Removes a listener added with {@link #addEventListener(IEventListener, EventType)}.
	 */
	public void removeEventListener(IEventListener eventListener, EventType eventType);

	/**
	 * Registers an event type, so that events of it are parsed and passed on; events of
	 * types not registered are dropped.
	 */
	public void registerEventType(EventType eventType);

	/**
	 * Unregisters an event type.
	 */
	public void unregisterEventType(EventType eventType);

	/**
	 * @return true once the channel has been removed from its service
	 */
	public boolean isDestroyed();
}
