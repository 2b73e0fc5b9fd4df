package com.raldemex.services.scenario.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.services.event.EventServiceFactory;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.scenario.DiscoveryStatusEnum;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioService;
import com.raldemex.services.scenario.ScenarioServiceException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Counter;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Represents the Scenario Service available on an Raldemex Correlator.
 *
 * All instances of ScenarioService communicate with a Correlator via an
 * EventService.
 */
public class ScenarioService implements IScenarioService, PropertyChangeListener {

	private static final Logger LOGGER = Logger.getLogger(ScenarioService.class);

	/** True until construction has set up the service, and again once close() has been called. */
	protected volatile boolean destroyed = true;

	/** Source of the unique ids used when naming private channels. */
	protected static final Counter messageIdGenerator = Counter.getInstance();

	/** Is the EventService supplied to the ScenarioService one that this ScenarioService should close?
	 * (is this ScenarioService managing the lifecycle of the EventService)?
	 * If so, the EventService close() method is called on close.
	 */
	protected final boolean shouldDestroyEventService;

	/** The EventService supplied to the ScenarioService. */
	protected final IEventService eventService;

	/** The common channel specific to this ScenarioService instance.
	 * Used for listening for scenario definitions, unloaded scenarios and
	 * the unloading of the Scenario Service.
	 */
	protected IEventServiceChannel commonEventServiceChannel;

	/** Name of the private channel created by this ScenarioService instance to request
	 * scenarios. If this channel still exists on disconnection or reconnection, it is removed.
	 */
	protected String privateChannelName = null;

	/** Contains the configuration settings for this ScenarioService. */
	protected Map<String, Object> scenarioServiceConfig;

	/** Contains the configuration settings for a channel within this ScenarioService. */
	protected Map<String, Object> channelConfig;

	/** All scenario definitions, keyed by display name, in insertion order. */
	protected Map<String, IScenarioDefinition> scenariosByDisplayName = new LinkedHashMap<>();

	/** All scenario definitions, keyed by id, in insertion order. */
	protected Map<String, IScenarioDefinition> scenariosById = new LinkedHashMap<>();

	/** Listener that handles scenario events on the common and private channels. */
	protected IEventListener scenarioListener;

	/** Listener that handles the requestScenarios done event on the private channel. */
	protected IEventListener requestScenariosDoneListener;

	/** Listener that handles the Scenario Service unloaded event on the common channel. */
	protected IEventListener scenarioServiceUnloadedListener;

	/** Listener that handles scenario unloaded events on the common channel. */
	protected IEventListener scenarioUnloadedEventListener;

	/** Provides listeners support to this IScenarioService. */
	protected PropertyChangeSupport propertyChangeSupport;

	/** Only instantiate ScenarioDefinitions for scenarios with these ids, if non-null. */
	protected java.util.Set<String> configScenarioInclusionFilter;
	/** Do not instantiate ScenarioDefinitions for scenarios with these ids, if inclusion filter is null. */
	protected java.util.Set<String> configScenarioExclusionFilter;

	/** Indicates whether the inbound queue should have strong references to data events. */
	protected boolean configStrongDataInboundEventQueue;

	/** Indicates whether the ScenarioDefs should be created with rawDataChannel set. */
	protected boolean configUseRawDataChannel;

	/** Indicates whether we should do auto discovery of instances. */
	protected boolean configAutoInstanceDiscovery = true;


	/** Indicates whether the ScenarioDefs should use the user-provided (recommended) channel. */
	protected boolean configUseUserDataChannel;

	/** Indicates the User provided (default) channelName
	 * or user provided suffix to the user named channel. */
	protected String configUserFilter;

	/** Indicates whether isDisconnectIfSlow should be set */
	protected boolean configSlowDisconnect;

	/** Time to wait between attempts when reconnecting */
	protected long configReconnectPeriod;

	/** Time to wait for acks of all kind */
	protected long configAckDataTimeout;

	/** Current scenario discovery status. */
	protected DiscoveryStatusEnum discoveryStatus;

	/** Lock that is acquired while reading or changing the collections of
	 * ScenarioDefinitions, the discovery state and channels of this ScenarioService,
	 * and while firing property changes about them.
	 */
	private final Object scenarioServiceLock = this;

	/**
	 * Constructs an IScenarioService instance that creates and manages its own EventService
	 * connected to the given host and port.
	 * 
	 * The caller must call the
	 * {@link ScenarioService#destroy()} method when finished with the IScenarioService
	 * instance. Failure to do so may result in memory leaks.
	 *
	 * @param socket_hostname The name of the machine with the Raldemex Service running on it.
	 * @param socket_port The socket port (port number) to communicate with the Raldemex Service on
	 *        (the Scenario Service host).
	 * @param scenarioServiceConfig A Map that is used to pass configuration information to the
	 *        Scenario Service. May be null for no configuration.
	 * @param listener This is the listener used to receive property change notifications from the
	 *        Scenario Service (connect/disconnect). This may be <tt>null</tt>. This can be added to
	 *        the Scenario Service by the caller at any time subsequently.
	 */
	public ScenarioService(String socket_hostname, int socket_port, Map<String, Object> scenarioServiceConfig,
			PropertyChangeListener listener) {
		this(EventServiceFactory.createEventService(socket_hostname, socket_port, "ScenarioService Client"), true,
				scenarioServiceConfig, listener);
	}

	/**
	 * Constructs an IScenarioService instance that creates and manages its own EventService
	 * connected to the given host and port.
	 * 
	 * The caller must call the
	 * {@link ScenarioService#destroy()} method when finished with the IScenarioService
	 * instance. Failure to do so may result in memory leaks.
	 *
	 * @param socket_hostname The name of the machine with the Raldemex Service running on it.
	 * @param socket_port The socket port (port number) to communicate with the Raldemex Service on
	 *        (the Scenario Service host).
	 * @param processName The String that should be used as the correlator connection's client name.
	 * @param scenarioServiceConfig A Map that is used to pass configuration information to the
	 *        Scenario Service. May be null for no configuration.
	 * @param listener This is the listener used to receive property change notifications from the
	 *        Scenario Service (connect/disconnect). This may be <tt>null</tt>. This can be added to
	 *        the Scenario Service by the caller at any time subsequently.
	 */
	public ScenarioService(String socket_hostname, int socket_port, String processName,
			Map<String, Object> scenarioServiceConfig, PropertyChangeListener listener) {
		this(EventServiceFactory.createEventService(socket_hostname, socket_port, processName), true,
				scenarioServiceConfig, listener);
	}

