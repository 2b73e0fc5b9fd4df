package com.raldemex.net.beans;

import com.raldemex.net.beans.interfaces.PingClientInterface;
import com.raldemex.net.interfaces.PingableClient;
import com.raldemex.net.interfaces.PingableClientFactory;
import com.raldemex.util.CompoundException;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/** Bean for connecting to PingableServer objects.  
 * 
 * While connected, this bean periodically pings the server (every connectionPollingInterval milliseconds)
 * to check that the connection is still alive.
 * 
 * Beans can also use this to test whether the connection has been established before trying additional operations.
 * 
 * When a connection is established the property "beanConnected" will be true until
 * 1. disconnect() is invoked (by the user), or 
 * 2. the server fails to respond when ConnectionPollingThread pings it, in which case beanConnected is set to false.
 *
 * If an error occurs during connection it is thrown as an exception, but no properties will be altered.
 * 
 * Calling disconnect() when already disconnected has no effect.
 */
public class PingBean implements PingClientInterface, AutoCloseable
{
	protected static final Logger logger = Logger.getLogger(PingBean.class);

	// constants
	protected static String s_host = DEFAULT_HOST;
	protected static int s_port = DEFAULT_PORT;
	protected static final String STDIN = "-";

	/**  IP address */
	protected volatile String host = DEFAULT_HOST;
	/**  TCP port */
	protected volatile int port = DEFAULT_PORT;
	/**  Process/connection name */
	protected volatile String processName = DEFAULT_PROCESS_NAME;
	/** The remote server that this beans talks to */
	protected volatile PingableClient pingableClient = null;
	/** Whether a connection is established with a server */
	private volatile boolean beanConnected = false;
	/** Property change listener support */
	protected final transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);
	/** Thread for connection polling */
	private transient volatile ConnectionPollingThread connectionPollingThread = null;
	
	/** Connection-checking frequency, in milliseconds */
	private volatile int connectionPollingInterval = DEFAULT_CONNECTION_POLLING_INTERVAL;
	
	/** Set while shutting down; suppresses pings and beanConnected change events */
	private volatile boolean shuttingDown = false;

	/* ***************************************************************************
	 *                    Constructor and initialisation methods                 *
	 ****************************************************************************/

	/** Default constructor. */
	public PingBean()
	{
		logger.debug("PingBean.PingBean() - Initialising properties to defaults.");
		host = DEFAULT_HOST;
		port = DEFAULT_PORT;
		processName = DEFAULT_PROCESS_NAME;
		beanConnected = false;
	}

	/** Constructs the bean and calls connect() to try to connect to the PingableServer.
	 * 
	 * This isn't guaranteed to succeed, it could just as well fail.
	 * 
	 * If it *succeeds* then this bean will be in the connected state, so beanConnected will be true.
	 * 
	 * @param socket_hostname hostname/IP address of remote server to connect to. 
	 * @param socket_port - socket port number of remote server to connect to. 
	 * @param processName - process name/connection name to try connecting with.
	 * 
	 * @throws CompoundException  if the connection cannot be established.
	 */
	public PingBean(String socket_hostname, int socket_port, String processName) throws CompoundException
	{
		// Runs the default constructor first, then overrides its defaults with the given values
		// before connecting.
		this();
		
		logger.debug("PingBean.PingBean(String, int) - setting properties to those passed as params...");
		host = socket_hostname;
		port = socket_port;
		this.processName = processName;
		
		// connect
		logger.debug("PingBean.PingBean(String, int) - calling connect()...");
		// An exception here escapes the constructor, so no connected object is ever returned on
		// failure.
		connect();
	}


	/* ***************************************************************************
	 *                             Connection Methods                            *
	 ****************************************************************************/

	/** Creates a link to the PingableServer.
	 * 
	 * The bean will only be in the connected state if this function succeeds, ie. no exception is thrown.
	 * 
	 * Once connected, the beanConnected property will be true and the connection polling thread is running.
	 * 
	 * @throws CompoundException - if the connection could not be successfully established,
	 * or if a link to the server has already been established. 
	 */
	protected synchronized void connect() throws CompoundException
	{
		// make sure the connection is not already established
		if (pingableClient != null) {
			logger.warn("PingBean.connect() - Already connected.  Throwing exception.");
			throw new CompoundException("Must explicitly disconnect exisiting connection before attempting to reconnect.");
		}

		logger.debug("PingBean.connect() - Adding shutdown hook.");

		try {
			// set up the connection to the server
			logger.debug("PingBean.connect() - connecting to server...");
			
			// If the factory throws, pingableClient stays null, no thread is started and
			// beanConnected is unchanged, so the bean remains fully disconnected.
			pingableClient = PingableClientFactory.connectToServer(host, port);
			
			// start the connection polling
			connectionPollingThread = new ConnectionPollingThread(pingableClient, connectionPollingInterval);
			connectionPollingThread.start();
		
			// woo! we are connected
			setBeanConnected(true);
		} catch (CompoundException ee) {
			logger.warn("PingBean.connect() - Failed to create PingableClient interface.");
			logger.warn(ee.toString());
			throw ee;
		}
	}

	/** Forces an immediate attempt to ping the server.
	 *  If not currently connected, a connection is established first.
	 * @throws CompoundException if connecting to or pinging the server is not successful
	 */
	@Override
	public void connectNow() throws CompoundException
	{
		logger.debug("PingBean.connectNow() - forcing connection attempt by calling pingServer()...");
		try {
			pingServer();
		} catch (CompoundException ce) {
			logger.warn("PingBean.connectNow() - Failed to connect. Re-throwing exception.");
			throw ce;
		}
		logger.debug("PingBean.connectNow() - complete.  The bean should now be connected.");
	}

	/**
	 * Closes the connection to the server (if one exists) and stops the connection polling thread.
	 * 
	 * Once disconnected, the beanConnected property will be false.
	 * 
	 * Once disconnected, if a user tries to call pingServer() a new connection will be established. 
	 * 
	 * If a disconnection attempt is made after the bean has already been disconnected, this will have no effect.
	 * 
	 * @throws CompoundException  if disconnecting fails.
	 */
	@Override
    public synchronized void disconnect() throws CompoundException
	{
		// if there is no pingable client then we are not currently connected! no need to disconnect
		if (pingableClient == null) {
			// Makes repeated disconnects harmless; nothing is fired and no thread is touched.
			return;
		}

		logger.debug("PingBean.disconnect() - entering synchronized block...");
		synchronized (this) {
			logger.debug("PingBean.disconnect() - removing reference to Pingable object.");
			// Cleared first so that pingServer() and the setters see the bean as disconnected and
			// would open a fresh connection rather than reuse this one.
			pingableClient = null;

			// shut the ping polling
			connectionPollingThread.finish();
			connectionPollingThread.interrupt();
			connectionPollingThread = null;
			// Must follow shutting down the poller, otherwise an in-flight poll could set
			// beanConnected back to true after this call.
			setBeanConnected(false);
		}

		logger.debug("PingBean.disconnect() - Removing shutdown hook.");		
	}
	
	/**
	 * Disconnects from the server.
	 * 
	 * This is safe to call when disconnected; errors are logged rather than thrown.
	 */
	@Override
    public void close()
	{
		// close() swallows errors so it can be used in try-with-resources without masking another
		// exception.
		try {
			disconnect();
		} catch (Exception e) {
			logger.error("An error occurred during disconnection: ", e);
		}
	}

	/**
	 * Disconnects from the server; equivalent to close().
	 */
	@Deprecated
	@Override
    public void dispose() { close(); }


	/* ***************************************************************************
	 *                            High Level operations                          *
	 ****************************************************************************/

	/** Helper method for pinging the client.
	 * 
	 * If (currently) no ping server interface exists, then connection will be attempted, and
	 * the connected state of this bean is thus also updated.
	 * 
	 * @throws CompoundException  if shutting down, or if the server fails to respond for any reason.
	 */
	@Override
    public synchronized void pingServer() throws CompoundException
	{
		if (shuttingDown) {
			// do not reconnect while shutting down
			String msg = "PingBean.pingServer() - In process of shutting down. Aborting ping.";
			logger.warn(msg);
			throw new CompoundException(msg);
		}
		
		// A null client means disconnected, so pinging reconnects on demand; this is why
		// connectNow() can simply delegate here.
		if (pingableClient == null) {
			logger.debug("PingBean.pingServer() - no connection to an server - calling connect()...");
			connect();
		}
		
		try {
			// The bean field is used, not the poller's copy; a failed ping here is rethrown but
			// does not itself change beanConnected, which is left to the poller.
			pingableClient.ping();
		}
		catch (CompoundException ee) {
			logger.info("PingBean.pingServer() - Caught an CompoundException while pinging the server.");
			logger.debug("", ee);
			throw ee;  // rethrow to caller
		} 
	}


	/* ***************************************************************************
	 *                                Accessor Methods                           *
	 ****************************************************************************/

	/** get the host.
	 * @return gets the host
	 */
	@Override
    public String getHost()
	{
		return host;
	}

	/** set the host.
	 * @param newHostValue set the new host
	 * @throws CompoundException if the re-connection attempt fails
	 */
	@Override
    public void setHost(String newHostValue) throws CompoundException
	{
		synchronized (this) {
			logger.debug("PingBean.setHost() - newHostValue: " + newHostValue);
			// Null-aware comparison: null to null is no change, null to a value or a value to a
			// different one triggers a reconnect.
			if ((host == null && newHostValue != null) || (host != null && !host.equals(newHostValue))) {
				String oldHost = host;
				// Remember whether a link existed so the change only reconnects a bean that was
				// connected; a disconnected bean just records the new host.
				boolean wasConnected = pingableClient != null;
				// disconnect() re-enters this monitor, which Java allows since the lock is
				// reentrant.
				disconnect();
				host = newHostValue;
				try {
					// If reconnecting to the new host fails the bean stays disconnected with the
					// new host kept, and the exception reaches the caller.
					if (wasConnected) connect();
				} finally {
					// Fired in finally so listeners learn of the new host even when the reconnect
					// throws.
					propertyChangeListeners.firePropertyChange(PROPERTY_HOST, oldHost, host);
				}
			}
		}
	}

	/** get the port.
	 * @return gets the port
	 */
	@Override
    public int getPort()
	{
		return port;
	}

	/** set the port.
	 * @param newPortValue setNewPort Value
	 * @throws CompoundException if the re-connection attempt fails
	 */
	@Override
    public void setPort(int newPortValue) throws CompoundException
	{
		synchronized (this) {
			logger.debug("PingBean.setHost() - newPortValue: " + newPortValue);
			// Same reconnect pattern as setHost; equal ports do nothing, so no event and no
			// reconnect.
			if (newPortValue != port) {
				int oldPort = port;
				boolean wasConnected = pingableClient != null;
				disconnect();
				port = newPortValue;
				try {
					if (wasConnected) connect();
				} finally {
					propertyChangeListeners.firePropertyChange(PROPERTY_PORT, new Integer(oldPort), new Integer(port));
				}
			}
		}
	}

	/** get the processName.
	 * @return gets the process name
	 */
	@Override
    public String getProcessName()
	{
		return processName;
	}

	/** set the processName.
	 * @param newProcessName - sets the newProcessName
	 * @throws CompoundException if a connection could not be created.
	 */
	@Override
    public void setProcessName(String newProcessName) throws CompoundException
	{
		synchronized (this) {
			logger.debug("AbstractEngineClientBean.setProcessName() - newProcessName: " + newProcessName);
			// Same null-aware comparison and reconnect pattern as setHost.
			if ((processName == null && newProcessName != null) || (processName != null && !processName.equals(newProcessName))) {
				String oldProcessName = processName;
				boolean wasConnected = pingableClient != null;
				disconnect();
				processName = newProcessName;
				try {
					if (wasConnected) connect();
				} finally {
					propertyChangeListeners.firePropertyChange(PROPERTY_PROCESS_NAME, oldProcessName, processName);
				}
			}
		}
	}

	/** get the beanConnected flag.
	 * This is a convenience method that is equivalent to getBeanConnected.
	 * @return returns true if a connection is active, and therefore pingServer() without an exception would succeed.
	 */
	@Override
    public boolean isBeanConnected()
	{
		return getBeanConnected();
	}

	/** get the beanConnected flag.
	 * This is a convenience method that is equivalent to isBeanConnected.
	 * @return returns true if a connection is active, and therefore pingServer() without an exception would succeed.
	 */
	@Override
    public boolean getBeanConnected()
	{
		return beanConnected;
	}

	/** Set or un-set the "beanConnected" property, and fire a property change event.
	 * @param newBeanConnectedValue true if the bean is now connected to the server.
	 */
	private void setBeanConnected(boolean newBeanConnectedValue)
	{
		synchronized (this) {
			if (newBeanConnectedValue != beanConnected ) {
				// Old value is captured before assignment so the event carries the true previous
				// state.
				Boolean oldBeanConnected = beanConnected ? Boolean.TRUE : Boolean.FALSE;
				beanConnected = newBeanConnectedValue;
				logger.debug("PingBean.setBeanConnected() - new value for beanConnected property is " + beanConnected);
				// beanConnected is still updated while shutting down; only the change event is
				// suppressed.
				if (!shuttingDown) {
					propertyChangeListeners.firePropertyChange(PROPERTY_BEAN_CONNECTED, oldBeanConnected, beanConnected ? Boolean.TRUE : Boolean.FALSE);
				}
			}
		}
	}

	/** Returns whether the connection is being polled.
	 * @return returns true if the polling thread hasn't been shut down.
	 */
	public boolean isPolling()
	{
		return connectionPollingThread != null;
	}

	/** Get the connection-checking interval, in milliseconds.
	 * 
	 * @return the number of milliseconds between checks of connection status
	 */
	@Override
    public int getConnectionPollingInterval()
	{
		return connectionPollingInterval;
	}

	/** Set the connection polling interval.
	 * A negative value for the interval is treated as an equivalent to the default (500 ms). 
	 * @param milliseconds Number of milliseconds between checks of connection
	 * status.  
	 */
	@Override
    public void setConnectionPollingInterval(int milliseconds)
	{
		int oldInterval = connectionPollingInterval;
		// Zero is accepted and means no delay between polls; only negatives fall back to the
		// default of 500 ms.
		if (milliseconds >= 0) {
			connectionPollingInterval = milliseconds;
		} else {
			connectionPollingInterval = DEFAULT_CONNECTION_POLLING_INTERVAL;
		}
		// An unchanged value, including a negative that maps to the current default, causes
		// neither a thread update nor an event.
		if (oldInterval != connectionPollingInterval) {
			synchronized(this) {
				// Locked so the thread reference cannot be cleared by disconnect() between the
				// null check and the call.
				if (connectionPollingThread != null) connectionPollingThread.setInterval(connectionPollingInterval);
			}
			propertyChangeListeners.firePropertyChange(PROPERTY_CONNECTION_POLLING_INTERVAL, new Integer(oldInterval), new Integer(connectionPollingInterval));
		}
	}

	/** Removes a property change listener registered for all properties.
	 * @param listener the listener to remove
	 * */
	@Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		// remove property listener from list
		propertyChangeListeners.removePropertyChangeListener(listener);
	}

	/** Adds a property change listener to be notified of changes to all properties.
	 * @param listener the listener to add
	 * */
	@Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		// add the property listener to list
		propertyChangeListeners.addPropertyChangeListener(listener);
	}

	/** Removes a property change listener registered for the specified property.
	 * @param propertyName name of the property the listener was registered for
	 * @param listener the listener to remove
	 * */
	@Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		// remove property listener from list with the name prop
		propertyChangeListeners.removePropertyChangeListener(propertyName, listener);
	}

	/** Adds a property change listener to be notified of changes to the specified property.
	 * @param propertyName name of the property to listen to
	 * @param listener the listener to add
	 * */
	@Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		// add the property listener with the name prop
		propertyChangeListeners.addPropertyChangeListener(propertyName, listener);
	}



	/* ***************************************************************************
	 *                              Private classes                              *
	 **************************************************************************** */

	/** Thread to poll periodically to check that the connection is still up.
	 * This thread will be run repeatedly until the done flag is set.
	 * Each ping updates the beanConnected property according to whether the server responded.
	 */
	class ConnectionPollingThread extends Thread
	{
		/** flag to mark when we want to finish */
		private boolean done = false;

		/** The Pingable server.  Used to test whether the connection is still valid. */
		private PingableClient pingableClient = null;

		/** The polling interval in milliseconds. */
		private int interval = 0;

		/** Constructs the connection polling thread, storing a reference to the server and the polling frequency.
		 * @param server - not null.
		 * @param polling_interval - non-negative number of milliseconds between polling attempts.
		 */
		public ConnectionPollingThread(PingableClient server, int polling_interval)
		{
			super("PingBean$ConnectionPollingThread");
			pingableClient = server;
			interval = polling_interval;			
			try {
				// A daemon poller does not keep the JVM alive if the user never disconnects;
				// failure is only logged and the thread still starts.
				setDaemon(true);
			}
			catch (IllegalThreadStateException itse) {
				logger.warn("PingBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (it is already started");
			}
			catch (SecurityException se) {
				logger.warn("PingBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (security constraint violation)");
			}
		}

		@Override
		public void run()
		{	
			// repeat until flag is set
			logger.debug("PingBean$ConnectionPollingThread.run() - polling loop now starting...");

			while (!done) {
				// check status; errors are logged and polling continues
				try {													
					// The poller takes the bean's monitor for the whole check, so a ping here
					// cannot overlap disconnect() or a setter clearing pingableClient; a slow
					// server therefore also blocks those callers until ping returns.
					synchronized(PingBean.this) {	
						// This is the thread's own copy of the client, not the bean's field;
						// finish() clears it so a poll that starts after disconnect() skips the
						// ping instead of flipping beanConnected back to true.
						if (pingableClient != null) {
							try {
								//	throws if it fails.								
								pingableClient.ping();
								// Each successful poll reasserts true, which lets the bean recover
								// to connected after a transient failure without reconnecting;
								// setBeanConnected only fires an event when the value actually
								// changes.
								setBeanConnected(true);
							} catch (Throwable t) {
								logger.warn("PingBean$ConnectionPollingThread.run() - Lost connection to server.");
								setBeanConnected(false);
							}
						}
						else {
							logger.debug("PingBean$ConnectionPollingThread.run() - no Pingable interface available.");
						}
						
						// Checked after the ping so that one final status update happens; continue
						// skips the sleep and the loop exits on the next test of done.
						if (shuttingDown) {
							// stop polling without sleeping
							done = true;
							continue;
						}
					}
				} catch (Throwable t) {
					logger.warn("PingBean$ConnectionPollingThread.run() - Error while getting status");
					logger.debug("", t);
				}

				// delay, ignore interruption
				try {
					// Interval is re-read every cycle, so setInterval takes effect after the
					// current sleep; an interval of 0 polls back to back with no delay.
					sleep(interval);
				} catch (InterruptedException e) {
					// interruption is ignored (intentionally)
				}
			}
			logger.debug("PingBean$ConnectionPollingThread.run() - polling loop complete.");
		}

		/** Modify the polling interval for checking the server.
		 * @param milliseconds - the number of milliseconds between polling attempts. 
		 */
		public void setInterval(int milliseconds)
		{
			this.interval = milliseconds;
		}

		/** Update the server reference used for pinging.
		 * A null reference means no ping is attempted.
		 * @param server - a reference to the Pingable interface.
		 */
		public void setServer(PingableClient server)
		{
			this.pingableClient = server;
		}

		/** The thread will terminate once its current operation finishes.
		 * Must be interrupted if it is asleep, otherwise it will let sleep finish its job.
		 */	
		public void finish()
		{
			logger.debug("PingBean$ConnectionPollingThread.finish()");
			this.done = true;
			setServer(null);
		}
	}}
