package com.raldemex.net.beans;

import com.raldemex.net.beans.interfaces.PingClientInterface;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.interfaces.GenericComponentManagementFactory;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Abstract base class for a JavaBean implementation of PingClientInterface. A spawned thread monitors the connection which is
 * exposed by the getBeanConnected() and isBeanConnected() methods and corresponding beanConnected bound property.
 * If the connection is deemed to be lost then registered PropertyChangeListeners are notified of the change
 * to the beanConnected property.
 * The host and port properties in this bean class are used to connect.
 */
public abstract class AbstractGenericComponentManagementBean implements PingClientInterface, AutoCloseable
{

	protected static final Logger logger = Logger.getLogger(AbstractGenericComponentManagementBean.class);

	/** The default port */
	public static final int DEFAULT_PORT = GenericComponentManagementFactory.DEFAULT_PORT;
	private static final boolean DEFAULT_VERBOSE = false;
	protected static String s_host = "localhost";
	protected static int s_port = DEFAULT_PORT;
	protected static String s_processName = "Java Client";
	protected static boolean s_verbose = DEFAULT_VERBOSE;

	/** String which means to read from stdin */
	protected static final String STDIN = "-";

	protected volatile String host = "localhost";
	protected volatile int port = DEFAULT_PORT;
	protected volatile String processName = "Java Client";
	private volatile GenericComponentManagement management = null;
	private volatile boolean beanConnected = false;
	protected final transient PropertyChangeSupport propertyChangeListeners = new PropertyChangeSupport(this);
	private transient ConnectionPollingThread connectionPollingThread = null;
	private volatile int connectionPollingInterval = 500;
	protected volatile boolean verbose = DEFAULT_VERBOSE;
	private volatile boolean shuttingDown = false;

	public AbstractGenericComponentManagementBean()
	{
		logger.debug("AbstractGenericComponentManagementBean.<init>() - Initialising properties to defaults.");
		this.host = "localhost";
		this.port = DEFAULT_PORT;
		this.processName = "Java Client";
		this.verbose = DEFAULT_VERBOSE;
		this.beanConnected = false;
	}

	/**
	 * Constructor for use in non-bean scenarios, otherwise use the no-arg
	 * constructor above.
	 *
	 * @param socket_hostname The hostname to connect to
	 * @param socket_port the port to connect to
	 * @param processName The process name
	 * @throws GenericComponentManagementException
	 */
	public AbstractGenericComponentManagementBean(String socket_hostname, int socket_port, String processName) throws GenericComponentManagementException
	{
		// Runs the no-arg constructor first so fields start at their defaults; connect() may then
		// throw, and the constructor fails with it.
		this();
		logger.debug("AbstractGenericComponentManagementBean.AbstractGenericComponentManagementBean(String, int) - setting properties to those passed as params...");
		this.host = socket_hostname;
		this.port = socket_port;
		this.processName = processName;
		logger.debug("AbstractGenericComponentManagementBean.AbstractGenericComponentManagementBean(String, int) - calling connect()...");
		connect();
	}

	/**
	 * Get GenericComponentManagement interface.
	 *
	 * @return GenericComponentManagement The object describing the
	 *         GenericComponentManagement interface.
	 * @throws GenericComponentManagementException
	 */
	protected GenericComponentManagement getManagement() throws GenericComponentManagementException
	{
		// Double-checked read: the volatile field lets the fast path skip the lock once connected,
		// and the second read under the lock stops two threads both calling connect().
		GenericComponentManagement result = management; //snapshot
		if(result != null) return result;
		synchronized(this){
			result = management; //snapshot
			if(result != null) return result;
			logger.debug("AbstractGenericComponentManagementBean.getManagement() - No GenericComponentManagement interface - calling connect()...");
			connect();
			return management;
		}
	}

	/**
	 * Method connect.
	 *
	 * @throws GenericComponentManagementException
	 */
	protected synchronized void connect() throws GenericComponentManagementException
	{
		// A second connect() while connected always throws; callers must disconnect() first, as
		// the setters do.
		if (this.management != null)
		{
			logger.warn("AbstractGenericComponentManagementBean.connect() - Already connected.  Throwing exception.");
			throw new GenericComponentManagementException("Must explicitly disconnect exisiting connection before attempting to reconnect.");
		}
		logger.debug("AbstractGenericComponentManagementBean.connect() - Adding shutdown hook.");
		try
		{
			GenericComponentManagement management = GenericComponentManagementFactory.createGenericComponentManagement(this.host, this.port);
			// A failed ping throws before any field changes, so a failed connect leaves the bean
			// disconnected with no polling thread.
			management.ping();  // checks the connection before it is used
			
			// for thread visibility, set the interface before starting the polling thread
			this.management = management;
			// Now create the polling thread.
			this.connectionPollingThread = new ConnectionPollingThread(management, this.connectionPollingInterval);
			this.connectionPollingThread.start();
			setBeanConnected(true);
			return;
		} catch (GenericComponentManagementException ee) {
			logger.warn("AbstractGenericComponentManagementBean.connect() - Failed to create GenericComponentManagement interface.");
			logger.warn(ee.toString());
			throw ee;
		}
	}

