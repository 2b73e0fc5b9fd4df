package com.raldemex.services.scenario;

import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A scenario offered by the engine: its input and output parameters, and its instances.
 * <p>
 * Properties fired, each with the {@link IScenarioInstance} concerned as new value:
 * {@link #PROPERTY_INSTANCE_ADDED}, {@link #PROPERTY_INSTANCE_REMOVED}, {@link #PROPERTY_INSTANCE_EDITED},
 * {@link #PROPERTY_INSTANCE_UPDATED}, {@link #PROPERTY_INSTANCE_STATE_CHANGED},
 * {@link #PROPERTY_INSTANCE_DIED}; and {@link #PROPERTY_INSTANCE_DISCOVERY_STATUS} with the old and
 * new {@link DiscoveryStatusEnum}.
 */
public interface IScenarioDefinition {

	/**
	 * Listeners added for one property through addListener(String, ...) name it by this whole
	 * qualified string, not by a short form such as InstanceAdded.
	 */
	public static final String PROPERTY_INSTANCE_ADDED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceAdded";
	public static final String PROPERTY_INSTANCE_REMOVED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceRemoved";
	public static final String PROPERTY_INSTANCE_EDITED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceEdited";
	public static final String PROPERTY_INSTANCE_UPDATED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceUpdated";
	public static final String PROPERTY_INSTANCE_STATE_CHANGED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceStateChanged";
	public static final String PROPERTY_INSTANCE_DIED = "com.raldemex.services.scenario.IScenarioDefinition.InstanceDied";
	/**
	 * Unlike the other properties, this one carries the old and new DiscoveryStatusEnum as its
	 * values, not an instance.
	 */
	public static final String PROPERTY_INSTANCE_DISCOVERY_STATUS = "com.raldemex.services.scenario.IScenarioDefinition.InstanceDiscoveryStatus";

	/** The kind of a scenario, from its extra parameter "type". */
	public static enum ScenarioType {
		/**
		 * Code that switches on the scenario type must handle Unknown as well as the named kinds.
		 */
		Unknown,
		DataView,
		Query
	}

	/** @return the scenario id */
	public String getId();

	/** @return the display name */
	public String getDisplayName();

	/** @return the description */
	public String getDescription();

	/** @return the input parameter names, in definition order */
	public Set<String> getInputParameterNames();

	/** @return the input parameter types, in the order of the names */
	public List<ParameterTypeEnum> getInputParameterTypes();

	/** @return the input parameter validation constraints (XML, or empty), in the order of the names */
	public List<String> getInputParameterConstraints();

	/** @return the input parameter default values, in the order of the names */
	public List<Object> getInputParameterDefaults();

	/** @return the output parameter names, in definition order */
	public Set<String> getOutputParameterNames();

	/** @return the output parameter types, in the order of the names */
	public List<ParameterTypeEnum> getOutputParameterTypes();

	/** @return true if the extra parameter "isReadOnly" is true */
	public boolean isReadOnly();

	/** @return the extra parameters */
	public Map<String, String> getExtraParams();

	/** @return the kind of scenario */
	public ScenarioType getType();

	/** @return the state of the discovery of instances */
	public DiscoveryStatusEnum getDiscoveryStatus();

	/** Starts discovering the existing instances, unless started already. */
	public void requestInstances();

	/**
	 * Creates an instance with the default input values.
	 * 
	 * @return the new instance, or null if it could not be created
	 */
	public IScenarioInstance createInstance(String owner) throws InvalidInputParameterException;

	/**
	 * Creates an instance; inputs not given take their default values.
	 * 
	 * @return the new instance, or null if it could not be created
	 * @throws InvalidInputParameterException if an input is unknown or fails its validation
	 */
	public IScenarioInstance createInstance(String owner, Map<String, Object> inputFieldValues)
			throws InvalidInputParameterException;

	/**
	 * As {@link #createInstance(String, Map)}, adding the listener to the new instance.
	 */
	public IScenarioInstance createInstance(String owner, Map<String, Object> inputFieldValues,
			PropertyChangeListener listener) throws InvalidInputParameterException;

	/**
	 * As {@link #createInstance(String, Map)}, adding the listener to the new instance for the
	 * given property (a parameter name), or for all if it is null.
	 */
	public IScenarioInstance createInstance(String owner, Map<String, Object> inputFieldValues,
			String property, PropertyChangeListener listener) throws InvalidInputParameterException;

	/** @return the instances known now */
	public List<IScenarioInstance> getInstances();

	/** @return the instance of the given id, or null */
	public IScenarioInstance getInstance(long id);

	/** @return the instances of the given owner */
	public List<IScenarioInstance> getInstancesForOwner(String owner);

	/** @return true if the name is an input parameter */
	public boolean isInputParameter(String param);

	/** @return true if the name is an output parameter */
	public boolean isOutputParameter(String param);

	/** Adds a listener for every property. */
	public void addListener(PropertyChangeListener listener);

	/** Adds a listener for one property. */
	public void addListener(String propertyName, PropertyChangeListener listener);

	/** Removes a listener added with {@link #addListener(PropertyChangeListener)}. */
	public void removeListener(PropertyChangeListener listener);

	/** Removes a listener added with {@link #addListener(String, PropertyChangeListener)}. */
	public void removeListener(String propertyName, PropertyChangeListener listener);

	/** @return true once the definition has been removed */
	public boolean isDestroyed();
}
