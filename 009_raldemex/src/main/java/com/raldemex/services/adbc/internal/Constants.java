package com.raldemex.services.adbc.internal;

import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.DictionaryFieldType;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.version.Versions;

/**
 * Constants used throughout the ADBC service.
 */
public class Constants implements Versions {

	/**
	 * The ADBC versions and constants.
	 */
	Constants() {}

	/** Makes the common event type names.
	 * @param eventTypeName The type name.
	 * @return type name.
	 */
	static String makeCommonEventTypeName(String eventTypeName) {
		// This method runs during static initialization of Constants, because every EVENTTYPE_
		// field except the throttle-period and time-event types builds its name through it. The
		// assert is checked only when the JVM runs with assertions enabled. If it fails there, the
		// AssertionError surfaces as an ExceptionInInitializerError and Constants becomes unusable
		// for the rest of the run. With assertions disabled, a null name is not rejected. String
		// concatenation turns it into the text "null", giving "com.raldemex.database.null". All
		// current callers pass non-null EVENTNAME_ literals, so the check only guards future
		// callers. An empty name is not rejected either: it yields "com.raldemex.database." with a
		// trailing dot.
		assert null != eventTypeName : "The \"eventTypeName\" parameter must be non-null";

		return COMMON_EVENT_PACKAGE + "." + eventTypeName;
	}

	/** The package name. */
	static public final String COMMON_EVENT_PACKAGE = "com.raldemex.database";
	
	// Channel name suffixes
	
	/** The name of the control channel. */
	static public final String CHANNELNAMESUFFIX_CONTROL = ".Control";

	/** The name of the status channel. */
	static public final String CHANNELNAMESUFFIX_STATUS = ".Status";

	// Channel names
	
	/** The name of the channel for communication with the ADBC service. */
	final static public String CHANNELNAME_ADBC_SERVICE = "com.raldemex.adbc.service";
	
	/** The channel name used when it's not known. */
	
	final static public String CHANNELNAME_UNNAMED = "";
	
	// Event type names
	
	/** EventName for requestOpenDatabase
	*
	*/ 
	final static public String EVENTNAME_OPEN_DATABASE = "OpenDatabase";

	/** EventName for closeDatabase
	*
	*/ 
	final static public String EVENTNAME_CLOSE_DATABASE = "CloseDatabase";

	/** EventName for databaseOperationAck
	*
	*/ 
	final static public String EVENTNAME_DATABASE_OPERATION_ACK = "DatabaseOperationAck";

	/** EventName for requestDatabases
	*
	*/ 
	final static public String EVENTNAME_REQUEST_DATABASES = "RequestDatabases";

	/** EventName for database
	*
	*/ 
	final static public String EVENTNAME_DATABASE = "Database";

	/** EventName for databases
	*
	*/ 
	final static public String EVENTNAME_DATABASES = "Databases";

	/** EventName for got database details
	*
	*/ 
	final static public String EVENTNAME_DATABASE_DETAILS = "DatabaseDetilas";

	/** EventName for requestNamedQueries
	*
	*/ 
	final static public String EVENTNAME_REQUEST_NAMED_QUERIES = "RequestNamedQueries";

	/** EventName for parameterData
	*
	*/ 
	final static public String EVENTNAME_PARAMETER_DATA = "ParameterData";

	/** EventName for namedQuery
	*
	*/ 
	final static public String EVENTNAME_NAMED_QUERY = "NamedQuery";

	/** EventName for namedQueries
	*
	*/ 
	final static public String EVENTNAME_NAMED_QUERIES = "NamedQueries";

	/** EventName for startQuery
	*
	*/ 
	final static public String EVENTNAME_START_QUERY = "StartQuery";

	/** EventName for queryStatus
	*
	*/ 
	final static public String EVENTNAME_QUERY_STATUS = "QueryStatus";

	/** EventName for resultSchema
	*
	*/ 
	final static public String EVENTNAME_RESULT_SCHEMA = "ResultSchema";

	/** EventName for resultEvent
	*
	*/ 
	final static public String EVENTNAME_RESULT_EVENT = "ResultEvent";

	/** EventName for stopQuery
	*
	*/ 
	final static public String EVENTNAME_STOP_QUERY = "StopQuery";
	
	/** EventName for pauseQuery
	*
	*/ 
	final static public String EVENTNAME_PAUSE_QUERY = "PauseQuery";

	/** EventName for getNextBatch
	*
	*/ 
	final static public String EVENTNAME_GET_NEXT_BATCH = "GetNextBatch";

