package com.raldemex.engine;

import com.raldemex.EngineException;

import java.util.Map;

/**
 * Provides access to the statistics in the engine status.
 * <p>
 * User values can be looked up with the getUserXXX methods, or with
 * the getUserXXXOr variants that take a default value to use if the
 * key does not exist.
 */
public interface EngineStatus {
	/**
	 * get engine uptime
	 * @return uptime
	 */
	public long getUptime();
	/**
	 * Get the number of events received 
	 * @return the number of events received. 
	 */
	public long getNumReceived();
	/**
	 * Get the number of events processed 
	 * @return the number of events processed 
	 */
	public long getNumProcessed();
	/**
	 * Get the number of events which were fast-tracked
	 * @return the number of fast tracked events
	 */
	public long getNumFastTracked();
	/**
	 * Get the number of events which were created by the engine.
	 * @return the number of events which were created by the engine.
	 */
	public long getNumOutEventsCreated();
	/**
	 * Get the number of events which the engine sent
	 * @return the number of events which the engine sent
	 */
	public long getNumOutEventsSent();
	/**
	 * Get the number of contexts
	 * @return the number of contexts in the engine
	 */
	public int getNumContexts();
	/**
	 * Get the number of monitors
	 * @return the number of monitors in the engine
	 */
	public int getNumMonitors();
	/**
	 * Get the number of processes
	 * @return the number of processes in the engine
	 */
	public int getNumProcesses();
	/**
	 * Get the number of Java applications
	 * @return the number of Java applications in the engine
	 */
	public int getNumJavaApplications();
	/**
	 * Get the number of listeners
	 * @return the number of listeners in the engine
	 */
	public int getNumListeners();
	/**
	 * Get the number of sub-listeners
	 * @return the number of sub-listeners
	 */
	public int getNumSubListeners();
	/**
	 * Get the number of event types
	 * @return the number of event types
	 */
	public int getNumEventTypes();
	/**
	 * Get the number of queued fast-track events
	 * @return the number of queued fast-track events
	 */
	public int getNumQueuedFastTrack();
	/**
	 * Get the number of queued input events
	 * @return the number of queued input events
	 */
	public int getNumQueuedInput();
	/**
	 * Get the number of consumers
	 * @return the number of consumers
	 */
	public int getNumConsumers();
	/**
	 * Get the number of queued output events
	 * @return the number of queued output events
	 */
	public int getNumOutEventsQueued();

	/**
	 * Get a String representation of all the status values
	 * @return a string containing all the status values
	 */
	@Override
	public String toString();

	/**
	 * @return a map containing the status values
	 */
	public Map<String,String> getAllValues();

	/**
	 * @return the name of the correlator's most backed-up input queue
	 */
	public String getMostBackedUpInput();
	/**
	 * @return the size of the correlator's most backed-up input queue
	 */
	public int getMostBackedUpQueueSize();
	/**
	 * @return the name of the correlator's slowest receiver
	 */
	public String getSlowestReceiver();
	/**
	 * @return the queue size on the correlator's slowest receiver
	 */
	public int getSlowestReceiverQueueSize();

	/**
	 * Returns the user integer value for the given key from the engine status.
	 * @param key the key to find
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public int getUserInt(String key) throws EngineException;
	/**
	 * Returns the user integer value for the given key from the engine status.
	 * If the key was not found in the EngineStatus then the provided default value is used.
	 * @param key the key to find
	 * @param defaultvalue the value to use if the key is not found
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public int getUserIntOr(String key, int defaultvalue) throws EngineException;
	
	/**
	 * Returns the user float value for the given key from the engine status.
	 * @param key the key to find
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public float getUserFloat(String key) throws EngineException;
	/**
	 * Returns the user float value for the given key from the engine status.
	 * If the key was not found in the EngineStatus then the provided default value is used.
	 * @param key the key to find
	 * @param defaultvalue the value to use if the key is not found
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public float getUserFloatOr(String key, float defaultvalue) throws EngineException;
	
	/**
	 * Returns the user string value for the given key from the engine status.
	 * @param key the key to find
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public String getUserString(String key) throws EngineException;
	/**
	 * Returns the user string value for the given key from the engine status.
	 * If the key was not found in the EngineStatus then the provided default value is used.
	 * @param key the key to find
	 * @param defaultvalue the value to use if the key is not found
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public String getUserStringOr(String key, String defaultvalue) throws EngineException;

	/**
	 * Returns the user boolean value for the given key from the engine status.
	 * @param key the key to find
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public boolean getUserBool(String key) throws EngineException;
	/**
	 * Returns the user boolean value for the given key from the engine status.
	 * If the key was not found in the EngineStatus then the provided default value is used.
	 * @param key the key to find
	 * @param defaultvalue the value to use if the key is not found
	 * @return the user value associated with the key
	 * @throws EngineException if the value could not be read
	 */
	public boolean getUserBoolOr(String key, boolean defaultvalue) throws EngineException;

	/**
	 * @return the number of events queued for input
	 **/
	public int getNumInputQueuedInput();
	/**
	 * @return the latency of the most backed-up input connection
	 */
	public double getMostBackedUpICLatency();
}
