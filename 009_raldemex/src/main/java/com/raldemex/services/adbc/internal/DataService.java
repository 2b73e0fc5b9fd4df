package com.raldemex.services.adbc.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.NamedEventTypeInfo;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;
import com.raldemex.net.beans.GenericComponentManagementBean;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IADBCNamedQuery;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IDataSource;
import com.raldemex.services.adbc.IDatabase;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.OpenDatabase;
import com.raldemex.services.adbc.internal.eventHelper.RequestDatabases;
import com.raldemex.services.adbc.internal.eventHelper.RequestNamedQueries;
import com.raldemex.services.adbc.query.QueryException;
import com.raldemex.services.event.EventServiceFactory;
import com.raldemex.services.event.IEventService;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.util.CompoundException;
import com.raldemex.util.Counter;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A DataService uses an EventService to send and receive events to/from a
 * local Raldemex Correlator. The class creates multiple channels to the Correlator,
 * handles key Raldemex protocol related functionality, formatting Raldemex events
 * and managing the state of the connection.
 */
public class DataService implements IDataService, PropertyChangeListener {
  private static final Logger logger = Logger.getLogger(DataService.class);

  // runtime state
  protected boolean destroyed = true;
  protected Boolean connected = false;

  /**
   * Generator for message ids used for all events sent to this correlator.
   */
  protected static final Counter messageIdGenerator = Counter.getInstance();

  /**
   * Reference to the EventService used to maintain the connection to the
   * Correlator.
   */
  protected IEventService eventService;

  /**
   * The EventServiceChannel used to manage aspects of a connection.
   */
  protected IEventServiceChannel controlChannel;

  /**
   * The EventServiceChannel used to monitor status.
   */
  protected IEventServiceChannel statusChannel;

  /**
   * The EventServiceChannel on the default (unnamed) channel.
   */
  protected IEventServiceChannel unnamedChannel;

  /**
   * The EventServiceChannel on the ADBC service channel.
   */
  protected IEventServiceChannel adbcServiceChannel;

  /**
   * Listener used to wait for database readiness.
   */
  protected IEventListener databaseReadyListener;

  /**
   * Map of configuration items supplied at construction.
   */
  protected Map<String, Object> DataServiceConfig;

  /**
   * The AckResponseSynchronisers currently waiting, keyed by message id.
   */
  private Map<Long, AckResponseSynchroniser> responseWaiters = Collections.synchronizedMap(new HashMap<Long, AckResponseSynchroniser>());

  /**
   * The Raldemex event listener used to handle DataService "unloaded" events.
   */
  protected IEventListener DataServiceUnloadedListener;

  /**
   * Object to manage the listeners added by external components. These
   * listeners will be fired when properties of the Bean change.
   */
  protected PropertyChangeSupport propertyChangeSupport;

  // configuration-related values
  /**
   * The shutdown mode to use to disconnect from the local Correlator.
   * "slowDisconnect: false indicates that an abrupt close of the channel should
   * be performed."slowDisconnect: true" indicates that the slow shutdown
   * handshake should be followed. See Raldemex documentation regarding this
   * handshake.
   */
  protected boolean configSlowDisconnect;


  /**
   * The time to wait for an acknowledgement event after sending an action
   */
  protected long configAckDataTimeout;

  /**
   * The length of time - in milliseconds - to wait for a response when doing a
   * sendRequestResponse() call.
   */
  protected long configRequestResponseTimeout;
  
  /**
   * Keeps retrying to request the data sources until the DataService is ready
   */
  private RetryRequestDataSources retryRequestDataSources;
  
  private Map<String, IDataSource> dataSources = new TreeMap<String, IDataSource>();

  private Map<String, IADBCNamedQuery[]> namedQueriesMap = null;

  private Boolean databaseServiceReady = Boolean.FALSE;
  
  /**
   * Constructs a new DataService object for accessing the specified
   * Correlator.
   * 
   * @param correlator_hostname
   *            The host name or IP address of the Correlator.
   * @param correlator_port
   *            The TCP port used to access the Correlator.
   * @param DataServiceConfig
   *            Standard Raldemex configuration map.
   * @param listener
   *            An optional property change listener.
   */

  public DataService(String correlator_hostname, int correlator_port,
      Map<String, Object> DataServiceConfig, PropertyChangeListener listener) {
    this(EventServiceFactory.createEventService(correlator_hostname,
        correlator_port, "ADBC DataService"), DataServiceConfig, listener);
    
  }

  /**
   * @param engineClient
   * @param DataServiceConfig
   * @param listener
   */
  public DataService(EngineClientInterface engineClient,
      Map<String, Object> DataServiceConfig, PropertyChangeListener listener) {
    this(EventServiceFactory.createEventService(engineClient),
        DataServiceConfig, listener);
  }

  /**
   * An internal version of the constructor which takes an instance of an
   * IEventService.
   * 
   * @param eventService
   *            An IEventService that is used to talk to the target correlator.
   *            This reference must be non-null.
   * @param DataServiceConfig
   *            Standard Raldemex configuration map.
   */

