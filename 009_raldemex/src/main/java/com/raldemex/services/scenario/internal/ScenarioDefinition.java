package com.raldemex.services.scenario.internal;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.scenario.DiscoveryStatusEnum;
import com.raldemex.services.scenario.IScenarioDefinition;
import com.raldemex.services.scenario.IScenarioInstance;
import com.raldemex.services.scenario.IllegalCallingThreadException;
import com.raldemex.services.scenario.InstanceStateEnum;
import com.raldemex.services.scenario.InvalidInputParameterException;
import com.raldemex.services.scenario.ParameterTypeEnum;
import com.raldemex.services.scenario.ScenarioServiceException;
import com.raldemex.services.scenario.internal.validation.InputParamValidator;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Internal manager class for an scenario definition. Has methods for discovery 
 * of instances, and creating instances.
 * 
 */
public class ScenarioDefinition implements Comparable<IScenarioDefinition>, IScenarioDefinition {

	private static final Logger LOGGER = Logger.getLogger(ScenarioDefinition.class);
	private final String IS_READ_ONLY = "isReadOnly";

	private final IScenarioDefinition.ScenarioType scenarioType;
	protected boolean destroyed = true; /*set to true so that we don't call destroy()*/

	protected EventType eventTypeReadyAck;
	protected EventType eventTypeWebInit;
	protected EventType eventTypeInstalled;

	protected final String displayName;
	protected final String scenarioId;
	protected final String description;

	protected final Set<String> inputNames;
	protected final List<ParameterTypeEnum> inputTypes;
	protected final List<String> inputConstraints;
	protected final List<Object> inputDefaults;

	protected final Set<String> outputNames;
	protected final List<ParameterTypeEnum> outputTypes;

	protected final Map<String, String> extraParams;

	private final ScenarioService scenarioService;

	protected String controlChannelName;
	protected String[] dataAndDiscoveryChannelNames;

	IEventServiceChannel controlEventServiceChannel;
	IEventServiceChannel dataEventServiceChannel;

	protected String requestInstancesPrivateChannelName;

	private final Map<Long, ScenarioInstance> instances = Collections.synchronizedMap(new HashMap<Long, ScenarioInstance>());

	private Map<Long, AckResponseSynchroniser> responseWaiters = Collections.synchronizedMap(new HashMap<Long, ScenarioDefinition.AckResponseSynchroniser>());

	private PropertyChangeSupport propertyChangeSupport;
	private IEventListener createdEventListener;
	private IEventListener instanceDiedEventListener;
	private IEventListener editedEventListener;
	private IEventListener deletedEventListener;
	private IEventListener updateEventListener;
	private IEventListener stateChangeEventListener;

	private IEventListener requestInstancesDoneListener;

	/**
	 * Every handler records its thread here. create, edit and delete throw
	 * IllegalCallingThreadException when called on this thread, because the handler blocks in
	 * waitForCompletion until the requester sees its Acknowledge. A request made from inside a
	 * callback would wait on itself until the timeout.
	 */
	private Thread processingThread; //the processing thread for this scenario definition (callbacks for create/edit etc). Used to detect re-entrancy mistakes

	/* Scenario discovery state machine, and associated parameters */
	protected DiscoveryStatusEnum discoveryStatus;

	private InputParamValidator validator;
	
	private boolean channelsInitialized; //channels are initialized lazily

