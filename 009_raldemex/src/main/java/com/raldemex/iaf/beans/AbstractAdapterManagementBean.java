package com.raldemex.iaf.beans;

import com.raldemex.iaf.IAFManagement;
import com.raldemex.iaf.IAFManagementException;
import com.raldemex.iaf.IAFManagementFactory;
import com.raldemex.net.beans.interfaces.PingClientInterface;
import com.raldemex.util.CompoundException;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * This bean encapsulates connecting to, disconnecting from, and perfoming operations on an adapter.  
 * It provides a more straight forward and easier to use interface to an adapter.
 */
public abstract class AbstractAdapterManagementBean implements PingClientInterface {

	private static final Logger logger = Logger.getLogger(AbstractAdapterManagementBean.class);
	
	/**
	 * The adapter port used for connecting to an Adapter if not overridden.
	 */
	public static final int DEFAULT_ADAPTER_PORT = IAFManagementFactory.DEFAULT_ADAPTER_PORT; 
	
	private static final boolean DEFAULT_VERBOSE = false;
	
	/**
	 * The default host where a generic Adapter is running. 
	 */
	protected static String s_host="localhost";
	
	/**
	 * The default port on which a generic Adapter is listening for connections. 
	 */
	protected static int s_port=DEFAULT_ADAPTER_PORT;
	
	/**
	 * The default logical name of this client application.
	 */
	protected static String s_processName = "Java Client";
	
	/**
	 * The default verbose setting.
	 */
	protected static boolean s_verbose = DEFAULT_VERBOSE;

	/**
	 * Value denoting that input is taken from System.in.
	 */
	protected static final String STDIN = "-";

	/**
	 * The host where a generic Adapter is running.
	 */
	protected volatile String host="localhost";
	
	/**
	 * The port on which a generic Adapter is listening for connections. 
	 */
	protected volatile int port=DEFAULT_ADAPTER_PORT;
	
	/**
	 * The logical name of this client application, which can be used to easily "identify" instances of this bean. 
	 */
	protected volatile String processName="Java Client";
	
	/**
	 * The local reference to an IAFManagement
	 * interface obtained from the connected Adapter.
	 */
	private volatile IAFManagement adapterManagement = null;
	
	/**
	 * Set to true when the bean is connected to an Adapter.
	 */
	private volatile boolean beanConnected = false;
	
