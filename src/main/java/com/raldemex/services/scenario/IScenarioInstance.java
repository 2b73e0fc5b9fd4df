package com.raldemex.services.scenario;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * An instance of a scenario: its owner, state and parameter values.
 * <p>
 * Its properties are its parameter values: a change of a value fires a property change named
 * after the parameter.
 */
public interface IScenarioInstance {

	/** @return the id of the instance */
	public long getId();

	/** @return the owner of the instance */
	public String getOwner();

	/** @return the state of the instance */
	public InstanceStateEnum getState();

	/**
	 * @param parameterName an input or output parameter name
	 * @return the value of the parameter, or null if it has none
	 */
	public Object getValue(String parameterName);

	/**
	 * Changes input values; the inputs not given keep their values.
	 * 
	 * @return true if the engine made the change
	 * @throws InvalidInputParameterException if an input is unknown, may not change or fails its
	 * validation
	 */
	public boolean edit(Map<String, Object> inputFieldValues) throws InvalidInputParameterException;

	/**
	 * Deletes the instance.
	 * 
	 * @return true if the engine deleted it
	 */
	public boolean delete();

	/** Adds a listener for every property. */
	public void addListener(PropertyChangeListener listener);

	/** Adds a listener for one property (a parameter name). */
	public void addListener(String propertyName, PropertyChangeListener listener);

	/** Removes a listener added with {@link #addListener(PropertyChangeListener)}. */
	public void removeListener(PropertyChangeListener listener);

	/** Removes a listener added with {@link #addListener(String, PropertyChangeListener)}. */
	public void removeListener(String propertyName, PropertyChangeListener listener);
}