	/**
	 * Constructs an IScenarioService instance that consumes an existing engine client managed by
	 * the caller.
	 * 
	 * The caller must call the
	 * {@link ScenarioService#destroy()} method when finished with the IScenarioService
	 * instance. Failure to do so may result in memory leaks.
	 *
	 * @param engineClient The engine receiver/sender, that must remain open and in working order
	 *        for the lifetime of this ScenarioService.
	 * @param scenarioServiceConfig A Map that is used to pass configuration information to the
	 *        Scenario Service. May be null for no configuration.
	 * @param listener This is the listener used to receive property change notifications from the
	 *        Scenario Service (connect/disconnect). This may be <tt>null</tt>. This can be added to
	 *        the Scenario Service by the caller at any time subsequently.
	 */
	public ScenarioService(EngineClientInterface engineClient, Map<String, Object> scenarioServiceConfig,
			PropertyChangeListener listener) {
		this(EventServiceFactory.createEventService(engineClient), true, scenarioServiceConfig,
				listener);
	}

	/**
	 * Constructs an IScenarioService instance that consumes an existing EventService managed by the
	 * caller.
	 * <p>
	 * 
	 * The caller must call the
	 * {@link ScenarioService#destroy()} method when finished with the IScenarioService
	 * instance. Failure to do so may result in memory leaks.
	 * <p>
	 * 
	 * Note that the constructor will register a listener on the EventService so that it can perform
	 * its initialization steps whenever the EventService (re)connects. There is no requirement to
	 * register for such actions yourself. In addition, if the EventService is already connected
	 * (as indicated by EventService.isConnected()), a (re)connect will be simulated.
	 * <p>
	 *
	 * @param eventService The EventService that the returned ScenarioService instance will use to
	 *        receive events about Scenarios.
	 * @param shouldDestroyEventService If true, then the close() method of this interface should
	 *        also call the close() method of the supplied eventService. This is normally the case
	 *        when the EventService was created specifically for the ScenarioService to use (e.g.
	 *        the other constructors of ScenarioService). Otherwise, if this ScenarioService
	 *        instance is just using an already existing EventService, it should be false.
	 * @param scenarioServiceConfig A Map that is used to pass configuration information and
	 *        control feature set(s) to the Scenario Service. May be null for no configuration.
	 * @param listener This is the listener used to receive property change notifications from the
	 *        Scenario Service (connect/disconnect). This may be <tt>null</tt>. This can be added to
	 *        the Scenario Service by the caller at any time subsequently.
	 *
	 */
	public ScenarioService(IEventService eventService, boolean shouldDestroyEventService,
			Map<String, Object> scenarioServiceConfig, PropertyChangeListener listener) {

		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.<init>(IEventService) - called.");

		if (null == eventService) {
			String msg = "ScenarioService.<init>(IEventService) - the eventService parameter must be non-null.";
			LOGGER.error(msg);
			throw new NullPointerException(msg);
		}

		// set these early in-case initialization fails
		this.shouldDestroyEventService = shouldDestroyEventService;
		this.eventService = eventService;

		this.scenarioServiceConfig = Collections
				.unmodifiableMap(null != scenarioServiceConfig ? scenarioServiceConfig : new TreeMap<String, Object>());

		// this object has just been created, so it can't be destroyed
		destroyed = false;
		// beginning values for configuration keys...

		// by default there are no inclusions
		this.configScenarioInclusionFilter = DEFAULT_SCENARIO_INCLUSION_FILTER;
		// by default there are no exclusions
		this.configScenarioExclusionFilter = DEFAULT_SCENARIO_EXCLUSION_FILTER;
		// by default use a strongly referenced InboundEventQueue
		this.configStrongDataInboundEventQueue = true;
		// by default do not create raw data channel for instances
		this.configUseRawDataChannel = false;
		// by default ask for instances when add scenario is seen
		this.configAutoInstanceDiscovery = true;
		// by default do not use user data channel
		this.configUseUserDataChannel = false;
		// by default set ack timeout
		this.configAckDataTimeout = Long.getLong(PROP_DEFAULT_ACKDATA_TIMEOUT, 300000L);

		// now read the config specific to the ScenarioService
		readConfig();

		// complete construction...
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		if (null != listener) {
			LOGGER.debug("ScenarioService.<init>(IEventService) - adding listener");

			propertyChangeSupport.addPropertyChangeListener(listener);
		} else {
			LOGGER.debug("ScenarioService.<init>(IEventService) - no listener provided");
		}
		// propertyChangeSupport has to exist before this call, because setDiscoveryStatus fires a
		// property change. The initial listener therefore receives the change from null to
		// PENDING.
		setDiscoveryStatus(DiscoveryStatusEnum.PENDING);

		// listen for connection changes of the EventService; propertyChange()
		// deals with both connection and disconnection
		eventService.addPropertyChangeListener("com.raldemex.services.event.IEventService.Connected", this);

		// Handle current state of the connection
		if (eventService.isConnected()) {
			LOGGER.debug("ScenarioService.<init>(IEventService) - EventService is already connected. "
					+ "Performing same actions as on reconnection...");
			handleReconnection();
		}

		LOGGER.debug("ScenarioService.<init>(IEventService) - done.");
	}

	/**
	 * This creates the common channel used by the ScenarioService for receiving
	 * notifications about new and unloaded scenarios.
	 */
	protected void initCommonChannel() {

		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.initCommonChannel() - entered.");

		// create a channel config without the message id or soft reference prefix
		Map<String, Object> commonChannelConfig = new TreeMap<String, Object>(this.scenarioServiceConfig);
		// The soft-reference prefixes and the message id field are set to null for the common
		// channel, because scenario events do not carry the message id that the data channels use.
		commonChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null);
		commonChannelConfig.put("messageIdFieldName", null);

		// apply the connection settings from the configuration
		eventService.setDisconnectIfSlow(configSlowDisconnect);
		eventService.getEngineClient().setReconnectPeriod(configReconnectPeriod);

		// Channel creation can throw. handleReconnection catches this and abandons that
		// reconnection attempt.
		commonEventServiceChannel = eventService.addChannel(new String[]{"com.raldemex.scenario"}, commonChannelConfig);

		this.scenarioServiceUnloadedListener = new EventListenerAdapter() {

			@Override
			public void handleEvent(Event event) {
				// Unload handling takes the service lock so that it cannot interleave with
				// addScenario or with disconnection cleanup.
				synchronized (scenarioServiceLock) {
					if (LOGGER.debugEnabled())
						LOGGER.debug("ScenarioService.initCommonChannel()$EventListenerAdapter.handleEvent() "
								+ "- received a " + Constants.EVENTTYPE_SCENARIO_SERVICE_UNLOADED.getName() + ".");

					handle_scenarioServiceUnloaded();
				}
			}
		};
		commonEventServiceChannel.addEventListener(scenarioServiceUnloadedListener, Constants.EVENTTYPE_SCENARIO_SERVICE_UNLOADED);