  public DataService(final IEventService eventService,
      final Map<String, Object> DataServiceConfig, PropertyChangeListener listener) {
    if (logger.infoEnabled()) {
      logger.info("DataService.<init>(IEventService) - called.");
    }

    if (null == eventService) {
      String msg = "DataService.<init>(IEventService) - the eventService parameter must be non-null.";

      logger.error(msg);

      throw new NullPointerException(msg);
    }

    this.eventService = eventService;
    // A null configuration is replaced by an empty map, and the result is read-only; initChannels
    // copies it before adding channel settings.
    this.DataServiceConfig = Collections
        .unmodifiableMap((null != DataServiceConfig) ? DataServiceConfig : new TreeMap<String, Object>());
    // Cleared before any listener is registered, so isDestroyed() is false while a reconnection
    // done from within this constructor runs.
    destroyed = false;

    // default request/response timeout, overridable via a system property
    configRequestResponseTimeout = Long.getLong(
        PROP_REQUEST_RESPONSE_TIMEOUT_MS, 5000);
    configAckDataTimeout = configRequestResponseTimeout;

    // configure this implementation according to the supplied configs
    readConfig();

    // now we can create the property change support mechanism
    propertyChangeSupport = new PropertyChangeSupport(this);

    // if someone provided a listener, add it now
    if (null != listener) {
      logger.debug("DataService.<init>(IEventService) - adding listener");

      propertyChangeSupport.addPropertyChangeListener(listener);
    } else {
      logger.debug("DataService.<init>(IEventService) - no listener provided");
    }

    // register for all PROPERTY_BEAN_CONNECTED events
    eventService.getEngineClient().addPropertyChangeListener(
        "beanConnected", this);

    if (eventService.getEngineClient().isBeanConnected()) {
      if (logger.debugEnabled()) {
        logger.debug("DataService.<init>(IEventService) - EventService is already connected. "
            + "Performing same actions as on reconnection...");
      }

      // The engine client fires no change event for a connection that was already open, so the
      // reconnect work is done here directly.
      handleReconnection();
    }

    if (logger.debugEnabled()) {
      logger.debug("DataService.<init>(IEventService) - done.");
    }
  }

  /**
   * Creates all the channels used to send and receive events from the Raldemex
   * EventService associated with this DataService. 
   * 
   * @post All channels have been created and initialized.
   * 
   * @pre THe EventService object has already been created.
   */
  protected void initChannels() {
    if (logger.debugEnabled()) {
      logger.debug("DataService.initChannels() - entered.");
    }

    // make a copy as configuration varies from channel to channel
    Map<String, Object> commonChannelConfig = new TreeMap<String, Object>(
        DataServiceConfig);

    // we don't send soft events to the correlator, so no need to
    // have the channel sort soft events into references
    commonChannelConfig.put("inboundEventQueueSoftReferencePrefixes", null);

    // Cleared so that channels use their default message id field name; readConfig only warns when
    // the configuration sets one.
    commonChannelConfig.put("messageIdFieldName", null);

    // Set before the channels are added below.
    eventService.setDisconnectIfSlow(configSlowDisconnect);

    // create the default (unnamed) channel
    unnamedChannel = eventService.addChannel(new String[] { "" },
        commonChannelConfig);

    // create the adbc service requests channel
    adbcServiceChannel = eventService.addChannel(
        new String[] { "com.raldemex.adbc.service" }, commonChannelConfig);
    
    // Must follow channel creation, since it registers its listener on adbcServiceChannel.
    requestDataSources();

    if (logger.debugEnabled()) {
      logger.debug("DataService.initCommonChannel() - done.");
    }
  }

  private void requestDataSources() {
    // create listener for DataSources lookup request
    IEventListener dataSourcesListener = new EventListenerAdapter() {

      @SuppressWarnings("unchecked")
      @Override
      public void handleEvent(Event event) {
        if (logger.debugEnabled()) {
          logger.debug("dataSourcesListener().handleEvent() - received a "
            + Constants.EVENTTYPE_DATA_SOURCES.getName() + ".");
        }
        
        String errorMessage = (String) getField(
    		"errorMessage", event, String.class);
        // A null errorMessage means the field could not be read, so it is treated as an error;
        // only an empty string counts as success.
        if (errorMessage == null || !"".equals(errorMessage)) {
          logger.error("dataSourcesListener().handleEvent() - Error from RequestDataSources() event: " + errorMessage);
        }
        else {
          synchronized (dataSources) {
            List<Event> dataSourceEvents = (List<Event>) getField(
              "dataSources", event, List.class);
            if (dataSourceEvents != null) {
              String name;
              String serviceId;
              Map<String, String> extraParams;
              IDataSource dSource;
              for (Event e : dataSourceEvents) {
                name = (String) getField("name", e, String.class);
                serviceId = (String) getField( 
                  "serviceId", e, String.class);
                extraParams = (Map<String, String>) getField(
                  "extraParams", e, Map.class);
                dSource = new DataSource(name, serviceId, extraParams);
                // Keyed by serviceId in a TreeMap, so a duplicate serviceId replaces the earlier
                // entry and getServiceIds returns ids in sorted order.
                dataSources.put(serviceId, dSource);
              }
            }
          }
          // Readiness is set even when the dataSources field is missing, leaving an empty map;
          // this also stops the retry loop, which polls isDataServiceReady.
          setDatabaseServiceReady(true);
          // The listener handles one successful DataSources event only; each call to
          // requestDataSources adds a fresh one.
          adbcServiceChannel.removeEventListener(this);
        }
      }

    };

    // listen for the DataSources response, then start requesting it
    adbcServiceChannel.addEventListener(dataSourcesListener, Constants.EVENTTYPE_DATA_SOURCES);
    
    // Ensure we only have one request thread running
    if (retryRequestDataSources != null) {
      retryRequestDataSources.interrupt();
    }
    retryRequestDataSources = new RetryRequestDataSources();
    retryRequestDataSources.startRequest();
  }
  