	/**
	 * PUBLIC method for connecting. Simply pings the server
	 * from this thread, and if it's not connected then it will make a
	 * connection. If it cannot make a connection then it
	 * throws a GenericComponentManagementException.
	 *
	 * @throws GenericComponentManagementException
	 */
	@Override
	public void connectNow() throws GenericComponentManagementException
	{
		logger.debug("AbstractGenericComponentManagementBean.connectNow() - forcing connection attempt by calling pingServer()...");
		try
		{
			this.pingServer();
		}
		catch (GenericComponentManagementException ce)
		{
			logger.warn("AbstractGenericComponentManagementBean.connectNow() - Failed to connect. Re-throwing exception.");
			throw ce;
		}
		logger.debug("AbstractGenericComponentManagementBean.connectNow() - complete.  The bean should now be connected.");
	}

	@Override
	public void close()
	{
		try {
			disconnect();
		} catch (Exception e) {
			logger.error("An error occurred during disconnection: ", e);
		}
	}

	/**
	 * @deprecated This method is deprecated in favour of {@link #close()}, which
	 *  should be used in all new code
	 */
	@Override
	@Deprecated
	public void dispose()
	{
		close();
	}

	/**
	 * PUBLIC method for disconnecting.
	 *
	 * @throws GenericComponentManagementException
	 */
	@Override
	public synchronized void disconnect() throws GenericComponentManagementException
	{
		// Does nothing when already disconnected, so calling it twice is harmless.
		if (this.management != null)
		{
			logger.debug("AbstractGenericComponentManagementBean.disconnect() - entering synchronized block...");
			synchronized (this)
			{
			logger.debug( "AbstractGenericComponentManagementBean.disconnect() - removing reference to GenericComponentManagement object.");
			this.management = null;
			//No longer needed
			connectionPollingThread.finish();
			connectionPollingThread.interrupt();
			this.connectionPollingThread = null;
			// Fire a BeanConnected!=true event.
			setBeanConnected(false);
			}
			logger.debug("AbstractGenericComponentManagementBean.disconnect() - Removing shutdown hook.");
		}
	}

	/**
	 * Delegate to allow derived classes to implement shutdown logic when the JVM shutdown hook is called.
	 */
	protected abstract void shutdownHookDelegate();

	/**
	 * Inner class of type Thread that provides the delegate method that is to be invoked by JVM
	 * as a shutdown hook.
	 */
	class ShutdownHookThread extends Thread
	{
		/**
		 * Read in run() without the lock that enableShortCircuit() holds.
		 */
		private boolean shortCircuit = false;
		public ShutdownHookThread()
		{
			//give the thread a sensible name
			super("AbstractGenericComponentManagementBean$ShutdownHookThread");
		}

		/**
		 * Stops the shutdown hook from doing anything when it runs.
		 */
		public synchronized void enableShortCircuit()
		{
			shortCircuit = true;
		}

		@Override
		public void run()
		{
			logger.debug("AbstractGenericComponentManagementBean$ShutdownHookThread - inside shutdownhook thread.");
			if (shortCircuit)
			{
				logger.debug("AbstractGenericComponentManagementBean$ShutdownHookThread - shortCircuit flag is set so returning from run() method with no actions completed.");
				return;
			}
			// Set under the bean's lock so the polling thread, which checks it under the same
			// lock, sees it and stops after its current pass.
			synchronized(AbstractGenericComponentManagementBean.this)
			{
				shuttingDown = true;
			}
			logger.debug("AbstractGenericComponentManagementBean$ShutdownHookThread - calling shutdownHookDelegate()");
			shutdownHookDelegate();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		logger.debug("AbstractGenericComponentManagementBean.finalize() - Entered.");
		// Runs the subclass shutdown logic even when the object is collected without close().
		shutdownHookDelegate();
	}

	class ConnectionPollingThread extends Thread
	{
		private volatile boolean done = false;
		private GenericComponentManagement management = null;
		private int interval = 0;