		this.scenarioListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService.initCommonChannel()$EventListenerAdapter.handleEvent() - received a "
							+ Constants.EVENTTYPE_SCENARIO.getName() + ". Channel is: " + event.getChannel());

				addScenario(event);
			}

		};

		commonEventServiceChannel.addEventListener(scenarioListener, Constants.EVENTTYPE_SCENARIO);

		this.scenarioUnloadedEventListener = new EventListenerAdapter() {

			@Override
			public void handleEvent(Event event) {
				// Listens for scenarios being unloaded
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioDefinition.initControlChannel()$EventListenerAdapter.handleEvent() "
							+ "- received a " + Constants.EVENTTYPE_SCENARIO_UNLOADED.getName() + ".");

				handle_scenarioUnloaded(event);
			}
		};

		commonEventServiceChannel.addEventListener(scenarioUnloadedEventListener, Constants.EVENTTYPE_SCENARIO_UNLOADED);

		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.initCommonChannel() - done.");
	}

	private void handle_scenarioUnloaded(Event event) {
		// getField returns null for a missing field. The map lookup then finds nothing, and the
		// event is logged as an unknown scenario.
		String scenarioId = (String) getField("scenarioId", event, String.class);

		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioDefinition.handle_scenarioUnloaded() - (id=\"" + scenarioId + "\") called");

		ScenarioDefinition scenario = (ScenarioDefinition) getScenarioById(scenarioId);
		if (scenario != null) {
			removeScenario(scenario);
		} else {
			LOGGER.debug("ScenarioDefinition.handle_scenarioUnloaded: ignoring request to remove unknown scenario: " + scenarioId);
		}

		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioDefinition.handle_scenarioUnloaded() - done.");
	}

	/**
	 * Reads in the configuration.
	 */
	protected void readConfig() {
		Object property = null;

		if (LOGGER.debugEnabled()) {
			LOGGER.debug("ScenarioService.readConfig() - entered. Configuration contains " + this.scenarioServiceConfig.size() + " entries.");
			if (0 < this.scenarioServiceConfig.size()) {
				final Set<String> keySet = this.scenarioServiceConfig.keySet();
				StringBuffer buf = new StringBuffer();
				buf.append("[");
				Iterator<String> keyIter = keySet.iterator();
				while (keyIter.hasNext()) {
					final String key = keyIter.next();
					buf.append("\"");
					buf.append(key);
					buf.append("\"");
					if (keyIter.hasNext())
						buf.append(", ");
				}

				buf.append("]");

				LOGGER.debug("ScenarioService.readConfig() - Configuration keys: " + buf.toString());
			}
		}

		// read the scenario inclusion set here
		property = this.scenarioServiceConfig.get("scenarioInclusionFilter");
		// A value of the wrong type is silently ignored, and the default is kept. The element
		// types of the Set are not checked.
		if (null != property && property instanceof Set)
			this.configScenarioInclusionFilter = (Set<String>) property;
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configScenarioInclusionFilter: " + this.configScenarioInclusionFilter);

		// read the scenario exclusion set here
		property = this.scenarioServiceConfig.get("scenarioExclusionFilter");
		if (null != property && property instanceof Set)
			this.configScenarioExclusionFilter = (Set<String>) property;
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configScenarioExclusionFilter: " + this.configScenarioExclusionFilter);

		// read the strong data inbound queue setting here
		property = this.scenarioServiceConfig.get("strongDataInboundEventQueue");
		if (null != property && property instanceof Boolean)
			this.configStrongDataInboundEventQueue = (Boolean) property;
		if (LOGGER.infoEnabled())
			LOGGER.info(
					"ScenarioService.readConfig() - configStrongDataInboundEventQueue: " + this.configStrongDataInboundEventQueue);

		// Read the useRawDataChannel config param.
		property = this.scenarioServiceConfig.get("useRawDataChannel");
		if (null != property && property instanceof Boolean)
			this.configUseRawDataChannel = (Boolean) property;
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configUseRawDataChannel: " + this.configUseRawDataChannel);

		// Read the AutoInstanceDiscovery config param.
		property = this.scenarioServiceConfig.get("autoRequestInstances");
		if (null != property && property instanceof Boolean)
			this.configAutoInstanceDiscovery = (Boolean) property;
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configAutoInstanceDiscovery: " + this.configAutoInstanceDiscovery);

		// Read the useUserDataChannel config param. Config key supplies user desired filter string
		property = this.scenarioServiceConfig.get("filterUser");
		// If the user has provided a config key *or* a system property, use user data channels
		if (null != property) {
			this.configUseUserDataChannel = true;
			this.configUserFilter = property.toString();
		}
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configUseUserDataChannel: " + this.configUseUserDataChannel);

		// Read the useUserDataChannel config param. Allowed defined at config key or system property
		property = System.getProperty("com.raldemex.scenario.filterUser");
		if (null != property) {
			this.configUseUserDataChannel = true;
			this.configUserFilter = property.toString();
		}
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - system property configUseUserDataChannel: " + this.configUseUserDataChannel);

		// Read DisconnectIfSlow
		property = this.scenarioServiceConfig.get("slowDisconnect");
		if (null != property && property instanceof Boolean)
			this.configSlowDisconnect = (Boolean) property;
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configSlowDisconnect: " + this.configSlowDisconnect);

		// Read the ReconnectPeriod
		property = this.scenarioServiceConfig.get("reconnectPeriod");
		// Only a Long is accepted. An Integer value such as 5000 is ignored and the period stays
		// at 0.
		if (null != property && property instanceof Long)
			this.configReconnectPeriod = (Long) property;
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configReconnectPeriod: " + this.configReconnectPeriod);

		// Read the ack timeout
		property = this.scenarioServiceConfig.get("ackDataTimeout");
		if (null != property && property instanceof Number)
			this.configAckDataTimeout = ((Number) property).longValue();
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioService.readConfig() - configAckDataTimeout: " + this.configAckDataTimeout);

		// Read the MessageIdFieldName
		property = this.scenarioServiceConfig.get("messageIdFieldName");
		// The value is only warned about and not applied. The channels still remove or override
		// this key.
		if (null != property && property instanceof String)
			LOGGER.warn(
					"ScenarioService.readConfig() - The configMessageIdFieldName has been changed - DON'T DO THAT. The ScenarioService requires the default field name for the MessageId.");

		// System property that overrides the ack timeout
		if (System.getProperty(PROP_OVERRIDE_ACKDATA_TIMEOUT) != null) {
			this.configAckDataTimeout = Long.getLong(PROP_OVERRIDE_ACKDATA_TIMEOUT, this.configAckDataTimeout);
			if (LOGGER.warnEnabled())
				LOGGER.warn("ScenarioService.readConfig() - PROP_OVERRIDE_ACKDATA_TIMEOUT defined.  configAckDataTimeout is now set to : "
						+ this.configAckDataTimeout + " (ms)");
		}

		// Dynamically create the channel config. Allows expansion of EventService config
		this.channelConfig = new TreeMap<String, Object>(this.scenarioServiceConfig);

		// Place in the ACK-Data timeout unless the configuration already supplies one
		if (!this.channelConfig.containsKey("defaultRequestResponseTimeout")) {
			this.channelConfig.put("defaultRequestResponseTimeout",
					new Long(this.configAckDataTimeout));
		}
		// Finally make this config unmodifiable
		this.channelConfig = Collections.unmodifiableMap(this.channelConfig);

	}

	/**
	 * This returns the configuration for this ScenarioService.
	 *
	 * @return The configuration for this ScenarioService.
	 */
	@Override
	public Map<String, Object> getConfig() {
		return this.scenarioServiceConfig;
	}

	/**
	 * This returns the configuration for this ScenarioService's channels.
	 * 
	 * @return The channel configuration for this ScenarioService.
	 */
	public Map<String, Object> getChannelConfig() {
		return this.channelConfig;
	}

	/** Gets the scenario discovery status. */
	@Override
	public DiscoveryStatusEnum getDiscoveryStatus() {
		return this.discoveryStatus;
	}

	/** Sets the discovery status and notifies listeners of the change.
	 *
	 * @param status the new status
	 */
	protected void setDiscoveryStatus(DiscoveryStatusEnum status) {
		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.setDiscoveryStatus() - new status is: " + status);

		final DiscoveryStatusEnum oldStatus = this.discoveryStatus;
		this.discoveryStatus = status;

		// PropertyChangeSupport fires nothing when the old and new values are equal, so setting
		// the same status again is silent.
		this.propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioDiscoveryStatus", oldStatus, status);
	}

	/**
	 * This returns the EventService used by this ScenarioService
	 * 
	 * @return The EventService instance used by this ScenarioService.
	 */
	@Override
	public IEventService getEventService() {
		return eventService;
	}

	/**
	 * Send an event to the Correlator via the EventService.
	 *
	 * @param event The event to be sent to the correlator.
	 * @return true if the event has been sent to the Raldemex Service successfully and false
	 *         otherwise.
	 */
	protected boolean sendEvent(Event event) {
		try {
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.sendEvent() - called.");

			eventService.sendEvent(event);
			return true;
		} catch (EngineException ee) {
			LOGGER.error("ScenarioService.sendEvent() - Failed to send event to Correlator: " + event);
			LOGGER.debug("ScenarioService.sendEvent() - ", ee);
			return false;
		} catch (CompoundRuntimeException ee) {
			// errors after this ScenarioService was destroyed are ignored
			if (isDestroyed()) {
				LOGGER.warnWithDebugStackTrace("ScenarioService.sendEvent() - Ignoring error sending events after ScenarioService was destroyed: ", ee);
				return false;
			}
			throw ee;
		}
	}

	/**
	 * Returns the specified field of the specified event, checking that this is non-null and of
	 * the specified type. This can also return a copy of a field if the correlator stored it as a
	 * sequence but the caller wanted it as an array instead
	 *
	 * @param field the field to read
	 * @param event The event to operate on.
	 * @param type The expected type (or the component type of an array).
	 * @return The field value, or null for an error.
	 */
	protected static Object getField(String field, Event event, Class<?> type) {
		Object value;

		try {
			value = event.getField(field);
			// A null field is handled as a parse failure. The method logs it and returns null, so
			// callers only need to check for null.
			if (value == null)
				throw new Exception("Value is null for field '" + field + "' of " + event.getEventType().getName());
		} catch (Exception e) {
			LOGGER.errorWithDebugStackTrace(
					"ScenarioService cannot parse event due to mismatch between the EPL event definition and the ScenarioService client: ",
					e);
			return null;
		}

		// Returns the value as is when its class fits the requested type. Otherwise an ArrayList
		// can be converted into a typed array when an array type is requested.
		if (type.isAssignableFrom(value.getClass())) {
			return value;
		} else if (type.isArray() && value instanceof java.util.ArrayList) {
			java.util.ArrayList<?> seq = (java.util.ArrayList<?>) value;
			
			// we know what we want to create, but need it as an object
			final Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), seq.size());
			try {
				// getting component type is only possible using Object.
				for (int i = 0; i < seq.size(); i++)
					java.lang.reflect.Array.set(array, i, seq.get(i));
				return array;
			} catch (Exception e) {
				// fall through to error
			}
		}

		LOGGER.error("ScenarioService.getField() - Cannot return field value as a " + type);
		LOGGER.debug("ScenarioService.getField() - Field \"" + field + "\" value \"" + value + "\" is a " + value.getClass() + " not a " + type);
		return null;
	}

	/**
	 * This method gets the complete list of {@link com.raldemex.services.scenario.IScenarioDefinition
	 * Scenarios} available on the Scenario Service.
	 *
	 * @return These are the {@link com.raldemex.services.scenario.IScenarioDefinition Scenarios}
	 *         currently available on the Scenario Service as a read-only List of ScenarioDefinition
	 *         objects.
	 */
	@Override
	public List<IScenarioDefinition> getScenarios() {
		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.getScenarios() - called.");

		synchronized (scenarioServiceLock) { // protect from mutation while copying/wrapping
			return Collections.unmodifiableList(new ArrayList<IScenarioDefinition>(scenariosById.values()));
		}
	}

	/**
	 * This method gets the complete list of {@link com.raldemex.services.scenario.IScenarioDefinition
	 * Scenarios} ids available on the Scenario Service.
	 * 
	 * @return a set of all unique scenario ids
	 */
	@Override
	public java.util.Set<String> getScenarioIds() {
		
		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.getScenarioIds() - called.");

		synchronized (scenarioServiceLock) { // protect from mutation while copying/wrapping
			return Collections.unmodifiableSet(new HashSet<String>(scenariosById.keySet())); 
		}
	}

	/**
	 * This method gets the set of {@link com.raldemex.services.scenario.IScenarioDefinition Scenario}
	 * display name strings, such that each of the returned name strings represents a separate
	 * ScenarioDefinition currently held by the Scenario Service.
	 *
	 * @return a read-only set of {@link com.raldemex.services.scenario.IScenarioDefinition Scenario} names.
	 */
	@Override
	public Set<String> getScenarioNames() {
		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.getScenarioNames() - called.");

		synchronized (scenarioServiceLock) {
			return Collections.unmodifiableSet(new HashSet<String>(this.scenariosByDisplayName.keySet()));
		}
	}

	/**
	 * This method gets the ScenarioDefinition instance currently held by the ScenarioService that
	 * has the specified display name string.
	 *
	 * @param displayName This is the display name of the
	 *        {@link com.raldemex.services.scenario.IScenarioDefinition Scenario} of interest.
	 * @return This is the {@link com.raldemex.services.scenario.IScenarioDefinition Scenario} of
	 *         interest, or null if there were no {@link com.raldemex.services.scenario.IScenarioDefinition
	 *         Scenario} with the specified display name string.
	 */
	@Override
	public IScenarioDefinition getScenarioByName(String displayName) {
		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.getScenarioByName(displayName) - called.");

		synchronized (scenarioServiceLock) {
			return this.scenariosByDisplayName.get(displayName);
		}
	}

	/** This gets the scenario with the specified unique id
	 * 
	 * @param scenarioId
	 * @return the scenario with the given id or null
	 */
	@Override
	public IScenarioDefinition getScenarioById(String scenarioId) {
		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.getScenarioById(scenarioId) - called.");

		synchronized (scenarioServiceLock) {
			return this.scenariosById.get(scenarioId);
		}
	}

	/**
	 * This method is called when a property change occurs on the
	 * {@link com.raldemex.services.event.IEventService IEventService}.
	 * <br/><br/>
	 *
	 * Handles connection and disconnection of the EventService.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		final String propName = evt.getPropertyName();

		if ("com.raldemex.services.event.IEventService.Connected".equals(propName)) {
			final boolean connected = (Boolean) evt.getNewValue();
			LOGGER.debug("ScenarioService.propertyChange() - PROPERTY_CONNECTED new value: " + connected);

			if (connected) {
				handleReconnection();
			} else {
				handleDisconnection();
			}
		}
	}

	/**
	 * To perform any cleanup work on disconnection.
	 * <p>
	 * This method executes with the scenarioServiceLock held.
	 * <br/><br/>
	 */
	protected void handleDisconnection() {
		LOGGER.info("ScenarioService was disconnected from the Correlator");
		synchronized (scenarioServiceLock) {
			LOGGER.debug("ScenarioService.handleDisconnection() - entered.");

			// The discovery thread is cancelled but not joined here, because the lock is held.
			// close() joins it after releasing the lock.
			if (discoveryRetryThread != null)
				discoveryRetryThread.cancel();

			// PENDING both blocks addScenario for events still queued on receiver threads and
			// re-arms handleReconnection for the next connect.
			setDiscoveryStatus(DiscoveryStatusEnum.PENDING);

			// remove and close the common channel
			LOGGER.debug("ScenarioService.handleDisconnection() - removing the common channel...");
			this.eventService.removeChannel(new String[]{"com.raldemex.scenario"});

			// if there is a name in this field, then a private EventServiceChannel was created
			// to request scenario information; remove it if it still exists.
			if (null != privateChannelName) {
				String[] privateChannelNames = {privateChannelName};
				if (null != eventService.getChannel(privateChannelNames)) {
					LOGGER.debug("ScenarioService.handleDisconnection() - removing the orphan private channel...");
					eventService.removeChannel(privateChannelNames);
				}
			}

			LOGGER.debug("ScenarioService.handleDisconnection() - simulating scenarioServiceUnloaded...");
			// A disconnection is treated as an unload, so every ScenarioDefinition is removed and
			// destroyed, and listeners receive ScenarioRemoved events followed by
			// ScenarioServiceUnloaded.
			handle_scenarioServiceUnloaded();

			LOGGER.debug("ScenarioService.handleDisconnection() - done.");
		}
	}

	/** Returns whether this ScenarioService has been closed. */
	@Override
	public boolean isDestroyed() {
		return this.destroyed;
	}

	/**
	 * Destroys the ScenarioService instance.
	 * 
	 * It is the callers responsibility to free all references to this ScenarioService instance, so
	 * that it may be garbage collected.
	 * <p>
	 *
	 * A call to close() does the following: <br>
	 * - it removes the connection listener that was added to the EventService.
	 * - it performs the disconnection cleanup: the discovery thread is cancelled, the common and
	 *   private channels are removed and all {@link com.raldemex.services.scenario.IScenarioDefinition ScenarioDefinition}s
	 *   are removed and destroyed.
	 * - it removes all of the property change listeners that were added to this ScenarioService.
	 * - it waits for the discovery thread to terminate.
	 * - it closes the EventService if this ScenarioService manages it.
	 * <br/><br/>
	 *
	 */
	@Override
	public void close() {

		RaldemexThread threadToJoin;

		// Synchronize, then clean up and remove all property change listeners
		synchronized (scenarioServiceLock) {
			// close is idempotent. A second call, or a call after a failed construction has left
			// destroyed set, returns at once.
			if (destroyed) {
				return;
			}
			LOGGER.info("ScenarioService.destroy() - destroying this instance...");

			// The flag is set before cleanup, so a handleReconnection that runs concurrently or
			// later returns early, and sendEvent quietly drops errors raised during teardown.
			this.destroyed = true;

			LOGGER.debug("ScenarioService.destroy() - removing PROPERTY_BEAN_CONNECTED listener...");
			// The connection listener is removed before the disconnection cleanup, so a late
			// reconnect notification cannot rebuild the channels.
			this.eventService.removePropertyChangeListener("com.raldemex.services.event.IEventService.Connected", this);

			// cleanup
			handleDisconnection();

			// clear the listeners
			LOGGER.debug("ScenarioService.destroy() - removing all property change listeners...");
			if (null != propertyChangeSupport) {
				PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
				// getPropertyChangeListeners returns a snapshot array, so removing listeners while
				// iterating over it is allowed. Listeners registered for a named property come
				// back wrapped in a proxy and must be removed with that property name, or the
				// removal does nothing.
				for (int l = 0; l < listeners.length; l++) {
					// Consumers will add listeners filtered on properties. If they are then removed
					// they don't want to need to know the property (that's what the library's for!)
					// so remove filtered listeners without concerning themselves with the property.
					if (listeners[l] instanceof PropertyChangeListenerProxy) {
						PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listeners[l];
						propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
					} else {
						propertyChangeSupport.removePropertyChangeListener(listeners[l]);
					}
				}
			}
			
			// The thread reference is captured under the lock but joined outside it. The discovery
			// thread calls getDiscoveryStatus and sendEvent, and its events lead to listeners that
			// take scenarioServiceLock, so joining while holding the lock could deadlock.
			threadToJoin = this.discoveryRetryThread;
		}
		
		// Try to join any DiscoveryRetryThread which is still alive. This is called after synchronization to avoid a deadlock scenario
		// It could take several seconds for the discovery thread to complete
		if(threadToJoin!=null && threadToJoin.isAlive()) {
			LOGGER.debug("Waiting for DiscoveryRetryThread to terminate");
			UncheckedUtils.join(threadToJoin, com.raldemex.util.Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS); 
			if(threadToJoin.isAlive()) {
				LOGGER.warn(threadToJoin.getName()+" did not terminate within the expected time: ", ExceptionUtil.getThreadStackTraceAsException(threadToJoin));
			}
		}
		
		// The EventService is closed last, after the channels are removed and the discovery thread
		// is joined, and only when this instance owns it.
		if (shouldDestroyEventService) {
			eventService.close();
		}

		LOGGER.debug("ScenarioService.destroy() - done.");
	}
	
	@Override
	@Deprecated
	public void destroy() {
		close();
	}

	@Deprecated
	@Override
	public void dispose() {
		close();
	}

	/**
	 * Allow clients to register for events generated by this {@link com.raldemex.services.scenario.IScenarioService IScenarioService} instance.
	 *
	 * @param listener The listener to add.
	 * @param propertyName The property name, so you can register to be notified about a
	 *        specific set of events.
	 * @throws NullPointerException if either parameter is null
	 */
	@Override
	public void addListener(String propertyName, PropertyChangeListener listener) {

		// Rejecting null here matters because PropertyChangeSupport itself ignores a null listener
		// silently.
		if (null != listener && null != propertyName) {
			this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		} else {
			throw new NullPointerException("ScenarioService.addListener() - All parameters must be non-null.");
		}
	}

	/**
	 * Allow clients to register for all events generated by this {@link com.raldemex.services.scenario.IScenarioService IScenarioService} instance.
	 * Possible events include scenarios being added, removed, and being unloaded.
	 *
	 * @param listener The listener to add.
	 * @throws NullPointerException if the listener is null
	 */
	@Override
	public void addListener(PropertyChangeListener listener) {
		if (null != listener) {
			this.propertyChangeSupport.addPropertyChangeListener(listener);
		} else {
			throw new NullPointerException("ScenarioService.addListener() - The listener parameter must be non-null.");
		}
	}

	/**
	 * Allow clients to remove listeners that have previously been added to this interface.
	 *
	 * @param listener The listener to be removed.
	 */
	@Override
	public void removeListener(PropertyChangeListener listener) {
		if (null != listener) {
			this.propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}

	/**
	 * Allow clients to remove listeners that have previously been added to this interface.
	 *
	 * @param listener The listener to be removed.
	 * @param propertyName The property name the listener was registered for.
	 */
	@Override
	public void removeListener(String propertyName, PropertyChangeListener listener) {
		if (null != listener && null != propertyName) {
			this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}

	/** Sets up the common and private channels and starts the discovery thread that
	 * requests the scenarios from the Scenario Service. Only acts while the discovery
	 * status is PENDING and this ScenarioService has not been destroyed.
	 */
	private void handleReconnection() {
		LOGGER.info("ScenarioService has reconnected to the Correlator");
		synchronized (scenarioServiceLock) {
			// Returns without effect once destroyed. This stops a reconnect notification racing
			// with close from recreating channels.
			if (destroyed) {
				return;
			}
			// We could be called from constructor, or after disconnect, or multiple times during reconnect,
			// hence the status checks

			if (discoveryStatus != DiscoveryStatusEnum.PENDING) {
				// this check basically tells us if the disconnect handling has run yet (since that sets to PENDING)
				return;
			}

			LOGGER.debug("Status was " + this.discoveryStatus + ", setting to " + DiscoveryStatusEnum.ACTIVE);
			// The status is set to ACTIVE before channel setup. If initCommonChannel fails, the
			// status stays ACTIVE and later reconnects are ignored until a disconnect resets it.
			setDiscoveryStatus(DiscoveryStatusEnum.ACTIVE);
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.handleReconnection() - entered");

			// initialize the common channel (which listens to addScenarios)
			// we will get a valid channel or we shutdown.
			try {
				initCommonChannel();
			} catch (Exception e) {
				LOGGER.error(
						"ScenarioService.handleReconnection() - "
								+ "Error creating common channel via the EventService. "
								+ "Reconnection attempt is terminated. Detail: "
								+ e.getMessage());
				return;
			}

			// If we have previously requested scenarios, then we know about a particular
			// channel and should clean it up
			if (null != privateChannelName) {
				String[] privateChannelNames = {privateChannelName};
				// Check the channel is valid and still there
				if (null != eventService.getChannel(privateChannelNames)) {
					if (LOGGER.debugEnabled())
						LOGGER.debug("ScenarioService.handleReconnection() - removing the orphan private channel...");
					eventService.removeChannel(privateChannelNames);
				}
			}

			// Create a RequestScenarios event
			Event requestScenariosEvent = new Event(Constants.EVENTTYPE_REQUEST_SCENARIOS);

			// Create a new channel
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.handleReconnection() - creating private channel, and adding listeners...");
			// The name is stored in the field before the channel exists, so disconnection cleanup
			// can find and remove the channel even if setup fails part way.
			privateChannelName = generateNewPrivateChannelName();
			try {
				requestScenariosEvent.setField("channel", privateChannelName);
			} catch (Exception e) {
				LOGGER.fatal("ScenarioService.handleReconnection() - Error creating RequestScenarios Event");
				LOGGER.debug("ScenarioService.handleReconnection()", e);
				return;
			}

			// Temporary config that does not have the message id field or soft reference prefix
			Map<String, Object> privateChannelConfig = new TreeMap<String, Object>(this.scenarioServiceConfig);
			privateChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null);
			privateChannelConfig.put("messageIdFieldName", null);

			IEventServiceChannel privateEventServiceChannel;
			
			try {
				// Create the new channel
				String[] privateChannelNames = {privateChannelName};
				privateEventServiceChannel = eventService.addChannel(privateChannelNames, privateChannelConfig);

				// Listen for scenario events on the private channel
				privateEventServiceChannel.addEventListener(scenarioListener, Constants.EVENTTYPE_SCENARIO);
			} catch (Exception e) {
				LOGGER.error(
						"ScenarioService.handleReconnection() - Error creating private channel via the EventService. "
								+ "Reconnection attempt is terminated. Detail: "
								+ e.getMessage());
				return;
			}

			this.requestScenariosDoneListener = new RequestScenariosDoneEventListener(privateEventServiceChannel);

			privateEventServiceChannel.addEventListener(requestScenariosDoneListener, Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE);

			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.handleReconnection() - sending RequestScenarios event...");

			//
			// To deal with hard restarts we will continually request until discovery completes
			//

			if (this.discoveryRetryThread != null) {
				this.discoveryRetryThread.cancel();
			}

			// create the discovery thread for this channel and start it
			this.discoveryRetryThread = new DiscoveryRetryThread(requestScenariosEvent, discoveryRetryThread);
			// The ack flag is reset before the thread starts, otherwise an ack left over from an
			// earlier discovery would stop the new loop at once.
			setRequestScenariosAckReceived(false); // and go
			this.discoveryRetryThread.start();

			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.handleReconnection() - done.");

		}
	}

	/**
	 * Guarded by requestScenariosAckedLock and not by scenarioServiceLock, so the discovery thread
	 * can poll it without contending with the main lock.
	 */
	private boolean requestScenariosAcked = false;
	private final Object requestScenariosAckedLock = new Object();
	private void setRequestScenariosAckReceived(boolean ackReceived) {
		synchronized(requestScenariosAckedLock) {
			requestScenariosAcked = ackReceived;
		}
	}
	private boolean isRequestScenariosAckReceived() {
		synchronized(requestScenariosAckedLock) {
			return requestScenariosAcked;
		}
	}

	private final static java.util.concurrent.atomic.AtomicInteger discoveryRetryTaskId = new java.util.concurrent.atomic.AtomicInteger(0);
	
	private DiscoveryRetryThread discoveryRetryThread;

	private class DiscoveryRetryThread extends RaldemexThread {

		private final Event requestScenariosEvent;
		private final RaldemexThread threadToJoin;

		DiscoveryRetryThread(Event requestScenarioEvent, RaldemexThread threadToJoin) {
			super("ScenarioService.DiscoveryThread_" + discoveryRetryTaskId.addAndGet(1), false, true);
			this.requestScenariosEvent = requestScenarioEvent;
			this.threadToJoin = threadToJoin;
		}
		
		/**
		 * Monitor used for the retry wait. cancel() notifies it so that a waiting discovery thread
		 * re-checks its loop condition straight away.
		 */
		private final Object sleepLock = new Object();
		@Override
		public void cancel() {
			// The cancelled flag is set before the notify. The woken thread therefore sees
			// isCancelled() as true and leaves its loop.
			super.cancel();
			synchronized(sleepLock) { sleepLock.notify(); }
		}

		/**
		 * Runs on its own thread until discovery completes, an ack is seen, this thread is
		 * cancelled or the service is destroyed. It resends RequestScenarios about every 2000 ms
		 * so that a correlator which restarts or loads the event type late still gets the request.
		 */
		public void call() {
			// Wait until any prior DiscoveryRetryThread's have finished
			if(threadToJoin!=null && threadToJoin.isAlive()) {
				LOGGER.debug("Waiting for previous DiscoveryRetryThread to terminate");
				UncheckedUtils.join(threadToJoin, com.raldemex.util.Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS); 
				if(threadToJoin.isAlive()) {
					LOGGER.warn(threadToJoin.getName()+" did not terminate within the expected time: ", ExceptionUtil.getThreadStackTraceAsException(threadToJoin));
				}
			}

			// ensure both that discovery is still pending, and ack yet to be received (in case 
			// one or the other is acked in an unordered fashion)
			while (!isCancelled() && !ScenarioService.this.isDestroyed()
					&& !ScenarioService.this.getDiscoveryStatus().equals(DiscoveryStatusEnum.COMPLETE)
					&& !ScenarioService.this.isRequestScenariosAckReceived()) {  
				// The reason for this check is you could get requestScenariosDone first, then
				// requestScenariosAck, and the process wouldn't terminate.

				LOGGER.debug("DiscoveryRetryTask.run() - inspecting the engine to check that RequestScenarios event type is loaded before sending it...");
				// The request is only sent once the correlator reports the RequestScenarios type
				// as loaded, because sending an event of an unknown type would be wasted. If the
				// engine cannot be inspected, the request is sent anyway.
				boolean shouldSendRequestScenarios = false;
				try {
					try {
						for (NamedEventTypeInfo eventType : eventService.getEngineClient().getRemoteEngineInfo().getEventTypes()) {
							if (Constants.EVENTTYPE_REQUEST_SCENARIOS.getName().equals(eventType.getFullyQualifiedName())) {
								shouldSendRequestScenarios = true;
								break;
							}
						}
					} catch (EngineException e) {
						// if the engine cannot be inspected, send the event anyway
						LOGGER.warnWithDebugStackTrace(
								"ScenarioService.handleReconnection - Failed to inspect Correlator before sending RequestScenarios (will send the event anyway): ",
								e);
						shouldSendRequestScenarios = true;
					}

					if (!shouldSendRequestScenarios) {
						LOGGER.warn("ScenarioService.handleReconnection() - Not sending initial Scenario Service "
								+ Constants.EVENTTYPE_REQUEST_SCENARIOS.getName() + " event, because the event type is not loaded yet");
					} else {
	
						// This is looping while we have yet to get back an ACK,
						// so this will be sent multiple times.
						LOGGER.debug("ScenarioService.DiscoveryTimerTask.run() - sending RequestScenarios event...");
						ScenarioService.this.sendEvent(requestScenariosEvent);
					}
				} catch (IllegalStateException e) {
					LOGGER.warnWithDebugStackTrace("Scenario Service discovery had a problem (will retry): ", e);
				}

				// wait before retrying, unless cancelled
				synchronized (sleepLock) {UncheckedUtils.wait(sleepLock, 2000L); }
			}
			LOGGER.debug("ScenarioService.DiscoveryTimerTask.run() - RequestScenarios completed.");
		}

	}
	
	/**
	 * An inner class used to listen for an acknowledgment that the requestScenarios
	 * event, sent on the private channel, has been received by the Scenario Service.
	 */
	class RequestScenariosAckEventListener extends EventListenerAdapter {

		IEventServiceChannel privateEventServiceChannel = null;

		/**
		 * Create the 'listener' and set the channel for the RequestScenariosAckEventListener.
		 *
		 * @param privateChannel
		 */
		RequestScenariosAckEventListener(IEventServiceChannel privateChannel) {
			privateEventServiceChannel = privateChannel;
		}

		@Override
		public void handleEvent(Event event) {

			// The flag is set first, so the discovery loop stops resending even if removing the
			// listener fails. This listener removes itself because only one ack is expected per
			// request.
			setRequestScenariosAckReceived(true);
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService$RequestScenariosAckEventListener.handleEvent() - received a "
						+ Constants.EVENTTYPE_REQUEST_SCENARIOS_ACK.getName());

			// ok, done with our ack. do not need it any longer
			privateEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_SCENARIOS_ACK);
		}
	}

	/**
	 * An inner class used to listen for the event that the Scenario Service sends
	 * when it has completed distribution of scenario information relevant to the last
	 * requestScenarios event that is associated with the private channel.
	 */
	class RequestScenariosDoneEventListener extends EventListenerAdapter {

		IEventServiceChannel privateEventServiceChannel = null;

		/**
		 * Create the listener and set the channel for the RequestScenariosDoneEventListener
		 *
		 * @param privateChannel
		 */
		RequestScenariosDoneEventListener(IEventServiceChannel privateChannel) {
			privateEventServiceChannel = privateChannel;
		}

			@Override
			public void handleEvent(Event event) {
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService$RequestScenariosDoneEventListener.handleEvent() "
							+ "- received a " + Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE.getName()
							+ ". Cleaning up (removing) this private channel...");

				// ok, done with our private channel
				privateEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_SCENARIOS_DONE);
				String[] channelNames = {privateEventServiceChannel.getName()};
				eventService.removeChannel(channelNames);

				// flag that we are complete
				ScenarioService.this.setDiscoveryStatus(DiscoveryStatusEnum.COMPLETE);
			}
	}

	
	/**
	 * Creates a ScenarioDefinition from a scenario event, registers it and notifies
	 * listeners about it.
	 *
	 * @param event This is the event that contains the scenario definition
	 *        information.
	 */
	private void addScenario(Event event) {
		synchronized (scenarioServiceLock) {
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.addScenario(Event) - called.");

			// Events can still arrive from channel receiver threads after a disconnect. PENDING
			// marks this state, and such events are dropped.
			if (DiscoveryStatusEnum.PENDING == this.discoveryStatus) {
				LOGGER.debug(
						"ScenarioService.addScenario(Event) - A discovery state of PENDING means we are effectively disconnected, but an EventServiceChannel$ReceiverThread thread for ScenarioDiscovery is still active. Returning without adding so that the thread will complete.");
				return;
			}

			final String scenarioId = (String) getField("scenarioId", event, String.class);
			if (scenarioId == null) // match is only valid if we got it
					return;
			// Duplicates are ignored. The first definition seen for an id is kept, and later
			// Scenario events for that id, for example from the private channel, change nothing.
			if (scenariosById.containsKey(scenarioId)) // match is only valid if we didn't already have it
					return;

			final String displayName = (String) getField("displayName", event, String.class);

			// apply the inclusion and exclusion filters
			if (null != configScenarioInclusionFilter && !configScenarioInclusionFilter.contains(scenarioId)) {
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService.addScenario(Event) - " + scenarioId
							+ " does not belong to the scenarioInclusionfilter set.");
				return;
			} 
			
			if (null == configScenarioInclusionFilter
					&& null != configScenarioExclusionFilter
					&& configScenarioExclusionFilter.contains(scenarioId)) {
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService.addScenario(Event) - " + scenarioId
							+ " ignored for it exists in the scenarioExclusionfilter set.");
				return;
			}

			final String description = (String) getField("description", event, String.class);
			final String[] inputNames = (String[]) getField("inputNames", event, String[].class);
			final String[] inputTypes = (String[]) getField("inputTypes", event, String[].class);
			final String[] inputConstraints = (String[]) getField("inputConstraints", event, String[].class);
			final String[] inputDefaults = (String[]) getField("inputDefaults", event, String[].class);
			final String[] outputNames = (String[]) getField("outputNames", event, String[].class);
			final String[] outputTypes = (String[]) getField("outputTypes", event, String[].class);
			final Map<String, String> extraParams = (Map<String, String>) getField("extraParams", event, Map.class);

			// Check values
			if (scenarioId == null || description == null || inputNames == null || inputTypes == null || inputConstraints == null
					|| inputDefaults == null || inputNames.length != inputTypes.length || inputNames.length != inputConstraints.length
					|| inputNames.length != inputDefaults.length
					|| outputNames == null || outputTypes == null || outputNames.length != outputTypes.length) {
				if (LOGGER.warnEnabled())
					LOGGER.warn("ScenarioService.addScenario(Event) - One or more fields of the Scenario event contains invalid data.");
				return;
			}

			IScenarioDefinition scenario = null;
			try {
				scenario = new ScenarioDefinition(scenarioId, displayName, description,
						inputNames, inputTypes, inputConstraints, inputDefaults, outputNames, outputTypes, extraParams, this);
			} catch (ScenarioServiceException sse) {
				LOGGER.warn(
						"ScenarioService.addScenario(Event) - One or more fields of the Scenario event contains invalid data. "
								+ "Detail: " + sse.getMessage());
				return;
			} catch (Exception e) {
				LOGGER.warn("ScenarioService.addScenario(Event) - Failed to create/initialize ScenarioDefinition object for scenarioId: \""
								+ scenarioId + "\". Detail: " + e.getMessage());
				return;
			}
			
			scenariosById.put(scenarioId, scenario);
			// A second scenario with the same display name but a different id replaces the first
			// in the name map only, so both maps can disagree afterwards.
			scenariosByDisplayName.put(displayName, scenario);

			try {
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService.addScenario(Event) - notifying listeners about new ScenarioDefinition...");
				// Listeners are notified first. The finally block makes instance discovery start
				// even if a listener throws, although that exception still propagates to the
				// caller.
				this.propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioAdded", null, scenario);
			} finally {
				if (configAutoInstanceDiscovery) {
					if (LOGGER.debugEnabled())
						LOGGER.debug("ScenarioService.addScenario(Event) - starting instances discovery for new ScenarioDefinition...");
					((ScenarioDefinition) scenario).requestInstances();
				}
			}
		}
	}

	/**
	 * Removes the scenario from the collection of scenarios that the Scenario Service has available
	 * to it, destroys it and broadcasts its removal.
	 *
	 * @param scenarioDefinition This is the ScenarioDefinition that we now don't keep track of.
	 */
	protected void removeScenario(ScenarioDefinition scenarioDefinition) {
		if (scenarioDefinition == null)
			return;

		synchronized (scenarioServiceLock) {
			final String scenarioId = scenarioDefinition.getId();

			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.removeScenario(scenarioDefinition) - (id=\"" + scenarioId + "\")");

			// if we are able to successfully remove it from the record
			// of scenario definitions then we will broadcast
			// the fact (that we just removed this ScenarioDefinition) to all registered
			// listeners.
			if (null != this.scenariosById.remove(scenarioId)) {
				this.scenariosByDisplayName.remove(((IScenarioDefinition) scenarioDefinition).getDisplayName());

				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService.removeScenario(scenarioDefinition) - destroying the ScenarioDefinition...");
				scenarioDefinition.destroy();

				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService.removeScenario(scenarioDefinition) - firing PROPERTY_SCENARIO_REMOVED for \""
							+ scenarioId + "\".");
				this.propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioRemoved", null, scenarioDefinition);

			} else {
				if (LOGGER.infoEnabled())
					LOGGER.info("ScenarioService.removeScenario(scenarioDefinition) - (id=\"" + scenarioId
							+ "\") ScenarioDefinition has already been removed.");
			}

		}
	}

	/** Handles the Scenario Service being unloaded: every known scenario definition is
	 * announced as removed, removed and destroyed, and then the unloading of the
	 * Scenario Service is announced.
	 */
	private void handle_scenarioServiceUnloaded() {
		synchronized (scenarioServiceLock) {
			if (LOGGER.infoEnabled())
				LOGGER.info("ScenarioService.handle_scenarioServiceUnloaded() - entered");

			// Remove all the scenarios one by one
			for (Iterator<IScenarioDefinition> iter = scenariosById.values().iterator(); iter.hasNext();) {
				ScenarioDefinition scenarioDefinition = (ScenarioDefinition) iter.next();

				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - firing PROPERTY_SCENARIO_REMOVED for \""
							+ scenarioDefinition.getId() + "\".");
				this.propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioRemoved", null, scenarioDefinition);
				
				iter.remove();		
				scenarioDefinition.destroy();
			}
			// The id map is already empty after the loop. The display-name map must still be
			// cleared, because its entries are not removed inside the loop.
			scenariosById.clear();
			scenariosByDisplayName.clear();

			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - firing PROPERTY_SCENARIO_SERVICE_UNLOADED.");
			this.propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioService.ScenarioServiceUnloaded", null, this);

			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioService.handle_scenarioServiceUnloaded() - done.");
		}
	}

	/**
	 * Returns the next value of the message id counter.
	 *
	 * @return the next messageId for this API.
	 */
	protected static final Long getNextMessageId() {
		return new Long(ScenarioService.messageIdGenerator.getValue());
	}

	/**
	 * Create a new unique name for a private channel.
	 * <p>
	 * The private channel is used to request scenario information from the Scenario Service.
	 * Its name is built from the next message id and the current time.
	 *
	 * @return The name for a new private channel.
	 */
	static String generateNewPrivateChannelName() {

		// The name combines a per-process counter value with the creation time, so names differ
		// between calls and across restarts.
		final String newPrivateChannelName = "com.raldemex.scenario.private_" + getNextMessageId() + "_" // channel id based on time created
				+ System.currentTimeMillis();

		if (LOGGER.debugEnabled())
			LOGGER.debug("ScenarioService.generateNewPrivateChannelName() - generated new name: \"" + newPrivateChannelName + "\".");

		return newPrivateChannelName;
	}
}