  private class RetryRequestDataSources implements Runnable {

    private boolean interrupted = false;
    private Thread thread;
    
    public void startRequest() {
      // Each RetryRequestDataSources is started once, so this branch does not run on the current
      // call path.
      if (thread != null) {
        interrupt();
      }
      thread = new Thread(this, this.getClass().getName());
      // Daemon so a retry loop still polling an unready correlator does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
    }
    
    public void interrupt() {
      // A plain flag, not Thread.interrupt(), so a sleeping thread stops only after its current
      // 2000 ms pause ends.
      interrupted = true;
    }
    
    public void run() {
      // Loops every 2 seconds until the data sources arrive or the loop is flagged to stop; a
      // correlator that never answers keeps it running.
      while (!interrupted && !isDataServiceReady()) {
        // Only send RequestDataSources event if the monitor event type is loaded
        logger.debug("RetryRequestDataSources.run() - inspecting engine to check that RequestDataSources event type is loaded before sending it...");
        boolean shouldSendRequestDataSources = false;
        try {
          for (NamedEventTypeInfo eventType : eventService.getEngineClient().getRemoteEngineInfo().getEventTypes()) {
            if (Constants.EVENTTYPE_REQUEST_DATA_SOURCES.getName().equals(eventType.getFullyQualifiedName())) {
              shouldSendRequestDataSources = true;
              break;
            }
          }
        } catch (EngineException e) {
          logger.warn("RetryRequestDataSources.run() - Failed to inspect Correlator before sending RequestDataSources (will send the event anyway): " + e.getMessage());
          logger.debug("RetryRequestDataSources.run() - inspect error: ", e);
          // If the engine cannot be inspected, the request is sent anyway rather than waiting for
          // the type to appear.
          shouldSendRequestDataSources = true;
        }
        
        if (!shouldSendRequestDataSources) {
          logger.warn("RetryRequestDataSources.run() - Not sending initial DataService " +
              Constants.EVENTTYPE_REQUEST_DATA_SOURCES.getName() + " event, because the event type is not loaded yet");
          
        } else {
          if (logger.debugEnabled()) {
            logger.debug("RetryRequestDataSources.run() - sending RequestDataSources event...");
          }
          
          // Opens and closes a separate management connection on every retry to read the
          // correlator's command-line arguments.
          boolean xClockSpecified = isXClockSpecified();
          Event requestDataSourcesEvent = new Event(Constants.EVENTTYPE_REQUEST_DATA_SOURCES);
          // A wall-clock timestamp is used here, not the shared message id generator, so this id
          // is not unique across instances.
          requestDataSourcesEvent.setField("messageId", System.currentTimeMillis());
          if (xClockSpecified) {
            Map<String,String> extraParamMap = new HashMap<String, String>();
            // Tells the monitor the correlator runs on an external clock; otherwise no extraParams
            // field is set.
            extraParamMap.put("xclock", "true");
            requestDataSourcesEvent.setField("extraParams", extraParamMap);
          }
          sendEvent(requestDataSourcesEvent);
        }
        
        // Pause for a short while before doing the next retry
        try {
          Thread.sleep(2000L);
        } catch (InterruptedException e) {  }
      }
    }
  }

  /**
   * This method sets the dynamic configuration values to the values provided in
   * the configuration map.
   */
  protected void readConfig() {
    Object property = null;

    if (logger.debugEnabled()) {
      logger.debug("DataService.readConfig() - entered. Configuration contains "
          + DataServiceConfig.size() + " entries.");

      if (0 < DataServiceConfig.size()) {
        Set<String> keySet = DataServiceConfig.keySet();

        StringBuffer buf = new StringBuffer();

        buf.append("[");

        Iterator<String> keyIter = keySet.iterator();

        while (keyIter.hasNext()) {
          String key = keyIter.next();

          buf.append("\"");
          buf.append(key);
          buf.append("\"");

          if (keyIter.hasNext()) {
            buf.append(", ");
          }
        }

        buf.append("]");

        logger.debug("DataService.readConfig() - Configuration keys: "
            + buf.toString());
      }
    }

    // slowDisconnect
    if (null != (property = DataServiceConfig.get("slowDisconnect"))) {
      // Values that are not Booleans are ignored, leaving slowDisconnect false.
      if (property instanceof Boolean) {
        configSlowDisconnect = ((Boolean) property).booleanValue();
      }
    }

    if (logger.infoEnabled()) {
      logger.info("DataService.readConfig() - configSlowDisconnect: "
          + configSlowDisconnect);
    }

    // messageId field name
    if (null != (property = DataServiceConfig.get("messageIdFieldName"))) {
      if (property instanceof String) {
        logger.warn("DataService.readConfig() - The configMessageIdFieldName has been changed"
            + " - DON'T DO THAT. The DataService requires the default field name for the MessageId."); 
      }
    }
  }

  /**
   * Returns the map of configuraiton items being used by this class.
   * 
   * @return A standard configuration map.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getConfig() {
    return DataServiceConfig;
  }

  /* ************************************************************************
   * Connection management section.
   **************************************************************************/
  /**
   * Connects the DataService to the Correlator immediately.
   * 
   * @throw CompoundException If the EventService associated with the
   *        DataService cannot be connected.
   */
  protected void connectNow() throws CompoundException {
    if (logger.debugEnabled()) {
      logger.debug("DataService.connectNow() - called.");
    }

    eventService.getEngineClient().connectNow();
  }

