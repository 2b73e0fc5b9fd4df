/*
 * Defines the short names, field names and EventType schemas shared by the internal scenario
 * service code, plus channel name fragments. The static initializer builds each EVENTTYPE_*
 * constant from two things: a Field array of name and type pairs, and a full type name produced by
 * makeCommonEventTypeName, which prefixes COMMON_EVENT_PACKAGE. These types are created once, when
 * the class is initialized, and are only read after that. makeSpecificEventTypeName builds the
 * same kind of dotted name, but prefixes a scenario definition's id instead of the common package.
 */
package com.raldemex.services.scenario.internal;

import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.DictionaryFieldType;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.services.scenario.IScenarioDefinition;

/**
 * Class which defines all the publicly accessible constants used by the
 * other parts of the internal implementation.
 *
 */
class Constants {

	/**
	 * This is a compile-time constant declared above the static block, so it already holds its
	 * value when that block calls makeCommonEventTypeName during class initialization.
	 */
	protected static final String COMMON_EVENT_PACKAGE = "com.raldemex.scenario";

	// pre-defined channel names

	protected static final String CHANNELNAMEPREFIX_COMMON = "com.raldemex.scenario";
	/**
	 * Channel suffixes are kept separate from CHANNELNAMEPREFIX_COMMON, and this class never joins
	 * them. That prefix holds the same text as COMMON_EVENT_PACKAGE but is a separate constant, so
	 * changing one does not change the other.
	 */
	protected static final String CHANNELNAMESUFFIX_CONTROL = ".Control";
	protected static final String CHANNELNAMESUFFIX_DATA = ".Data";
	/**
	 * Built from the data suffix, giving ".Data.Raw", so renaming CHANNELNAMESUFFIX_DATA also
	 * changes this value.
	 */
	protected static final String CHANNELNAMESUFFIX_DATA_RAW = CHANNELNAMESUFFIX_DATA + ".Raw";
	protected static final String CHANNELNAMESUFFIX_USER = ":";
	protected static final String CHANNELNAMESUFFIX_INSTANCEDISCOVERY = "_InstanceDiscovery";


	// common event type names

	static final String EVENTNAME_REQUEST_SCENARIOS = "RequestScenarios";
	/**
	 * These are short names only. Each is passed through makeCommonEventTypeName in the static
	 * block, so "RequestScenariosDone" becomes "com.raldemex.scenario.RequestScenariosDone".
	 */
	static final String EVENTNAME_REQUEST_SCENARIOS_DONE = "RequestScenariosDone";
	static final String EVENTNAME_REQUEST_SCENARIOS_ACK = "RequestScenariosAck";

	static final String EVENTNAME_SCENARIO = "Scenario";

	static final String EVENTNAME_INSTANCE = "Instance";
	static final String EVENTNAME_CREATE = "Create";
	static final String EVENTNAME_CREATED = "Created";
	static final String EVENTNAME_ACKNOWLEDGE = "Acknowledge";
	static final String EVENTNAME_EDIT = "Edit";
	static final String EVENTNAME_EDITED = "Edited";
	static final String EVENTNAME_DELETE = "Delete";
	static final String EVENTNAME_DELETED = "Deleted";
	static final String EVENTNAME_UPDATE = "Update";
	static final String EVENTNAME_INSTANCE_DIED = "InstanceDied";
	static final String EVENTNAME_STATE_CHANGE = "StateChange";

	/**
	 * The long names are split across two lines only for width; the value is a single plain
	 * string.
	 */
	static final String EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL =
		"RequestInstancesOnChannel";
	static final String EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL_BY_USER =
		"RequestInstancesOnChannelByUser";
	static final String EVENTNAME_REQUEST_INSTANCES_DONE =
		"RequestInstancesDone";

	static final String EVENTNAME_SCENARIO_UNLOADED = "ScenarioUnloaded";
	static final String EVENTNAME_SCENARIO_SERVICE_UNLOADED = "ScenarioServiceUnloaded";
	/**
	 * No EVENTTYPE constant is built from this name in this class. Its field list is kept
	 * separately as FIELDS_READY_ACK, which holds a single integer messageId.
	 */
	static final String EVENTNAME_READY_ACK = "ReadyAck";

	/**
	 * Neither of these two names is turned into an EventType in this class.
	 */
	static final String EVENTNAME_INSTALLED = "Installed";
	static final String EVENTNAME_WEBINIT = "WebInit";