	/**
	 * Keeps track of any property change listeners registered with this bean
	 * enables the implementation of certain bound properties according to the 
	 * Java Beans Specification.  To fire a "PropertyChange" event, this class
	 * can call the propertyChangeListeners member which is the bean's
	 * associated PropertyChangeSupport object. 
	 */
	protected final transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);
	
	/**
	 * The connectionPollingThread accesses the Adapter by calling the ping() method
	 * every connectionPollingInterval while the bean is connected.
	 */
	private transient ConnectionPollingThread connectionPollingThread = null;
	
	/**
	 *  The polling interval (in milliseconds) used by the ConnectionPollingThread. The default value is 500ms.
	 */
	private volatile int connectionPollingInterval = 500;
	
	/**
	 * Used to switch on verbose output from the bean.
	 */
	protected volatile boolean verbose = DEFAULT_VERBOSE;
	
	/**
	 * True only once this object / bean has entered the process of shutting down.
	 */
	private volatile boolean shuttingDown = false;
	
	/**
	 * Creates a bean with default properties.
	 */
	public AbstractAdapterManagementBean() {
		logger.debug("AbstractAdapterManagementBean.AbstractAdapterManagementBean() - Initialising properties to defaults.");
		host = "localhost";
		port = DEFAULT_ADAPTER_PORT;
		processName = "Java Client";
		verbose = DEFAULT_VERBOSE;
		beanConnected = false;
	}
	
	/**
	 * Constructor allowing an instance to be created with non default properties
	 * @param socket_hostname the host name
	 * @param socket_port the port number
	 * @param processName the client name
	 * @throws IAFManagementException  
	 */
	public AbstractAdapterManagementBean(String socket_hostname, int socket_port, String processName) throws IAFManagementException {  
		this();
		logger.debug("AbstractAdapterManagementBean.AbstractAdapterManagementBean(String, int) - setting properties to those passed as params...");
		host = socket_hostname;
		port = socket_port;
		this.processName = processName;
		logger.debug("AbstractAdapterManagementBean.AbstractAdapterManagementBean(String, int) - calling connect()...");
		connect();
	}
	
	/**
     * Returns the IAFManagement interface of the Adapter, connecting first if there is none yet.
     */
	protected IAFManagement getIAFManagement() throws IAFManagementException {
		// Double-checked read of the volatile field: the fast path skips locking when already
		// connected, and the second read under the lock stops two threads from both calling
		// connect().
		IAFManagement result = adapterManagement;
		if (result != null) return result;
		synchronized(this) {
			result = adapterManagement;
			if (result != null) return result;
			logger.debug("AbstractAdapterManagementBean.getIAFManagement() - No IAFManagement interface - calling connect()...");
			connect();
			// May still return null only if connect() returned normally without setting the field;
			// a failed connect throws instead.
			return adapterManagement;
		}
    }

	/** 
	 * Connects the bean to the Adapter, using the currently set properties and reporting warnings if it cannot.
	 * @throws IAFManagementException
	 */
	protected synchronized void connect() throws IAFManagementException {
	    // Reconnecting over a live connection is refused so the previous polling thread and
	    // shutdown hook are never orphaned; callers must disconnect() first.
	    if ( adapterManagement != null ) {
			logger.warn("AbstractAdapterManagementBean.connect() - Already connected.  Throwing exception.");
	    	throw new IAFManagementException("Must explicitly disconnect exisiting connection before attempting to reconnect.");
	    }
		logger.debug("AbstractAdapterManagementBean.connect() - Adding shutdown hook.");
		// The hook is registered before connecting so a shutdown during the connect attempt still
		// reaches shutdownHookDelegate(); it is removed again on failure below.
		JVMUtil.addShutdownHook(SHUTDOWN_HOOK, "AdapterManagementBean<" + getHost() + "," + getPort() + ">");
		try {
			logger.debug("AbstractAdapterManagementBean.connect() - connecting to adapter...");
			adapterManagement = IAFManagementFactory.connectToAdapter(host, port);
			// The polling thread gets its own copy of the reference, so disconnect() must clear it
			// through finish() rather than relying on this field.
			connectionPollingThread = new ConnectionPollingThread(adapterManagement, connectionPollingInterval);
			connectionPollingThread.start();
			// Set last so listeners see beanConnected true only after the thread is running.
			setBeanConnected(true);
		} catch (IAFManagementException ee) {
			logger.warn("AbstractAdapterManagementBean.connect() - Failed to create IAFManagement interface.");
			logger.warn(ee.toString());
			// Undoes the hook registration so a failed connect leaves no hook behind; the fields
			// stay null, allowing a later retry.
			JVMUtil.removeShutdownHook(SHUTDOWN_HOOK);
			throw ee;
		}
	}

    /**
     * This command will attempt to connect to the Adapter immediately instead of relying on the regular interval of the connectionPollingThread.
     * Note that from the point of view of this interface, this is effectively the same as pingAdapter(); howeve the intention is that additional
     * connection "logic" may be added during development to this method, and calls to "pingAdapter" remain to check connectivity at runtime.
     * @throws CompoundException if the connection attempt fails
     * @see pingAdapter()
     */
	@Override
	public void connectNow() throws CompoundException {
		logger.debug("AbstractAdapterManagementBean.connectNow() - forcing connection attempt by calling pingServer()...");
		try {
			// Pinging goes through getIAFManagement(), which connects if there is no interface
			// yet, so this both connects and verifies the connection.
			pingServer();
		} catch (CompoundException ce) {
			logger.warn("AbstractAdapterManagementBean.connectNow() - Failed to connect. Re-throwing exception.");
			throw ce;
		}
		logger.debug("AbstractAdapterManagementBean.connectNow() - complete.  The bean should now be connected.");
	}
	
	/** 
	 * Disconnects the bean from the Adapter, if it is currently connected.
	 * @throws IAFManagementException
	 */
	@Override
	public synchronized void disconnect() throws IAFManagementException {
		if ( adapterManagement != null ){
			logger.debug("AbstractAdapterManagementBean.disconnect() - Entering synchronized block...");
			// Re-entrant lock on the same monitor already held by this synchronized method.
			synchronized(this) {
				logger.debug("AbstractAdapterManagementBean.disconnect() - removing reference to IAFManagement object.");
				// Cleared before the thread is stopped so any concurrent getIAFManagement() that
				// takes the lock afterwards sees no connection and reconnects.
				adapterManagement = null;
				setBeanConnected(false);
				// finish() sets the done flag and drops the thread's reference; interrupt() wakes
				// it from sleep so it exits without waiting a full interval.
				connectionPollingThread.finish();
				connectionPollingThread.interrupt();
				connectionPollingThread = null;
			}
			logger.debug("AbstractAdapterManagementBean.disconnect() - Removing shutdown hook.");
			JVMUtil.removeShutdownHook(SHUTDOWN_HOOK);
		}
	}

	/** 
	 * Calls disconnect(), logging any error that occurs.
	 */
	@Override
	public void dispose() {
		try {
			this.disconnect();
		} catch (Exception e) {
			logger.error("An error occurred during disconnection: ",e);
		}
	}
	
	protected abstract void shutdownHookDelegate();
	
	/**
	 * Shutdown hook that marks this bean as shutting down and calls shutdownHookDelegate().
	 */
	private final Runnable SHUTDOWN_HOOK = new Runnable() {
		@Override
		public void run() {
			// Taken under the bean lock so the polling thread, which checks shuttingDown while
			// holding the same lock, sees the flag and stops.
			synchronized(AbstractAdapterManagementBean.this) {		
				AbstractAdapterManagementBean.this.shuttingDown = true;
			}
			logger.debug("AbstractAdapterManagementBean$ShutdownHookThread - calling shutdownHookDelegate()");
			AbstractAdapterManagementBean.this.shutdownHookDelegate();
		}
	};

	// Calls shutdownHookDelegate() on finalisation.
	@Override
	protected void finalize() throws Throwable {
	    logger.debug("AbstractAdapterManagementBean.finalize() - Entered.");
	    // Runs the same delegate as the shutdown hook, so implementations must tolerate being
	    // called twice, once here and once at JVM exit.
	    shutdownHookDelegate();		
	}
	
	/**
	 * Pings the Adapter, connecting first if necessary.
	 * @throws IAFManagementException on error
	 * @deprecated use pingServer() instead
	 */
	@Deprecated
	public void pingAdapter() throws IAFManagementException {
		try {
			pingServer();
		} catch (CompoundException e) {
			// Narrows to the deprecated signature: an IAFManagementException is rethrown as is,
			// and any other CompoundException is wrapped.
			if (e instanceof IAFManagementException) 
				throw (IAFManagementException) e;
			else throw new IAFManagementException(e);
		}
	}

	@Override
	public void pingServer() throws CompoundException {
		// Refused once the shutdown hook has run so a ping cannot trigger a fresh connect() while
		// the JVM is exiting.
		if (shuttingDown) {
			String msg = "AbstractAdapterManagementBean.pingServer() - In process of shutting down. Aborting ping.";
			logger.warn(msg);
			throw new IAFManagementException(msg);
		}
		IAFManagement iafManagement = getIAFManagement();
		try {
			iafManagement.ping();
		} catch (IAFManagementException ime) {
			logger.info("AbstractAdapterManagementBean.pingServer() - Caught an IAFManagementException while pinging the adapter.");
			logger.debug("", ime);
			throw ime;
		}
	}
	
	/**
	 * A getter for the host property.
	 * @return A string containing the host being used to connect to the adapter.
	 */
	@Override
	public String getHost() {
		return host;
	}
	
	/**
	 * A setter for the host property.
	 * @param newHostValue The new host value to use.
	 * @throws IAFManagementException
	 */
	@Override
	public void setHost(String newHostValue) throws IAFManagementException {
		synchronized(this) {
			logger.debug("AbstractAdapterManagementBean.setHost() - newHostValue: " + newHostValue);
			// Null-aware comparison: null to null is no change, and either side being null with
			// the other set counts as a change.
			if ((host==null && newHostValue!=null) || (host!=null && !host.equals(newHostValue))) { 
				String oldHost = host;
				// Captured before disconnect() because disconnect clears the field; only a bean
				// that was connected is reconnected.
				boolean wasConnected = adapterManagement != null;
	            disconnect();
	            host = newHostValue;
	    		try {
	    			if(wasConnected) connect();
	    		} finally {
	    			propertyChangeListeners.firePropertyChange("host", oldHost, host);
	    		}
	
			}
		}
	}
	
	/**
	 * A getter for the port property.
	 * @return the port number used to connect
	 */
	@Override
	public int getPort() {
		return port;
	}
	
	/**
	 * A setter for the port property for this bean.
	 * @param newPortValue The new port value to use for this property.
	 * @throws IAFManagementException
	 */
	@Override
	public void setPort(int newPortValue) throws IAFManagementException{ 
		synchronized(this) {
			logger.debug("AbstractAdapterManagementBean.setHost() - newPortValue: " + newPortValue);
			// Same disconnect, update and reconnect sequence as setHost; the event fires whether
			// or not reconnecting succeeds.
			if (newPortValue!=port) { 
				int oldPort = port;
				boolean wasConnected=adapterManagement != null;
	            disconnect();
				port=newPortValue;
				try {
					if(wasConnected) connect();
				} finally {
					propertyChangeListeners.firePropertyChange("port", new Integer(oldPort), new Integer(port));
				}
			}
		}
	}

	/**
	 * A getter for the processName of this bean.
	 * @return A string containing the process name of this bean.
	 */
	@Override
	public String getProcessName() {
		return processName;
		
	}
	
	/**
	 * A setter for the processName of this bean.
	 * @param newProcessName The new name for this particular process used to interface with the adapter.
	 * @throws IAFManagementException
	 */
	@Override
	public void setProcessName(String newProcessName) throws IAFManagementException{
		synchronized(this) {
			logger.debug("AbstractGenericComponentManagementBean.setProcessName() - newProcessName: " + newProcessName);
			// Changing the name forces a reconnect when connected, same as host and port.
			if ((processName==null && newProcessName!=null) || (processName!=null && !processName.equals(newProcessName))) { 
				String oldProcessName = processName;
				boolean wasConnected = adapterManagement != null;
	            disconnect();
	            processName = newProcessName;
	    		try {
	    			if(wasConnected) connect();
	    		} finally {
	    			propertyChangeListeners.firePropertyChange("processName", oldProcessName, processName);
	    		}
	
			}
		}
	}
	
	/**
	 * Wrapper for getBeanConnected().
	 * @return whether the bean is connected currently;
	 */
	@Override
	public boolean isBeanConnected() {
		return getBeanConnected();
	}
	
	/**
	 * @return true if the internal thread is able to ping the Adapter successfully.
	 */
	@Override
	public boolean getBeanConnected() {
		return beanConnected;
	}
	
	/**
	 * Updates the bean connection status and, unless shutting down, fires a
	 * "beanConnected" property change event when the value changes.
	 * @param newBeanConnectedValue The new state for the bean property "beanConnected".
	 */
	protected void setBeanConnected(boolean newBeanConnectedValue) {
		synchronized(this) {
			if (newBeanConnectedValue != beanConnected) {
				// The old value is captured before assignment so the event carries the previous
				// state; nothing fires when the value is unchanged.
				Boolean oldBeanConnected = beanConnected?Boolean.TRUE:Boolean.FALSE;
				beanConnected = newBeanConnectedValue;
				logger.debug("AbstractAdapterManagementBean.setBeanConnected() - new value for beanConnected property is " + beanConnected);
				// Listeners are not told of changes during shutdown, which could otherwise call
				// back into a bean that is being torn down.
				if (!shuttingDown) {
					propertyChangeListeners.firePropertyChange("beanConnected", oldBeanConnected, beanConnected?Boolean.TRUE:Boolean.FALSE);
				}
			}
		}
	}

	@Override
	public int getConnectionPollingInterval() {
		return connectionPollingInterval;
	};	
	
	@Override
	public void setConnectionPollingInterval(int milliseconds) {
		int oldInterval = connectionPollingInterval;
		// Negative values fall back to the default of 500 ms; zero is accepted and makes the
		// polling thread loop without pausing.
		if (milliseconds >= 0) {
			connectionPollingInterval = milliseconds;
		} else {
			connectionPollingInterval = 500;
		}
		if (oldInterval != connectionPollingInterval) {
			// Pushed to the running thread under the lock because disconnect() may null the thread
			// concurrently; it takes effect after the thread's current sleep.
			synchronized(this) {
				if (connectionPollingThread != null) {
					connectionPollingThread.setInterval(connectionPollingInterval);
				}
			}			
			propertyChangeListeners.firePropertyChange("connectionPollingInterval", new Integer(oldInterval), new Integer(connectionPollingInterval));
		}		
	}

	public boolean getVerbose() {
		return verbose;
	}

	public void setVerbose(boolean newVerboseValue)  {
		if (newVerboseValue != verbose) {
			Boolean oldVerbose = verbose?Boolean.TRUE:Boolean.FALSE;
			verbose = newVerboseValue;
			logger.debug("AbstractAdapterManagementBean.setVerbose() - new value for verbose property is " + verbose);
			propertyChangeListeners.firePropertyChange("verbose", oldVerbose, verbose?Boolean.TRUE:Boolean.FALSE);
		}
	}

    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    	propertyChangeListeners.removePropertyChangeListener(listener);
    }

    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    	propertyChangeListeners.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    	propertyChangeListeners.removePropertyChangeListener(propertyName,listener);
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    	propertyChangeListeners.addPropertyChangeListener(propertyName,listener);
    }

	/**
	 * Separate thread that periodically pings the Adapter through its
	 * IAFManagement interface and updates the beanConnected property.
	 */
	class ConnectionPollingThread extends Thread {

		/**
		 * Read by the thread's loop but neither volatile nor guarded by the same lock in finish();
		 * interrupt() in disconnect() is what makes the loop run again and read it.
		 */
		private boolean done = false;
		private IAFManagement adapterManagement = null;
		private int interval = 0; 
		
		public ConnectionPollingThread(IAFManagement eMan,
									   int polling_interval) {
			super("AbstractAdapterManagementBean$ConnectionPollingThread");
			adapterManagement = eMan;
			interval = polling_interval;
			try {
				this.setDaemon(true);
			} catch (IllegalThreadStateException itse) {
				logger.warn("AbstractAdapterManagementBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (it is already started");
			} catch (SecurityException se) {
				logger.warn("AbstractAdapterManagementBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (security constraint violation)");
			}
		}
		
		@Override
		public void run() {
			while (!done) {
				try {
					// Pinging under the bean lock serialises it with connect, disconnect and the
					// setters, so a slow ping blocks those calls for its duration.
					synchronized(AbstractAdapterManagementBean.this) {
						if (adapterManagement != null) {
							try {
								adapterManagement.ping();
								setBeanConnected(true);
							} catch (Exception t) {
								logger.warn("AbstractAdapterManagementBean$ConnectionPollingThread.run() - Lost connection to adapter.");
								setBeanConnected(false);
							}
						} else {
							logger.debug("AbstractAdapterManagementBean$ConnectionPollingThread.run() - this: " + this.hashCode() + ", no IAFManagement interface available.");
						}
						// Once the shutdown hook has marked the bean, the loop ends after this
						// pass; continue skips the sleep.
						if (shuttingDown) {
							done = true;
							continue;
						}
					}
				} catch (Exception t) {
					logger.warn("AbstractAdapterManagementBean$ConnectionPollingThread.run() - Error while getting status");
					logger.debug("", t);
				}
				try {
				    sleep(interval);
				} catch (InterruptedException e) {
				    // Don't do anything - just go around the loop again - this is OK!
				}
			}
			logger.debug("AbstractAdapterManagementBean$ConnectionPollingThread.run() - this: " + this.hashCode() + ", polling loop complete.");
    	}
		
		public void setInterval(int milliseconds) {
			interval = milliseconds;
		}

		public void setAdapter(IAFManagement adapter) {
			adapterManagement = adapter;
		}

		public void finish() {
			logger.debug("AbstractAdapterManagementBean$ConnectionPollingThread.finish() - Setting done to true.");
			done = true;
			// Dropping the reference means a pass already queued on the lock skips the ping
			// instead of using a disconnected interface.
			setAdapter(null);
		}
	}
}