  /**
   * Returns the IEventService that is DataService talks to the Correlator
   * through.
   * 
   * @return An IEventService reference.
   */
  public IEventService getEventService() {
    return eventService;
  }

  /* ************************************************************************
   * Common DataService functionality section.
   **************************************************************************/

  /**
   * Sends the specified event to the Correlator via the EventService.
   * 
   * @param event
   *            The event to be sent to the Correlator.
   * 
   * @return True if the event was sent, false otherwise.
   */
  public boolean sendEvent(Event event) {
    try {
      if (logger.debugEnabled()) {
        logger.debug("DataService.sendEvent() - called.");
      }

      if (eventService.isDestroyed()) {
        throw new EngineException("EventService is destroyed.  Event : "
            + event.getText() + " not sent");
      }

      eventService.sendEvent(event);

      return true;
    } catch (EngineException ee) {
      logger
          .error("DataService.sendEvent() - Failed to send event to Correlator: "
              + event);

      logger.debug("DataService.sendEvent() - ", ee);

      return false;
    }
  }

  /**
   * Convenience method that gets a specific field from the event and adds a try/catch
   * to return null in case of failure to get the field (but logs the error).
   */
  public Object getField(String field, Event event, Class<?> type) {
    Object value;
    try {
      value = event.getField(field);
    } catch (Exception e) {
      logger.error("DataService.getField() - Could not get field \""
          + field + "\" from event");
      logger.debug("DataService.getField() - ", e);
      return null;
    }
    // A null field value would throw NullPointerException here; only exceptions from
    // event.getField itself are caught above.
    if (type.isAssignableFrom(value.getClass())) {
      return value;
    }
    // special case - return a list as some kind of array
    if (type.isArray() && value instanceof ArrayList<?>) {
      ArrayList<?> list = (ArrayList) value;
      Object array = java.lang.reflect.Array.newInstance(type
          .getComponentType(), list.size());
      try {
        for (int i = 0; i < list.size(); i++) {
          java.lang.reflect.Array.set(array, i, list.get(i));
        }
        return array;
      } catch (Exception e) {
      }
    }

    logger.error("DataService.getField() - Cannot return field value as a "
        + type);

    logger
        .debug("DataService.getField() - Field \"" + field + "\" value \""
            + value + "\" is a " + value.getClass() + " not a " + type);
    return null;

  }

  /**
   * Called when a Bean property change event occurs. If the property change is
   * to do with the connection state to the local correlator, then the class
   * reacts accordingly by performing the equivalent actions of a disconnect
   * followed by a reconnect.
   * 
   * @param evt
   *            A PropertyChangeEvent object describing the Bean property that
   *            changed.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    if ("beanConnected".equals(evt.getPropertyName())) {
      // Assumes the new value is a non-null Boolean; any other value throws here.
      boolean connected = ((Boolean) evt.getNewValue()).booleanValue();

      if (logger.debugEnabled()) {
        logger
            .debug("DataService.propertyChange() - PROPERTY_BEAN_CONNECTED new value: "
                + connected);
      }

      if (connected) {
        handleReconnection();
      } else {
        handleDisconnection();
      }
    }
  }

  /**
   * Called when the "beanConnected" property-change event is sent from the
   * engine client. Cleans up in the case of a disconnection so that
   * there is nothing lingering from the previous connection.
   */
  protected void handleDisconnection() {
    // The engine client is locked before this object, the same order as in destroy and
    // handleReconnection, so these paths cannot deadlock each other.
    synchronized (eventService.getEngineClient()) {
      synchronized (this) {
        if (logger.debugEnabled()) {
          logger.debug("DataService.handleDisconnection() - entered.");
        }

        if (logger.debugEnabled()) {
          logger
              .debug("DataService.handleDisconnection() - removing the common channel...");
        }

        eventService.removeChannel(new String[] { "" });
        eventService.removeChannel(new String[] {"com.raldemex.adbc.service"});
        if (null != retryRequestDataSources) {
          retryRequestDataSources.interrupt();
        }
        // Readiness is cleared so that the next connection's retry loop runs until data sources
        // arrive again.
        setDatabaseServiceReady(false);
        setConnected(false);
      }
    }
  }

  /**
   * Indicates whether this DataService bean is not currently useable.
   * 
   * @return True if this DataService has been destroyed.
   */
  public boolean isDestroyed() {
    return destroyed;
  }