	// field names used in various common event types

	static final String FIELDNAME_CHANNEL = "channel";
	/**
	 * These names become the keys of the Field arrays below. A name that is reused across event
	 * types, such as scenarioId, messageId, scenarioInstanceId, owner or state, always keeps the
	 * same field type.
	 */
	static final String FIELDNAME_SCENARIO_ID = "scenarioId";
	static final String FIELDNAME_DISPLAY_NAME = "displayName";
	static final String FIELDNAME_DESCRIPTION = "description";
	static final String FIELDNAME_INPUT_NAMES = "inputNames";
	static final String FIELDNAME_INPUT_TYPES = "inputTypes";
	static final String FIELDNAME_INPUT_CONSTRAINTS = "inputConstraints";
	static final String FIELDNAME_INPUT_DEFAULTS = "inputDefaults";
	static final String FIELDNAME_OUTPUT_NAMES = "outputNames";
	static final String FIELDNAME_OUTPUT_TYPES = "outputTypes";
	static final String FIELDNAME_EXECUTION_MODE = "executionMode";
	static final String FIELDNAME_EXTRA_PARAMS = "extraParams";
	static final String FIELDNAME_SCENARIO_INSTANCE_ID = "scenarioInstanceId";
	static final String FIELDNAME_STATE = "state";
	static final String FIELDNAME_TIMESTAMP = "timeStamp";
	static final String FIELDNAME_OWNER = "owner";
	static final String FIELDNAME_MESSAGE_ID = "messageId";
	static final String FIELDNAME_SUCCESS = "success";
	static final String FIELDNAME_INPUT_FIELD_VALUES = "inputFieldValues";
	static final String FIELDNAME_OUTPUT_FIELD_VALUES = "outputFieldValues";
	/**
	 * The four names from here down appear in none of the Field arrays built in this class.
	 */
	static final String FIELDNAME_INSTALLED = "installed";
	static final String FIELDNAME_INSTANCES = "instances";
	static final String FIELDNAME_INSTALLATION_TIME = "installationTime";
	static final String FIELDNAME_API_HASH = "apiHash";


	// fields of the ReadyAck event