	/**
	 * Arrays are read positionally. inputTypes, inputConstraints and inputDefaults are aligned
	 * with inputNames by index, and outputTypes with outputNames. inputDefaults may not be longer
	 * than inputTypes.
	 */
	protected ScenarioDefinition(String id, String displayName, String description, String[] inputNames,
			String[] inputTypes, String[] inputConstraints, String[] inputDefaults, String[] outputNames, 
			String[] outputTypes, Map<String, String> extraParams, ScenarioService scenarioService) throws ScenarioServiceException {
		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.<init>(...) - (id=\""+id+"\") called.");
		scenarioId = id;
		this.displayName = displayName;
		this.description = description;
		// LinkedHashSet keeps declaration order, which the positional lists depend on. A duplicate
		// name would collapse and shift later names out of line with their types.
		this.inputNames = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(inputNames)));
		this.inputConstraints = Collections.unmodifiableList(Arrays.asList(inputConstraints));
		this.outputNames = Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(outputNames)));
		this.extraParams = Collections.unmodifiableMap(extraParams);
		this.scenarioService = scenarioService;

		//Determine scenario type, for convenience
		String _scenarioType = this.extraParams.get("type");
		// Only "dataview" and "query" are recognised; a missing or any other value gives Unknown.
		if (_scenarioType == null)
			scenarioType = IScenarioDefinition.ScenarioType.Unknown;
		else
		{
			if (_scenarioType.equals("dataview"))
				scenarioType = IScenarioDefinition.ScenarioType.DataView;
			else if (_scenarioType.equals("query"))
				scenarioType = IScenarioDefinition.ScenarioType.Query;
			else scenarioType = IScenarioDefinition.ScenarioType.Unknown;
		}

		// parse the string types to typed objects:
		List<ParameterTypeEnum> _inputTypes = new ArrayList<ParameterTypeEnum>(inputTypes.length);
		for (int i = 0; i < inputTypes.length; i++)
			_inputTypes.add(ParameterTypeEnum.fromScenarioType(inputTypes[i]));
		this.inputTypes = Collections.unmodifiableList(_inputTypes);
		List<ParameterTypeEnum> _outputTypes = new ArrayList<ParameterTypeEnum>(outputTypes.length);
		for (int i = 0; i < outputTypes.length; i++)
			_outputTypes.add(ParameterTypeEnum.fromScenarioType(outputTypes[i]));
		this.outputTypes = Collections.unmodifiableList(_outputTypes);
		List<Object> _inputDefaults = new ArrayList<Object>(inputDefaults.length);
		for (int i = 0; i < inputDefaults.length; i++)
			_inputDefaults.add(eplStringToValue(inputDefaults[i], this.inputTypes.get(i)));
		this.inputDefaults = Collections.unmodifiableList(_inputDefaults);

		// Cleared only after parsing succeeds, so a constructor that throws leaves the object
		// marked destroyed.
		destroyed = false;
		
		propertyChangeSupport = new PropertyChangeSupport(this);

		// Starts in PENDING, so requestInstances can begin discovery; this fires a change event
		// with no listeners yet.
		setDiscoveryStatus(DiscoveryStatusEnum.PENDING);
		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.<init>(...) - done.");
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * Destroys this definition, removing its channels, instances and listeners.
	 * If the client called this by mistake, they will be unable to do anything
	 * else with this object because it is no longer connected to the correlator.
	 */
	public synchronized void destroy() {
		// A second destroy throws, so callers cannot assume it is idempotent.
		if (destroyed) {
			String msg = "(id=\""+scenarioId+"\") "
					+ "This ScenarioDefinition has already been destroyed and cannot be used.";
			LOGGER.warn("ScenarioDefinition.destroy() - "+msg);
			throw new RuntimeException(msg);
		}
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioDefinition.destroy() "
					+ "- destroying this instance (id=\"" + scenarioId + "\")...");

		// Marking destroyed and resetting discovery first means a later requestInstances would
		// start afresh on newly created channels.
		destroyed = true;
		setDiscoveryStatus(DiscoveryStatusEnum.PENDING);
		channelsInitialized = false;

		//remove channel
		if(null != controlChannelName) {
			String[] controlChannelNames = new String[1];
			controlChannelNames[0] = controlChannelName;
			if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.destroy() - (id=\""+scenarioId+"\") removing control channel");
			scenarioService.getEventService().removeChannel(controlChannelNames);
		}

		if(null != dataAndDiscoveryChannelNames) {
			if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.destroy() - (id=\""+scenarioId+"\") removing data channel");
			scenarioService.getEventService().removeChannel(dataAndDiscoveryChannelNames);
		}

		//Destroy and remove all instances.
		synchronized (instances) {
			Iterator <ScenarioInstance> iter = instances.values().iterator();
			while(iter.hasNext()) {
				final ScenarioInstance scenarioInstance = iter.next();
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioDefinition.destroy() - (id=\""+scenarioId+"\") "
							+ "destroying instance \""+scenarioInstance.getId()+"\".");
				// Each instance is removed from the map before it is destroyed, so it is no longer
				// reachable through the map during its own destroy.
				iter.remove();
				scenarioInstance.destroy();
			}
			instances.clear();
		}

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.destroy() - removing all property change listeners...");
		if (null != propertyChangeSupport) {
			PropertyChangeListener[] listeners = propertyChangeSupport.getPropertyChangeListeners();
			for (int l = 0; l < listeners.length; l++) {
				// Listeners added for a named property come back wrapped in a proxy and must be
				// removed by that name, or they would stay registered.
				if (listeners[l] instanceof PropertyChangeListenerProxy) {
					PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listeners[l];
					propertyChangeSupport.removePropertyChangeListener(proxy.getPropertyName(), proxy);
				} else {
					propertyChangeSupport.removePropertyChangeListener(listeners[l]);
				}
			}
		}

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.destroy() "
				+ "- (id=\"" + scenarioId + "\") done.");
	}

	//DISCOVERY

	public DiscoveryStatusEnum getDiscoveryStatus() {
		return discoveryStatus;
	}

	/**
	 * Convenience method for checking if discovery is completed
	 * 
	 * @return Whether or not discovery status is {@link com.raldemex.services.scenario.DiscoveryStatusEnum#COMPLETE COMPLETE}
	 */
	boolean isDiscoveryComplete() {
		return discoveryStatus == DiscoveryStatusEnum.COMPLETE;
	}

	/**
	 * Set the internal discovery status and fire a property
	 * change signal of type
	 * com.raldemex.services.scenario.IScenarioDefinition.InstanceDiscoveryStatus
	 * 
	 * @param status The new status
	 */
	protected void setDiscoveryStatus(DiscoveryStatusEnum status) {
		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.setDiscoveryStatus() "
				+ "- (id=\""+scenarioId+"\") new status is: "+status);
		// An event is fired only when the status actually changes, because PropertyChangeSupport
		// skips equal old and new values.
		final DiscoveryStatusEnum oldStatus = discoveryStatus;
		discoveryStatus = status;
		propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceDiscoveryStatus",
				oldStatus, status);
	}

	/**
	 * Initiate discovery of existing Scenario Instances. Sets
	 * up listeners that will trigger InstanceAdded events for each instance, 
	 * followed by a change of the discovery status to COMPLETE. If instance discovery
	 * has already been started, this call will do nothing.
	 */
	public void requestInstances() {
		// Discovery runs at most once. Any status other than PENDING makes this a no-op, and
		// destroy() sets it back to PENDING.
		if(getDiscoveryStatus() != DiscoveryStatusEnum.PENDING) return;
		initChannels();

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.requestInstances() - entered.");
		final Long messageId = ScenarioService.getNextMessageId();
		final IEventServiceChannel requestInstancesChannel = this.dataEventServiceChannel;

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.requestInstances() - adding listeners...");
		// The listeners are added before the request is sent, so Instance and RequestInstancesDone
		// replies cannot arrive unheard.
		InstanceEventListener instanceEventListener = new InstanceEventListener(messageId);
		requestInstancesChannel.addEventListener(instanceEventListener, Constants.EVENTTYPE_INSTANCE);
		requestInstancesDoneListener = new RequestInstancesDoneEventListener(requestInstancesChannel, instanceEventListener);
		requestInstancesChannel.addEventListener(requestInstancesDoneListener, Constants.EVENTTYPE_REQUEST_INSTANCES_DONE);

		final Event requestInstancesOnChannelEvent;//Used to send request event
		if (scenarioService.configUseUserDataChannel) {
			requestInstancesOnChannelEvent = new Event(Constants.EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL_BY_USER);
			try {
				requestInstancesOnChannelEvent.setField("owner", scenarioService.configUserFilter);
			} catch (Exception e) {
				LOGGER.fatal("ScenarioDefinition.requestInstances() - Error creating RequestInstancesOnChannel Event");
				LOGGER.debug("ScenarioDefinition.requestInstances()", e);
				// An early return leaves the status PENDING, so a later call can retry, but the
				// listeners just added stay registered.
				return;
			}
		} else {
			requestInstancesOnChannelEvent = new Event(Constants.EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL);
		}

		try {
			requestInstancesOnChannelEvent.setField("scenarioId", scenarioId);
			requestInstancesOnChannelEvent.setField("messageId", messageId);
			// Replies are directed to this definition's private discovery channel, which is one of
			// the data channel names subscribed in initDataChannel.
			requestInstancesOnChannelEvent.setField("channel", requestInstancesPrivateChannelName);
		} catch (Exception e) {
			LOGGER.fatal("ScenarioDefinition.requestInstances() - Error creating RequestInstancesOnChannel Event");
			LOGGER.debug("ScenarioDefinition.requestInstances()", e);
			return;
		}

		// ACTIVE is set before sending. If it were set after, a fast RequestInstancesDone could
		// set COMPLETE first and then be overwritten by ACTIVE.
		setDiscoveryStatus(DiscoveryStatusEnum.ACTIVE);

		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.requestInstances() "
				+ "- (id=\""+scenarioId+"\") sending RequestInstances event...");
		scenarioService.sendEvent(requestInstancesOnChannelEvent);

		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.requestInstances() - done.");
	}

	/**
	 * Creates a new instance of this scenario. A ScenarioInstance object is
	 * returned on success. Failure is indicated by a null return value.
	 * 
	 * Returns a new ScenarioInstance on success. Error messages are logged if
	 * required. 
	 * 
	 * @param owner
	 *            the owning user. If null, an empty String will be used.
	 * 
	 * @param inputFieldValues
	 *            A map of field names to values used to create the scenario
	 *            instance. 
	 * 
	 * @return A ScenarioInstance, or null, if an error occurred. 
	 * @throws InvalidInputParameterException if any of the parameters were of an invalid type
	 */
	public IScenarioInstance createInstance(String owner,
			Map<String, Object> inputFieldValues) throws InvalidInputParameterException {
		return createInstance(owner, inputFieldValues, (String)null, (PropertyChangeListener)null);
	}

	public IScenarioInstance createInstance(String owner) throws InvalidInputParameterException {
		return createInstance(owner, (Map<String, Object>)null, (String)null, (PropertyChangeListener)null);
	}
	public IScenarioInstance createInstance(String owner,
			Map<String, Object> inputFieldValues,
			PropertyChangeListener listener) throws InvalidInputParameterException {
		return  createInstance(owner, inputFieldValues, (String)null, listener);
	}

	/**
	 * Creates a new instance of this scenario. A ScenarioInstance object is
	 * returned on success. Failure is indicated by a null return value.
	 * 
	 * Returns a new ScenarioInstance on success. Error messages are logged if
	 * required. 
	 * 
	 * @param owner
	 *            the owning user. If null, an empty String will be used.
	 * 
	 * @param inputFieldValues
	 *            A map of field names to values used to create the scenario
	 *            instance. Input parameters that are not supplied use their default values.
	 * 
	 * @param property the property of the new instance the listener is added for, or null to add it for all properties.
	 * @param listener a listener to add to the new instance, or null.
	 * 
	 * @return A ScenarioInstance, or null, if an error occurred. 
	 * @throws InvalidInputParameterException if any of the parameters were of an invalid type
	 */
	public IScenarioInstance createInstance(String owner, Map<String, Object> inputFieldValues,
			String property, PropertyChangeListener listener) throws InvalidInputParameterException {
		// Reject re-entrant calls from a callback thread before any channel or waiter is set up
		// (see processingThread).
		if (Thread.currentThread() == processingThread) throw new IllegalCallingThreadException("create");
		initChannels();
		AckResponseSynchroniser responseWaiter;
		if (null == owner) {
			if (LOGGER.debugEnabled())
				LOGGER.debug("ScenarioDefinition.createInstance() "
						+ "- owner param is null, using empty string instead.");
			// The owner is normalised before the user-filter check, so a null owner is compared as
			// "".
			owner = "";
		}
		// When filtering by user, only the configured user or the wildcard "*" may be given as
		// owner. Other owners' instances would arrive on a channel this client does not subscribe
		// to.
		if (scenarioService.configUseUserDataChannel && 
				!(owner.equals(scenarioService.configUserFilter)|| owner.equals("*"))) {
			throw new InvalidInputParameterException("Cannot create for another user when filtering by user");
		}
		if (LOGGER.infoEnabled())
			LOGGER.info("ScenarioDefinition.createInstance()"
					+ " - (id=\"" + scenarioId + "\") called"
					+ " for ScenarioId: " + scenarioId + ", owner: " + owner);

		validateInputParameters(inputFieldValues, false, false);

		Event e = new Event(Constants.EVENTTYPE_CREATE);
		// A null map is replaced only after validation, so every input then takes its default
		// value.
		if(null==inputFieldValues) inputFieldValues = new HashMap<String, Object>(inputNames.size());

		final Long messageId = ScenarioService.getNextMessageId();

		try {
			e.setField("scenarioId", scenarioId);
			e.setField("messageId", messageId);
			e.setField("owner", owner);

			// Values are sent positionally in inputNames order. The index i must stay aligned with
			// inputTypes and inputDefaults, which are built in the same order.
			List<String> inputList = new ArrayList<String>(inputNames.size());
			int i = 0;
			for (Iterator<String> iter = inputNames.iterator(); iter.hasNext(); i++)
			{
				String inputParamName = iter.next();
				ParameterTypeEnum type = inputTypes.get(i);
				if (inputFieldValues.containsKey(inputParamName))
				{
					//Input param was supplied
					Object inputParamValue = inputFieldValues.get(inputParamName);
					inputList.add(valueToEplString(inputParamValue, type));
				}
				else
				{
					//Input param was not supplied, use the default value
					if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.createInstance() "
							+ "- (id=\""+scenarioId+"\") No value supplied for input param, using default value. Param name: " + inputParamName);

					Object defaultValue = inputDefaults.get(i);
					//convert to Event Service compatible representation
					inputList.add(valueToEplString(defaultValue, type));
				}
			}

			e.setField("inputFieldValues", inputList);
		} catch (Exception ex) {
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance() "
					+ "- Error creating Create event: ", ex);
			return null;
		}

		// The waiter must be registered before the request is sent, because the Created event can
		// arrive on another thread before requestResponse returns.
		responseWaiter = new AckResponseSynchroniser(messageId, property, listener);
		this.responseWaiters.put(messageId, responseWaiter);

		IResponseWrapper response = null;

		try {
			try {
				response = controlEventServiceChannel
					.requestResponse(e, Constants.EVENTTYPE_ACKNOWLEDGE);
			} catch (Exception ex) {
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance()"
						+ " - (id=\"" + scenarioId + "\") Error during "
								+ "request-response for Create event. Detail: ", ex);
				return null;
			}
			if (response == null) {
				LOGGER.error("ScenarioDefinition.createInstance()"
						+ " - (id=\"" + scenarioId + "\") "
						+ "Event Service may have been shutdown already.");
				return null;
			}

			final Event acknowledgementEvent = response.getEvent();
			boolean success;

			//try to get the success value from the event
			try {
				success = (Boolean) acknowledgementEvent.getField("success");
			} catch (Exception ex) {
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance()"
						+ " - Could not get success parameter from acknowledge event: ", ex);
				return null;
			}

			if (success) {			    
				LOGGER.debug("ScenarioDefinition.createInstance() - Processing Acknowledge with success=true...");

				//try to get the scenario id from the event
				final Long instanceId;
				try {
					instanceId = (Long) acknowledgementEvent.getField("scenarioInstanceId");
				} catch (Exception ex) {
					LOGGER.errorWithDebugStackTrace("ScenarioDefinition.createInstance()"
							+ " - Could not get scenario id from acknowledge event: ", ex);
					return null;
				}

				responseWaiter.gotAck(success);

				// The wrapper is released before blocking, and response is nulled so the finally
				// block does not release it a second time.
				if (null != response) { response.releaseLock(); response = null; }
				// Waits for the Created event. On timeout the instance may not be in the map yet,
				// and null is returned even though the correlator reported success.
				boolean finished = responseWaiter.waitForCompletion();
				if (!finished) LOGGER.warn("ScenarioDefinition.createInstance()"
						+ " - (id=\"" + scenarioId + "\") Timed out waiting for scenario creation");
				// Looks up by the id from the Acknowledge. This is non-null only if the Created
				// event was processed, either within the wait or earlier.
				return instances.get(instanceId);
			} else {
				LOGGER.warn("ScenarioDefinition.createInstance()"
						+ " - (id=\"" + scenarioId + "\") "
								+ "Failed to create new instance (NACK)");
				responseWaiter.gotAck(false);
				return null;
			}
		} finally {
			if (null != response) response.releaseLock();
			if (!responseWaiter.finished()) responseWaiter.failed();
		}
	}

	protected boolean editInstance(ScenarioInstance instance, Map<String, Object> parameters) throws InvalidInputParameterException {
		if (Thread.currentThread() == processingThread) throw new IllegalCallingThreadException("edit");
		AckResponseSynchroniser responseWaiter;
		if (LOGGER.infoEnabled()) 
			LOGGER.info("ScenarioDefinition.editInstance() - called"
					+ " for ScenarioId: " + scenarioId + ", owner: " 
					+ instance.getOwner()+ ", instanceId: " + instance.getId());
		// The true flag tells the validator this is an edit, where a partial parameter map is
		// expected.
		validateInputParameters(parameters, false, true);
		
		Event e = new Event(Constants.EVENTTYPE_EDIT);
		final Long messageId = ScenarioService.getNextMessageId();
		try {
			e.setField("scenarioId", scenarioId);
			e.setField("messageId", messageId);
			e.setField("scenarioInstanceId", instance.getId());
			// An edit always sends the complete input list. Parameters not supplied keep the
			// instance's current value, so the correlator sees an unchanged value rather than a
			// missing one.
			List<String> editList = new ArrayList<String>();
			int i = 0;
			for (Iterator<String> iter = inputNames.iterator(); iter.hasNext(); i++)
			{
				String name = iter.next();

				ParameterTypeEnum inputType = inputTypes.get(i);
				if (parameters.containsKey(name))
					//Use new value
					editList.add(valueToEplString(parameters.get(name), inputType));
				else
					//Use old value
					editList.add(valueToEplString(instance.getValue(name), inputType));
			}
			e.setField("inputFieldValues", editList);
		} catch (Exception ee) {
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.editInstance()"
					+ " - Error creating Edit event: ", ee);
			return false;
		}

		IResponseWrapper response = null;
		// Registered before sending for the same reason as in createInstance: the Edited event may
		// arrive first.
		responseWaiter = new AckResponseSynchroniser(messageId);
		this.responseWaiters.put(messageId, responseWaiter);

		try {
			try {
				response = controlEventServiceChannel.requestResponse(e,
						Constants.EVENTTYPE_ACKNOWLEDGE);
			} catch (Exception ee) {
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.editInstance()"
						+ " - (id=\"" + scenarioId + "\") Error sending Edit event: ", ee);
				return false;
			}
			if (response == null) {
				LOGGER.error("ScenarioDefinition.editInstance()"
						+ " - (id=\"" + scenarioId + "\") "
						+ "Event Service may have been shutdown already.");
				return false;
			}

			final Event acknowledgementEvent = response.getEvent();
			boolean success;

			//try to get the success value from the event
			try {
				success = (Boolean) acknowledgementEvent
				.getField("success");
			} catch (Exception ee) {
				LOGGER.errorWithDebugStackTrace("ScenarioDefinition.editInstance()"
						+ " - Could not get success parameter from acknowledge event: ", ee);
				return false;
			}

			responseWaiter.gotAck(success);

			//Got ACK, clean-up while waiting to finish
			if (null != response) { response.releaseLock(); response = null; }
			boolean finished = responseWaiter.waitForCompletion();
			if (!finished) LOGGER.warn("ScenarioDefinition.editInstance()"
					+ " - (id=\"" + scenarioId + "\") Timed out waiting for scenario edit");
			// An edit counts as done only if it was acknowledged positively and the Edited event
			// arrived before the timeout.
			return (success && finished);
		} finally {
			if (null != response) response.releaseLock();
			if (!responseWaiter.finished()) responseWaiter.failed();
		}
	}

	private void validateInputParameters(Map<String, Object> parameters, boolean stopAtFirstError, boolean edit) throws InvalidInputParameterException {
		if (null == validator) validator = new InputParamValidator(this);
		validator.validateParameters(parameters, stopAtFirstError, edit);
	}

	protected boolean deleteInstance(ScenarioInstance instance) {
		AckResponseSynchroniser responseWaiter;
		if (LOGGER.infoEnabled()) 
			LOGGER.info("ScenarioDefinition.deleteInstance() - called"
					+ " for ScenarioId: " + scenarioId + ", owner: " 
					+ instance.getOwner() + ", instanceId: " + instance.getId());

		Event e = new Event(Constants.EVENTTYPE_DELETE);
		// This check comes after the event is constructed, but before any messageId is allocated
		// or waiter registered.
		if (Thread.currentThread() == processingThread) throw new IllegalCallingThreadException("delete");

		final Long messageId = ScenarioService.getNextMessageId();

		try {
			e.setField("scenarioId", scenarioId);
			e.setField("messageId", messageId);
			e.setField("scenarioInstanceId", instance.getId());
		} catch (Exception ee) {
			LOGGER.error("ScenarioDefinition.deleteInstance() - Error creating Delete event");
			LOGGER.debug("ScenarioDefinition.deleteInstance()", ee);
			return false;
		}

		IResponseWrapper response = null;
		responseWaiter = new AckResponseSynchroniser(messageId);
		this.responseWaiters.put(messageId, responseWaiter);

		try {
			try {
				response = controlEventServiceChannel.requestResponse(e,
						Constants.EVENTTYPE_ACKNOWLEDGE);
			} catch (Exception ee) {
				LOGGER.error("ScenarioDefinition.deleteInstance()"
						+ " - (id=\"" + scenarioId + "\") Error sending Delete event");
				LOGGER.debug("ScenarioDefinition.deleteInstance()", ee);
				return false;
			}
			if (response == null) {
				LOGGER.error("ScenarioDefinition.deleteInstance()"
						+ " - (id=\"" + scenarioId + "\") "
						+ "Event Service may have been shutdown already.");
				return false;
			}

			final Event acknowledgementEvent = response.getEvent();
			boolean success;

			//try to get the success value from the event
			try {
				success = (Boolean) acknowledgementEvent.getField("success");
			} catch (Exception ee) {
				LOGGER.error("ScenarioDefinition.deleteInstance()"
						+ " - (id=\"" + scenarioId + "\") Could not get success parameter from acknowledge event");
				LOGGER.debug("ScenarioDefinition.deleteInstance()", ee);
				return false;
			}

			responseWaiter.gotAck(success);

			//Got ACK, clean-up while waiting to finish
			if (null != response) { response.releaseLock(); response= null; }
			boolean finished = responseWaiter.waitForCompletion();
			if (!finished) LOGGER.warn("ScenarioDefinition.deleteInstance()"
					+ " - (id=\"" + scenarioId + "\") Timed out waiting for scenario delete");
			return (success && finished);
		} finally {
			if (null != response) response.releaseLock();
			if (!responseWaiter.finished()) responseWaiter.failed();
		}
	}

	private void handle_instanceDied(Event e) {
		processingThread = Thread.currentThread();
		final Long id = (Long) ScenarioService.getField("scenarioInstanceId", e, Long.class);
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceDied() "
				+ "- called with instanceId = " + id);

		ScenarioInstance instance = instances.get(id);

		if (instance == null) {
			// While discovery is still running, events for instances not yet discovered are
			// expected and silently ignored. After discovery completes they are reported.
			if (isDiscoveryComplete())
				LOGGER.error("ScenarioDefinition.handle_instanceDied() "
						+ "- (id=\""+scenarioId+"\") Got InstanceDied event for unknown Scenario instance with id=" + id);
		} else {
			LOGGER.info("ScenarioDefinition.handle_instanceDied() - Got instance Died for instance " + instance);

			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceDied",
					null,
					instance);

		}
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceDied() - done.");
	}

	private void handle_instanceStateChange(Event e) {
		processingThread = Thread.currentThread();
		final Long id = (Long) ScenarioService.getField("scenarioInstanceId", e, Long.class);
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceStateChange() "
				+ "called with instanceId = " + id);

		ScenarioInstance instance = instances.get(id);

		if (instance == null) {
			if (isDiscoveryComplete())
				LOGGER.error("ScenarioDefinition.handle_instanceStateChange() - (id=\""+scenarioId+"\") "
						+ "Got StateChange event for unknown Scenario instance with id=" + id);
		} else {
			String curState = (String) e.getField("state");
			instance.state = InstanceStateEnum.fromString(curState);
			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceStateChanged",
					null,
					instance);
		}
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceStateChange() - done.");
	}

	private void handle_instanceCreated(Event e) {
		processingThread = Thread.currentThread();
		AckResponseSynchroniser responseWaiter = null;
		try {


			if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceCreated() - Event: " + e);
			final Long id = (Long) ScenarioService.getField("scenarioInstanceId", e, Long.class);

			//look up waiters
			final Long messageId = (Long) ScenarioService.getField("messageId", e, Long.class);
			responseWaiter = responseWaiters.get(messageId);


			ScenarioInstance instance = null;
			boolean instance_added = false;

			// The check and the insert happen under one lock, so a Created event and a discovery
			// Instance event for the same id add the instance only once. The second event reuses
			// the existing object.
			synchronized (instances) {
				if (!instances.containsKey(id)) {
					final String owner = (String) ScenarioService.getField("owner", e, String.class);
					Map<String, Object> values = new HashMap<String, Object>();

					try {
						collectInputFieldValues(e, values);
					} catch (ParserRuntimeException pre) {
						LOGGER.errorWithDebugStackTrace("ScenarioDefinition.handle_instanceCreated() "
								+ "- (id=\"" + scenarioId + "\") Unable to process the Created event input values. "
								+ "Detail: ",
								pre);
						// Returning here still runs the finally block, so a waiting create request
						// is released rather than left to time out.
						return;
					}

					try {
						collectOutputFieldValues(e, values);
					} catch (ParserRuntimeException pre) {
						LOGGER.errorWithDebugStackTrace("ScenarioDefinition.handle_instanceCreated() "
								+ "- (id=\"" + scenarioId + "\") Unable to process the Created event output values. "
								+ "Detail: ",
								pre);
						return;
					}

					final String stateString = (String) ScenarioService.getField("state", e, String.class);
					InstanceStateEnum stateEnum = null;
					try {
						stateEnum = InstanceStateEnum.fromString(stateString);
					} catch (IllegalArgumentException iae) {
						LOGGER.error("ScenarioDefinition.handle_instanceCreated() - "
								+ "Instance event has unrecognised value for state field: " + stateString);
						LOGGER.debug("ScenarioDefinition.handle_instanceCreated()", iae);
						return;
					}

					// Event time is in seconds and is stored in milliseconds; for example, 12.5
					// becomes 12500.
					instance = new ScenarioInstance(this, id, owner, stateEnum, values, (long)(e.getTime() * 1000.0));
					instances.put(id, instance);
					instance_added = true;
				} else {
					instance = instances.get(id);
				}
			}

			// InstanceAdded is fired outside the instances lock, so listeners that query this
			// definition cannot deadlock against the map.
			if (instance_added) {
				//Post the new instance
				propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceAdded",
						null, /*old value*/
						instance);
			}

			/*post the scenario instance property listener for this create request if required*/
			if (null != responseWaiter && responseWaiter.getPropertyListener() != null) {
				LOGGER.debug("ScenarioDefinition.handle_instanceCreated() - Adding property listener to instance");
				// A non-null property limits the listener to that one property; otherwise it
				// receives every property change.
				if (responseWaiter.getProperty() != null) instance.addListener(responseWaiter.getProperty(), responseWaiter.getPropertyListener()); //if the creator specified the property on the instance they want to listen to
				else instance.addListener(responseWaiter.getPropertyListener());
			}

		} finally {
			// Hands the event to the waiting create request, then blocks this handler until the
			// requester has its Acknowledge. The instance is therefore in the map, and its
			// listener added, by the time createInstance returns it.
			if (null != responseWaiter) { //a create request is waiting for this event
				responseWaiter.gotResponse();
				responseWaiter.waitForCompletion();
			}
		}

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceCreated() - done.");
	}

	private void handle_instanceEdited(Event e) {
		processingThread = Thread.currentThread();
		try {
			final Long id = (Long) ScenarioService.getField("scenarioInstanceId", e, Long.class);
			if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceEdited() - called with instanceId = " + id);

			ScenarioInstance instance = instances.get(id);

			if (instance == null) {
				if (isDiscoveryComplete())
					LOGGER.error("ScenarioDefinition.handle_instanceEdited() - (id=\""+scenarioId+"\") Got Edited event for unknown Scenario instance with id=" + id);
			} else {
				Map<String, Object> values = new HashMap<String, Object>();

				try {
					collectInputFieldValues(e, values);
				} catch (ParserRuntimeException pre) {
					LOGGER.errorWithDebugStackTrace("ScenarioDefinition.handle_instanceEdited() "
							+ "- (id=\"" + scenarioId + "\") Unable to process the Edited event input values. "
							+ "Detail: ",
							pre);
					return;
				}
				//Edits can only provide new input values, so update with previous outputs
				instance.applyUpdates(values, (long)(e.getTime() * 1000.0));
				propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceEdited",
						null,
						instance);
			}
		} finally {
			// The waiter is looked up in finally so the requester is released even when parsing
			// the event failed or the instance was unknown.
			final Long messageId = (Long) ScenarioService.getField("messageId", e, Long.class);
			AckResponseSynchroniser responseWaiter = responseWaiters.get(messageId);
			if (null != responseWaiter) {
				responseWaiter.gotResponse();
				responseWaiter.waitForCompletion();
			}
		}
	}

	private void handle_instanceDeleted(Event e) {
		processingThread = Thread.currentThread();
		try {
			final Long id = (Long) ScenarioService.getField("scenarioInstanceId", e, Long.class);
			if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceDeleted() - called with instanceId = " + id);

			// Don't fire any property changing events in this synchronized block
			// to prevent any chance of deadlocking. 
			ScenarioInstance instance = null;
			// The instance is removed under the lock, but destroyed and announced outside it, so
			// listeners cannot deadlock with other users of the map.
			synchronized (instances) {
				instance = instances.get(id);
				if(instance != null) {
					instances.remove(id);
				}
			}

			if (instance == null) {
				if (isDiscoveryComplete())
					LOGGER.error("ScenarioDefinition.handle_instanceDeleted() - (id=\""+scenarioId+"\") Got Deleted event for unknown Scenario instance with id=" + id);
			} else {
				instance.destroy();
				propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceRemoved",
						null,
						instance);
			}
		} finally {
			final Long messageId = (Long) ScenarioService.getField("messageId", e, Long.class);
			AckResponseSynchroniser responseWaiter = responseWaiters.get(messageId);
			if (null != responseWaiter) {
				responseWaiter.gotResponse();
				responseWaiter.waitForCompletion();
			}
		}
	}

	/**
	 * Processes the Scenario.Update event. The "outputFieldValues" parameter
	 * of the event must match this particular Scenario's definition in terms of
	 * getOutputParameterNames() parameters and contents in the right order.
	 * 
	 * @param e
	 *            The Event
	 */
	private void handle_instanceUpdated(Event e)
	{
		final Object id;
		processingThread = Thread.currentThread();
		try {
			id = e.getField("scenarioInstanceId");

			if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.handle_instanceUpdated()"
					+ " - (id=\""+scenarioId+"\") " + "called with instanceId = " + id);
		} catch (ParserRuntimeException pre) {
			LOGGER.error("ScenarioDefinition.handle_instanceUpdated()"
					+ " - (id=\"" + scenarioId + "\") Update event has unknown parameter: "
					+ "scenarioInstanceId");
			LOGGER.debug("ScenarioDefinition.handle_instanceUpdated()", pre);
			return;
		}

		ScenarioInstance instance = instances.get(id);

		if (instance == null)
		{
			// Unlike the other handlers, an update for an unknown instance is logged at info level
			// and only when info is enabled.
			if (LOGGER.infoEnabled() && isDiscoveryComplete())
			{
				LOGGER.info("ScenarioDefinition.handle_instanceUpdated() - Got Update for unknown Scenario instance with id="
						+ id);
				LOGGER.info("ScenarioDefinition.handle_instanceUpdated() - event = " + e.getText());
			}
		}
		else
		{
			// Fill a map with new values
			Map<String, Object> updates = new HashMap<String, Object>();
			try {
				collectOutputFieldValues(e, updates);
			} catch (ParserRuntimeException pre) {
				LOGGER.error("ScenarioDefinition.handle_instanceUpdated() - (id=\"" + scenarioId + "\") "
						+ "Unable to process the Update event output values. "
						+ "Detail: " + pre.getMessage());
				return;
			}
			// Update events carry their own timeStamp field, in seconds, which is converted to
			// milliseconds as in the other handlers.
			Double timestamp = (Double)ScenarioService.getField("timeStamp", e, Double.class);

			// Only output values are applied; input values are left as they were.
			instance.applyUpdates(updates, (long)(timestamp * 1000.0));

			propertyChangeSupport.firePropertyChange("com.raldemex.services.scenario.IScenarioDefinition.InstanceUpdated",
					null,
					instance);
		}
    }

	private void collectInputFieldValues(Event srcEvent, Map<String, Object> targetMap) throws ParserRuntimeException {
		String name = null;
		Object value = null;

		List<String> inputValues = null;
		try {
			// The cast is unchecked; the event's inputFieldValues field is expected to be a
			// sequence of strings.
			inputValues = (List<String>) srcEvent.getField("inputFieldValues");
		} catch (ParserRuntimeException pre) {
			// name is still null at this point, so the message reports it as null.
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.collectInputFieldValues() "
					+ "- Unknown field: " + name + ": ", pre);
			throw pre; //propagate exception
		}
		// Names, types and values are walked in step and stop at the shortest. Extra values are
		// ignored, and missing values leave their names out of the map rather than defaulted.
		Iterator<String> valuesIter = inputValues.iterator(); // since the names are held in a set, we have to iterate rather than index
		Iterator<String> namesIter = inputNames.iterator();
		Iterator<ParameterTypeEnum>  typesIter = inputTypes.iterator();
		while (namesIter.hasNext() && valuesIter.hasNext() && typesIter.hasNext()) {
			name = namesIter.next();
			value = eplStringToValue(valuesIter.next(), typesIter.next());
			targetMap.put(name, value);
		}
	}

	private void collectOutputFieldValues(Event srcEvent, Map<String, Object> targetMap) throws ParserRuntimeException {
		String name = null;
		Object value = null;

		List<String> outputValues = null; 
		try {
			outputValues = (List<String>) srcEvent.getField("outputFieldValues");
		} catch (ParserRuntimeException pre) {
			LOGGER.errorWithDebugStackTrace("ScenarioDefinition.collectOutputFieldValues() "
					+ "- Unknown field: " + name + ": ", pre);
			throw pre; //propagate exception
		}
		// Same zipped walk as collectInputFieldValues, over the output names and types.
		Iterator<String> valuesIter = outputValues.iterator(); // since the names are held in a set, we have to iterate rather than index
		Iterator<String> namesIter = outputNames.iterator();
		Iterator<ParameterTypeEnum>  typesIter = outputTypes.iterator();
		while (namesIter.hasNext() && valuesIter.hasNext() && typesIter.hasNext()) {
			name = namesIter.next();
			value = eplStringToValue(valuesIter.next(), typesIter.next());
			targetMap.put(name, value);
		}
	}

	/**
	 *  Registers the event types used by the control channel
	 */
	private void defineControlEventTypes()
	{
		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.defineEventTypes() - called");

		//register all event types that are specialised for this Scenario Definition here
		eventTypeReadyAck = new EventType(Constants.makeSpecificEventTypeName(this, "ReadyAck"), Constants.FIELDS_READY_ACK);

		final Field[] fields_Installed = {
				new Field("installationTime", FloatFieldType.TYPE),
				new Field("apiHash", StringFieldType.TYPE)
		};

		eventTypeInstalled = new EventType(Constants.makeSpecificEventTypeName(this,  "Installed"), fields_Installed);

		// WebInit nests the Installed type, so Installed must be built first.
		final Field[] fields_WebInit = {
				new Field("installed", eventTypeInstalled),
				new Field("instances", new SequenceFieldType(Constants.EVENTTYPE_INSTANCE))
		};

		eventTypeWebInit = new EventType(Constants.makeSpecificEventTypeName(this,  "WebInit"), fields_WebInit);

		controlEventServiceChannel.registerEventType(eventTypeReadyAck);
		controlEventServiceChannel.registerEventType(eventTypeInstalled);
		controlEventServiceChannel.registerEventType(eventTypeWebInit);
		controlEventServiceChannel.registerEventType(Constants.EVENTTYPE_ACKNOWLEDGE);

		if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.defineEventTypes() - done.");
	}

	/**
	 * The control channel keeps no soft-referenced inbound events and has no message id field,
	 * whatever the shared channel config says. The config map is copied so these overrides do not
	 * alter it.
	 */
	private void initControlChannel() {
		//Parameters for channel creation
		Map<String, Object> controlChannelProperties = new TreeMap<String, Object>(scenarioService.getChannelConfig());
		controlChannelProperties.put("inboundEventQueueSoftReferencePrefixes", null);
		controlChannelProperties.put("messageIdFieldName", null);

		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initControlChannel() - (id=\""+scenarioId+"\") creating control channel...");
		// For example, a scenarioId of "S" gives the control channel name "S.Control".
		controlChannelName = scenarioId + ".Control";
		final String[] channelNames = new String[1];
		channelNames[0] = controlChannelName;
		this.controlEventServiceChannel = scenarioService.getEventService().addChannel(channelNames,
				controlChannelProperties);

		defineControlEventTypes();
		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initControlChannel() - adding listeners for event types...");
	}
	
	/**
	 * Channels are created lazily and only once; the synchronized flag keeps concurrent first
	 * calls from creating them twice. destroy() clears the flag.
	 */
	private synchronized void initChannels() {
		if (channelsInitialized) return;
		// The control channel comes first because its event types, including Acknowledge, must be
		// registered before any request-response uses it.
		initControlChannel();
		initDataChannel();
		channelsInitialized = true;
	}
	
	/** 
	 * Register for scenario data events (including instance discovery events).
	 */
	private void initDataChannel() {
		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel() "
				+ "- (id=\""+scenarioId+"\") creating data channel...");

		// create and register Data channel
		Map<String, Object> dataChannelProperties = new java.util.TreeMap<String, Object>(scenarioService.getChannelConfig());
		// Unless a strong queue is configured, only Update events are queued by soft reference and
		// may be dropped under memory pressure. Created, Edited and the other events are always
		// kept.
		if (scenarioService.configStrongDataInboundEventQueue) {
			dataChannelProperties.put("inboundEventQueueSoftReferencePrefixes", null);
		} else {
			Set<String> prefixes = new HashSet<String>(1);
			prefixes.add("com.raldemex.scenario.Update");

			dataChannelProperties.put("inboundEventQueueSoftReferencePrefixes", prefixes);
		}

		String dataAndDiscoveryChannelName = null;
		List<String> dataAndDiscoveryChannelList = new ArrayList<String>();
		if (scenarioService.configUseRawDataChannel) {
			dataAndDiscoveryChannelName = scenarioId + ".Data.Raw";
		} else {
			dataAndDiscoveryChannelName = scenarioId + ".Data"; 
		}
		// With user filtering, two channels are subscribed: the user's own and the "*" wildcard.
		// For scenarioId "S" and user "u" without raw data, this gives "S.Data:u" and "S.Data:*".
		if (scenarioService.configUseUserDataChannel) {
			dataAndDiscoveryChannelList.add(dataAndDiscoveryChannelName + ":" + scenarioService.configUserFilter);
			dataAndDiscoveryChannelList.add(dataAndDiscoveryChannelName + ":" + "*");
		} else {
			dataAndDiscoveryChannelList.add(dataAndDiscoveryChannelName);
		}
		
		dataChannelProperties.put("messageIdFieldName", null);
		// The private discovery channel is subscribed together with the data channels, so
		// discovery replies reach the same data channel object used by requestInstances.
		requestInstancesPrivateChannelName = ScenarioService.generateNewPrivateChannelName() + "_InstanceDiscovery";
		dataAndDiscoveryChannelList.add(requestInstancesPrivateChannelName);
		
		// The names are stored so destroy() can remove exactly the channels added here.
		dataAndDiscoveryChannelNames = new String[dataAndDiscoveryChannelList.size()];
		dataAndDiscoveryChannelNames = dataAndDiscoveryChannelList.toArray(dataAndDiscoveryChannelNames);
		
		LOGGER.info("ScenarioDefinition.initDataChannel(...) - Data and Instance-discovery channel names: \"" + dataAndDiscoveryChannelList + "\"");
		dataEventServiceChannel = scenarioService.getEventService().addChannel(dataAndDiscoveryChannelNames,
				dataChannelProperties);

		//register data event listeners
		if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel(...) - adding listeners for event types...");
		updateEventListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel()" + "$EventListenerAdapter.handleEvent() "
						+ "- [" + scenarioId + "] received a " + Constants.EVENTTYPE_UPDATE.getName() + ".");
				handle_instanceUpdated(event);
			}
		};
		dataEventServiceChannel.addEventListener(updateEventListener, Constants.EVENTTYPE_UPDATE);

		stateChangeEventListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() - [" + scenarioId + "] received a " + Constants.EVENTTYPE_STATE_CHANGE.getName()  + ".");
				handle_instanceStateChange(event);
			}
		};
		dataEventServiceChannel.addEventListener(stateChangeEventListener, Constants.EVENTTYPE_STATE_CHANGE);

		createdEventListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() - [" + scenarioId + "] received a " + Constants.EVENTTYPE_CREATED.getName() + ".");
				handle_instanceCreated(event);
			}
		};
		dataEventServiceChannel.addEventListener(createdEventListener, Constants.EVENTTYPE_CREATED);

		editedEventListener =new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() - [" + scenarioId + "] received a " + Constants.EVENTTYPE_EDITED.getName() + ".");
				handle_instanceEdited(event);
				if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() - [" + scenarioId + "] received a " + Constants.EVENTTYPE_EDITED.getName() + ". Done.");
			}
		};
		dataEventServiceChannel.addEventListener(editedEventListener, Constants.EVENTTYPE_EDITED);

		deletedEventListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent() - [" + scenarioId + "] received a " +Constants.EVENTTYPE_DELETED.getName() + ".");
				handle_instanceDeleted(event);
			}
		};
		dataEventServiceChannel.addEventListener(deletedEventListener, Constants.EVENTTYPE_DELETED);

		instanceDiedEventListener = new EventListenerAdapter() {
			@Override
			public void handleEvent(Event event) {
				if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition.initDataChannel()$EventListenerAdapter.handleEvent()"
						+ " - [" + scenarioId + "] received a " + Constants.EVENTTYPE_INSTANCE_DIED.getName() + ".");
				handle_instanceDied(event);
			}
		};
		dataEventServiceChannel.addEventListener(instanceDiedEventListener, Constants.EVENTTYPE_INSTANCE_DIED);
	}

	public String getId() { return scenarioId; }

	/**
	 * Returns the user-friendly name for this scenario definition
	 * 
	 * @return the user-friendly name for this scenario definition
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the description for this scenario definition
	 * 
	 * @return the description for this scenario definition
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns a set of input parameter names
	 * 
	 * @return a set of the input parameter names
	 */
	public Set<String> getInputParameterNames() {
		return inputNames;
	}

	/**
	 * Returns a list of input parameter types. The ordering of this list is the
	 * same as the internal ordering of the input parameter names list. This
	 * order is also used during instance creation.
	 * 
	 * @return a list of the input parameter types
	 */
	public List<ParameterTypeEnum> getInputParameterTypes() {
		return inputTypes;
	}

	/**
	 * Returns a list of input parameter constraints. The ordering of this list is the
	 * same as the internal ordering of the input parameter names list. This
	 * order is also used during instance creation.
	 * 
	 * @return a list of the input parameter constraints
	 */
	public List<String> getInputParameterConstraints() {
		return inputConstraints;
	}
	/**
	 * Returns a list of default values (correctly typed) for the input parameters. The ordering of this list is the
	 * same as the internal ordering of the input parameter names list. This
	 * order is also used during instance creation.
	 * 
	 * @return a list of the input parameter defaults
	 */
	public List<Object> getInputParameterDefaults() {
		return inputDefaults;
	}
	/**
	 * Returns a set of output parameter names
	 * 
	 * @return a set of the output parameter names
	 */
	public Set<String> getOutputParameterNames() {
		return outputNames;
	}

	/**
	 * Returns a list of output parameter types. The ordering of this list is the
	 * same as the internal ordering of the output parameter names list. This
	 * order is also used for instance discovery.
	 * 
	 * @return a list of the output parameter types
	 */
	public List<ParameterTypeEnum> getOutputParameterTypes() {
		return outputTypes;
	}

	public boolean isReadOnly() {
		// A missing isReadOnly entry parses as false.
		return Boolean.parseBoolean(getExtraParams().get(IS_READ_ONLY));
	}

	public Map<String, String> getExtraParams() {
		return extraParams;
	}

	public ScenarioType getType()
	{
		return scenarioType;
	}

	/**
	 * Returns the list of instances created for this definition, <b>at the time
	 * this method was called</b>. The
	 * elements in the list are unique at time of return.
	 * 
	 * @return a list of the scenario instances
	 */
	public List<IScenarioInstance> getInstances() {
		synchronized (instances) {
			// This is a snapshot copied under the lock, so later creates and deletes do not change
			// the returned list.
			return Collections.unmodifiableList(new ArrayList<IScenarioInstance>(instances.values()));
		}
	}

	/**
	 * Returns a unique instance for this definition based on the given id.
	 * 
	 * @param id
	 *            the id of the instance to be returned
	 * @return the scenario instance, or null if there is none with that id
	 */
	public IScenarioInstance getInstance(long id) {
		// Keys are Long, so the primitive id is boxed to match them.
		return instances.get(new Long(id));
	}

	/**
	 * Returns a list of the instances created for this definition that were
	 * created by the specified user. Will return an empty list if owner is null. The
	 * elements in the list are unique at the time of return.
	 * 
	 * @param owner
	 *            the user to retrieve the instances for
	 * @return a list of the scenario instances
	 */
	public List<IScenarioInstance> getInstancesForOwner(String owner) {
		if (owner != null) {
			List<IScenarioInstance> owned = new ArrayList<IScenarioInstance>();

			synchronized (instances) {
				Iterator<ScenarioInstance> i = instances.values().iterator();
				while (i.hasNext()) {
					IScenarioInstance instance = i.next();
					// Matching is exact and case-sensitive; the "*" owner is not treated as a
					// wildcard here.
					if (owner.equals(instance.getOwner())) {
						owned.add(instance);
					}
				}
				return Collections.unmodifiableList(owned);
			}
		}

		return Collections.unmodifiableList(new ArrayList<IScenarioInstance>());
	}

	/**
	 * Returns true if param is a scenario input parameter
	 * 
	 * @return true if param is a scenario input parameter
	 */
	public boolean isInputParameter(String param) {
		return inputNames.contains(param);
	}

	/**
	 * Returns true if param is a scenario output parameter
	 * 
	 * @return true if param is a scenario output parameter
	 */
	public boolean isOutputParameter(String param) {
		return outputNames.contains(param);
	}

	/**
	 * Add a new listener to the properties of this scenario definition.
	 * 
	 * @param listener
	 *            The new listener
	 * @throws NullPointerException
	 *                if listener is null
	 * @see IScenarioDefinition
	 */
	public void addListener(PropertyChangeListener listener) {
		// A null listener is rejected explicitly; removeListener ignores null instead.
		if (null != listener) {
			propertyChangeSupport.addPropertyChangeListener(listener);
		} else {
			throw new NullPointerException("ScenarioDefinition.addListener()"
					+ " - The listener parameter must be non-null.");
		}
	}

	public void addListener(String propertyName, PropertyChangeListener listener) {
		if (null != listener && null != propertyName) {
			propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
		} else {
			throw new NullPointerException("ScenarioDefinition.addListener()"
					+ " - All parameters must be non-null.");
		}
	}


	/**
	 * Removes a listener from the properties of the scenario definition
	 * 
	 * @param listener
	 *            The listener to remove.
	 */
	public void removeListener(PropertyChangeListener listener) {
		if (null != listener) {
			propertyChangeSupport.removePropertyChangeListener(listener);
		}
	}


	public void removeListener(String propertyName, PropertyChangeListener listener) {
		if (null != listener && null != propertyName) {
			propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
		}
	}

	/**
	 * Returns the scenario name
	 * 
	 * @return the scenario name
	 */
	public String toString() {
		return displayName;
	}

	/**
	 * Compares scenario definitions by id
	 * 
	 * @return the result of comparing this definition's id with the supplied definition's id
	 */
	public int compareTo(IScenarioDefinition o) {
		// Ordering by id alone makes two definitions with the same id compare equal, whatever
		// their other fields.
		return scenarioId.compareTo(o.getId());
	}

	/**
	 * Accepts Instance events only for this scenarioId and this discovery request's messageId,
	 * because the same channel may carry replies meant for other definitions or clients.
	 */
	class InstanceEventListener extends EventListenerAdapter {

		final Long filterMessageId;

		InstanceEventListener(Long filterMessageId) {
			assert null != filterMessageId : "filterMessageId parameter must be non-null";
			this.filterMessageId = filterMessageId;
		}

		@Override
		public void handleEvent(Event event) {
			if(LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition$InstanceEventListener.handleEvent() - received a " + Constants.EVENTTYPE_INSTANCE.getName() + ".");
			Long messageId = null;

			final String evtScenarioId = (String) ScenarioService.getField("scenarioId", event, String.class);
			if (!scenarioId.equals(evtScenarioId)) {
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioDefinition$InstanceEventListener.handleEvent()"
							+ " - [" + scenarioId + "] " + " - Instance event was for a different ScenarioDefinition.");
				return;
			}

			/* Filter */
			try {
				messageId = (Long) event.getField("messageId");
			} catch (ParserRuntimeException e) {
				LOGGER.warn("ScenarioDefinition$InstanceEventListener.handleEvent()"
						+ " - Failed to read messageId from a " + Constants.EVENTTYPE_INSTANCE.getName() + ".");
				return; /*couldn't process*/
			}

			if (filterMessageId.equals(messageId)) {
				// Discovered instances go through the same path as Created events, so duplicates
				// are merged and InstanceAdded is fired for each.
				handle_instanceCreated(event);
			} else {
				LOGGER.debug("ScenarioDefinition$InstanceEventListener.handleEvent()"
						+ " - Instance event was intended for some other client."
						+ " filterMessageId: " + filterMessageId
						+ ", messageId: " + messageId);
			}
		}
	}

	/**
	 * Ends the discovery started by requestInstances. It stops listening once its own Done event
	 * arrives, then marks discovery COMPLETE.
	 */
	class RequestInstancesDoneEventListener extends EventListenerAdapter {
		IEventServiceChannel requestInstancesEventServiceChannel = null;
		InstanceEventListener instanceEventListener = null;
		Long filterMessageId = null;
		RequestInstancesDoneEventListener (IEventServiceChannel channel, InstanceEventListener instanceListener) {
			assert null != channel : "channel parameter must be non-null";
			assert null != instanceListener : "instanceListener parameter must be non-null";

			requestInstancesEventServiceChannel = channel;
			instanceEventListener = instanceListener;
			filterMessageId = instanceEventListener.filterMessageId;
		}
		@Override
		public void handleEvent(Event event) {
			/* Filter */
			String evtScenarioId = (String) ScenarioService.getField("scenarioId", event, String.class);
			if (!scenarioId.equals(evtScenarioId)) {
				if (LOGGER.debugEnabled())
					LOGGER.debug("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent()"
							+ " - [" + scenarioId + "] "
							+ " - RequestInstancesDone event was for a different ScenarioDefinition.");
				return;
			}

			Long messageId = null;
			try {
				messageId = (Long) event.getField("messageId");
			} catch (ParserRuntimeException e) {
				LOGGER.warn("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent()"
						+ " - Failed to read messageId from a " + Constants.EVENTTYPE_REQUEST_INSTANCES_DONE.getName() + ".");
				return; /*couldn't process*/
			}

			if (filterMessageId.equals(messageId)) {
				if (LOGGER.debugEnabled()) LOGGER.debug("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent() - received a " + Constants.EVENTTYPE_REQUEST_INSTANCES_DONE.getName() + ". Cleaning up listeners...");
				// Both listeners are removed before the status changes, so no further Instance
				// events for this request are processed after COMPLETE.
				requestInstancesEventServiceChannel.removeEventListener(instanceEventListener, Constants.EVENTTYPE_INSTANCE);
				requestInstancesEventServiceChannel.removeEventListener(this, Constants.EVENTTYPE_REQUEST_INSTANCES_DONE);
				setDiscoveryStatus(DiscoveryStatusEnum.COMPLETE);
			} else
			{
				LOGGER.debug("ScenarioDefinition$RequestInstancesDoneEventListener.handleEvent()"
						+ " - RequestInstancesDone event was intended for some other client."
						+ " filterMessageId: " + filterMessageId
						+ ", messageId: " + messageId);
			}
		}
	}

	/**
	 * Pairs the Acknowledge from a create, edit or delete request with the matching Created,
	 * Edited or Deleted event. Both the requesting thread and the event-handling thread wait on
	 * this object, so neither moves on until the exchange is settled or TIMEOUT elapses.
	 */
	class AckResponseSynchroniser {
		boolean gotAck = false; //whether we have received an Acknowledge yet
		boolean success = false; //whether we have received a successful Acknowledge (only valid if gotAck == true)
		boolean gotResponse = false; //whether we have received the resulting Callback yet

		Long messageId;

		/**
		 * Copied from the service configuration when the synchroniser is created, so a later
		 * config change does not affect requests already in flight.
		 */
		public final long TIMEOUT = scenarioService.configAckDataTimeout;

		String property; //The property for the create/edit callback
		PropertyChangeListener listener; //The listener for the create/edit callback

		AckResponseSynchroniser(Long messageId) {
			this.messageId = messageId;
		}

		AckResponseSynchroniser(Long messageId, String property, PropertyChangeListener listener) {
			this.messageId = messageId;
			this.property = property;
			this.listener = listener;
		}
		public String getProperty() {
			return property;
		}

		public PropertyChangeListener getPropertyListener() {
			return listener;
		}

		synchronized void gotAck(boolean success) {
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].gotAck(" + success + ")");
			this.success = success;
			this.gotAck = true;
			checkForNotify();
		}

		synchronized void gotResponse() {
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].gotResponse()");
			this.gotResponse = true;
			checkForNotify();
		}

		/**
		 * Marks the exchange as a negative Acknowledge, which makes finished() true and wakes any
		 * handler thread blocked in waitForCompletion. It also drops the waiter so later events
		 * for this messageId are not paired with it.
		 */
		synchronized void failed() {
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].failed()");
			this.gotAck(false);
			responseWaiters.remove(messageId);
		}

		/**
		 * Wakes only one waiting thread. Each exchange has one requester and at most one handler,
		 * so at most one is waiting when the state becomes finished.
		 */
		private void checkForNotify() {
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].checkForNotify()");
			if (finished()) {
				this.notify();
			}
		}

		/**
		 * Returns whether we have completed waiting
		 * 
		 * @return true if we have got both ACK+RESP, or just ACK if success == false
		 */
		boolean finished() {
			// Finished after a negative Acknowledge alone, or after a positive Acknowledge plus
			// the resulting event. A response without an Acknowledge is never finished, so a
			// handler that gets its event first waits for the ack.
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].finished() = " +
					((gotAck && (!success)) || (gotAck && gotResponse)));
			return ((gotAck && (!success)) || (gotAck && gotResponse));
		}

		/**
		 * Wait for criteria to be met, or until the timeout elapses
		 */
		synchronized boolean waitForCompletion() {
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].waitForCompletion()");
			try {
				// Checking finished() under the monitor before waiting means a notify that has
				// already happened is not lost.
				if (!finished())
					wait(TIMEOUT);
			} catch (InterruptedException ie) {
				LOGGER.info("Interrupted in AckResponseSynchroniser[" + messageId + "]");
			}
			LOGGER.debug("AckResponseSynchroniser[" + messageId + "].waitForCompletion() - wait finished");
			responseWaiters.remove(messageId);
			return finished();
		}
	}


	/** Converts an EPL string to a typed value; returns the type's default value if the string is null/empty or cannot be parsed */
	public static Object eplStringToValue(String epl, ParameterTypeEnum paramType) {
		// Empty or null text gives the type's default value, which for numeric types is not null.
		if (epl == null || epl.isEmpty()) return paramType.getMonitorScriptFieldType().defaultValue(); // watch out: this isn't necessarily the same as null for non-strings
		// Strings and enumerations are returned unparsed, so a value with EPL quoting would keep
		// it.
		if (paramType == ParameterTypeEnum.STRING || paramType == ParameterTypeEnum.ENUMERATION) return epl; // strings are passed through raw
		try {
			return paramType.getMonitorScriptFieldType().parse(epl);
		} catch (ParserRuntimeException nfe) {
			LOGGER.warnWithDebugStackTrace("ScenarioDefinition.eplStringToValue failed to parse '"+epl+"' as a "
					+ paramType.getMonitorScriptFieldType().getName()+" (will return default value instead): ", nfe);
			return paramType.getMonitorScriptFieldType().defaultValue(); // watch out: this isn't necessarily the same as null for non-strings
		}
	}
	/** Converts a value to its EPL string form; strings are passed through unchanged */
	public static String valueToEplString(Object value, ParameterTypeEnum paramType) {
		// Any String is sent unchanged whatever the parameter type, so callers may pass values
		// already in EPL form.
		if (value instanceof String) return (String)value; // strings are passed through raw
		return ((FieldType) paramType.getMonitorScriptFieldType()).format(value);
	}
}