  /**
   * Destroys this instance of the DataService. No other methods may be called
   * on this instance as it will not operate any longer.
   */
  public void destroy() {
    synchronized (eventService.getEngineClient()) {
      synchronized (this) {
        // A second destroy() throws instead of returning quietly.
        if (destroyed) {
          String msg = "This DataService has already been destroyed and cannot be used.";

          logger.warn("DataService.destroy() - " + msg);

          throw new RuntimeException(msg);
        }

        if (logger.infoEnabled()) {
          logger
              .info("DataService.destroy() - destroying this instance...");
        }

        // we're being destroyed - nothing works any more
        destroyed = true;

        if (logger.debugEnabled()) {
          logger
              .debug("DataService.destroy() - removing PROPERTY_BEAN_CONNECTED listener...");
        }

        // we stop listening for connections
        eventService.getEngineClient().removePropertyChangeListener(
            "beanConnected", this);

        // close the channels
        handleDisconnection();

        // get rid of all remaining PropertyChangeListeners
        if (logger.debugEnabled()) {
          logger
              .debug("DataService.destroy() - removing all property change listeners...");
        }

        if (null != propertyChangeSupport) {
          PropertyChangeListener[] listeners = propertyChangeSupport
              .getPropertyChangeListeners();

          for (int l = 0; l < listeners.length; l++) {
            // Listeners registered for a single property come back wrapped in a proxy and must be
            // removed by name.
            if (listeners[l] instanceof PropertyChangeListenerProxy) {
              PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listeners[l];

              propertyChangeSupport.removePropertyChangeListener(proxy
                  .getPropertyName(), proxy);
            } else {
              propertyChangeSupport.removePropertyChangeListener(
                  listeners[l]);
            }
          }
        }

        if (logger.debugEnabled()) {
          logger.debug("DataService.destroy() - done.");
        }
      }
    }
  }

  /**
   * Adds a PropertyChangeListener to the listener list for the named, model-related
   * property. When the value of this property changes, the supplied listener will be
   * called through it's propertyChange() method.
   * 
   * @see java.beans.PropertyChangeListener
   * 
   * @param propertyName
   *            The Bean property name (see the static Bean property values
   *            in the IDataService interface).
   * @param listener
   */
  public void addListener(String propertyName,
      PropertyChangeListener listener) {
    if (null != listener && null != propertyName) {
      propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    } else {
      throw new NullPointerException(
          "DataService.addListener() - All parameters must be non-null.");
    }
  }

  /**
   * Adds a PropertyChangeListener to the listener list. The listener is
   * registered for all properties.
   * 
   * @see java.beans.PropertyChangeListener
   * 
   * @param listener
   */
  public void addListener(PropertyChangeListener listener) {
    if (null != listener) {
      propertyChangeSupport.addPropertyChangeListener(listener);
    } else {
      throw new NullPointerException(
          "DataService.addListener() - The listener parameter must be non-null.");
    }
  }

  /**
   * Removes a PropertyChangeListener to the listener list that was registered
   * for all properties on the Bean.
   * 
   * @see java.beans.PropertyChangeListener
   * 
   * @param listener
   */
  public void removeListener(PropertyChangeListener listener) {
    if (null != listener) {
      propertyChangeSupport.removePropertyChangeListener(listener);
    }
  }

  /**
   * Removes the PropertyChangeListener from the named, model-related property.
   * 
   * @see java.beans.PropertyChangeListener
   * 
   * @param propertyName
   * @param listener
   */
  public void removeListener(String propertyName,
      PropertyChangeListener listener) {
    if (null != listener && null != propertyName) {
      propertyChangeSupport.removePropertyChangeListener(propertyName,
          listener);
    }
  }

  /**
   * Invoked when connnection to the local correlator is established. Resets the
   * state of the DataService's internal data structures then creates the
   * channels used to talk to the correlator.
   */
  private void handleReconnection() {
    synchronized (eventService.getEngineClient()) {
      synchronized (this) {
        if (logger.debugEnabled()) {
          logger.debug("DataService.handleReconnection() - entered");
        }

        // get rid of the current dataSource details, new ones have to be provided after this.
        synchronized (dataSources) {
          // Data sources from the previous connection are discarded; lookups report unknown
          // service ids until the new DataSources event is handled.
          dataSources.clear();
        }

        // get rid of the current Named Query details, new ones have to be provided after this.
        if (namedQueriesMap != null){
          synchronized (namedQueriesMap) {
            namedQueriesMap.clear();
            // Set to null so getNamedQueries builds a new cache for this connection.
            namedQueriesMap = null;
          }
        }
        
        // add all the required channels used to talk to the local correlator
        try {
          initChannels();
        } catch (Exception e) {
          logger
              .error("DataService.handleReconnection() - Error creating common channel "
                  + "via the EventService. Reconnection attempt is terminated. Detail: "
                  + e.getMessage());

          // On failure connected stays false, so requests are refused until a later reconnection
          // succeeds.
          return;
        }
        setConnected(true);
        if (logger.debugEnabled()) {
          logger.debug("DataService.handleReconnection() - done.");
        }
      }
    }
  }

  /**
   * Returns the next value from the shared message id generator.
   * 
   * @return The next message id.
   */
  public static final synchronized Long getNextMessageId() {
    return new Long(messageIdGenerator.getValue());
  }

  /**
   * Returns true once the data sources have been received from the correlator.
   * @return boolean 
   */
  public boolean isDataServiceReady() {
    // Locks on the current Boolean value, and the setter replaces it, so threads can hold
    // different locks; reads and writes are not reliably exclusive.
    synchronized (this.databaseServiceReady) {
      return this.databaseServiceReady;
    }
  }

  public void setDatabaseServiceReady(boolean ready) {
    synchronized (this.databaseServiceReady) {
      this.databaseServiceReady = ready;
      // PropertyChangeSupport sends nothing when old and new values are equal, and here they never
      // are, so listeners are told on every call, even when the state did not change.
      propertyChangeSupport.firePropertyChange(PROPERTY_ADBC_READY, !ready,
          ready);
    }
  }
  