	/** EventName for batchDone
	*
	*/ 
	final static public String EVENTNAME_BATCH_DONE = "BatchDone";

	/** EventName for queryDone
	*
	*/ 
	final static public String EVENTNAME_QUERY_DONE = "QueryDone";

	/** EventName for StopAllQueries
	*
	*/ 
	final static public String EVENTNAME_STOP_ALL_QUERIES = "StopAllQueries";

	/** EventName for StopAllQueriesAck
	*
	*/ 
	final static public String EVENTNAME_STOP_ALL_QUERIES_ACK = "StopAllQueriesAck";

	/** EventName for RequestDataSources
	*
	*/ 
	final static public String EVENTNAME_REQUEST_DATA_SOURCES = "RequestDataSources";

	/** EventName for DataSources
	*
	*/ 
	final static public String EVENTNAME_DATA_SOURCES = "DataSources";

	/** EventName for DataSource
	*
	*/ 
	final static public String EVENTNAME_DATA_SOURCE = "DataSource";
	
	/** EventName for the time event
	*
	*/ 
	final static public String EVENTNAME_TIME_EVENT = "&TIME";
	
	/** EventName for setThrottlePeriod event
	*
	*/ 
	final static public String EVENTNAME_SET_THROTTLE_PERIOD = "com.raldemex.scenario.ConfigureUpdates";
	
	
	// FieldName's

	/** Field name for messageId
	*
	*/ 
	final static public String FIELDNAME_MESASGE_ID = "messageId";

	/** Field name for serviceId
	*
	*/ 
	final static public String FIELDNAME_SERVICE_ID = "serviceId";

	/** Field name for connectionId
	*
	*/ 
	final static public String FIELDNAME_CONNECTION_ID = "connectionId";

	/** Field name for existingDBId
	*
	*/ 
	final static public String FIELDNAME_EXISTING_DB_ID = "existingDBId";

	/** Field name for databaseName
	*
	*/ 
	final static public String FIELDNAME_DATABASE_NAME = "databaseName";

	/** Field name for name
	*
	*/ 
	final static public String FIELDNAME_NAME = "name";

	/** Field name for shortName
	*
	*/ 
	final static public String FIELDNAME_SHORT_NAME = "shortName";

	/** Field name for dbUrl
	*
	*/ 
	final static public String FIELDNAME_DB_URL = "dbUrl";

	/** Field name for userName
	*
	*/ 
	final static public String FIELDNAME_USER_NAME = "userName";

	/** Field name for password
	*
	*/ 
	final static public String FIELDNAME_PASSWORD = "password";

	/** Field name for autoCommit
	*
	*/ 
	final static public String FIELDNAME_AUTO_COMMIT = "autoCommit";

	/** Field name for readOnly
	*
	*/ 
	final static public String FIELDNAME_READ_ONLY = "readOnly";

	/** Field name for parameters
	*
	*/ 
	final static public String FIELDNAME_PARAMETERS = "parameters";

	/** Field name for named query parameters
	*
	*/ 
	final static public String FIELDNAME_NAMED_QUERY_PARAMETERS = "namedQueryparameters";

	/** Field name for extraParams
	*
	*/ 
	final static public String FIELDNAME_EXTRA_PARAMS = "extraParams";

	/** Field name for databaseId
	*
	*/ 
	final static public String FIELDNAME_DATABASE_ID = "databaseId";

	/** Field name for errorMessage
	*
	*/ 
	final static public String FIELDNAME_ERROR_MESSAGE = "errorMessage";

	/** Field name for description
	*
	*/ 
	final static public String FIELDNAME_DESCRIPTION = "description";

	/** Field name for defaultValue
	*
	*/ 
	final static public String FIELDNAME_DEFAULT_VALUE = "defaultValue";

	/** Field name for databases
	*
	*/ 
	final static public String FIELDNAME_DATABASES = "databases";

	/** Field name for earliestEvent
	*
	*/ 
	final static public String FIELDNAME_EARLIEST_EVENT = "earliestEvent";

	/** Field name for latestEvent
	*
	*/ 
	final static public String FIELDNAME_LATEST_EVENT = "latestEvent";

	/** Field name for timezone
	*
	*/ 
	final static public String FIELDNAME_TIMEZONE = "timezone";

	/** Field name for query
	*
	*/ 
	final static public String FIELDNAME_QUERY = "query";

	/** Field name for returnType
	*
	*/ 
	final static public String FIELDNAME_RETURN_TYPE = "returnType";

