package com.raldemex.services.scenario.internal;

import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.services.scenario.InvalidInputParameterException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of a scenario, kept up to date by its {@link ScenarioDefinition} from the events
 * the engine sends. Editing and deleting go through the definition.
 * 
 * The ScenarioInstance class should NOT be included in the public API JavaDoc.
 */
public class ScenarioInstance implements IScenarioInstance {

	private final ScenarioDefinition definition;
	private final Long id;
	private final String owner;
	/** The state; set by the definition on a state change. */
	volatile InstanceStateEnum state;
	/** Input and output values by parameter name. */
	private final Map<String, Object> values;
	/** When the values last changed, in milliseconds. */
	private volatile long timeMillis;
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * @param definition the scenario of the instance
	 * @param id the instance id
	 * @param owner the owner
	 * @param state the state
	 * @param values the input and output values by parameter name
	 * @param timeMillis when the values were sent
	 */
	public ScenarioInstance(ScenarioDefinition definition, Long id, String owner, InstanceStateEnum state,
			Map<String, Object> values, long timeMillis) {
		this.definition = definition;
		this.id = id;
		this.owner = owner;
		this.state = state;
		// The values are copied, so later changes to the caller's map never reach the instance.
		// All access then locks on this map.
		this.values = new HashMap<String, Object>(values);
		this.timeMillis = timeMillis;
	}

	public long getId() {
		// Unboxes the Long, so a null id given to the constructor throws NullPointerException
		// here.
		return id;
	}

	public String getOwner() {
		return owner;
	}

	public InstanceStateEnum getState() {
		return state;
	}

	public Object getValue(String parameterName) {
		// Locks on the same map as applyUpdates, because a HashMap must not be read while another
		// thread writes it.
		synchronized (values) {
			return values.get(parameterName);
		}
	}

	/**
	 * @return when the values last changed, in milliseconds
	 */
	public long getTimeMillis() {
		return timeMillis;
	}

	/**
	 * Merges new values into the instance and fires a property change for each value that
	 * changed, named after its parameter.
	 * 
	 * @param updates new values by parameter name
	 * @param timeMillis when they were sent
	 */
	void applyUpdates(Map<String, Object> updates, long timeMillis) {
		// Old values are gathered under the lock, but events fire after it is released, so
		// listeners never run while holding it.
		Map<String, Object> old = new HashMap<String, Object>();
		synchronized (values) {
			for (Map.Entry<String, Object> e : updates.entrySet()) {
				// put returns the previous value, or null for a parameter that had none, and that
				// becomes the event's old value.
				old.put(e.getKey(), values.put(e.getKey(), e.getValue()));
			}
			this.timeMillis = timeMillis;
		}
		for (Map.Entry<String, Object> e : updates.entrySet()) {
			// PropertyChangeSupport drops the event when old and new are equal and non-null. An
			// unchanged value therefore fires nothing, but null to null still fires.
			propertyChangeSupport.firePropertyChange(e.getKey(), old.get(e.getKey()), e.getValue());
		}
	}

	public boolean edit(Map<String, Object> inputFieldValues) throws InvalidInputParameterException {
		return definition.editInstance(this, inputFieldValues);
	}

	public boolean delete() {
		return definition.deleteInstance(this);
	}

	/**
	 * Called once the instance is gone: removes its listeners.
	 */
	void destroy() {
		// getPropertyChangeListeners returns an array, so removing while iterating is allowed.
		// Listeners added for one parameter come back wrapped in a proxy and must be removed by
		// that name.
		for (PropertyChangeListener l : propertyChangeSupport.getPropertyChangeListeners()) {
			if (l instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) l;
				propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
			} else {
				propertyChangeSupport.removePropertyChangeListener(l);
			}
		}
	}

	public void addListener(PropertyChangeListener listener) {
		if (null == listener) throw new NullPointerException("ScenarioInstance.addListener() - The listener parameter must be non-null.");
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void addListener(String propertyName, PropertyChangeListener listener) {
		if (null == listener || null == propertyName) throw new NullPointerException("ScenarioInstance.addListener() - All parameters must be non-null.");
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		if (null != listener) propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removeListener(String propertyName, PropertyChangeListener listener) {
		if (null != listener && null != propertyName) propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	public String toString() {
		// Prints as the definition id and the instance id, e.g. "ScenarioInstance[myScenario:42,
		// owner=..., state=RUNNING]".
		return "ScenarioInstance[" + definition.getId() + ":" + id + ", owner=" + owner + ", state=" + state + "]";
	}
}