  public boolean isXClockSpecified() {
    if (eventService != null && 
        eventService.getEngineClient() != null &&
        eventService.getEngineClient().isBeanConnected()) {
      
      boolean xClockSpecified = false;
      GenericComponentManagementBean bean = new GenericComponentManagementBean();
      try {
        bean.setHost(eventService.getEngineClient().getHost());
        bean.setPort(eventService.getEngineClient().getPort());
        // set a high connection polling interval
        bean.setConnectionPollingInterval(99999999);
        bean.connectNow();
        GenericComponentManagement.GenericComponentInfo compInfo = bean.getInfo("argv");
        GenericComponentManagement.GenericComponentInfoTuple[] infoTuple = compInfo.getData();
        if (infoTuple != null) {
          for (GenericComponentManagement.GenericComponentInfoTuple tuple : infoTuple) {
            // Only an exact "-Xclock" argument counts; other spellings or forms of the option are
            // not matched.
            if (tuple.getValue().equals("-Xclock")) {
              xClockSpecified = true;
              break;
            }
          }
        }
      } catch (CompoundException e) {
        logger.warn("DataService.isXClockSpecified() - Failed checking for -Xclock setting");
      } finally {
        try {
          bean.disconnect();
        } catch (GenericComponentManagementException e) {
          // ignore
        }
      }
      
      return xClockSpecified;
    }
    
    return false;
  }

  /**
   * Indicates whether this DataService bean is currently connected to the
   * Correlator.
   * 
   * @return True if this DataService is connected.
   */
  public synchronized boolean isConnected() {
    return connected;
  }
  
  public IDataSource[] getDataSources() {
    IDataSource[] retList;
    synchronized (dataSources) {
      retList = new IDataSource[dataSources.size()];
      dataSources.values().toArray(retList);
    }
    return retList;
  }
  
  public boolean sendTimeEvent(double seconds) {
    Event sendTimeEvent = new Event(Constants.EVENTTYPE_TIME_EVENT);
    sendTimeEvent.setField("seconds", seconds);
    return sendEvent(sendTimeEvent);
  }

  public boolean setThrottlePeriod(double period) {
    boolean shouldSendSetThrottlingPeriod = false;
    try {
      // Same check as the retry loop: skip the event when the type is not loaded, but send it when
      // inspection fails.
      for (NamedEventTypeInfo eventType : eventService.getEngineClient().getRemoteEngineInfo().getEventTypes()) {
        if (Constants.EVENTTYPE_SET_THROTTLING_PERIOD.getName().equals(eventType.getFullyQualifiedName())) {
          shouldSendSetThrottlingPeriod = true;
          break;
        }
      }
    } catch (EngineException e) {
      logger.warn("DataService.setThrottlePeriod() - Failed to inspect Correlator before sending setThrottlingPeriod (will send the event anyway): " + e.getMessage());
      logger.debug("DataService.setThrottlePeriod() - inspect error: ", e);
      shouldSendSetThrottlingPeriod = true;
    }
    
    if (!shouldSendSetThrottlingPeriod) {
      logger.warn("DataService.setThrottlePeriod() - Not sending initial DataService " +
          Constants.EVENTTYPE_SET_THROTTLING_PERIOD.getName() + " event, because the event type is not loaded yet");
      return false;
    }
    
    Map<String, String> configuration = new HashMap<String, String>();
    // The period goes into a string-valued configuration map, so it is sent in Double.toString
    // form, for example 0.5 becomes "0.5".
    configuration.put("throttlePeriod", String.valueOf(period));

    Event setThrottlingEvent = new Event(Constants.EVENTTYPE_SET_THROTTLING_PERIOD);
    setThrottlingEvent.setField("scenarioId", "");
    setThrottlingEvent.setField("configuration", configuration);

    sendEvent(setThrottlingEvent);
    // True only means the type check passed; the result of sendEvent is ignored.
    return true;
  }

  public String[] getServiceIds() {
    String[] serviceIds;
    synchronized (dataSources) {
      Set<String> serviceIdSet = dataSources.keySet();
      serviceIds = new String[serviceIdSet.size()];
      serviceIdSet.toArray(serviceIds);
    }
    return serviceIds;
  }

  private synchronized void setConnected(boolean connected) {
    this.connected = connected;
    // Fired on every call, even when the value stays the same, because the old value given is the
    // opposite of the new one.
    propertyChangeSupport.firePropertyChange(PROPERTY_CORRELATOR_CONNECTION,
        !connected, connected);
  }

  public boolean startNamedQuery(final IQuery query, final IADBCNamedQuery adbcNamedQuery, Map<String, String> parameters) throws QueryException {
    return false;
  }
  
  public IDatabase[] getDatabases(String serviceId, String databaseLocation,
      String userName, String password, Map<String, String> extraParams) throws ADBCServiceException {
    // Serves known service ids only when connected; each call sends a new request and waits for
    // its reply.
    if (serviceId != null && !"".equals(serviceId)) {
      boolean serviceIdFound = false;
      synchronized (dataSources) {
        serviceIdFound = dataSources.containsKey(serviceId);
      }
      if (!serviceIdFound) {
        logger.warn("DataService.getDatabaseSummaries() - unknown serviceId : " + serviceId);
        return new IDatabase[0];
      }
      if (!isConnected()) {
        logger.warn("DataService.getDatabaseSummaries() - correlator not currently connected");
        return new IDatabase[0];
      }
      
      RequestDatabases requestDatabases = new RequestDatabases(this,
        serviceId, databaseLocation, userName, password,
        extraParams);
      return requestDatabases.getDatabases();
    } else {
      throw new ADBCServiceException("DataService.getDatabaseSummaries() - parameter serviceId must not be empty or null");
    }
  }

