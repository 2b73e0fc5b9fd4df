package com.raldemex.services.scenario;

import com.raldemex.services.event.IEventService;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The scenario service of an engine: discovers the scenarios the engine offers, as
 * {@link IScenarioDefinition}s, while connected.
 * <p>
 * Configuration keys: {@code scenarioInclusionFilter} / {@code scenarioExclusionFilter} (Set of
 * scenario ids), {@code strongDataInboundEventQueue} (Boolean, default true),
 * {@code useRawDataChannel} (Boolean), {@code autoRequestInstances} (Boolean, default true),
 * {@code filterUser} (String; or the system property {@code com.raldemex.scenario.filterUser}),
 * {@code slowDisconnect} (Boolean), {@code reconnectPeriod} (Long), {@code ackDataTimeout}
 * (Number, milliseconds; default from the system property {@link #PROP_DEFAULT_ACKDATA_TIMEOUT},
 * else 300000; {@link #PROP_OVERRIDE_ACKDATA_TIMEOUT} overrides it).
 * <p>
 * Properties fired: {@link #PROPERTY_SCENARIO_DISCOVERY_STATUS}, {@link #PROPERTY_SCENARIO_ADDED},
 * {@link #PROPERTY_SCENARIO_REMOVED}, {@link #PROPERTY_SCENARIO_SERVICE_UNLOADED}.
 */
public interface IScenarioService extends AutoCloseable {

	/** Default inclusion filter: none (every scenario is included). */
	public static final Set<String> DEFAULT_SCENARIO_INCLUSION_FILTER = null;
	/** Default exclusion filter: none. */
	public static final Set<String> DEFAULT_SCENARIO_EXCLUSION_FILTER = null;

	/** System property: the default time in milliseconds to wait for acknowledgements and their data. */
	public static final String PROP_DEFAULT_ACKDATA_TIMEOUT = "com.raldemex.services.scenario.defaultAckDataTimeout";
	/** System property: a time in milliseconds to wait for acknowledgements that overrides any configured one. */
	public static final String PROP_OVERRIDE_ACKDATA_TIMEOUT = "com.raldemex.services.scenario.overrideAckDataTimeout";

	/** Fired when the scenario discovery status changes (old and new {@link DiscoveryStatusEnum}). */
	public static final String PROPERTY_SCENARIO_DISCOVERY_STATUS = "com.raldemex.services.scenario.IScenarioService.ScenarioDiscoveryStatus";
	/** Fired with the new {@link IScenarioDefinition} when a scenario is discovered. */
	public static final String PROPERTY_SCENARIO_ADDED = "com.raldemex.services.scenario.IScenarioService.ScenarioAdded";
	/** Fired with the {@link IScenarioDefinition} removed when a scenario is unloaded or the connection is lost. */
	public static final String PROPERTY_SCENARIO_REMOVED = "com.raldemex.services.scenario.IScenarioService.ScenarioRemoved";
	/** Fired when the whole scenario service has been unloaded (or the connection lost). */
	public static final String PROPERTY_SCENARIO_SERVICE_UNLOADED = "com.raldemex.services.scenario.IScenarioService.ScenarioServiceUnloaded";

	/** @return the configuration given at construction */
	public Map<String, Object> getConfig();

	/** @return the state of the discovery of scenarios */
	public DiscoveryStatusEnum getDiscoveryStatus();

	/** @return the event service the scenario service works over */
	public IEventService getEventService();

	/** @return the scenarios discovered so far */
	public List<IScenarioDefinition> getScenarios();

	/** @return the ids of the scenarios discovered so far */
	public Set<String> getScenarioIds();

	/** @return the display names of the scenarios discovered so far */
	public Set<String> getScenarioNames();

	/** @return the scenario of the given display name, or null */
	public IScenarioDefinition getScenarioByName(String displayName);

	/** @return the scenario of the given id, or null */
	public IScenarioDefinition getScenarioById(String scenarioId);

	/** @return true once the service has been closed */
	public boolean isDestroyed();

	/**
	 * Removes the scenarios, the channels and the listeners, and closes the event service if the
	 * scenario service made it.
	 */
	public void close();

	/** @deprecated use {@link #close()} */
	@Deprecated
	public void destroy();

	/** @deprecated use {@link #close()} */
	@Deprecated
	public void dispose();

	/** Adds a listener for every property. */
	public void addListener(PropertyChangeListener listener);

	/** Adds a listener for one property. */
	public void addListener(String propertyName, PropertyChangeListener listener);

	/** Removes a listener added with {@link #addListener(PropertyChangeListener)}. */
	public void removeListener(PropertyChangeListener listener);

	/** Removes a listener added with {@link #addListener(String, PropertyChangeListener)}. */
	public void removeListener(String propertyName, PropertyChangeListener listener);
}