	/** Field name for eventType
	*
	*/ 
	final static public String FIELDNAME_EVENT_TYPE = "eventType";

	/** Field name for backtest
	*
	*/ 
	final static public String FIELDNAME_BACKTEST = "backtest";

	/** Field name for statusFrequency
	*
	*/
	final static public String FIELDNAME_STATUS_FREQUENCY = "statusFrequency";

	/** Field name for batchSize
	*
	*/ 
	final static public String FIELDNAME_BATCH_SIZE = "batchSize";

	/** Field name for batchSizeIncludesTimeEvents
	*
	*/ 
	final static public String FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS = "batchSizeIncludesTimeEvents";

	/** Field name for backtestSpeed
	*
	*/ 
	final static public String FIELDNAME_BACKTEST_SPEED = "backtestSpeed";

	/** Field name for timeColumn
	*
	*/ 
	final static public String FIELDNAME_TIME_COLUMN = "timeColumn";

	/** Field name for runUntilTime
	*
	*/ 
	final static public String FIELDNAME_RUN_UNTIL_TIME = "runUntilTime";

	/** Field name for preparedQueryId
	*
	*/ 
	final static public String FIELDNAME_PREPARED_QUERY_ID = "preparedQueryId";

	/** Field name for inputParameters
	*
	*/ 
	final static public String FIELDNAME_INPUT_PARAMETERS = "inputParameters";

	/** Field name for eventCount
	*
	*/ 
	final static public String FIELDNAME_EVENT_COUNT = "eventCount";

	/** Field name for lastEventTime
	*
	*/ 
	final static public String FIELDNAME_LAST_EVENT_TIME = "lastEventTime";

	/** Field name for lastEvent
	*
	*/ 
	final static public String FIELDNAME_LAST_EVENT = "lastEvent";

	/** Field name for schemaId
	*
	*/ 
	final static public String FIELDNAME_SCHEMA_ID = "schemaId";

	/** Field name for fieldOrder
	*
	*/ 
	final static public String FIELDNAME_FIELD_ORDER = "fieldOrder";

	/** Field name for fieldTypes
	*
	*/ 
	final static public String FIELDNAME_FIELD_TYPES = "fieldTypes";

	/** Field name for indexFields
	*
	*/ 
	final static public String FIELDNAME_INDEX_FIELDS = "indexFields";

	/** Field name for row
	*
	*/ 
	final static public String FIELDNAME_ROW = "row";

	/** Field name for dataSources
	*
	*/ 
	final static public String FIELDNAME_DATA_SOURCES = "dataSources";

	/** Field name for databaseLocation
	*
	*/ 
	final static public String FIELDNAME_DATABASE_LOCATION = "databaseLocation";

	/** Field name for LoginTimeout
	*
	*/ 
	final static public String FIELDNAME_LOGIN_TIMEOUT = "LoginTimeout";

	/** Field name for namedQuery
	*
	*/ 
	final static public String FIELDNAME_NAMED_QUERY = "namedQuery";

	/** Field name for namedQueries
	*
	*/ 
	final static public String FIELDNAME_NAMED_QUERIES = "namedQueries";

	/** Field name for reason
	*
	*/ 
	final static public String FIELDNAME_REASON = "reason";

	/** Field name for force
	*
	*/ 
	final static public String FIELDNAME_FORCE = "force";
	
	/** Field name for type
	*
	*/ 
	final static public String FIELDNAME_TYPE = "type";
	
	/** Field name for scenarioId
	*
	*/ 
	final static public String FIELDNAME_SCENARIO_ID = "scenarioId";
	
	/** Field name for configuration
	*
	*/ 
	final static public String FIELDNAME_CONFIGURATION = "configuration";
	
	/** Field data for throttle updates
	*
	*/ 
	final static public String FIELDDATA_THROTTLE_PERIOD = "throttlePeriod";
	
	
	/** Field name for seconds
	*
	*/ 
	final static public String FIELDNAME_SECONDS = "seconds";
	
	// Event Type Declarations