  public IDatabase[] getDatabases(String serviceId, Map<String, String> extraParams) throws ADBCServiceException {
    // Database location, user name and password are sent as empty strings.
    return getDatabases(serviceId, "", "",
      "", extraParams);
  }

  public IADBCNamedQuery[] getNamedQueries(String serviceId, Map<String, String> extraParams) throws ADBCServiceException {
    if (serviceId != null && !"".equals(serviceId)) {
      boolean serviceIdFound = false;
      synchronized (dataSources) {
        serviceIdFound = dataSources.containsKey(serviceId);
      }
      if (!serviceIdFound) {
        logger.warn("DataService.getNamedQueries() - unknown serviceId : " + serviceId);
        return new IADBCNamedQuery[0];
      }
      if (!isConnected()) {
        logger.warn("DataService.getNamedQueries() - correlator not currently connected");
        return new IADBCNamedQuery[0];
      }
      // Created lazily under the same lock handleReconnection holds when it sets it back to null;
      // a local reference is used afterwards.
      Map<String, IADBCNamedQuery[]> queries;
      synchronized (this) {
        if (namedQueriesMap == null) {
          namedQueriesMap = new LinkedHashMap<String, IADBCNamedQuery[]>();
        }
        queries = namedQueriesMap;
      }
      
      synchronized(queries) {
        if (queries.containsKey(serviceId)) {
          return queries.get(serviceId);
        }
      }
      
      // need to send out a query to find out the list of named queries for a given dataSource
      RequestNamedQueries requestNamedQueries = new RequestNamedQueries(this, serviceId, extraParams);
      // Results, including an empty array, are cached per service id until the next reconnection,
      // so later changes on the correlator are not seen.
      IADBCNamedQuery[] retArray = requestNamedQueries.getConfiguredNamedQueries();
      // now substitute the retrieved namedqueries list into the local map
      synchronized (queries) {
        queries.put(serviceId, retArray);
      }
      return retArray;
      
    } else {
      throw new ADBCServiceException("DataService.getNamedQueries() - parameter serviceId must not be empty or null");
    }
  }
  
  /**
   *   Open a database in a requested service, this returns an id which can then be used as a 
   *   parameter for opening queries. If the id is negative, the database could not be opened
   *   
   *   longId : non-negative long value. Used to identify a specific database
   */
  public long openDatabase(String serviceId, String databaseName, String userName, String password,
      Map<String, String> extraParams) throws ADBCServiceException {
    if (serviceId == null || "".equals(serviceId)) {
      throw new ADBCServiceException("DataService.openDatabase() - parameter serviceId must not be empty or null");
    }
    if (databaseName == null || "".equals(databaseName)) {
      throw new ADBCServiceException("DataService.openDatabase() - parameter databaseName must not be empty or null");
    }
    if (userName == null || password == null) {
      throw new ADBCServiceException("DataService.openDatabase() - parameter userName and password must not be null");
    }
    boolean serviceIdFound = false;
    synchronized (dataSources) {
      serviceIdFound = dataSources.containsKey(serviceId);
    }
    if (!serviceIdFound) {
      logger.warn("DataService.openDatabase() - unknown serviceId : " + serviceId);
      // Returns -1 for an unknown service or when not connected; invalid arguments throw instead.
      return -1L;
    }
    if (!isConnected()) {
      logger.warn("DataService.openDatabase() - correlator not currently connected");
      return -1L;
    }
    OpenDatabase openDb = new OpenDatabase(this, serviceId, databaseName,
        userName, password, extraParams);
    return openDb.getId();
  }

  /**
    * Send an event, synchronising on the acknowledgement of 
    * the request.
    * @param requestEvent The event to be sent
    * @param messageId The message id used to match the acknowledgement
    * @param channel The channel the request is sent on
    * @param responseEventType The EventType attached to the channel's requestResponse method 
    * @return The event sent in response to requestEvent, or null on failure.
    */
  public Event sendSynchronousEvent(Event requestEvent, Long messageId,  
      IEventServiceChannel channel, EventType responseEventType) {
    IResponseWrapper response = null;
    /* These are declared outside the try block, so that they
     * may be cleaned up in finally. */
    AckResponseSynchroniser responseWaiter = new AckResponseSynchroniser(channel, messageId, responseEventType);
    // The waiter is registered before the request is sent so an acknowledgement arriving before
    // requestResponse returns still finds it in the map by message id.
    responseWaiters.put(messageId, responseWaiter);
    try {
      try {
        response  = channel
        .requestResponse(requestEvent, responseEventType,
            configRequestResponseTimeout);
      } catch (Exception e) {
        logger
        .error("DataService.sendSynchronousEvent() - Error sending event. Detail: "
            + e.getMessage());
        logger.debug("DataService.sendSynchronousEvent", e);
        return null;
      }
      if (response == null) {
        // response can be null if eventService has been shutdown 
        logger.error("DataService.sendSynchronousEvent() - Event Service may have been shutdown already."); 
        return null;
      }

      Event retEvent = response.getEvent();

      if (retEvent != null) {
        // The response is recorded before the response wrapper is released, so a matching ack that
        // already arrived lets finished() become true at once.
        responseWaiter.gotResponse();
        
        // Releasing here, rather than in finally, frees the wrapper before the possibly long wait
        // for the acknowledgement below.
        response.releaseLock(); // Free up the response wrapper to process more events
        response = null;
      }

      // Blocks for at most configAckDataTimeout ms; the response event is returned even if the ack
      // never arrives within that time.
      responseWaiter.waitForCompletion(); // wait for the acknowledged action
      
      return retEvent;
    }
    finally {
      // Only non-null when no event was obtained from the response, since a received event clears
      // the reference after releasing it.
      if (null != response) {
        response.releaseLock();
      }
      // Any exit without both ack and response, including early returns and timeouts, marks the
      // waiter failed and removes it from the map so later acks are ignored.
      if (!responseWaiter.finished()) {
        // Remove responseWaiter from the map so that we don't 
        // try to wait on it.
        responseWaiter.failed();
      }
    }
  }

