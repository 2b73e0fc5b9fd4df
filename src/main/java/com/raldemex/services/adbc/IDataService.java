package com.raldemex.services.adbc;

import com.raldemex.event.Event;
import com.raldemex.event.parser.EventType;
import com.raldemex.services.adbc.query.QueryException;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * The ADBC data service: talks through the engine to the database adapter, listing its data
 * sources, databases and named queries, opening databases and running queries.
 */
public interface IDataService {

	/**
	 * The name of the system property, and of the environment variable, giving the time in
	 * milliseconds to wait for the adapter's answer to a request.
	 */
	public static final String PROP_REQUEST_RESPONSE_TIMEOUT_MS = "AP_ADBC_REQUEST_RESPONSE_TIMEOUT_MS";

	/**
	 * Property fired when the connection to the engine goes up (new value true) or down (false).
	 */
	public static final String PROPERTY_CORRELATOR_CONNECTION = "com.raldemex.services.adbc.IDataService.CorrelatorConnection";

	/**
	 * Property fired when the adapter's data sources have arrived (new value true) or the service
	 * is no longer ready (false).
	 */
	public static final String PROPERTY_ADBC_READY = "com.raldemex.services.adbc.IDataService.ADBCReady";

	/**
	 * @return true while connected to the engine
	 */
	public boolean isConnected();

	/**
	 * @return true once the adapter's data sources have arrived
	 */
	public boolean isDataServiceReady();

	/**
	 * @return true once {@link #destroy()} was called
	 */
	public boolean isDestroyed();

	/**
	 * Stops the service; it cannot be used afterwards.
	 */
	public void destroy();

	/**
	 * @return the version of the service
	 */
	public String getVersion();

	/**
	 * @return the configuration the service was created with
	 */
	public Map<String, Object> getConfig();

	/**
	 * @return the event service the data service talks through
	 */
	public IEventService getEventService();

	/**
	 * Receives every property change, including PROPERTY_CORRELATOR_CONNECTION and
	 * PROPERTY_ADBC_READY with Boolean new values. A listener added after the data sources arrived
	 * sees no earlier true event, so check isDataServiceReady() after adding.
	 */
	public void addListener(PropertyChangeListener listener);

	/**
	 * Receives only changes of the named property, e.g. PROPERTY_ADBC_READY to learn when
	 * getDataSources() has something to return.
	 */
	public void addListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Counterpart of addListener(PropertyChangeListener); remove a listener with the same form it
	 * was added with.
	 */
	public void removeListener(PropertyChangeListener listener);

	/**
	 * Counterpart of addListener(String, PropertyChangeListener); pass the same property name used
	 * when adding.
	 */
	public void removeListener(String propertyName, PropertyChangeListener listener);

	/**
	 * @return the data sources the adapter listed
	 */
	public IDataSource[] getDataSources();

	/**
	 * @return the service ids of the data sources, sorted
	 */
	public String[] getServiceIds();

	/**
	 * Lists the databases of a service.
	 */
	public IDatabase[] getDatabases(String serviceId, String databaseLocation, String userName, String password,
			Map<String, String> extraParams) throws ADBCServiceException;

	/**
	 * Lists the databases of a service, with no location, user or password.
	 */
	public IDatabase[] getDatabases(String serviceId, Map<String, String> extraParams) throws ADBCServiceException;

	/**
	 * Lists the named queries of a service.
	 */
	public IADBCNamedQuery[] getNamedQueries(String serviceId, Map<String, String> extraParams) throws ADBCServiceException;

	/**
	 * Opens a database of a service.
	 * 
	 * @return the database id, or -1 if the database could not be opened
	 */
	public long openDatabase(String serviceId, String databaseName, String userName, String password,
			Map<String, String> extraParams) throws ADBCServiceException;

	/**
	 * Sends a time event into the engine.
	 */
	public boolean sendTimeEvent(double seconds);

	/**
	 * Sets the throttle period of scenario updates.
	 */
	public boolean setThrottlePeriod(double period);

	/**
	 * Starts a named query.
	 */
	public boolean startNamedQuery(IQuery query, IADBCNamedQuery adbcNamedQuery, Map<String, String> parameters)
			throws QueryException;

	/**
	 * Sends an event into the engine.
	 * 
	 * @return true if it was sent
	 */
	public boolean sendEvent(Event event);

	/**
	 * Sends a request and waits for its response, the response of the given type with the same
	 * message id.
	 * 
	 * @return the response, or null on failure
	 */
	public Event sendSynchronousEvent(Event requestEvent, Long messageId, IEventServiceChannel channel,
			EventType responseEventType);

	/**
	 * @return the value of the field as the given type, or null if it cannot be read as that type
	 */
	public Object getField(String field, Event event, Class<?> type);
}