		public ConnectionPollingThread(GenericComponentManagement server, int polling_interval)
		{
			//give the thread a sensible name
			super("AbstractGenericComponentManagementBean$ConnectionPollingThread for "+AbstractGenericComponentManagementBean.this.host + ":" + AbstractGenericComponentManagementBean.this.port);
			this.management = server;
			this.interval = polling_interval;
			try
			{
				this.setDaemon(true);
			}
			catch (IllegalThreadStateException itse)
			{
				logger.warn("AbstractGenericComponentManagementBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (it is already started");
			}
			catch (SecurityException se)
			{
				logger.warn("AbstractGenericComponentManagementBean$ConnectionPollingThread.<init> - Cannot daemonise the thread (security constraint violation)");
			}
		}

		@Override
		public void run()
		{
			logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - polling loop now starting...");
			while (!done)
			{
				try
				{
					// Holds the bean lock for the whole ping, so setters, connect() and
					// disconnect() wait for an in-flight ping.
					synchronized(AbstractGenericComponentManagementBean.this)
					{
						if (management != null)
						{
							try
							{
								management.ping();
								// If we did not throw an exception then all is ok.
								// Fire a beanConnected = true event.
								setBeanConnected(true);
							}
							catch (Exception t)
							{
								logger.error("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - Lost connection to agent.");
								// Fire a beanConnected!=true event.
								setBeanConnected(false);
							}
						}
						else
						{
							logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - no GenericComponentManagement interface available.");
						}
						// continue skips the sleep and goes straight to the loop test, which now
						// ends the loop.
						if(shuttingDown) {
							done = true;
							continue;
						}
					} // end synchronized
				}
				catch(Exception t)
				{
					logger.warn("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - Error while getting status");
					logger.debug("", t);
				}

				// Have a short sleep here
				try
				{
					// An interval of 0 makes this loop poll without pausing.
					sleep(interval);
				}
				catch (InterruptedException ie)
				{
				}
			} // end while
			logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.run() - polling loop complete.");
		} // end run.

		public void setInterval(int milliseconds)
		{
			this.interval = milliseconds;
		} // end setInterval.

		public void setAgent(GenericComponentManagement server)
		{
			this.management = server;
		} // end setAgent.

		public void finish()
		{
			logger.debug("AbstractGenericComponentManagementBean$ConnectionPollingThread.finish()");
			this.done = true;
			this.setAgent(null);
		} // end finish.
	} // end ConnectionPollingThread Class.

	/**
	 * Method pingServer.
	 *
	 * @throws GenericComponentManagementException
	 */
	@Override
	public void pingServer() throws GenericComponentManagementException
	{
		// Fails at once during shutdown instead of reconnecting through getManagement().
		if(shuttingDown) {
			String msg = "AbstractGenericComponentManagementBean.pingServer() - In process of shutting down. Aborting ping.";
			logger.warn(msg);
			throw new GenericComponentManagementException(msg);
		}
		// Connects on demand if not yet connected, so pingServer() also serves as connectNow().
		GenericComponentManagement management = getManagement();
		try
		{
			management.ping();
		}
		catch (GenericComponentManagementException se)
		{
			logger.info("AbstractGenericComponentManagementBean.pingServer() - Caught a GenericComponentManagementException while pinging the agent.");
			logger.debug("", se);
			
			//re-throw the exception
			throw se;
		}
	}

	@Override
	public String getHost()
	{
		return this.host;
	}

	@Override
	public void setHost(String newHostValue) throws GenericComponentManagementException
	{
		synchronized(this){

			logger.debug("AbstractGenericComponentManagementBean.setHost() - newHostValue: " + newHostValue);
	
			// Null-aware inequality: null to a value and value to null both count as a change; an
			// equal value does nothing.
			if (((this.host == null && newHostValue != null) || (this.host != null && (!this.host.equals(newHostValue)))))
			{
				String oldHost = this.host;
				// Reconnects only when previously connected; an unconnected bean just stores the
				// new value.
				boolean wasConnected = (this.management != null);
				disconnect();
				this.host = newHostValue;
				try
				{
					if(wasConnected) connect();
				}
				finally
				{
					// fire the change even if reconnecting fails
					this.propertyChangeListeners.firePropertyChange("host", oldHost, this.host);
				}
	
			}
		}
	}