	static final Field[] FIELDS_READY_ACK = new Field[] { new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE), };

	// common types

	static final EventType EVENTTYPE_REQUEST_SCENARIOS;
	/**
	 * These are blank finals, so the compiler requires the static block to assign each one exactly
	 * once. Each then holds one shared EventType for the life of the class.
	 */
	static final EventType EVENTTYPE_REQUEST_SCENARIOS_ACK;
	static final EventType EVENTTYPE_REQUEST_SCENARIOS_DONE;
	static final EventType EVENTTYPE_SCENARIO;
	static final EventType EVENTTYPE_INSTANCE;
	static final EventType EVENTTYPE_CREATE;
	static final EventType EVENTTYPE_CREATED;
	static final EventType EVENTTYPE_ACKNOWLEDGE;
	static final EventType EVENTTYPE_EDIT;
	static final EventType EVENTTYPE_EDITED;
	static final EventType EVENTTYPE_DELETE;
	static final EventType EVENTTYPE_DELETED;
	static final EventType EVENTTYPE_UPDATE;
	static final EventType EVENTTYPE_INSTANCE_DIED;
	static final EventType EVENTTYPE_STATE_CHANGE;
	static final EventType EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL;
	static final EventType EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL_BY_USER;
	static final EventType EVENTTYPE_REQUEST_INSTANCES_DONE;
	static final EventType EVENTTYPE_SCENARIO_UNLOADED;
	static final EventType EVENTTYPE_SCENARIO_SERVICE_UNLOADED;

	static {

		// RequestScenarios

		Field[] requestScenariosEventFields = new Field[] { new Field(FIELDNAME_CHANNEL, StringFieldType.TYPE), };

		// RequestScenarios carries only a channel string.
		EVENTTYPE_REQUEST_SCENARIOS = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_SCENARIOS),
			requestScenariosEventFields);

		// RequestScenariosDone

		Field[] requestScenariosDoneEventFields = new Field[] {};

		// An empty Field array gives a type that carries no data besides its name.
		// RequestScenariosAck and ScenarioServiceUnloaded are built the same way.
		EVENTTYPE_REQUEST_SCENARIOS_DONE = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_SCENARIOS_DONE),
			requestScenariosDoneEventFields);


		// RequestScenariosAck (currently doesn't carry any data)

		Field[] requestScenarioAckEventFields = new Field[] {};

		EVENTTYPE_REQUEST_SCENARIOS_ACK = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_SCENARIOS_ACK),
			requestScenarioAckEventFields);

		// Scenario

		Field[] scenarioEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_DISPLAY_NAME, StringFieldType.TYPE),
				new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
				new Field(FIELDNAME_INPUT_NAMES, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_INPUT_TYPES, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_INPUT_CONSTRAINTS, new SequenceFieldType(	StringFieldType.TYPE)),
				new Field(FIELDNAME_INPUT_DEFAULTS, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_OUTPUT_NAMES, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_OUTPUT_TYPES, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_EXECUTION_MODE, IntegerFieldType.TYPE),
				new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)), };

		// The Scenario type carries three strings (scenarioId, displayName, description) and six
		// string sequences for input names, types, constraints and defaults and output names and
		// types. It also carries an integer execution mode and a string-to-string dictionary of
		// extra parameters.
		EVENTTYPE_SCENARIO = new EventType(makeCommonEventTypeName(EVENTNAME_SCENARIO), scenarioEventFields);

		// Instance

		Field[] instanceEventfields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_OWNER, StringFieldType.TYPE),
				new Field(FIELDNAME_STATE, StringFieldType.TYPE),
				new Field(FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)), };

		// Instance uses the same seven fields, in the same order, as Created below. The two arrays
		// are built separately, so editing one does not change the other.
		EVENTTYPE_INSTANCE = new EventType(makeCommonEventTypeName(EVENTNAME_INSTANCE), instanceEventfields);

		// Create

		Field[] createEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_OWNER, StringFieldType.TYPE),
				new Field(FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)), };

		// Create carries no scenarioInstanceId. Created adds that field, together with state and
		// output values.
		EVENTTYPE_CREATE = new EventType(makeCommonEventTypeName(EVENTNAME_CREATE), createEventFields);

		// Created

		Field[] createdEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_OWNER, StringFieldType.TYPE),
				new Field(FIELDNAME_STATE, StringFieldType.TYPE),
				new Field(FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)), };

		// Apart from its type name, Created is identical in layout to Instance.
		EVENTTYPE_CREATED = new EventType(makeCommonEventTypeName(EVENTNAME_CREATED), createdEventFields);

		// Edit

		Field[] editEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)), };

		// Edit names an existing instance by scenarioInstanceId and supplies new input values.
		// Edited repeats those fields and adds the output values.
		EVENTTYPE_EDIT = new EventType(makeCommonEventTypeName(EVENTNAME_EDIT), editEventFields);

		// Edited

		Field[] editedEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_INPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)),
				new Field(FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)), };

		EVENTTYPE_EDITED = new EventType(makeCommonEventTypeName(EVENTNAME_EDITED), editedEventFields);

		// Delete

		Field[] deleteEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE), };

		// Delete and Deleted have the same three fields: scenarioId, messageId and
		// scenarioInstanceId.
		EVENTTYPE_DELETE = new EventType(makeCommonEventTypeName(EVENTNAME_DELETE), deleteEventFields);

		// Deleted

		Field[] deletedEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE), };

		// As with the other request and reply pairs, messageId is present on both sides.
		EVENTTYPE_DELETED = new EventType(makeCommonEventTypeName(EVENTNAME_DELETED), deletedEventFields);

		// Acknowledge

		Field[] acknowledgeEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_SUCCESS, BooleanFieldType.TYPE),
				new Field(FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)), };

		// Acknowledge adds a boolean success flag and the output values to the scenarioId,
		// messageId and scenarioInstanceId trio.
		EVENTTYPE_ACKNOWLEDGE = new EventType(makeCommonEventTypeName(EVENTNAME_ACKNOWLEDGE), acknowledgeEventFields);

		// Update

		Field[] updateEventFields = new Field[] { new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_TIMESTAMP, FloatFieldType.TYPE),
				new Field(FIELDNAME_OUTPUT_FIELD_VALUES, new SequenceFieldType(StringFieldType.TYPE)), };

		// Update, InstanceDied and StateChange carry no messageId, unlike the request and reply
		// types above. Update's timeStamp is the only float field in this class.
		EVENTTYPE_UPDATE = new EventType(makeCommonEventTypeName(EVENTNAME_UPDATE), updateEventFields);

		// InstanceDied

		Field[] instanceDiedEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE), };

		// InstanceDied carries only the pair that identifies the instance: scenarioId and
		// scenarioInstanceId.
		EVENTTYPE_INSTANCE_DIED = new EventType(makeCommonEventTypeName(EVENTNAME_INSTANCE_DIED), instanceDiedEventFields);

		// StateChange

		Field[] stateChangeEventFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_SCENARIO_INSTANCE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_STATE, StringFieldType.TYPE), };

		// StateChange adds the new state as a string to that same identifying pair.
		EVENTTYPE_STATE_CHANGE = new EventType(makeCommonEventTypeName(EVENTNAME_STATE_CHANGE), stateChangeEventFields);

		// InstancesOnChannel

		Field[] requestInstancesOnChannelFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_CHANNEL, StringFieldType.TYPE), };

		// The ByUser variant below has these same three fields plus an owner string.
		EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL), 
				requestInstancesOnChannelFields);

		// InstancesOnChannelByUser

		Field[] requestInstancesOnChannelByUserFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE),
				new Field(FIELDNAME_CHANNEL, StringFieldType.TYPE),
				new Field(FIELDNAME_OWNER, StringFieldType.TYPE), };

		// Its name comes from EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL_BY_USER and is prefixed the
		// same way as every other common type.
		EVENTTYPE_REQUEST_INSTANCES_ON_CHANNEL_BY_USER = new EventType(makeCommonEventTypeName(
				EVENTNAME_REQUEST_INSTANCES_ON_CHANNEL_BY_USER), requestInstancesOnChannelByUserFields);

		// InstancesDone

		Field[] requestInstancesDoneFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
				new Field(FIELDNAME_MESSAGE_ID, IntegerFieldType.TYPE), };

		// RequestInstancesDone carries only scenarioId and messageId.
		EVENTTYPE_REQUEST_INSTANCES_DONE = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_INSTANCES_DONE),
				requestInstancesDoneFields);

		// ScenarioUnloaded

		Field[] scenarioUnloadedFields = new Field[] { 
				new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE), };

		// ScenarioUnloaded carries only the scenarioId.
		EVENTTYPE_SCENARIO_UNLOADED = new EventType(makeCommonEventTypeName(EVENTNAME_SCENARIO_UNLOADED),
				scenarioUnloadedFields);

		// ScenarioServiceUnloaded

		Field[] scenarioServiceUnloadedFields = new Field[] { };

		// This is the last assignment in the static block; after it, all twenty EVENTTYPE
		// constants are set.
		EVENTTYPE_SCENARIO_SERVICE_UNLOADED = new EventType(makeCommonEventTypeName(EVENTNAME_SCENARIO_SERVICE_UNLOADED),
				scenarioServiceUnloadedFields);
		
	}


	/*
	 * Utility methods for making combined event type names.
	 */

	static String makeCommonEventTypeName(String eventTypeName) {
		// Java only checks these asserts when run with assertions enabled (-ea). Otherwise a null
		// name is not rejected; string concatenation turns it into the text "null", giving
		// "com.raldemex.scenario.null".
		assert null != eventTypeName : "The \"eventTypeName\" parameter must be non-null";
		// Prefixes the fixed common package, so "Update" becomes "com.raldemex.scenario.Update".
		// Every EVENTTYPE_* constant in this class is named this way, so changing
		// COMMON_EVENT_PACKAGE renames all of them together.
		return COMMON_EVENT_PACKAGE + "." + eventTypeName;
	}

	/**
	 * This joins names the same way as makeCommonEventTypeName, but the prefix is the scenario
	 * definition's id. For example, an id of "demo" with "Update" yields "demo.Update". None of
	 * the EVENTTYPE constants in this class are named this way.
	 */
	static String makeSpecificEventTypeName(IScenarioDefinition scenarioDefinition, String eventTypeName) {
		// When assertions are off, a null scenarioDefinition is not caught here and instead fails
		// with a NullPointerException at the getId() call.
		assert null != scenarioDefinition : "The \"scenarioDefintion\" parameter must be non-null";
		assert null != eventTypeName : "The \"eventTypeName\" parameter must be non-null";
		// The result depends entirely on what getId() returns; no validation or escaping is
		// applied to the id or the event type name.
		return scenarioDefinition.getId() + "." + eventTypeName;
	}

}