	/** Common Event Type for requestOpenDatabase
	*
	*/ 
	static public final EventType EVENTTYPE_OPEN_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_OPEN_DATABASE), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_DATABASE_NAME, StringFieldType.TYPE),
		new Field(FIELDNAME_USER_NAME, StringFieldType.TYPE),
		new Field(FIELDNAME_PASSWORD, StringFieldType.TYPE),
		new Field(FIELDNAME_AUTO_COMMIT, StringFieldType.TYPE),
		new Field(FIELDNAME_READ_ONLY, BooleanFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for closeDatabase
	*
	*/ 
	static public final EventType EVENTTYPE_CLOSE_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_CLOSE_DATABASE), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_FORCE, BooleanFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for databaseOperationAck
	*
	*/ 
	static public final EventType EVENTTYPE_DATABASE_OPERATION_ACK = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASE_OPERATION_ACK), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
		new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE),
	});

	/** Common Event Type for requestDatabases
	*
	*/ 
	static public final EventType EVENTTYPE_REQUEST_DATABASES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_DATABASES), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_DATABASE_LOCATION, StringFieldType.TYPE),
		new Field(FIELDNAME_USER_NAME, StringFieldType.TYPE),
		new Field(FIELDNAME_PASSWORD, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for database
	*
	*/ 
	static public final EventType EVENTTYPE_DATABASE = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASE), new Field[]
	{
		new Field(FIELDNAME_SHORT_NAME, StringFieldType.TYPE),
		new Field(FIELDNAME_DB_URL, StringFieldType.TYPE),
		new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for databases
	*
	*/ 
	static public final EventType EVENTTYPE_DATABASES = new EventType(makeCommonEventTypeName(EVENTNAME_DATABASES), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
		new Field(FIELDNAME_DATABASES, new SequenceFieldType(EVENTTYPE_DATABASE)),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for requestNamedQueries
	*
	*/ 
	static public final EventType EVENTTYPE_REQUEST_NAMED_QUERIES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_NAMED_QUERIES), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for parameterData
	*
	*/ 
	static public final EventType EVENTTYPE_PARAMETER_DATA = new EventType(makeCommonEventTypeName(EVENTNAME_PARAMETER_DATA), new Field[]
	{
		new Field(FIELDNAME_NAME, StringFieldType.TYPE),
		new Field(FIELDNAME_TYPE, StringFieldType.TYPE),
		new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
		new Field(FIELDNAME_DEFAULT_VALUE, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for startQuery
	*
	*/ 
	static public final EventType EVENTTYPE_START_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_START_QUERY), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_DATABASE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_QUERY, StringFieldType.TYPE),
		new Field(FIELDNAME_NAMED_QUERY, BooleanFieldType.TYPE),
		new Field(FIELDNAME_NAMED_QUERY_PARAMETERS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
		new Field(FIELDNAME_RETURN_TYPE, StringFieldType.TYPE),
		new Field(FIELDNAME_EVENT_TYPE, StringFieldType.TYPE),
		new Field(FIELDNAME_BACKTEST, BooleanFieldType.TYPE),
		new Field(FIELDNAME_STATUS_FREQUENCY, FloatFieldType.TYPE),
		new Field(FIELDNAME_BATCH_SIZE, IntegerFieldType.TYPE),
		new Field(FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS, BooleanFieldType.TYPE),
		new Field(FIELDNAME_BACKTEST_SPEED, FloatFieldType.TYPE),
		new Field(FIELDNAME_TIME_COLUMN, StringFieldType.TYPE),
		new Field(FIELDNAME_RUN_UNTIL_TIME, FloatFieldType.TYPE),
		new Field(FIELDNAME_PREPARED_QUERY_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_INPUT_PARAMETERS, new SequenceFieldType(StringFieldType.TYPE)),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for queryStatus
	*
	*/ 
	static public final EventType EVENTTYPE_QUERY_STATUS = new EventType(makeCommonEventTypeName(EVENTNAME_QUERY_STATUS), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE),
		new Field(FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for resultSchema
	*
	*/ 
	static public final EventType EVENTTYPE_RESULT_SCHEMA = new EventType(makeCommonEventTypeName(EVENTNAME_RESULT_SCHEMA), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_SCHEMA_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_FIELD_ORDER, new SequenceFieldType(StringFieldType.TYPE)),
		new Field(FIELDNAME_FIELD_TYPES, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
		new Field(FIELDNAME_INDEX_FIELDS, new SequenceFieldType(StringFieldType.TYPE)),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for resultEvent
	*
	*/ 
	static public final EventType EVENTTYPE_RESULT_EVENT = new EventType(makeCommonEventTypeName(EVENTNAME_RESULT_EVENT), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_SCHEMA_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_ROW, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for stopQuery
	*
	*/ 
	static public final EventType EVENTTYPE_STOP_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_STOP_QUERY), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	
	/** Common Event Type for pauseQuery
	*
	*/ 
	static public final EventType EVENTTYPE_PAUSE_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_PAUSE_QUERY), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for getNextBatch
	*
	*/ 
	static public final EventType EVENTTYPE_GET_NEXT_BATCH = new EventType(makeCommonEventTypeName(EVENTNAME_GET_NEXT_BATCH), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_STATUS_FREQUENCY, FloatFieldType.TYPE),
		new Field(FIELDNAME_BATCH_SIZE, IntegerFieldType.TYPE),
		new Field(FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS, BooleanFieldType.TYPE),
		new Field(FIELDNAME_BACKTEST_SPEED, FloatFieldType.TYPE),
		new Field(FIELDNAME_RUN_UNTIL_TIME, FloatFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for batchDone
	*
	*/ 
	static public final EventType EVENTTYPE_BATCH_DONE = new EventType(makeCommonEventTypeName(EVENTNAME_BATCH_DONE), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_REASON, StringFieldType.TYPE),
		new Field(FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE),
		new Field(FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE),
		new Field(FIELDNAME_LAST_EVENT, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for queryDone
	*
	*/ 
	static public final EventType EVENTTYPE_QUERY_DONE = new EventType(makeCommonEventTypeName(EVENTNAME_QUERY_DONE), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
		new Field(FIELDNAME_EVENT_COUNT, IntegerFieldType.TYPE),
		new Field(FIELDNAME_LAST_EVENT_TIME, FloatFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for StopAllQueries
	*
	*/ 
	static public final EventType EVENTTYPE_STOP_ALL_QUERIES = new EventType(makeCommonEventTypeName(EVENTNAME_STOP_ALL_QUERIES), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for StopAllQueriesAck
	*
	*/ 
	static public final EventType EVENTTYPE_STOP_ALL_QUERIES_ACK = new EventType(makeCommonEventTypeName(EVENTNAME_STOP_ALL_QUERIES_ACK), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for requestDataSources
	*
	*/ 
	static public final EventType EVENTTYPE_REQUEST_DATA_SOURCES = new EventType(makeCommonEventTypeName(EVENTNAME_REQUEST_DATA_SOURCES), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for dataSource
	*
	*/ 
	static public final EventType EVENTTYPE_DATA_SOURCE = new EventType(makeCommonEventTypeName(EVENTNAME_DATA_SOURCE), new Field[]
	{
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_NAME, StringFieldType.TYPE),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for dataSources
	*
	*/ 
	static public final EventType EVENTTYPE_DATA_SOURCES = new EventType(makeCommonEventTypeName(EVENTNAME_DATA_SOURCES), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
		new Field(FIELDNAME_DATA_SOURCES, new SequenceFieldType(EVENTTYPE_DATA_SOURCE)),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for namedQuery
	*
	*/ 
	static public final EventType EVENTTYPE_NAMED_QUERY = new EventType(makeCommonEventTypeName(EVENTNAME_NAMED_QUERY), new Field[]
	{
		new Field(FIELDNAME_NAME, StringFieldType.TYPE),
		new Field(FIELDNAME_DESCRIPTION, StringFieldType.TYPE),
		new Field(FIELDNAME_PARAMETERS, new SequenceFieldType(EVENTTYPE_PARAMETER_DATA)),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for namedQueries
	*
	*/ 
	static public final EventType EVENTTYPE_NAMED_QUERIES = new EventType(makeCommonEventTypeName(EVENTNAME_NAMED_QUERIES), new Field[]
	{
		new Field(FIELDNAME_MESASGE_ID, IntegerFieldType.TYPE),
		new Field(FIELDNAME_SERVICE_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_ERROR_MESSAGE, StringFieldType.TYPE),
		new Field(FIELDNAME_NAMED_QUERIES, new SequenceFieldType(EVENTTYPE_NAMED_QUERY)),
		new Field(FIELDNAME_EXTRA_PARAMS, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for setThrottlePeriod event
	*
	*/ 
	static public final EventType EVENTTYPE_SET_THROTTLING_PERIOD = new EventType(EVENTNAME_SET_THROTTLE_PERIOD, new Field[]
	{
		new Field(FIELDNAME_SCENARIO_ID, StringFieldType.TYPE),
		new Field(FIELDNAME_CONFIGURATION, new DictionaryFieldType(StringFieldType.TYPE, StringFieldType.TYPE)),
	});

	/** Common Event Type for the time event
	*
	*/ 
	static public final EventType EVENTTYPE_TIME_EVENT = new EventType(EVENTNAME_TIME_EVENT, new Field[]
	{
		new Field(FIELDNAME_SECONDS, FloatFieldType.TYPE),
	});


}