	@Override
	public int getPort()
	{
		return this.port;
	}
	@Override
	public void setPort(int newPortValue) throws GenericComponentManagementException
	{
		synchronized(this) {
			logger.debug("AbstractGenericComponentManagementBean.setHost() - newPortValue: " + newPortValue);
	
			// Same disconnect, store, optional reconnect order as setHost.
			if (newPortValue != this.port)
			{
				int oldPort = this.port;
				boolean wasConnected = (this.management != null);
				disconnect();
				this.port = newPortValue;
	
				try
				{
					if(wasConnected) connect();
				}
				finally
				{
					// fire the change even if reconnecting fails
					this.propertyChangeListeners.firePropertyChange("port", new Integer(oldPort),
							new Integer(this.port));
				}
			}
		}
	}

	@Override
	public String getProcessName()
	{
		return this.processName;		
	}

	@Override
	public void setProcessName(String newProcessName) throws GenericComponentManagementException
	{
		synchronized(this) {
			logger.debug("AbstractGenericComponentManagementBean.setProcessName() - newProcessName: " + newProcessName);
	
			if (((this.processName == null && newProcessName != null) || (this.processName != null && (!this.processName.equals(newProcessName)))))
			{
				String oldProcessName = this.processName;
				boolean wasConnected = (this.management != null);
				disconnect();
				this.processName = newProcessName;
	
				try
				{
					if(wasConnected) connect();
				}
				finally
				{
					// fire the change even if reconnecting fails
					this.propertyChangeListeners.firePropertyChange("processName", oldProcessName,
							this.processName);
				}
			}
		}
	}

	@Override
	public boolean isBeanConnected()
	{
		return getBeanConnected();
	}

	/**
	 * Method getBeanConnected.
	 *
	 * @return boolean
	 */
	@Override
	public boolean getBeanConnected()
	{
		return this.beanConnected;
	}

	private void setBeanConnected(boolean newBeanConnectedValue)
	{
		synchronized(this) {
			if (newBeanConnectedValue != this.beanConnected)
			{
				Boolean oldBeanConnected = ((this.beanConnected) ? (Boolean.TRUE) : (Boolean.FALSE));
				this.beanConnected = newBeanConnectedValue;
				logger.debug("AbstractGenericComponentManagementBean.setBeanConnected() - new value for beanConnected property is " + this.beanConnected);
				// Listeners are not told of connection changes once shutdown has begun; the field
				// still updates.
				if(!shuttingDown)
					this.propertyChangeListeners.firePropertyChange("beanConnected", oldBeanConnected,
						((this.beanConnected) ? (Boolean.TRUE) : (Boolean.FALSE)));
			}
		}
	}

	/**
	 * @return connectionPollingInterval
	 */
	@Override
	public int getConnectionPollingInterval()
	{
		return this.connectionPollingInterval;
	}

	/**
	 * Sets the connectionPollingInterval
	 *
	 * @param milliseconds
	 *            new polling interval to be set
	 */
	@Override
	public void setConnectionPollingInterval(int milliseconds)
	{
		int oldInterval = this.connectionPollingInterval;
		// Negative values are replaced by the default of 500 ms; 0 is accepted.
		if (milliseconds >= 0)
		{
			this.connectionPollingInterval = milliseconds;
		}
		else
		{
			this.connectionPollingInterval = 500;
		}
		if (oldInterval != this.connectionPollingInterval)
		{
			// The thread is read under the lock because connect() and disconnect() replace it
			// under the same lock.
			synchronized(this){
				// If a connection polling thread exists, set its polling interval.
				if (this.connectionPollingThread != null)
				{
					this.connectionPollingThread.setInterval(this.connectionPollingInterval);
				}
			}
			this.propertyChangeListeners.firePropertyChange("connectionPollingInterval", new Integer(oldInterval),
					new Integer(this.connectionPollingInterval));
		}
	}

	/**
	 * Gets the verbose flag.
	 * 
	 * @return state of the verbose flag
	 */
	public boolean getVerbose()
	{
		return this.verbose;
	}

	/**
	 * Method setVerbose.
	 *
	 * @param newVerboseValue
	 */
	public void setVerbose(boolean newVerboseValue)
	{
		if (newVerboseValue != this.verbose)
		{
			Boolean oldVerbose = ((this.verbose) ? (Boolean.TRUE) : (Boolean.FALSE));
			this.verbose = newVerboseValue;
			logger.debug("AbstractGenericComponentManagementBean.setVerbose() - new value for verbose property is " + this.verbose);
			this.propertyChangeListeners.firePropertyChange("verbose", oldVerbose,
					((this.verbose) ? (Boolean.TRUE) : (Boolean.FALSE)));
		}
	}

	@Override
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeListeners.removePropertyChangeListener(listener);
	}

	@Override
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
	{
		this.propertyChangeListeners.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		this.propertyChangeListeners.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		this.propertyChangeListeners.addPropertyChangeListener(propertyName, listener);
	}

}