  /**
   * ResponseWaiter is to be used to store wait conditions on acknowledgement
   * of an action and or receiving the specified outbound event in response to an
   * actionRequest.
   *
   * All access to an instance of this class should be synchronized on the instance
   */
  private class AckResponseSynchroniser{
    /**
     * true once an acknowledgement (or a failure) has been recorded.
     */
    boolean gotAck = false;

    /**
     * true if we acknowledge the correct action and success was specified in
     *       the acknowledgment event.
     */
    boolean success = false;

    /**
     * Whether or not a response has been received for this object.
     */
    boolean gotResponse = false;

    /**
     * The message id this synchroniser waits on.
     */
    Long messageId;

    /**
     * The time to wait for the acknowledgement.
     */
    public final long TIMEOUT = configAckDataTimeout;

    private PropertyChangeListener listener;
    private IEventListener ackListener;
    private IEventServiceChannel channel;
    private EventType eventType;

    AckResponseSynchroniser(IEventServiceChannel channel, Long messageId, EventType eventType){
      this.messageId = messageId;
      this.channel = channel;
      this.eventType = eventType;

      // The ack listener is added to the channel each time a synchroniser is built and is removed
      // when the wait ends or fails; it looks up the map by message id, so acks for other requests reach
      // their own waiters.
      if(channel != null && eventType != null)
        channel.addEventListener(ackListener = new EventListenerAdapter(){

          @Override
            public void handleEvent(Event event) {

              // Events whose messageId cannot be read as a Long are ignored, because getField
              // returns null for them.
              Long messageId = (Long) getField("messageId", event, Long.class); 

              if (messageId != null) {
                // The waiter may already have been removed, in which case the ack is dropped.
                AckResponseSynchroniser responseWaiter = responseWaiters.get(messageId);
                if (responseWaiter != null) {
                  responseWaiter.gotAck(true);
                }
              }
            }
        });
    }

    // allow ack to come through after a failure has occured, no
    // response will come but no exception will be thrown on a wait
    // for response
    //
    // an ack that comes through after a wait has been issued will
    // call notify
    synchronized void gotAck(boolean success) {
      logger.debug("AckResponseSynchroniser[" + messageId + "].gotAck("+success+")");

      this.success = success;
      this.gotAck = true;

      checkForNotify();
    }

    // a response that comes through after a wait has been issued
    // will call notify
    synchronized void gotResponse() {
      logger.debug("AckResponseSynchroniser[" + messageId + "].gotResponse()");

      gotResponse = true;

      checkForNotify();
    }

    synchronized void failed() {
      logger.debug("AckResponseSynchroniser[" + messageId + "].failed()");
      // Recording a failed ack makes finished() true, so any thread still waiting is notified
      // before the waiter leaves the map.
      gotAck(false);
      responseWaiters.remove(messageId);
      if (ackListener != null) channel.removeEventListener(ackListener);
    }

    private void checkForNotify() {
      logger.debug("AckResponseSynchroniser[" + messageId + "].checkForNotify()");
      // came in after the object was waited on so call notify
      if(finished()){
        // Must run with the instance lock held; both callers are synchronized, and calling it from
        // elsewhere would throw IllegalMonitorStateException.
        notify();
      }
    }

    boolean finished(){
      logger.debug("AckResponseSynchroniser[" + messageId + "].finished() = " +
          ((gotAck && !success) || (gotAck && gotResponse)));
      // Finished when an ack reports failure (no response will follow) or when both a successful
      // ack and the response have arrived; a response alone is never enough.
      return (gotAck && !success) || (gotAck && gotResponse);
    }

    synchronized boolean waitForCompletion() {
      logger.debug("AckResponseSynchroniser[" + messageId + "].waitForCompletion()");
      try{
        if(!finished()){
          // Called only under the instance lock, which wait() requires; notify() in checkForNotify
          // relies on the same lock through its synchronized callers.
          wait(TIMEOUT);
        }
      }
      catch(InterruptedException ie){
        logger.info("Interrupted in AckResponseSynchroniser[" + messageId + "]");
      }
      logger.debug("AckResponseSynchroniser[" + messageId + "].waitForCompletion() - wait finished");
      // Removed after the wait whatever the outcome, so a late ack for this message id finds no
      // waiter.
      responseWaiters.remove(messageId);
      if (ackListener != null) channel.removeEventListener(ackListener);
      return finished();
    }
  }


  @Override
  public String getVersion() {
    return "10.5.4.1.386484";
  }
}
