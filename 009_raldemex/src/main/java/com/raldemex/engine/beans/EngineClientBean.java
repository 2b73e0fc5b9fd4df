package com.raldemex.engine.beans;

import com.raldemex.EngineException;
import com.raldemex.engine.ConnectMode;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineStatus;
import com.raldemex.engine.MonitorScript;
import com.raldemex.engine.beans.interfaces.ConsumerOperationsInterface;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;
import com.raldemex.engine.beans.interfaces.ReconnectPolicyInterface;
import com.raldemex.event.DisconnectableEventConsumer;
import com.raldemex.event.Event;
import com.raldemex.event.EventReader;
import com.raldemex.event.EventSupplier;
import com.raldemex.event.IEventListener;
import com.raldemex.util.Constants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.I18N;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.ObjectHolder;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.ThreadJoinManager;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default implementation of {@link EngineClientInterface}.
 * 
 * @see EngineClientInterface
 */
public class EngineClientBean implements EngineClientInterface
{
	/** The Logger object. */
	private Logger LOGGER = Logger.getLogger(EngineClientBean.class);

	
	/** Set once close() has been called; the bean cannot be used afterwards. */
	protected boolean disposed = false;
	
	/** Counter used solely for generating a unique name for each bean instance - useful for debugging. */
	private static final AtomicInteger lastStaticBeanInstance = new AtomicInteger(0);
	/** This bean's sequential number (for debugging). */
	private final int beanInstance = lastStaticBeanInstance.addAndGet(1);
	
	
	/**
	 * Verbose mode is off by default for every instance of the EngineClientBean.
	 */
	private static final boolean DEFAULT_VERBOSE = false; 
	
	
	/**
	 * Manager object to track and join on cancelled threads.
	 */
	protected final ThreadJoinManager threadJoinManager = 
		new ThreadJoinManager(Constants.ENGINE_CLIENT_THREAD_JOIN_MILLIS);
	
	/** The default host. */
	protected static String s_host = "localhost"; 
	
	/** The default port. */
	protected static int s_port = DEFAULT_PORT;

	/** The default setting for whether verbose mode should be enabled. */
	protected static boolean s_verbose = DEFAULT_VERBOSE;

	/** The filename that stands for standard input. */
	protected final static String STDIN = "-";

	/**
	 * The EngineManagement object for the current connection, or null if not connected.
	 * Use getEngineManagement() to obtain it rather than using this field directly.
	 * 
	 * @see #getEngineManagement()
	 * @see #disconnect()
	 */
	private volatile EngineManagement engineManagement = null;
	
	/**
	 * The name of the machine that the engine is running on.
	 */
	protected volatile String host = "localhost";

	/** 
	 * The port on which the engine runs.
	 */
	protected volatile int port = DEFAULT_PORT;
	
	/**
	 * The process name used when connecting to the engine.
	 */
	protected volatile String processName = "Java Client";

	/** Whether connections are made in receive-only mode. */
	protected volatile boolean receiveOnly = false;
		
	/** Whether connections are made in monitor-only mode. */
	protected volatile boolean monitorOnly = false;
	
	/**
	 * Whether the bean believes it is connected to its engine.
	 */
	private volatile boolean beanConnected = false;
	
	/**
	 * Number of milliseconds between pings of the engine.
	 */
	private volatile int connectionPollingInterval = 500;
	
	/**
	 * Whether additional feedback is written to the standard output.
	 */
	protected volatile boolean verbose = false;
	
	/**
	 * Property change support for listeners that are notified synchronously.
	 */
	protected final transient
		PropertyChangeSupport clientPropertyChangeSync 
			= new PropertyChangeSupport(this);	

	/**
	 * Property change support for listeners that are notified asynchronously.
	 */
	protected final transient
		PropertyChangeSupport clientPropertyChangeAsync
			= new PropertyChangeSupport(this);	
	
	/** 
	 * The thread that periodically pings the engine to check the connection.
	 * 
	 * @see #setBeanConnected(boolean, boolean)
	 */
	private transient ConnectionPollingThread connectionPollingThread = null;
	
	/**
	 * Set to true by the shutdown hook when the JVM is shutting down.
	 */
	protected volatile boolean shuttingDown = false;
	
	/**
	 * Passed to every consumer and normal connection; it is fixed at construction.
	 */
	private boolean disconnectSlowReceiver = false;
	
	// To prevent calls to connectNow etc. from conflicting
	private final Object connectLock = new ConnectLock(); 
	/**
	 * This is a dedicated class so that the lock is easy to identify in thread dumps.
	 */
	private static class ConnectLock {} // To make it obvious we're not calling its wait/notify
	
	// For fields that could be changed on disconnect (or will anyway be updated in background)
	private final Object fieldsLock = new FieldsLock(); 
	private static class FieldsLock {} 
	
	/**
	 * Retrieves the EngineManagement object, connecting first if there is none.
	 * 
	 * @return the EngineManagement object
	 * @throws EngineException if the connection fails
	 * 
	 * @see EngineManagement
	 * @see #disconnect()
	 */
	protected  EngineManagement getEngineManagement() throws EngineException
	{
		// Holding connectLock means that at most one caller connects; the others wait and then
		// reuse the new object.
		synchronized(connectLock) 
		{
			EngineManagement result = engineManagement;
   		    if (result != null) return result;
			
			LOGGER.debug("EngineClientBean.getEngineManagement() - No EngineManagement interface - calling connect()...");
			connect();
			
			// connect() stores the new object in the field, so the field is read again here rather
			// than returning the stale null local.
			return engineManagement;  //not necessarily the same instance as "result"
		}
	}
	
	/**
	 * Allows background threads to access the EngineManagement interface only if
	 * available, without connecting.
	 */
	protected EngineManagement tryGetEngineManagement() throws EngineException 
	{
		// Reads the volatile field once without locking or connecting. The result may be null and
		// may go stale right away.
		EngineManagement result = engineManagement;
	    return result;
	}
	
	
	/**
	 * Disconnects the given object again if it is no longer the bean's current one.
	 * @param engineManagement
	 */
	protected void releaseEngineManagement(EngineManagement engineManagement)
	{
		// The object is only disconnected when the bean has already dropped or replaced it.
		// Releasing the current object does nothing, so every caller can release in a finally
		// block without owning the connection.
		if (this.engineManagement != engineManagement && engineManagement != null)
		{
			// Another thread may have used this object after the bean disconnected it.
			// Disconnecting again is not harmful.
			LOGGER.debug("EngineClientBean.releaseManagement() - EngineManagement object was asked to reconnect by another thread after the bean disconnected it - disconnecting again");
			try {
				engineManagement.disconnect();
			} catch (EngineException e) {
				LOGGER.debug("EngineClientBean.releaseManagement() - failed to disconnect EngineManagement object: "
						+ ExceptionUtil.getMessageFromException(e));
			}
		}
	}
	
	
	/**
	 * Used to see whether a valid EngineManagement object is currently connected.
	 */
	protected boolean isEngineManagementConnected()
	{
		return engineManagement != null; 
	}
	
	/**
	 * Forces the bean to make a connection to its engine and blocks 
	 * until the connection attempt is complete.
	 * 
	 * @see #connect()
	 * @see #pingServer()
	 */
	public void connectNow()
		throws EngineException
	{
		LOGGER.debug("EngineClientBean.connectNow() - forcing connection attempt by calling pingServer()...");
		try {
			pingServer();
		} catch (EngineException ce) {
			LOGGER.debug("EngineClientBean.connectNow() - Failed to connect: " 
					+ ExceptionUtil.getMessageFromException(ce));
			throw ce;
		}
		LOGGER.debug("EngineClientBean.connectNow() - complete.  The bean should now be connected.");
	}

	/**
	 * Starts the ConnectionPollingThread, which keeps trying to connect
	 * in the background.
	 */
	public void connectInBackground()
	{
		synchronized(connectLock)
		{
			LOGGER.debug("connectInBackground");
			if (disposed) throw new IllegalStateException("Cannot use EngineClientBean after it has been disposed");
			startConnectionPollingThread();
		}
	}
	
	/** Cancels the connection polling thread, if there is one.
	 *  @return the cancelled thread, to be joined, or null
	 */
	protected RaldemexThread stopConnectionPollingThread()
	{
		synchronized (fieldsLock)
		{
			if (connectionPollingThread == null) return null;
			
			LOGGER.debug("EngineClientBean.stopConnectionPollingThread() - stopping connectionPollingThread...");
		    connectionPollingThread.cancel();
		    RaldemexThread threadToJoin = connectionPollingThread;
		    connectionPollingThread = null;
		    return threadToJoin;
		}
	}
	
	/** Creates the connection polling thread if it does not already exist.
	 */
	protected void startConnectionPollingThread()
	{
		synchronized(fieldsLock)
		{
			if (connectionPollingThread != null)
		    {
		    	LOGGER.debug("Not creating connection polling thread as one already exists: " 
		    	        + connectionPollingThread.getName());
		        return;
		    }
		    connectionPollingThread = (ConnectionPollingThread)(new ConnectionPollingThread().startThread());
		}
	}
	
	
	/**
	 * Wakes the connection polling thread so that it checks the connection 
	 * straight away. Does nothing if there is no polling thread.
	 */
	protected void actionFailed()
	{
		synchronized(fieldsLock)
		{
			if (connectionPollingThread == null) return;

			// Wakes the poller so that a failed send or consumer connect triggers a reconnect
			// check now, instead of after up to one polling interval.
			if (connectionPollingThread != null) connectionPollingThread.wakeupIfSleeping();			
		}
	}
	
	/**
	 * Pings the engine, connecting first if necessary.
	 * 
	 * @exception EngineException - thrown if this bean is unable to 
	 *    contact the engine.
	 */
	public void pingServer()
		throws EngineException
	{
		if (shuttingDown)
		{
			String msg = "EngineClientBean.pingServer() - In process of shutting down. Aborting ping.";
			LOGGER.info(msg);
			throw new EngineException(msg);
		}
		
		EngineManagement tempEngineManagement = getEngineManagement();
		
		try
		{
			tempEngineManagement.ping();
		}
		catch (EngineException ee)
		{
			LOGGER.debug("EngineClientBean.pingServer() - Caught an EngineException while pinging the engine: " 
			        + ExceptionUtil.getMessageFromException(ee));
			throw ee;
		}
		finally
		{
			releaseEngineManagement(tempEngineManagement);
		}		
	}


	/**
	 * Checks that an array and all of its elements are non-null.
	 * 
	 * @param array - array of objects to validate.
	 *                
	 * @exception EngineException - thrown if the array is null or if 
	 *        any array element is null.
	 */
	static void checkArrayForNullElements(Object[] array)
		throws EngineException
	{
		if (null == array)
		{
			throw new EngineException("The array must be non-null.");
		}

		for (int i=0; i<array.length; i++)
		{	
			if (null == array[i])
			{
				throw new EngineException("The array must not contain any null elements.");
			}
		}
	}
	
	
	/**
	 * @return the name of the machine that the engine is running on.
	 */
	public String getHost()
	{
		return host;
	}
	
	/**
	 * Sets the name of the machine that the engine is running on.
	 * If the bean was connected it is disconnected and reconnected to the new host.
	 * Listeners are notified only if the value changes.
	 * 
	 * @param newHostValue the host name
	 * @throws EngineException 
	 */
	public void setHost(String newHostValue) 
		throws EngineException  
	{
		synchronized(connectLock)
		{
			LOGGER.debug("EngineClientBean.setHost() - newHostValue: " + newHostValue);  
			// Null-aware comparison: changing from null to a value, or from a value to null, both
			// count as a change.
			if ((host == null && newHostValue != null) ||
			    (host != null && !host.equals(newHostValue)))
			{
				String oldHost = host;

				// The connection state is sampled before disconnect() clears it, so the setter
				// only reconnects when the bean was connected.
				boolean wasConnected = isEngineManagementConnected();

   		    	// The disconnect happens before the field changes, so the old connection is always
   		    	// closed against the old host.
   		    	disconnect();
				
				host = newHostValue;

				try {
					if (wasConnected)
					{
						connect();
					}
				} finally {
					// The change is announced from finally, so listeners hear about the new host
					// even if the reconnect throws.
					fireEngineClientPropertyChangeListener("host", oldHost, host);			
				}
			}
		}
	}		
	
	
	/**
	 * @return the port on which the engine runs.
	 */
	public int getPort()
	{
		return port;
	}
	
	
	/**
	 * Sets the port on which the engine runs.
	 * If the bean was connected it is disconnected and reconnected to the new port.
	 * Listeners are notified only if the value changes.
	 * 
	 * @param newPortValue the port number
	 * @throws EngineException 
	 */
	public void setPort(int newPortValue) 
		throws EngineException  
	{
		synchronized (connectLock) {
			LOGGER.debug("EngineClientBean.setPort() - newPortValue: " + newPortValue);  
			if (newPortValue != port)
			{
				int oldPort = port;

				boolean wasConnected = isEngineManagementConnected();

				disconnect();

				port = newPortValue;
			
				try {
					if (wasConnected)
					{
						connect();
					}
				} finally {
					fireEngineClientPropertyChangeListener("port", new Integer(oldPort), new Integer(port));			
				}
			}
		}
	}
	
	/**
	 * @return the process name used when connecting to the engine.
	 */
	public String getProcessName()
	{
		return processName;
	}
	
	
	/**
	 * Sets the process name used when connecting to the engine.
	 * If the bean was connected it is disconnected and reconnected.
	 * Listeners are notified only if the value changes.
	 * 
	 * @param newProcessName the process name
	 * @throws EngineException 
	 */
	public void setProcessName(String newProcessName) 
		throws EngineException
	{
		synchronized (connectLock) 
		{
			LOGGER.debug("EngineClientBean.setProcessName() - newProcessName: " + newProcessName);  
			if ((processName == null && newProcessName != null) ||
				(processName != null && !processName.equals(newProcessName)))
			{
				String oldProcessName = processName;
				
				boolean wasConnected = isEngineManagementConnected();
				
				disconnect();
				processName = newProcessName;
				try {
					if (wasConnected)
					{
						connect();
					}
				} finally {
					fireEngineClientPropertyChangeListener("processName", oldProcessName, processName);
				}

			}
		}
	}
	
	/**
	 * @return true if connections are made in monitor-only mode
	 */
	public boolean getMonitorOnly()
	{
		return this.monitorOnly;
	}
	
	/**
	 * JavaBeans name equivalent of getMonitorOnly().
	 * @return The monitorOnly property
	 */
	public boolean isMonitorOnly()
	{
		return getMonitorOnly();
	}
	
	/**
	 * Enables or disables monitor-only mode. Enabling it disables receive-only mode.
	 * If the bean was connected it is disconnected and reconnected.
	 * Listeners are notified only if the value changes.
	 * 
	 * @param newMonitorOnlyValue
	 */
	public void setMonitorOnly(boolean newMonitorOnlyValue) 
		throws EngineException  
	{
		synchronized (connectLock) 
		{
			LOGGER.debug("EngineClientBean.setMonitorOnly() - newMonitorOnlyValue: " + newMonitorOnlyValue);  
			if (newMonitorOnlyValue != monitorOnly)
			{
				boolean oldMonitorOnlyValue = monitorOnly;

				boolean wasConnected = isEngineManagementConnected();
				
				boolean receiveOnlyChanged = false;

				disconnect();

				monitorOnly = newMonitorOnlyValue;
				
				// The two modes exclude each other: turning monitor-only on forces receive-only
				// off. A second event then reports that change.
				if (monitorOnly && receiveOnly)
				{
					receiveOnly = false;
					receiveOnlyChanged = true;
				}
				
				try {
					if (wasConnected)
					{
						connect();
					}
				} finally {
					fireEngineClientPropertyChangeListener("monitorOnly", new Boolean(oldMonitorOnlyValue), new Boolean(monitorOnly));
					if(receiveOnlyChanged)
					{
						fireEngineClientPropertyChangeListener("receiveOnly", new Boolean(true), new Boolean(false));
					}
				}

			}
		}
	}
	
	/**
	 * @return true if connections are made in receive-only mode
	 */
	public boolean getReceiveOnly()
	{
		return this.receiveOnly;
	}
	
	/**
	 * JavaBeans name equivalent of getReceiveOnly().
	 * @return The receiveOnly property
	 */
	public boolean isReceiveOnly()
	{
		return getReceiveOnly();
	}
	
	/**
	 * Enables or disables receive-only mode. Enabling it disables monitor-only mode.
	 * If the bean was connected it is disconnected and reconnected.
	 * Listeners are notified only if the value changes.
	 * 
	 * @param newReceiveOnlyValue
	 */
	public void setReceiveOnly(boolean newReceiveOnlyValue) 
		throws EngineException  
	{
		synchronized (connectLock) 
		{
			LOGGER.debug("EngineClientBean.setReceiveOnly() - newMonitorOnlyValue: " + newReceiveOnlyValue);  
			if (newReceiveOnlyValue != receiveOnly)
			{
				boolean oldReceiveOnlyValue = receiveOnly;

				boolean wasConnected = isEngineManagementConnected();
				
				boolean monitorOnlyChanged = false;

				disconnect();

				receiveOnly = newReceiveOnlyValue;
				
				// Mirror of setMonitorOnly: turning receive-only on clears monitor-only.
				if (receiveOnly && monitorOnly)
				{
					monitorOnly = false;
					monitorOnlyChanged = true;
				}
				
				try {
					if (wasConnected)
					{
						connect();
					}
				} finally {
					fireEngineClientPropertyChangeListener("receiveOnly", new Boolean(oldReceiveOnlyValue), new Boolean(receiveOnly));
					if(monitorOnlyChanged)
					{
						fireEngineClientPropertyChangeListener("monitorOnly", new Boolean(true), new Boolean(false));
					}
				}

			}
		}
	}
	
	
	/**
	 * Returns true if the bean believes that it is connected to its engine.
	 * Register a PropertyChangeListener for "beanConnected" to be told of changes.
	 * 
	 * @return True if supposedly connected.
	 */
	public boolean isBeanConnected()
	{
		return getBeanConnected();
	}
	
	/**
	 * @see #isBeanConnected()
	 */
	public boolean getBeanConnected()
	{
		return beanConnected;
	}

	/**
	 * Returns the interval in milliseconds between pings of the engine.
	 * 
	 * @see #setConnectionPollingInterval(int) setConnectionPollingInterval(int)
	 */
	public int getConnectionPollingInterval()
	{
		return this.connectionPollingInterval;
	}
	
	/**
	 * Sets the interval in milliseconds between pings of the engine.
	 * A negative value resets it to the default of 500.
	 * Fires a "connectionPollingInterval" property change if the value changes.
	 * 
	 * @param milliseconds		Number of milliseconds between pings
	 */
	public void setConnectionPollingInterval(int milliseconds)
	{
		int oldInterval = connectionPollingInterval;
		
		// 0 is accepted. Any negative value falls back to 500, so for example -1 gives 500.
		if (milliseconds >= 0)
		{
			connectionPollingInterval = milliseconds;
		}
		else
		{
			connectionPollingInterval = 500;
		}

		if (oldInterval != connectionPollingInterval)
		{
			fireEngineClientPropertyChangeListener("connectionPollingInterval", new Integer(oldInterval), new Integer(connectionPollingInterval));
		}
	}

	/**
	 * Returns the verbose property.
	 * If verbose is set to true, the EngineClientBean writes
	 * additional feedback to the standard output.
	 */
	public boolean getVerbose()
	{
		return verbose;
	}
	
	/** Sets the verbose flag on or off.
	 *  Fires a "verbose" property change if the value changes.
	 */	
	public void setVerbose(boolean newVerboseValue)
	{
		if (newVerboseValue != verbose)
		{
			Boolean oldVerbose = (verbose ? Boolean.TRUE : Boolean.FALSE ); 

			verbose = newVerboseValue;

			LOGGER.debug("EngineClientBean.setVerbose() - new value for verbose property is " + verbose);

			fireEngineClientPropertyChangeListener("verbose", 
					oldVerbose, 
					(verbose ? Boolean.TRUE : Boolean.FALSE ) );
		}
	}

	/** 
	 * Registers a listener that is notified of property changes asynchronously,
	 * on a separate notification thread.
	 * Exceptions thrown by the listener are caught and logged.
	 * 
	 * @param listener 	The property change listener that is to be notified
	 * 					of property changes.
	 * 
	 * @see #addPropertyChangeListenerSync(PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		clientPropertyChangeAsync.addPropertyChangeListener(listener);
	}

	/**
	 * Inverse of {@link #addPropertyChangeListener(PropertyChangeListener)}.
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		clientPropertyChangeAsync.removePropertyChangeListener(listener);
	}

	/**
	 * See {@code addPropertyChangeListener}.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		clientPropertyChangeAsync.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Inverse of {@link #addPropertyChangeListener(String, PropertyChangeListener)}.
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		clientPropertyChangeAsync.removePropertyChangeListener(propertyName, listener);
	}	
	
	/**
	 * Same as addPropertyChangeListener, but the notification occurs synchronously on the thread 
	 * that makes the change, rather than asynchronously on another thread.
	 */
	public void addPropertyChangeListenerSync(PropertyChangeListener listener)
	{
		clientPropertyChangeSync.addPropertyChangeListener(listener);
	}
	
	/**
	 * Inverse of {@link #addPropertyChangeListenerSync(PropertyChangeListener)}.
	 */
	public void removePropertyChangeListenerSync(PropertyChangeListener listener)
	{
		clientPropertyChangeSync.removePropertyChangeListener(listener);
	}

	
	/**
	 * See {@code addPropertyChangeListenerSync} and {@code addPropertyChangeListener(String propertyName, PropertyChangeListener listener)}.
	 */
	public void addPropertyChangeListenerSync(String propertyName, PropertyChangeListener listener)
	{
		clientPropertyChangeSync.addPropertyChangeListener(propertyName, listener);
	}
	
	/**
	 * Inverse of {@link #addPropertyChangeListenerSync(String, PropertyChangeListener)}.
	 */
	public void removePropertyChangeListenerSync(String propertyName, PropertyChangeListener listener)
	{
		clientPropertyChangeSync.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Blocks until all asynchronous notifications submitted before this call have been delivered.
	 */
	public void flushListeners()
	{
		LOGGER.debug("EngineClient.flushListeners");
		final ObjectHolder<Boolean> waiter = new ObjectHolder<Boolean>(false);
		// The marker task goes into the same one-thread queue, so it runs only after every
		// notification queued before it. This call itself creates the queue if there is none.
		submitToAsyncQueue(new Runnable() {
			public void run() {
				synchronized(waiter) 
				{
					waiter.object = true;
					waiter.notifyAll();
				}
			}
		});
		synchronized(waiter) {
			// The flag is checked in a loop because wait() can return spuriously.
			while (!waiter.object) {
				try {
					waiter.wait();
				} catch (InterruptedException e) {
					LOGGER.warn("EngineClient.flushListeners was interrupted: ",e);
					// On interrupt the method returns early, before the marker task has run, and
					// it restores the interrupt flag for the caller.
					Thread.currentThread().interrupt();
					return; 
				}
			}
		}
		LOGGER.debug("EngineClient.flushListeners done");
	}

	/*
	 * Do a synchronous and/or an asynchronous property change notification (whichever are listening).
	 * As the async notification may be delivered at any time after the state change, 
	 * the values must be passed explicitly.
	 */
	private void fireEngineClientPropertyChangeListener(String propertyName, 
			final Object oldValue,
			final Object newValue
			)
	{
		firePropertyChangeListener(clientPropertyChangeSync, clientPropertyChangeAsync, propertyName, oldValue, newValue);
	}
	
	private void firePropertyChangeListener(
			final PropertyChangeSupport syncSupport,
			final PropertyChangeSupport asyncSupport, 
			final String propertyName,
			final Object oldValue,
			final Object newValue
			)
	{
		// Async delivery is only queued when a listener exists for this property. This avoids
		// creating the notification thread for nothing. During shutdown nothing is queued.
		if (!shuttingDown && asyncSupport.hasListeners(propertyName))
		{
			submitToAsyncQueue(new Runnable() {
				public void run() {
					// The old and new values were captured when the change was made. The queued
					// task therefore reports that change, even if the field has changed again by
					// the time it runs.
					doFirePropertyChangeListener(asyncSupport, propertyName, oldValue, newValue);
				}
			}); 
		}
		doFirePropertyChangeListener(syncSupport, propertyName, oldValue, newValue);
	}
	
	private void doFirePropertyChangeListener(
			PropertyChangeSupport support, 
			String propertyName,
			Object oldValue,
			Object newValue)
	{
		// The shutdown check is repeated at delivery time, because a queued notification may run
		// after shutdown has begun.
		if (shuttingDown) return;
		try {
			// A listener exception is logged, not thrown. A bad listener therefore cannot abort a
			// setter or a disconnect partway through.
			support.firePropertyChange(propertyName, oldValue, newValue);
		} catch (Exception e) {
			LOGGER.error("EngineClient failed while notifying "+propertyName+" property change listeners: ", e);
		}
	}

	private final AtomicInteger connectionPollingThreadInstance = new AtomicInteger(0);

	/**
	 * Periodically pings the engine, (re)connecting as needed and keeping
	 * the beanConnected property up to date.
	 */
	class ConnectionPollingThread extends RaldemexThread
	{
		public ConnectionPollingThread()
		{
			// Each polling thread gets a numbered name that includes the bean's toString, which
			// helps tell threads apart in dumps.
			super(EngineClientBean.this.toString() + ".ConnectionPollingThread_" + connectionPollingThreadInstance.addAndGet(1), false, true);
		}
		
		public void call()
		{ 
			LOGGER.debug("EngineClientBean$ConnectionPollingThread.run starting polling loop: " + this.getName());
	        while (!isCancelled())
			{
				try {
					// The whole ping runs under connectLock, so it never overlaps connect,
					// disconnect or a property setter. This also means getEngineManagement()
					// reconnects here when the bean has no connection.
					synchronized(connectLock)
					{
						EngineManagement theEngineManagement = getEngineManagement();
						try {
							theEngineManagement.ping();
							
							// The cancelled check stops a thread that disconnect() has just
							// cancelled from marking the bean connected again.
							if (!isCancelled()) setBeanConnected(true, true);
						} catch (Exception e) {
							// A lost connection is reported only on the connected-to-disconnected
							// edge, so repeated failed pings do not spam warnings. false is passed
							// for validConnection, because the link is already broken.
							if (!isCancelled() && isBeanConnected())
							{
		    					LOGGER.warnWithDebugStackTrace("EngineClient lost connection to engine: ", e);
								setBeanConnected(false, false);
							}
							
						} finally {
							releaseEngineManagement(theEngineManagement);
						}
					}
				} catch (Exception e) {
					LOGGER.warnWithDebugStackTrace("EngineClient encountered an error while pinging: ", e);
				}
	        	
				if (shuttingDown || isCancelled())
				{
					return;
				}
				
				// An interval of 0 is accepted by setConnectionPollingInterval. For Object.wait a
				// timeout of 0 means wait until notified, so the loop would then only run when
				// woken.
				assert getConnectionPollingInterval() > 0;
				// The poller sleeps by waiting on sleepLock, so wakeupIfSleeping() and cancel()
				// can end the pause early.
				synchronized (sleepLock)
				{
					UncheckedUtils.wait(sleepLock, getConnectionPollingInterval());
				}
			}
	        LOGGER.debug("EngineClientBean$ConnectionPollingThread.run polling loop complete: " + this.getName());
		}
		

		
		@Override
		public void cancel() 
		{
			LOGGER.debug("EngineClientBean$ConnectionPollingThread.cancel");
			super.cancel();
			// The thread is woken after setting the cancel flag, so a thread sleeping for the full
			// interval notices the cancel at once.
			wakeupIfSleeping();
			
			if (System.getProperty("com.raldemex.AP_DEFECT8668") != null)
			{
				UncheckedUtils.sleep(100L);
			}
		}
		
		private final Object sleepLock = new Object() {};
		public void wakeupIfSleeping()
		{
			LOGGER.debug("EngineClientBean$ConnectionPollingThread.wakeupIfSleeping");
			synchronized(sleepLock)
			{
				// notify() is enough because only this one polling thread ever waits on sleepLock.
				sleepLock.notify();
			}
		}
	}
	
	/**
	 * Disconnects all consumers and the connection to the engine, 
	 * stops the connection polling thread and the async notification service.
	 * 
	 * <p>
	 * Failures to disconnect the EngineManagement object are logged and ignored;
	 * failures to disconnect consumers are thrown after the rest of the work is done.
	 */
	public void disconnect() throws EngineException {
		EngineException exceptionToThrow = null;  // if something went wrong
		
		assertNotOnDeliveryThread();
		LOGGER.debug("EngineClientBean.disconnect() - entered");

		try {
			// The polling thread is stopped before connectLock is taken. It grabs connectLock on
			// every iteration, so stopping it first keeps it from racing this disconnect. The join
			// is only allowed to block when the caller does not already hold connectLock;
			// otherwise the thread could wait forever for a lock this thread owns.
			threadJoinManager.registerCancelledThread(!Thread.holdsLock(connectLock), new Thread[]{stopConnectionPollingThread()});
	
			synchronized(connectLock)
			{

		    	try			
				{			
					disconnectDestroyRemoveAllConsumers(false, true);
				}			
				catch (EngineException e)
				{
					exceptionToThrow = e;
				}
				EngineManagement engineManagement = this.engineManagement;
		    	if (engineManagement != null) {
                    LOGGER.debug("EngineClientBean.disconnect() - removing reference to EngineManagement object.");
                    this.engineManagement = null;
		    		
		    		LOGGER.debug("EngineClientBean.disconnect() - calling disconnect on EngineManagement object...");
		    		
		    		try {
		    			engineManagement.disconnect();
		    		} catch (EngineException ee) {
		    			LOGGER.warn("EngineClientBean.disconnect() - EngineException while calling" +
		    					" engineManagement.disconnect(). IGNORED. Detail: "
		    					+ ee.getMessage());
		    		}
		    		
		    		// The polling thread may have been restarted meanwhile, so stop it again.
	    			threadJoinManager.registerCancelledThread(false, new Thread[]{stopConnectionPollingThread()});
		    		
		    		LOGGER.debug("EngineClientBean.disconnect() - Removing shutdown hook...");
		    		try {
		    			JVMUtil.removeShutdownHook(SHUTDOWN_HOOK);
		    			this.setBeanConnected(false, true);
		    		} finally {
		    			LOGGER.debug("EngineClientBean.disconnect() - [finally] Done.");
		    		}
		    	}
		    	
		    	synchronized (fieldsLock) {
					if (asyncNotificationService != null) {
						asyncNotificationService.shutdown();
						// The notification thread is handed to the join manager without blocking,
						// since connectLock is held here. The thread is joined later, for example
						// by close().
						threadJoinManager.registerCancelledThread(false, new Thread[]{asyncNotificationThread});
						asyncNotificationService = null;
					}
				}
			}
			
			if (exceptionToThrow != null) throw exceptionToThrow;
    	}
		finally { 
			LOGGER.debug("EngineClientBean.disconnect() - [finally] done");
		}
	}
	
	/** Stops the polling threads, disconnects, and joins all threads started by this object.
	 *  Must not be called while holding the bean's lock.
	 *  The bean cannot be used afterwards.
	 */
	public void close()
	{
		assertNotOnDeliveryThread();
		// close() blocks joining threads that themselves need connectLock. Calling it while
		// holding that lock would deadlock, so it fails fast instead.
		if (Thread.holdsLock(connectLock)) throw new RuntimeException("Cannot call EngineClientBean.dispose while lock is held");
		stopStatusPollingThread();
		stopInspectPollingThread();

		// The disposed flag is set under connectLock, so a second close() returns at once. It also
		// makes connect() and connectInBackground() refuse any further use.
		synchronized(connectLock)
		{
			if (disposed) return;
			disposed = true;
		}
		try {
			disconnect();
			assert !Thread.holdsLock(connectLock);
			assert !Thread.holdsLock(fieldsLock);
			// Joins every thread cancelled by disconnect() and by the polling-thread stops above.
			// This may block until they exit, within the join manager's timeout.
			threadJoinManager.joinAll();
			// A non-null engineManagement here means some thread reconnected after the final
			// disconnect. That is reported as an error and logged by the catch below.
			if (engineManagement != null) {
				throw new RuntimeException("EngineClient was reconnected during dispose, after final disconnection");
			}
		} catch (Exception e) {
			LOGGER.error("Failed to disconnect the EngineClientBean: ", e);
		}
	}

	@Deprecated
	public void dispose() {
		close();
	}
	
	@Override
	public String toString() {
		// The instance number keeps beans that share a host and port distinguishable in logs and
		// thread names.
		return "EngineClient<"+host+":"+port+">_"+beanInstance;
	}

	private ThreadLocal<Boolean> thisThreadIsDeliveringEvents = new ThreadLocal<Boolean>();
	private ReconnectPolicyInterface reconnectPolicy = null;
	
	/**
	 * Constructor.
	 */
	public EngineClientBean()
	{
		this(false);
	}
	
	/**
	 * The constructor is package-private; the public constructor always passes false for
	 * disconnecting slow receivers.
	 */
	EngineClientBean(boolean disconnectSlowReceiver)
	{
    	LOGGER.debug("EngineClientBean.<init> - in constructor.");

		host = "localhost";
		port = DEFAULT_PORT;
		processName = "Java Client";
		verbose = DEFAULT_VERBOSE;
    	beanConnected = false;
    	cancelDeleteFileRead = false;
    	cancelInjectFileRead = false;
    	cancelSendFileRead = false;
		inspectPollingInterval = 10000;
		inspectPollingThread = null;
    	engineInfo = null;
		statusPollingInterval = 1000;
    	statusPollingThread = null;
    	status = null;

		namedConsumerMap = new HashMap<String, ConsumerOperationsInterface>();
		activeNamedConsumerMap = new HashMap<String, ConsumerOperationsInterface>();
		allConsumersConnected = false;
		this.disconnectSlowReceiver = disconnectSlowReceiver;
		
	    LOGGER.debug("EngineClientBean.init() - complete.\n");
	}

	/** Check that the current thread is not in the middle of receiving events:
	 * it would definitely cause deadlock if it tried to call back into the engine
	 */
	protected void assertNotOnDeliveryThread() {
		// A non-null value marks a thread that is inside a synchronous consumer's deliverEvents.
		// Calling back into the bean from there would deadlock. By default this is only logged; it
		// throws only when the com.raldemex.engine.beans.ThrowOnReentry system property is true.
		if (thisThreadIsDeliveringEvents.get()!=null) {
			if (Boolean.getBoolean("com.raldemex.engine.beans.ThrowOnReentry")) throw new IllegalStateException("Cannot call engine client bean methods while receiving an event from the bean - use an async consumer");
			LOGGER.warn("Cannot call engine client bean methods while receiving an event from the bean - use an async consumer");
		}
	}
	
	/** Stops the pollers, removes all consumers and disconnects when the JVM shuts down. */
	private final Runnable SHUTDOWN_HOOK = new Runnable() {
		public void run() {

			synchronized (connectLock) {
				// Setting the flag under connectLock means that it becomes visible only after any
				// in-progress connect or setter has finished. From then on pings fail and property
				// notifications stop.
				shuttingDown = true;
			}
						    	
			LOGGER.debug("EngineClientBean$ShutdownHookThread - calling shutdownHookDelegate()");

			if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientBean.shutdownHookDelegate() - Entered...");

			if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientBean.shutdownHookDelegate() - Stopping inspection poller...");
			try
			{
				EngineClientBean.this.stopInspectPollingThread();
				inspectPollingThread = null;
			}
			catch (Throwable t)
			{
				LOGGER.warn("EngineClientBean.shutdownHookDelegate() - " +
						"trapped an exception while stopping " +
						"inspection poller.", t);
			}
			if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientBean.shutdownHookDelegate() - Stopping watch status poller...");
			try
			{
				EngineClientBean.this.stopStatusPollingThread();
			}
			catch (Throwable t)
			{
				LOGGER.warn("EngineClientBean.shutdownHookDelegate() - " +
						"trapped an exception while stopping " +
						"watch status poller.", t);
			}

			if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientBean.shutdownHookDelegate() - Disconnecting and removing all named consumers...");			
			try
			{
				EngineClientBean.this.removeAllConsumers();
			}
			catch (Throwable t)
			{
				LOGGER.warn("EngineClientBean.shutdownHookDelegate() - " +
						"trapped an exception while disconnecting " +
						"and removing all named consumers.", t);
			}

			if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientBean.shutdownHookDelegate() - Calling disconnect()...");	    		    	
			try
			{
	    		disconnect();    		
			}
			catch (Throwable t)
			{
				LOGGER.warn("EngineClientBean.shutdownHookDelegate() - " +
						"trapped an exception while disconnecting.", t);
			}			
			if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientBean.shutdownHookDelegate() - Cleaning up...");

			if (LOGGER.debugEnabled()) LOGGER.debug("EngineClientBean.shutdownHookDelegate() - Done.");
		}
	};

	/**
	 * Connects to the engine, using monitor-only or receive-only mode if set,
	 * registers the shutdown hook and starts the connection polling thread.
	 * 
	 * @see #getEngineManagement()
	 */
	protected void connect() 
		throws EngineException
	{
		synchronized (connectLock)
		{
			LOGGER.debug("EngineClientBean.connect() - called.");
			
			assertNotOnDeliveryThread();
			
			if (disposed) throw new IllegalStateException("Cannot use EngineClientBean after it has been disposed");		
			if (engineManagement != null)
			{
				LOGGER.debug("EngineClientBean.connect() - Already connected.");
				throw new EngineException("Must explicitly disconnect existing connection before attempting to reconnect.");
			}

			LOGGER.debug("EngineClientBean.connect() - Adding shutdown hook.");
			
			// The hook is registered before the connect attempt, and every failure path below
			// removes it again.
			JVMUtil.addShutdownHook(SHUTDOWN_HOOK,this.toString()	);

			try
			{
				// The reconnect policy is consulted while the hook is in place, so a refusal also
				// goes through the EngineException path that removes the hook.
				if (!canReconnectNow()) throw new EngineException("Reconnect policy forbids reconnection at this time (check setReconnectPeriod)");
				
				LOGGER.debug("EngineClientBean.connect() - connecting to engine...");
				// monitorOnly takes priority over receiveOnly, although the setters never leave
				// both true at once.
				if (monitorOnly)
				{
					engineManagement = EngineManagementFactory.connectToEngineMonitorOnly(host, port, processName);
				}
				else if (receiveOnly)
				{
					engineManagement = EngineManagementFactory.connectToEngineReceiveOnly(host, port, processName);
				}
				else
				{
					engineManagement = EngineManagementFactory.connectToEngine(host, port, processName, disconnectSlowReceiver);
				}

				// The polling thread is started on every successful connect. This is what brings
				// the connection back after a ping failure.
				startConnectionPollingThread();
				// Marking the bean connected reconnects all registered consumers and fires
				// beanConnected and allConsumersConnected.
				setBeanConnected(true, true);
			}
			catch (EngineException ee)
			{
				LOGGER.warnWithDebugStackTrace("EngineClientBean failed to create EngineManagement interface: ", ee);

				JVMUtil.removeShutdownHook(SHUTDOWN_HOOK);
				throw ee;
			}
			catch (Exception e)
			{
				String msg = "EngineClientBean failed to create EngineManagement interface due to unexpected exception or error: ";
				LOGGER.debug(msg + ExceptionUtil.getMessageFromException(e));
				
				JVMUtil.removeShutdownHook(SHUTDOWN_HOOK);
				throw new EngineException(msg + ExceptionUtil.getMessageFromException(e), e);
			} 
			catch (Error e)
			{
				LOGGER.fatal("EngineClientBean.connect() - caught Error: " +
						ExceptionUtil.getMessageFromException(e));
				// An Error is logged and rethrown, and the shutdown hook stays registered.
				throw e;
			}
			
			LOGGER.debug("EngineClientBean.connect() - completed normally.");
		}
	}
	
	public void setReconnectPolicy(ReconnectPolicyInterface p)
	{
		synchronized(connectLock)
		{
			// The old policy is told it is no longer in use before being replaced. That happens
			// even when the same policy is set again.
			if (reconnectPolicy!=null) reconnectPolicy.deregister(this);
			reconnectPolicy = p;
		}
	}

	private final TimeoutReconnectPolicy defaultTimeoutReconnectPolicy = new TimeoutReconnectPolicy();

	/**
	 * Forbids reconnection until the reconnect period has passed since 
	 * the consumers were last seen to disconnect.
	 */
	class TimeoutReconnectPolicy implements ReconnectPolicyInterface, PropertyChangeListener
	{
		private volatile long reconnectPeriod=0;
		private volatile long disconnectTime;
		@SuppressWarnings("unused")
		public boolean canConnectNow(EngineClientInterface reconnectable) {
			long reconnectPeriod = this.reconnectPeriod;
			long disconnectTime = this.disconnectTime;
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug(	"TimeoutReconnectPolicy: Deciding whether to allow connection: " +
						"disconnectTime=" + disconnectTime + 
						" reconnect period=" + reconnectPeriod + 
						" difference="+(System.currentTimeMillis()-disconnectTime));
			}
			// A disconnectTime of 0 means that no consumer disconnect has been seen yet, so a
			// connect is allowed. A period of 0 or less turns the delay off.
			if (disconnectTime==0 || reconnectPeriod<=0) return true;
			// Example: with a period of 5000 and a disconnect at t=1000, a connect is refused
			// until after t=6000. The comparison is strict, so exactly 5000 ms later is still
			// refused.
			return System.currentTimeMillis()-disconnectTime>reconnectPeriod;
		}

		public void deregister(EngineClientInterface reconnectable)
		{
		}	

		private TimeoutReconnectPolicy() {
			// The policy registers itself on the async listener list when the bean is built. Its
			// disconnectTime is therefore updated on the notification thread, a little after the
			// change.
			addPropertyChangeListener("allConsumersConnected", this);
		}

		void setPeriod(long value) {
			reconnectPeriod = value;
		}
		@SuppressWarnings("unused")
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (reconnectPeriod>0 && "allConsumersConnected".equals(evt.getPropertyName()))
			{
				boolean newValue = ((Boolean)evt.getNewValue()).booleanValue();
				// Each transition to false records a fresh disconnect time. A true value is
				// recorded only the first time, so later reconnects do not restart the delay.
				if (newValue==false || (newValue==true && disconnectTime==0))
				{
					if (LOGGER.debugEnabled())
						LOGGER.debug("TimeoutReconnectPolicy: propertyChange: " +
							"disconnectTime=" + disconnectTime + 
							" reconnect period=" + reconnectPeriod +
							" difference="+(System.currentTimeMillis()-disconnectTime));
					disconnectTime = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Sets the minimum time in milliseconds between a disconnection and the next connection attempt.
	 * 
	 * @param t   0 or less means no waiting.
	 */
	public void setReconnectPeriod(long t) 
	{
		synchronized(connectLock)
		{
			defaultTimeoutReconnectPolicy.setPeriod(t);
			// A period above 0 installs the shared timeout policy; otherwise the policy is
			// cleared. Either way the previous policy is deregistered.
			setReconnectPolicy(t>0?defaultTimeoutReconnectPolicy:null);
		}
	}
	
	/** Called when attempting a connection; asks the reconnect policy, if any.
	 */
	protected boolean canReconnectNow()
	{
		synchronized(connectLock) {
			return reconnectPolicy == null || reconnectPolicy.canConnectNow(this);
		}
	}
	
	// ---------------------------------------------------------------
	// Methods that deal with the sending of events to the engine from
	// the EngineClientBean instance.
	// ---------------------------------------------------------------

	public void sendEventsFromFile(List<String> filenames, int loop)
			throws EngineException
	{
		sendEventsFromFile(filenames, loop, false);
	}

	public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8)
			throws EngineException
	{
		sendEventsFromFile(filenames, loop, utf8, false);
	}

	public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8, boolean autoBatch)
	    		throws EngineException
	{
		sendEventsFromFile(filenames, loop, utf8, autoBatch, "");
	}

	/**
	 * Sends events read from files to the engine. 
	 * A filename of "-" reads the events from <code>System.in</code>.
	 *
     * @param filenames List of filenames to read from (or stdin)
     * @param loop number of times to send the files; negative repeats forever
     * @param autoBatch set true to allow events to be batched.
     * @param defaultChannel channel for events that don't specify one; "" for all channels
	 */
	public void sendEventsFromFile(List<String> filenames, int loop, boolean utf8, boolean autoBatch, String defaultChannel)
		throws EngineException
	{
		if (verbose)
		{
			System.out.println("EngineClientBean starting to send from file (or stdin)...");
		}
		sendAllEvents(filenames, loop, utf8, autoBatch, defaultChannel);
		if (verbose)
		{
			System.out.println("Finished sending events from file (or stdin).");
		}
	}

	protected void sendAllEvents(List<String> filenames, int loop, boolean utf8, boolean autoBatch, String defaultChannel)
		throws EngineException
	{
		assertNotOnDeliveryThread();
		// A loop count of 0 or less still runs once. A negative count never decrements, so it
		// repeats forever.
		int remaining = loop > 0 ? loop : 1;
		while (remaining > 0)
		{
			for (String it : filenames)
			{
				// "-" means standard input; it can appear more than once and is read each time.
				if (it.equals(STDIN))
				{
					if (verbose)
					{
						System.out.println("Injecting events from <stdin>...");
					}
					sendEventsFromBufferedReader(new BufferedReader(new InputStreamReader(System.in)), autoBatch, defaultChannel);
					continue;
				}
				File file = new File(it);
				if (file.exists() && file.isFile())
				{
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(I18N.createReader(file, utf8));
						if (verbose)
						{
							System.out.println("Injecting events from file '" + it + "'...");
						}
						sendEventsFromBufferedReader(reader, autoBatch, defaultChannel);
					} catch (FileNotFoundException fnfe) {
						throw new EngineException("EngineClientBean.sendAllEvents() - Couldn't open input file '" + it + "'.");
					} finally {
						if (reader != null)
						{
							try {
								reader.close();
							} catch (Exception t) {
								if (verbose)
								{
									System.out.println("Error closing filename: '" + it + "'");
								}
							}
						}
					}
					continue;
				}
				// An unreadable name stops the whole send with an exception. Files listed earlier
				// have already been sent.
				throw new EngineException("EngineClientBean.sendAllEvents() - Filename does not exist or is a directory: '" + it + "'.");
			}
			// a negative loop count repeats forever
			if (loop >= 0)
			{
				remaining--;
				if (verbose && remaining > 0)
				{
					System.out.println("Looping (" + remaining + " loop(s) remaining)");
				}
				continue;
			}
			if (verbose)
			{
				System.out.println("Looping forever...");
			}
		}
	}

	protected void sendEventsFromBufferedReader(BufferedReader bufferedReader, boolean autoBatch, String defaultChannel)
		throws EngineException
	{
		EventReader reader = new EventReader(bufferedReader, defaultChannel);
		List<Event> events = null;
		Long[] timestamp = new Long[1];
		Boolean[] finished = new Boolean[1];
		long startTime = System.currentTimeMillis();
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.sendEventsFromBufferedReader() - set startTime to (ms since epoch): " + startTime);
		}
		Event[] EMPTY_EVENT_ARRAY_FOR_TYPING = new Event[0];
		while (!cancelSendFileRead)
		{
			events = reader.getNextEvents(timestamp, finished);
			// The reader signals the end of input through the finished slot. The timestamp slot is
			// null for untimed events.
			if (finished[0])
			{
				break;
			}
			// timestamped batches are sent at their offset from the start
			if (timestamp[0] != null)
			{
				long now = System.currentTimeMillis() - startTime;
				// Timestamps are offsets in ms from the moment sending began. For example, with a
				// timestamp of 2000 at 1500 ms elapsed, the thread sleeps 500 ms. Batches that are
				// already late are sent at once.
				if (now < timestamp[0])
				{
					long sleepTime = timestamp[0] - now;
					if (LOGGER.debugEnabled())
					{
						LOGGER.debug("EngineClientBean.sendEventsFromBufferedReader() - sleeping (ms since started sending="
								+ now + ", sleeping for " + sleepTime + "ms).");
					}
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException ie) {
						// An interrupt only cuts the wait short; the batch is still sent, and the
						// interrupt flag is not restored.
						LOGGER.info("EngineClientBean.sendEventsFromBufferedReader() - Interrupted from sleep.");
					}
				}
			}
			// Checked again after the sleep, so a cancel during the wait drops this batch.
			if (!cancelSendFileRead)
			{
				if (timestamp[0] == null)
				{
					if (LOGGER.infoEnabled())
					{
						LOGGER.info("EngineClientBean.sendEventsFromBufferedReader() - Sending " + events.size() + " event(s)");
					}
					if (verbose)
					{
						System.out.println("Injecting " + events.size() + " event(s)");
					}
				}
				else
				{
					if (LOGGER.infoEnabled())
					{
						LOGGER.info("EngineClientBean.sendEventsFromBufferedReader() - Sending " + events.size()
								+ " event(s) [timestamp = " + timestamp[0].longValue() + "]");
					}
					if (verbose)
					{
						System.out.println("EngineClientBean.sendEventsFromBufferedReader() - Sending " + events.size()
								+ " event(s) [timestamp = " + timestamp[0].longValue() + "]");
					}
				}
				sendEvents(autoBatch, events.toArray(EMPTY_EVENT_ARRAY_FOR_TYPING));
			}
			else if (LOGGER.infoEnabled())
			{
				LOGGER.info("EngineClientBean.sendEventsFromBufferedReader() - Send action cancelled.");
			}
			events = null;
		}
	}

	/**
     * Sends the given events to the engine.
     * 
     * @param autoBatch set true to allow events to be batched
     * @param events the events to send
     * @throws EngineException 
     */
 	public void sendEvents(boolean autoBatch, Event... events) 
 		throws EngineException
 	{
 		assertNotOnDeliveryThread();
 		if (events == null)
 		{
 			throw new EngineException("EngineClientBean.sendEvents() - the array passed to the method was null.");
 		}
 		EngineManagement tempEngineManagement = getEngineManagement();
 		try {
 			boolean debugEnabled = LOGGER.debugEnabled();
 			if (debugEnabled)
 			{
 				LOGGER.debug("EngineClientBean.sendEvents() - Sending an array " + events.length + " of event objects...");
 			}
 			try {
 				// The system property DEBUG_ALWAYS_BATCH_SEND_EVENTS forces batching even when the
 				// caller asked for none.
 				if (!autoBatch && !DEBUG_ALWAYS_BATCH_SEND_EVENTS)
 				{
 					tempEngineManagement.sendEventsNoBatching(events);
 				}
 				else
 				{
 					tempEngineManagement.sendEvents(events);
 				}
 			} catch (EngineException ee) {
 				LOGGER.debug("EngineClientBean.sendEvents() - Failed to send events: "
 						+ ExceptionUtil.getMessageFromException(ee));
 				// A failed send wakes the connection poller so that a lost connection is detected
 				// straight away.
 				actionFailed();
 				throw ee;
 			}
 		} finally {
 			releaseEngineManagement(tempEngineManagement);
 		}
 	}

 	/**
 	 * This is read once when the class loads; changing the property later has no effect.
 	 */
 	private static final boolean DEBUG_ALWAYS_BATCH_SEND_EVENTS = Boolean.getBoolean(EngineClientBean.class.getName() + ".DEBUG_ALWAYS_BATCH_SEND_EVENTS");
 	
	/**
	 * Sends the given events to the engine, allowing them to be batched.
     */
 	public void sendEvents(Event... events) 
 		throws EngineException
 	{
 		sendEvents(true, events);
 	}

 	public void flushEvents() 
 		throws EngineException, InterruptedException
 	{
 		assertNotOnDeliveryThread();
 		EngineManagement tempEngineManagement = getEngineManagement();
 		try {
 			boolean debugEnabled = LOGGER.debugEnabled();
 			if (debugEnabled)
 			{
 				LOGGER.debug("EngineClientBean.flushEvents() - Sending any outstanding events now...");
 			}
 			try {
 				tempEngineManagement.flushEvents();
 			} catch (EngineException ee) {
 				LOGGER.debug("EngineClientBean.flushEvents() - Failed to send flush: "
 						+ ExceptionUtil.getMessageFromException(ee));
 				actionFailed();
 				throw ee;
 			}
 		} finally {
 			releaseEngineManagement(tempEngineManagement);
 		}
 	}

 	/** Set this flag to stop sending events from files at the next batch.
	 */
 	public void setCancelSendFileRead(boolean newCancelFileReadValue)
 	{
 		cancelSendFileRead = newCancelFileReadValue;
 	}

	/**
     * Deletes each name in the list from the engine.
     * 
     * @param names the names to delete.
     * @param force set true to force the deletion.
     * @throws EngineException
     */
	public void deleteNames(List<String> names, boolean force)
			throws EngineException
	{
		assertNotOnDeliveryThread();
		synchronized (connectLock)
		{
			// A null or empty list does nothing, and the bean is not connected.
			if (names == null || names.size() == 0)
			{
				return;
			}
			if (verbose)
			{
				System.out.println("EngineClientBean starting to delete specified names...");
			}
			for (String name : names)
			{
				deleteName(name, force);
			}
			if (verbose)
			{
				System.out.println("Finished deleting names.");
			}
			return;
		}
	}

	public void deleteNamesFromFile(List<String> filenames, boolean force)
			throws EngineException
	{
		deleteNamesFromFile(filenames, force, false);
	}
 
	/**
	 * Deletes the names read from each file, one per line.
	 * A filename of "-" reads the names from <code>System.in</code>.
	 * 
	 * @param filenames the files to read names from.
     * @param force set true to force the deletion.
     * @throws EngineException
     */
	public void deleteNamesFromFile(List<String> filenames, boolean force, boolean utf8)
			throws EngineException
	{
		assertNotOnDeliveryThread();
		synchronized (connectLock)
		{
			if (filenames == null || filenames.size() == 0)
			{
				return;
			}
			if (verbose)
			{
				System.out.println("EngineClientBean starting to delete names from file (or stdin)...");
			}
			deleteAllNames(filenames, force, utf8);
			if (verbose)
			{
				System.out.println("Finished deleting names from file (or stdin).");
			}
			return;
		}
	}

    /**
     * Deletes everything from the engine.
     * @throws EngineException
     */
	public void deleteAll() throws EngineException
	{
		assertNotOnDeliveryThread();
		EngineManagement tempEngineManagement = getEngineManagement();
		try {
			if (verbose)
			{
				System.out.println("Deleting everything from the engine...");
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("Deleting everything from the engine...");
			}
			try {
				tempEngineManagement.deleteAll();
			} catch (EngineException ee) {
				LOGGER.debug("EngineClientBean.deleteAll() - Caught an EngineException while doing a delete all: "
						+ ExceptionUtil.getMessageFromException(ee));
				throw ee;
			}
		} finally {
			releaseEngineManagement(tempEngineManagement);
		}
	}

	protected void deleteAllNames(List<String> filenames, boolean force, boolean utf8) throws EngineException
	{
		assertNotOnDeliveryThread();
		for (String it : filenames)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.deleteAllNames() - process filename: \"" + it + "\"");
			}
			if (it.equals(STDIN))
			{
				if (verbose)
				{
					System.out.println("Deleting names from <stdin> (Hit CTRL+Z, ENTER to quit)...");
				}
				deleteNamesFromBufferedReader(new BufferedReader(new InputStreamReader(System.in)), force);
				continue;
			}
			File file = new File(it);
			if (file.exists() && file.isFile())
			{
				try {
					BufferedReader reader = new BufferedReader(I18N.createReader(file, utf8));
					if (verbose)
					{
						System.out.println("Deleting names from file '" + it + "'...");
					}
					deleteNamesFromBufferedReader(reader, force);
					continue;
				} catch (FileNotFoundException fnfe) {
					throw new EngineException("Couldn't open input file '" + it + "'...");
				}
			}
			if (verbose)
			{
				// Unlike sending and injecting, a missing file here is only reported in verbose
				// mode and skipped.
				System.out.println("Filename does not exist or is a directory: '" + it + "' - skipping...");
			}
		}
	}

	protected void deleteNamesFromBufferedReader(BufferedReader bufferedReader, boolean force) throws EngineException
	{
		assertNotOnDeliveryThread();
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.deleteNamesFromBufferedReader() - entered.");
		}
		String line = new String();
		int lines = 0;
		// Starting from an empty string rather than null lets the loop run at least once.
		while (!cancelDeleteFileRead && line != null)
		{
			try {
				line = bufferedReader.readLine();
				lines++;
			} catch (IOException ioe) {
				line = null;
			}
			// skip empty lines, lines starting with a space, and comments
			if (line != null && line.length() != 0 && line.charAt(0) != ' ' && line.charAt(0) != '#')
			{
				if (verbose)
				{
					System.out.println("Deleting name '" + line + "'");
				}
				// A cancel during reading skips the remaining names but still reads the input to
				// its end or to the next check.
				if (cancelDeleteFileRead)
				{
					continue;
				}
				deleteName(line, force);
			}
		}
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.deleteNamesFromBufferedReader() - read " + lines + " lines from source.");
		}
	}
    
    public void deleteName(String name, boolean force) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	if (name == null)
    	{
    		throw new EngineException("EngineClientBean.deleteName() - the Name passed to the method was null.");
    	}
    	EngineManagement tempEngineManagement = getEngineManagement();
    	try {
    		if (force)
    		{
    			if (verbose)
    			{
    				System.out.println("Forcably deleting a name from the engine...");
    			}
    			if (LOGGER.debugEnabled())
    			{
    				LOGGER.debug("EngineClientBean.deleteName() - Forcably deleting a name from the engine...");
    			}
    			try {
    				tempEngineManagement.forceDeleteName(name);
    			} catch (EngineException ee) {
    				LOGGER.debug("EngineClientBean.deleteName() - Caught an EngineException while forcably deleting a Name from the engine: "
    						+ ExceptionUtil.getMessageFromException(ee), ee);
    				throw ee;
    			}
    		}
    		else
    		{
    			if (verbose)
    			{
    				System.out.println("Deleting a name from the engine...");
    			}
    			if (LOGGER.debugEnabled())
    			{
    				LOGGER.debug("Deleting a name from the engine...");
    			}
    			try {
    				tempEngineManagement.deleteName(name);
    			} catch (EngineException ee) {
    				LOGGER.debug("EngineClientBean.deleteName() - Caught an EngineException while deleting a Name from the engine: "
    						+ ExceptionUtil.getMessageFromException(ee));
    				throw ee;
    			}
    		}
    	} finally {
    		releaseEngineManagement(tempEngineManagement);
    	}
    }
    
	/**
	 * Kills each name in the list.
	 * 
	 * @param names - a list of names to kill.
	 * @throws EngineException
	 */
	public void killNames(List<String> names) throws EngineException
	{
		assertNotOnDeliveryThread();
		synchronized (connectLock)
		{
			if (names == null || names.size() == 0)
			{
				return;
			}
			if (verbose)
			{
				System.out.println("EngineClientBean starting to kill specified names...");
			}
			for (int i = 0; i < names.size(); i++)
			{
				killName(names.get(i));
			}
			if (verbose)
			{
				System.out.println("Finished killing names.");
			}
			return;
		}
	}

	public void killNamesFromFile(List<String> filenames)
			throws EngineException
	{
		killNamesFromFile(filenames, false);
	}

    /**
     * Kills the names read from each file, one per line.
     * A filename of "-" reads the names from <code>System.in</code>.
     * 
     * @param filenames the files to read names from
     * @throws EngineException
     */
	public void killNamesFromFile(List<String> filenames, boolean utf8)
			throws EngineException
	{
		assertNotOnDeliveryThread();
		synchronized (connectLock)
		{
			if (filenames == null || filenames.size() == 0)
			{
				return;
			}
			if (verbose)
			{
				System.out.println("EngineClientBean starting to kill names from file (or stdin)...");
			}
			killAllNames(filenames, utf8);
			if (verbose)
			{
				System.out.println("Finished kill names from file (or stdin).");
			}
			return;
		}
	}
    
	/**
	 * Kills the named name.
	 * 
	 * @param name - a name to kill.
	 * @throws EngineException
	 */
	public void killName(String name) throws EngineException
	{
		assertNotOnDeliveryThread();
		if (name == null)
		{
			throw new EngineException("EngineClientBean.killName() - the Name passed to the method was null.");
		}
		EngineManagement tempEngineManagement = getEngineManagement();
		try {
			if (verbose)
			{
				System.out.println("Killing a name from the engine...");
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.killName() - Killing a name from the engine...");
			}
			try {
				tempEngineManagement.killName(name);
			} catch (EngineException ee) {
				LOGGER.debug("EngineClientBean.killName() - Caught an EngineException while killing a Name from the engine: "
						+ ExceptionUtil.getMessageFromException(ee));
				throw ee;
			}
		} finally {
			releaseEngineManagement(tempEngineManagement);
		}
	}

	protected void killAllNames(List<String> filenames, boolean utf8) throws EngineException
	{
		assertNotOnDeliveryThread();
		for (String it : filenames)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.killAllNames() - process filename: \"" + it + "\"");
			}
			if (it.equals(STDIN))
			{
				if (verbose)
				{
					System.out.println("Killing names from <stdin> (Hit CTRL+Z, ENTER to quit)...");
				}
				killNamesFromBufferedReader(new BufferedReader(new InputStreamReader(System.in)));
				continue;
			}
			File file = new File(it);
			if (file.exists() && file.isFile())
			{
				try {
					BufferedReader reader = new BufferedReader(I18N.createReader(file, utf8));
					if (verbose)
					{
						System.out.println("Killing names from file '" + it + "'...");
					}
					killNamesFromBufferedReader(reader);
					continue;
				} catch (FileNotFoundException fnfe) {
					throw new EngineException("Couldn't open input file '" + it + "'...");
				}
			}
			if (verbose)
			{
				System.out.println("Filename does not exist or is a directory: '" + it + "' - skipping...");
			}
		}
	}

	protected void killNamesFromBufferedReader(BufferedReader bufferedReader) throws EngineException
	{
		assertNotOnDeliveryThread();
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.killNamesFromBufferedReader() - entered.");
		}
		String line = new String();
		int lines = 0;
		// Kill reads stop on cancelDeleteFileRead; there is no separate kill flag.
		while (!cancelDeleteFileRead && line != null)
		{
			try {
				line = bufferedReader.readLine();
				lines++;
			} catch (IOException ioe) {
				line = null;
			}
			// skip empty lines, lines starting with a space, and comments
			if (line != null && line.length() != 0 && line.charAt(0) != ' ' && line.charAt(0) != '#')
			{
				if (verbose)
				{
					System.out.println("Killing name '" + line + "'");
				}
				if (cancelDeleteFileRead)
				{
					continue;
				}
				killName(line);
			}
		}
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.killNamesFromBufferedReader() - read " + lines + " lines from source.");
		}
	}
    
    /** Set this flag to stop deleting or killing names read from files.
	 */
    public void setCancelDeleteFileRead(boolean newCancelFileReadValue)
    {
    	cancelDeleteFileRead = newCancelFileReadValue;
    }
    
    // ---------------------------------------------------------------
    // Methods that deal with the injection of monitor scripts, Java 
    // applications and CDPs into the engine.
    // ---------------------------------------------------------------
	public String[] injectMonitorScriptFromFile(String... filenames)
			throws EngineException
	{
		return injectMonitorScriptFromFile(Arrays.asList(filenames), false);
	}

	public String[] injectMonitorScriptFromFile(List<String> filenames)
			throws EngineException
	{
		return injectMonitorScriptFromFile(filenames, false);
	}

	/** Injects the MonitorScript in each file into the engine.
	 * A filename of "-" reads from <code>System.in</code>.
     * @param filenames the files to inject.
	 * @return An array of warning strings, or an empty array if none are seen.
	 * @throws EngineException
     */
	public String[] injectMonitorScriptFromFile(List<String> filenames, boolean utf8)
			throws EngineException
	{
		assertNotOnDeliveryThread();
		if (verbose)
		{
			System.out.println("EngineClientBean starting to inject from file (or stdin)...");
		}
		String[] warnings = injectAllMonitorScript(filenames, utf8);
		if (verbose)
		{
			System.out.println("Finished injecting MonitorScript from file (or stdin).");
		}
		return warnings;
	}

	protected String[] injectAllMonitorScript(List<String> filenames, boolean utf8) throws EngineException
	{
		assertNotOnDeliveryThread();
		ArrayList<String> warnings = new ArrayList<String>();
		for (String it : filenames)
		{
			if (it.equals(STDIN))
			{
				if (verbose)
				{
					System.out.println("Injecting MonitorScript from <stdin>...");
				}
				try {
					String[] myWarnings = injectMonitorScriptFromReader(new BufferedReader(new InputStreamReader(System.in)));
					for (String warning : myWarnings)
					{
						warnings.add(warning);
					}
				} catch (EngineException ee) {
					for (String warning : ee.getWarnings())
					{
						warnings.add(warning);
					}
					// The warnings collected so far, including those from earlier files, are
					// carried on the rethrown exception together with the failing source.
					throw new EngineException("<stdin>: " + ee.getMessage(), warnings.toArray(new String[0]));
				}
			}
			else
			{
				File file = new File(it);
				if (!file.exists())
				{
					throw new EngineException("Input file '" + it + "' does not exist");
				}
				if (!file.isFile())
				{
					throw new EngineException("Input file '" + it + "' is not a plain file (maybe a directory)");
				}
				if (!file.canRead())
				{
					throw new EngineException("Cannot read input file '" + it + "' (check permissions)");
				}
				Reader reader = null;
				try {
					reader = I18N.createReader(file, utf8);
					if (verbose)
					{
						System.out.println("Injecting MonitorScript from file '" + it + "'...");
					}
					try {
						String[] myWarnings = injectMonitorScriptFromReader(reader, it);
						for (String warning : myWarnings)
						{
							warnings.add(warning);
						}
					} catch (EngineException ee) {
						for (String warning : ee.getWarnings())
						{
							warnings.add(warning);
						}
						throw new EngineException(file + ": " + ee.getMessage(), warnings.toArray(new String[0]));
					}
				} catch (FileNotFoundException fnfe) {
					throw new EngineException("Couldn't open input file '" + it + "'");
				} finally {
					if (reader != null)
					{
						try {
							reader.close();
						} catch (Exception t) {
							if (verbose)
							{
								System.out.println("Error closing filename: '" + it + "'");
							}
						}
					}
				}
			}
			// The cancel flag is checked only between files, so the current file is still
			// processed.
			if (!cancelInjectFileRead)
			{
				continue;
			}
			if (LOGGER.infoEnabled())
			{
				LOGGER.info("EngineClientBean.injectAllMonitorScript() - cancelFileRead flag is set - breaking out of loop.");
			}
			break;
		}
		return warnings.toArray(new String[0]);
	}

	protected String[] injectMonitorScriptFromReader(Reader bufferedReader) throws EngineException
	{
		return injectMonitorScriptFromReader(bufferedReader, null);
	}

	protected String[] injectMonitorScriptFromReader(Reader reader, String filename) throws EngineException
	{
		assertNotOnDeliveryThread();
		LOGGER.debug("EngineClientBean.injectMonitorScriptFromReader() - entered.");
		StringBuilder strBuilder = new StringBuilder();
		int charRead = 0;
		char[] buffer = new char[1000];
		// The text is read in 1000-char chunks. An IOException ends the read and the partial text
		// is still injected unless cancelled.
		while (!cancelInjectFileRead && charRead != -1)
		{
			try {
				charRead = reader.read(buffer, 0, 1000);
			} catch (IOException ioe) {
				LOGGER.warn("EngineClientBean.injectMonitorScriptFromInputStream() - IOException while reading from buffer.");
				charRead = -1;
			}
			if (charRead != -1)
			{
				strBuilder.append(buffer, 0, charRead);
			}
		}
		// If cancelled, nothing is injected and an empty warning array is returned.
		if (!cancelInjectFileRead)
		{
			return injectMonitorScript(new MonitorScript(strBuilder.toString()), filename);
		}
		return new String[0];
	}

	public String[] injectMonitorScript(MonitorScript script)
			throws EngineException
	{
		return injectMonitorScript(script, null);
	}

	/**
	 * Injects the given MonitorScript into the engine.
	 *
	 * @param script - The MonitorScript to inject.
	 * @param filename The filename to use in messages, may be null.
	 * @return An array of warning strings, or an empty array if none are seen.
	 * @throws EngineException
	 */
	public String[] injectMonitorScript(MonitorScript script, String filename)
			throws EngineException
	{
		assertNotOnDeliveryThread();
		if (script == null)
		{
			throw new EngineException("EngineClientBean.injectMonitorScript() - the MonitorScript object passed to the method was null.");
		}
		EngineManagement tempEngineManagement = getEngineManagement();
		String[] ss;
		try {
			if (verbose)
			{
				System.out.println("Injecting a MonitorScript object into engine...");
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.injectMonitorScript() - Injecting a MonitorScript object into engine...");
			}
			try {
				ss = tempEngineManagement.injectMonitorScript(script, filename);
			} catch (EngineException ee) {
				LOGGER.debug("EngineClientBean.injectMonitorScript() - Caught an EngineException while injecting MonitorScript into engine: "
						+ ExceptionUtil.getMessageFromException(ee));
				throw ee;
			}
		} finally {
			releaseEngineManagement(tempEngineManagement);
		}
		return ss;
	}

	/**
	 * Injects one or more Java application jar files.
	 * A filename of "-" reads from <code>System.in</code>.
	 * 
	 * @param filenames - the names of each jar file to inject.
	 * @return An array of warning strings
	 * @throws EngineException
	 */
    public String[] injectJavaApplicationsFromFile(List<String> filenames)
			throws EngineException
    {
    	if (verbose)
    	{
    		System.out.println("EngineClientBean starting to inject from file (or stdin)...");
    	}
    	String[] warnings = injectAllJavaApplications(filenames);
    	if (verbose)
    	{
    		System.out.println("Finished injecting Java (JMon) Applications(s) from file (or stdin).");
    	}
    	return warnings;
    }

    protected String[] injectAllJavaApplications(List<String> filenames) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	ArrayList<String> warnings = new ArrayList<String>();
    	for (String it : filenames)
    	{
    		if (it.equals(STDIN))
    		{
    			if (verbose)
    			{
    				System.out.println("Injecting Java (JMon) Application from <stdin>...");
    			}
    			try {
    				String[] myWarnings = injectJavaApplicationFromBufferedInputStream(new BufferedInputStream(System.in));
    				for (String warning : myWarnings)
    				{
    					warnings.add(warning);
    				}
    				continue;
    			} catch (EngineException ee) {
    				for (String warning : ee.getWarnings())
    				{
    					warnings.add(warning);
    				}
    				throw new EngineException("<stdin>: " + ee.getMessage(), warnings.toArray(new String[0]));
    			}
    		}
    		File file = new File(it);
    		if (!file.exists())
    		{
    			throw new EngineException("Input file '" + it + "' does not exist");
    		}
    		if (!file.isFile())
    		{
    			throw new EngineException("Input file '" + it + "' is not a plain file (maybe a directory)");
    		}
    		if (!file.canRead())
    		{
    			throw new EngineException("Cannot read input file '" + it + "' (check permissions)");
    		}
    		BufferedInputStream bis = null;
    		try {
    			bis = new BufferedInputStream(new FileInputStream(file));
    			if (verbose)
    			{
    				System.out.println("Injecting Java (JMon) Application from file '" + it + "'...");
    			}
    			try {
    				String[] myWarnings = injectJavaApplicationFromBufferedInputStream(bis);
    				for (String warning : myWarnings)
    				{
    					warnings.add(warning);
    				}
    			} catch (EngineException ee) {
    				for (String warning : ee.getWarnings())
    				{
    					warnings.add(warning);
    				}
    				throw new EngineException(it + ": " + ee.getMessage(), warnings.toArray(new String[0]));
    			}
    		} catch (FileNotFoundException fnfe) {
    			throw new EngineException("Couldn't open input file '" + it + "'");
    		} finally {
    			if (bis != null)
    			{
    				try {
    					bis.close();
    				} catch (Exception t) {
    					if (verbose)
    					{
    						System.out.println("Error closing filename: '" + it + "'");
    					}
    				}
    			}
    		}
    	}
    	return warnings.toArray(new String[0]);
    }

    protected String[] injectJavaApplicationFromBufferedInputStream(BufferedInputStream bufferedInputStream)
    		throws EngineException
    {
    	assertNotOnDeliveryThread();
    	if (LOGGER.debugEnabled())
    	{
    		LOGGER.debug("EngineClientBean.injectJavaApplicationFromBufferedInputStream() - entered.");
    	}
    	ByteArrayOutputStream jarBuffer = new ByteArrayOutputStream();
    	byte[] buffer = new byte[256];
    	int bytesRead = 0;
    	int totalBytesRead = 0;
    	// The whole jar is buffered in memory, 256 bytes at a time, before it is sent.
    	while (!cancelInjectFileRead && bytesRead != -1)
    	{
    		try {
    			bytesRead = bufferedInputStream.read(buffer);
    		} catch (IOException ioe) {
    			LOGGER.warn("EngineClientBean.injectJavaApplicationFromBufferedInputStream() - IOException while reading from buffer.");
    			if (LOGGER.debugEnabled())
    			{
    				LOGGER.debug("", ioe);
    			}
    			bytesRead = -1;
    		}
    		if (bytesRead != -1)
    		{
    			jarBuffer.write(buffer, 0, bytesRead);
    			totalBytesRead += bytesRead;
    		}
    	}
    	if (!cancelInjectFileRead)
    	{
    		if (LOGGER.debugEnabled())
    		{
    			LOGGER.debug("EngineClientBean.injectJavaApplicationFromBufferedInputStream() - read " + totalBytesRead
    					+ " bytes of Jar file.");
    		}
    		return injectJavaApplication(jarBuffer.toByteArray());
    	}
    	return new String[0];
    }

    public String[] injectJavaApplication(byte[] jarBytes) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	if (jarBytes == null)
    	{
    		throw new EngineException("EngineClientBean.injectJavaApplication() - the Java Application jar byte array passed to the method was null.");
    	}
    	EngineManagement tempEngineManagement = getEngineManagement();
    	String[] ss;
    	try {
    		if (verbose)
    		{
    			System.out.println("Injecting a Java Application into engine...");
    		}
    		if (LOGGER.debugEnabled())
    		{
    			LOGGER.debug("EngineClientBean.injectJavaApplication() - Injecting a Java Application object into engine...");
    		}
    		try {
    			ss = tempEngineManagement.injectJava(jarBytes);
    		} catch (EngineException ee) {
    			LOGGER.debug("EngineClientBean.injectJavaApplication() - Caught an EngineException while injecting Java Application into engine: "
    					+ ExceptionUtil.getMessageFromException(ee));
    			throw ee;
    		}
    	} finally {
    		releaseEngineManagement(tempEngineManagement);
    	}
    	return ss;
    }

    public String[] injectCDPsFromFile(List<String> filenames) throws EngineException
    {
    	if (verbose)
    	{
    		System.out.println("EngineClientBean starting to inject from file (or stdin)...");
    	}
    	String[] warnings = injectAllCDPs(filenames);
    	if (verbose)
    	{
    		System.out.println("Finished injecting CDP (Correlator Deployment Package)(s) from file (or stdin).");
    	}
    	return warnings;
    }

    protected String[] injectAllCDPs(List<String> filenames) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	ArrayList<String> warnings = new ArrayList<String>();
    	for (String it : filenames)
    	{
    		if (it.equals(STDIN))
    		{
    			if (verbose)
    			{
    				System.out.println("Injecting CDP (Correlator Deployment Package) from <stdin>...");
    			}
    			try {
    				String[] myWarnings = injectCDPFromBufferedInputStream(new BufferedInputStream(System.in), null);
    				for (String warning : myWarnings)
    				{
    					warnings.add(warning);
    				}
    				continue;
    			} catch (EngineException ee) {
    				for (String warning : ee.getWarnings())
    				{
    					warnings.add(warning);
    				}
    				throw new EngineException("<stdin>: " + ee.getMessage(), warnings.toArray(new String[0]));
    			}
    		}
    		File file = new File(it);
    		if (!file.exists())
    		{
    			throw new EngineException("Input file '" + it + "' does not exist");
    		}
    		if (!file.isFile())
    		{
    			throw new EngineException("Input file '" + it + "' is not a plain file (maybe a directory)");
    		}
    		if (!file.canRead())
    		{
    			throw new EngineException("Cannot read input file '" + it + "' (check permissions)");
    		}
    		BufferedInputStream bis = null;
    		try {
    			bis = new BufferedInputStream(new FileInputStream(file));
    			if (verbose)
    			{
    				System.out.println("Injecting CDP (Correlator Deployment Package) from file '" + it + "'...");
    			}
    			try {
    				String[] myWarnings = injectCDPFromBufferedInputStream(bis, it);
    				for (String warning : myWarnings)
    				{
    					warnings.add(warning);
    				}
    			} catch (EngineException ee) {
    				for (String warning : ee.getWarnings())
    				{
    					warnings.add(warning);
    				}
    				throw new EngineException(it + ": " + ee.getMessage(), warnings.toArray(new String[0]));
    			}
    		} catch (FileNotFoundException fnfe) {
    			throw new EngineException("Couldn't open input file '" + it + "'");
    		} finally {
    			if (bis != null)
    			{
    				try {
    					bis.close();
    				} catch (Exception t) {
    					if (verbose)
    					{
    						System.out.println("Error closing filename: '" + it + "'");
    					}
    				}
    			}
    		}
    	}
    	return warnings.toArray(new String[0]);
    }

    protected String[] injectCDPFromBufferedInputStream(BufferedInputStream bufferedInputStream, String filename)
    		throws EngineException
    {
    	assertNotOnDeliveryThread();
    	if (LOGGER.debugEnabled())
    	{
    		LOGGER.debug("EngineClientBean.injectCDPFromBufferedInputStream() - entered.");
    	}
    	ByteArrayOutputStream cdpBuffer = new ByteArrayOutputStream();
    	byte[] buffer = new byte[256];
    	int bytesRead = 0;
    	int totalBytesRead = 0;
    	while (!cancelInjectFileRead && bytesRead != -1)
    	{
    		try {
    			bytesRead = bufferedInputStream.read(buffer);
    		} catch (IOException ioe) {
    			LOGGER.warn("EngineClientBean.injectCDPFromBufferedInputStream() - IOException while reading from buffer.");
    			if (LOGGER.debugEnabled())
    			{
    				LOGGER.debug("", ioe);
    			}
    			bytesRead = -1;
    		}
    		if (bytesRead != -1)
    		{
    			cdpBuffer.write(buffer, 0, bytesRead);
    			totalBytesRead += bytesRead;
    		}
    	}
    	if (!cancelInjectFileRead)
    	{
    		if (LOGGER.debugEnabled())
    		{
    			LOGGER.debug("EngineClientBean.injectCDPFromBufferedInputStream() - read " + totalBytesRead
    					+ " bytes of CDP file.");
    		}
    		return injectCDP(cdpBuffer.toByteArray(), filename);
    	}
    	return new String[0];
    }

    public String[] injectCDP(byte[] cdpBytes) throws EngineException
    {
    	return injectCDP(cdpBytes, null);
    }

    public String[] injectCDP(byte[] cdpBytes, String filename) throws EngineException
    {
    	assertNotOnDeliveryThread();
    	if (cdpBytes == null)
    	{
    		throw new EngineException("EngineClientBean.injectCDP() - the CDP (Correlator Deployment Package) byte array passed to the method was null.");
    	}
    	EngineManagement tempEngineManagement = getEngineManagement();
    	String[] ss;
    	try {
    		if (verbose)
    		{
    			System.out.println("Injecting a CDP file into engine...");
    		}
    		if (LOGGER.debugEnabled())
    		{
    			LOGGER.debug("EngineClientBean.injectCDP() - Injecting a CDP (Correlator Deployment Package) object into engine...");
    		}
    		try {
    			ss = tempEngineManagement.injectCDP(cdpBytes, filename);
    		} catch (EngineException ee) {
    			LOGGER.debug("EngineClientBean.injectCDP() - Caught an EngineException while injecting CDP file into engine: "
    					+ ExceptionUtil.getMessageFromException(ee));
    			throw ee;
    		}
    	} finally {
    		releaseEngineManagement(tempEngineManagement);
    	}
    	return ss;
    }
    
	/** Set this flag to stop injecting from files.
	 */
	public void setCancelInjectFileRead(boolean newCancelFileReadValue)
	{
		cancelInjectFileRead = newCancelFileReadValue;
	}
    
	/**
	 * Starts the thread that periodically inspects the engine, connecting first if necessary.
	 */
	public void startInspectPollingThread() throws EngineException
	{
		assertNotOnDeliveryThread();
		getEngineManagement();
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.startInspectPollingThread() - this: " + hashCode()
					+ ", waiting for synchronized lock on inspectPollingThreadLock ...");
		}
		synchronized (fieldsLock)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.startInspectPollingThread() - this: " + hashCode()
						+ ", in synchronized block ...");
			}
			if (inspectPollingThread == null)
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("EngineClientBean.startInspectPollingThread() - creating new inspect poller thread...");
				}
				inspectPollingThread = new InspectPollingThread(inspectPollingInterval);
			}
			// A thread that already exists and is alive is left as it is. Calling start twice is
			// therefore a no-op.
			if (inspectPollingThread != null && !inspectPollingThread.isAlive())
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("EngineClientBean.startInspectPollingThread() - starting poller...");
				}
				inspectPollingThread.start();
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.startInspectPollingThread() - this: " + hashCode()
						+ ", leaving synchronized block ...");
			}
		}
	}
    
	/**
	 * Stops the inspection polling thread, if running.
	 * @see #startInspectPollingThread
	 */
	public void stopInspectPollingThread()
	{
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.stopInspectPollingThread() - this: " + hashCode()
					+ ", waiting for synchronized lock on inspectPollingThreadLock ...");
		}
		RaldemexThread threadToJoin = null;
		synchronized (fieldsLock)
		{
			if (inspectPollingThread == null)
			{
				return;
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.stopInspectPollingThread() - this: " + hashCode()
						+ ", in synchronized block ...");
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.stopInspectPollingThread() - stopping poller...");
			}
			inspectPollingThread.cancel();
			threadToJoin = inspectPollingThread;
			inspectPollingThread = null;
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.stopInspectPollingThread() - this: " + hashCode()
						+ ", leaving synchronized block ...");
			}
		}
		// The join blocks only when connectLock is not held by this thread, since the poller takes
		// that lock.
		threadJoinManager.registerCancelledThread(!Thread.holdsLock(connectLock), new Thread[]{threadToJoin});
	}

	/**
	 * Performs a fresh inspection of the engine.
	 * 
	 * @throws EngineException
	 */
	public EngineInfo getRemoteEngineInfo() throws EngineException
	{
		assertNotOnDeliveryThread();
		EngineManagement tempEngineManagement = getEngineManagement();
		EngineInfo info;
		try {
			if (verbose)
			{
				System.out.println("Performing an inspection of the engine...");
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.getRemoteEngineInfo() - Inspecting the engine...");
			}
			try {
				info = tempEngineManagement.inspectEngine();
			} catch (EngineException ee) {
				synchronized (connectLock)
				{
					// A failure caused by close() running concurrently is reported as
					// use-after-dispose rather than as an engine error.
					if (disposed) throw new IllegalStateException("Cannot use EngineClientBean after it has been disposed");
				}
				LOGGER.debug("EngineClientBean.getRemoteEngineInfo() - Caught an EngineException while inspecting the engine: "
						+ ExceptionUtil.getMessageFromException(ee));
				throw ee;
			}
		} finally {
			releaseEngineManagement(tempEngineManagement);
		}
		return info;
	}

    public void setInspectPollingInterval(int newInspectPollingInterval)
    {
    	int oldInspectPollingInterval = inspectPollingInterval;
    	inspectPollingInterval = newInspectPollingInterval;
    	// The field is read without fieldsLock, unlike the status variant.
    	if (inspectPollingThread != null)
    	{
    		inspectPollingThread.setInterval(inspectPollingInterval);
    	}
    	fireEngineClientPropertyChangeListener("inspectPollingInterval", new Integer(oldInspectPollingInterval), new Integer(inspectPollingInterval));
    }

	/**
	 * Return the interval between inspection samples, in milliseconds.
	 * @see #setInspectPollingInterval(int)
	 */
	public int getInspectPollingInterval()
	{
		return inspectPollingInterval;
	}

	/** Attach <code>this</code> bean's engine as a consumer of the engine of 
	 * <code>sourceEngineBean</code> for the given channels.
	 * 
	 * @throws EngineException if either bean cannot connect, or the arguments are null
	 */
	public void attachAsConsumerOfEngine(EngineClientBean sourceEngineBean, String[] channels) 
	throws EngineException
	{
		assertNotOnDeliveryThread();
		LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine()");
		if (null == sourceEngineBean)
		{
			String msg = "eventSource cannot be null.";
			LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine() - " + msg);
			throw new EngineException(msg);
		}
		if (null == channels)
		{
			String msg = "channels parameter must be non-null.";
			LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine() - " + msg);
			throw new EngineException(msg);
		}
		checkArrayForNullElements(channels);
		LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine(): connecting to this engine...");
		EngineManagement thisEngineManagement = getEngineManagement();
		try {
			LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine(): connecting to source engine...");
			EngineManagement sourceEngineManagement;
			try {
				// The source bean connects on its own connection, which is released in the inner
				// finally.
				sourceEngineManagement = sourceEngineBean.getEngineManagement();
			} catch (EngineException e) {
				throw new EngineException("EngineClientBean.attachAsConsumerOfEngine() - failed to connect to source engine: "
						+ ExceptionUtil.getMessageFromException(e), e);
			}
			try {
				LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine(): attaching to source engine...");
				thisEngineManagement.attachAsEventConsumerTo(sourceEngineManagement, channels);
				LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine(): done attaching to source engine.");
			} finally {
				releaseEngineManagement(sourceEngineManagement);
			}
		} finally {
			releaseEngineManagement(thisEngineManagement);
		}
	}

	public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels) throws EngineException
	{
		attachAsConsumerOfEngine(sourceHost, sourcePort, channels, false);
	}

	public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, boolean disconnectSlow) throws EngineException
	{
		attachAsConsumerOfEngine(sourceHost, sourcePort, channels, disconnectSlow, ConnectMode.LEGACY);
	}

	/**
	 * Attach <code>this</code> bean's engine as a consumer of the engine on 
	 * <code>sourceHost:sourcePort</code> for the given channels.
	 * 
	 * @param disconnectSlow Whether the source engine will disconnect this consumer if it falls behind
	 * @param mode see ConnectMode.
	 */
	public void attachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, 
			boolean disconnectSlow, ConnectMode mode) throws EngineException
	{
		assertNotOnDeliveryThread();
		LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine()");
		if (null == channels)
		{
			String msg = "channels parameter must be non-null.";
			LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine() - " + msg);
			throw new EngineException(msg);
		}
		checkArrayForNullElements(channels);
		LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine(): connecting to this engine...");
		EngineManagement thisEngineManagement = getEngineManagement();
		try {
			LOGGER.debug("EngineClientBean.attachAsConsumerOfEngine(): attaching from source engine...");
			thisEngineManagement.attachAsEventConsumerTo(sourceHost, sourcePort, channels, disconnectSlow, mode);
			LOGGER.debug("EngineClientBean.attachOrDetachAsEventConsumer(): done attaching to source engine.");
		} finally {
			releaseEngineManagement(thisEngineManagement);
		}
	}

	public void detachAsConsumerOfEngine(EngineClientBean sourceEngineBean, String[] channels)
	throws EngineException
	{
		detachAsConsumerOfEngine(sourceEngineBean, channels, ConnectMode.LEGACY);
	}
	
	/** Detach <code>this</code> bean's engine as a consumer of the engine of
	 * <code>sourceEngineBean</code> for the given channels.
	 * 
	 * @see #attachAsConsumerOfEngine(EngineClientBean, String[])
	 */
	public void detachAsConsumerOfEngine(EngineClientBean sourceEngineBean, String[] channels, ConnectMode mode)
		throws EngineException
	{
		assertNotOnDeliveryThread();
		LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine()");
		if (null == sourceEngineBean)
		{
			String msg = "eventSource cannot be null.";
			LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
			throw new EngineException(msg);
		}
		if (null == channels)
		{
			String msg = "channels parameter must be non-null.";
			LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
			throw new EngineException(msg);
		}
		checkArrayForNullElements(channels);
		LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to this engine...");
		EngineManagement thisEngineManagement = getEngineManagement();
		try {
			LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to source engine...");
			EngineManagement sourceEngineManagement;
			try {
				sourceEngineManagement = sourceEngineBean.getEngineManagement();
			} catch (EngineException e) {
				throw new EngineException("EngineClientBean.detachAsConsumerOfEngine() - failed to connect to source engine: "
						+ ExceptionUtil.getMessageFromException(e), e);
			}
			try {
				LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine...");
				thisEngineManagement.detachAsEventConsumerFrom(sourceEngineManagement, channels, mode);
				LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine.");
			} finally {
				releaseEngineManagement(sourceEngineManagement);
			}
		} finally {
			releaseEngineManagement(thisEngineManagement);
		}
	}

	public void detachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels)
	throws EngineException
	{
		detachAsConsumerOfEngine(sourceHost, sourcePort, channels, ConnectMode.LEGACY);
	}
	
	/** 
	 * Detach <code>this</code> bean's engine as a consumer of the engine on 
	 * <code>sourceHost:sourcePort</code> for the given channels.
	 *  
	 * @see #attachAsConsumerOfEngine(String, int, String[], boolean, ConnectMode)
	 */
	public void detachAsConsumerOfEngine(String sourceHost, int sourcePort, String[] channels, ConnectMode mode)
		throws EngineException
	{
		assertNotOnDeliveryThread();
		LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine()");
		if (null == channels)
		{
			String msg = "channels parameter must be non-null.";
			LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine() - " + msg);
			throw new EngineException(msg);
		}
		checkArrayForNullElements(channels);
		LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine(): connecting to source engine...");
		EngineManagement thisEngineManagement = getEngineManagement();
		try {
			LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine...");
			thisEngineManagement.detachAsEventConsumerFrom(sourceHost, sourcePort, channels, mode);
			LOGGER.debug("EngineClientBean.detachAsConsumerOfEngine(): detaching from source engine.");
		} finally {
			releaseEngineManagement(thisEngineManagement);
		}
	}

	/**
	 * @deprecated use {@link #setReceiverConnections(EngineConnection...)} instead.
	 * @see #setReceiverConnections(EngineConnection...)
	 */
	@Deprecated
	public void setPersistentReceiveConnections(EngineConnection ...connections) throws EngineException
	{
		setReceiverConnections(connections);
	}

	/**
	 * Sets the connections that the engine establishes in order to receive events from other engines.
	 * @param connections A list of connections. See {@link EngineConnection}
	 * @throws EngineException
	 */
	public void setReceiverConnections(EngineConnection ...connections) throws EngineException
	{
		assertNotOnDeliveryThread();
		EngineManagement thisEngineManagement = getEngineManagement();
		try {
			thisEngineManagement.setReceiverConnections(connections);
		} finally {
			releaseEngineManagement(thisEngineManagement);
		}
	}

	/**
	 * Returns the current receiver connections (if any)
	 * @throws EngineException
	 */
	public EngineConnection[] getReceiverConnections() throws EngineException
	{
		assertNotOnDeliveryThread();
		EngineManagement thisEngineManagement = getEngineManagement();
		try {
			return thisEngineManagement.getReceiverConnections();
		} finally {
			releaseEngineManagement(thisEngineManagement);
		}
	}

	/**
	 * The change is fired under connectLock, so sync listeners run while the lock is held.
	 */
	protected void setEngineInfo(EngineInfo newEngineInfo)
	{
		synchronized (connectLock)
		{
			EngineInfo oldEngineInfo = engineInfo;
			engineInfo = newEngineInfo;
			fireEngineClientPropertyChangeListener("engineInfo", oldEngineInfo, newEngineInfo);
		}
	}

	/**
	 * Get the most recent inspection of the engine state, without inspecting again.
	 * 
	 * @see #getRemoteEngineInfo()
	 */
    public EngineInfo getEngineInfo()
    {
    	return engineInfo;
    }
	
	/**
	 * Starts the thread that periodically fetches the engine status, connecting first if necessary.
	 */
	public void startStatusPollingThread() throws EngineException
	{
		getEngineManagement();
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.startStatusPollingThread() - this: " + hashCode()
					+ ", waiting for synchronized lock on statusPollingThreadLock ...");
		}
		synchronized (fieldsLock)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.startStatusPollingThread() - this: " + hashCode()
						+ ", in synchronized block ...");
			}
			if (statusPollingThread == null)
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("EngineClientBean.startStatusPollingThread() - creating new status poller thread...");
				}
				statusPollingThread = new StatusPollingThread(statusPollingInterval);
			}
			if (statusPollingThread != null && !statusPollingThread.isAlive())
			{
				if (LOGGER.debugEnabled())
				{
					LOGGER.debug("EngineClientBean.startStatusPollingThread() - starting poller...");
				}
				statusPollingThread.start();
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.startStatusPollingThread() - this: " + hashCode()
						+ ", leaving synchronized block ...");
			}
		}
	}

	public void stopStatusPollingThread()
	{
		RaldemexThread threadToJoin = null;
		if (LOGGER.debugEnabled())
		{
			LOGGER.debug("EngineClientBean.stopStatusPollingThread() - this: " + hashCode()
					+ ", waiting for synchronized lock on statusPollingThreadLock ...");
		}
		synchronized (fieldsLock)
		{
			if (statusPollingThread == null)
			{
				return;
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.stopStatusPollingThread() - this: " + hashCode()
						+ ", in synchronized block ...");
			}
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.stopStatusPollingThread() - stopping poller...");
			}
			statusPollingThread.cancel();
			threadToJoin = statusPollingThread;
			statusPollingThread = null;
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.stopStatusPollingThread() - this: " + hashCode()
						+ ", leaving synchronized block ...");
			}
		}
		threadJoinManager.registerCancelledThread(!Thread.holdsLock(connectLock), new Thread[]{threadToJoin});
	}
	
	/**
	 * Get fresh status data from the engine.
	 * @see EngineStatus
	 */
    public EngineStatus getRemoteStatus() throws EngineException
    {
    	EngineManagement tempEngineManagement = getEngineManagement();
    	try {
    		if (LOGGER.debugEnabled())
    		{
    			LOGGER.debug("EngineClientBean.getRemoteStatus() - calling getStatus()...");
    		}
    		return tempEngineManagement.getStatus();
    	} finally {
    		releaseEngineManagement(tempEngineManagement);
    	}
    }
	
	/**
	 * @see #getStatusPollingInterval()
	 * @see #startStatusPollingThread()
	 */
    public void setStatusPollingInterval(int newStatusPollingInterval)
    {
    	int oldStatusPollingInterval = statusPollingInterval;
    	statusPollingInterval = newStatusPollingInterval;
    	synchronized (fieldsLock)
    	{
    		if (statusPollingThread != null)
    		{
    			statusPollingThread.setInterval(statusPollingInterval);
    		}
    	}
    	fireEngineClientPropertyChangeListener("statusPollingInterval", new Integer(oldStatusPollingInterval), new Integer(statusPollingInterval));
    }
	
	/**
	 * Returns the interval between status polls, in milliseconds.
	 * @see #setStatusPollingInterval(int)
	 */
	public int getStatusPollingInterval()
	{
		synchronized (fieldsLock)
		{
			return statusPollingInterval;
		}
	}

	protected void setStatus(EngineStatus newStatus)
	{
		synchronized (connectLock)
		{
			EngineStatus oldStatus = status;
			status = newStatus;
			fireEngineClientPropertyChangeListener("status", oldStatus, newStatus);
		}
	}
	
	/**
	 * Get the most recent status data.
	 * @see EngineStatus
	 */
    public EngineStatus getStatus()
    {
    	return status;
    }

	/**
	 * Updates the beanConnected property, (re)connecting or disconnecting the 
	 * consumers as appropriate and notifying listeners.
	 */
	protected void setBeanConnected(boolean newBeanConnectedValue, boolean validConnection)
	{
		synchronized (connectLock)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.setBeanConnected() - currentValue: " + isBeanConnected() + ", newValue: "
						+ newBeanConnectedValue + ", validConnection: " + validConnection);
			}
			// Repeating the current value is a no-op, so consumers are not reconnected on every
			// successful ping. All changes are ignored once shutdown has started.
			if (newBeanConnectedValue == isBeanConnected() || shuttingDown)
			{
				return;
			}
			if (newBeanConnectedValue)
			{
				// Consumers are reconnected before beanConnected becomes true. Listeners that see
				// the change can then expect the consumers to be registered already.
				reconnectAllConsumers();
			}
			else
			{
				try {
					// On disconnect, consumers are only disconnected, not removed. They stay in
					// the map so that a later reconnect can restore them.
					disconnectDestroyRemoveAllConsumers(false, validConnection);
				} catch (EngineException e) {
					LOGGER.warnWithDebugStackTrace("EngineClientBean.setBeanConnected - failed to cleanly disconnect one or more consumers: ", e);
				}
			}
			Boolean oldBeanConnected = (beanConnected ? Boolean.TRUE : Boolean.FALSE);
			if (Boolean.getBoolean("com.raldemex.AP_DEFECT8763_2"))
			{
				LOGGER.info("EngineClientBean.setBeanConnected(boolean, boolean) - sleeping, new value is " + beanConnected);
				UncheckedUtils.sleep(200L);
			}
			beanConnected = newBeanConnectedValue;
			LOGGER.debug("EngineClientBean.setBeanConnected(boolean, boolean) - new value for beanConnected property is " + beanConnected);
			fireEngineClientPropertyChangeListener("beanConnected", oldBeanConnected, (beanConnected ? Boolean.TRUE : Boolean.FALSE));
			// Recomputed after beanConnected changes, because allConsumersConnected depends on
			// both the bean state and every active consumer.
			checkAllConsumersConnected();
			return;
		}
	}

	protected void reconnectAllConsumers()
	{
		LOGGER.debug("EngineClientBean.reconnectAllConsumers()");
		synchronized (connectLock)
		{
			LOGGER.debug("EngineClientBean.reconnectAllConsumers() - requesting (re)connection of any individual event consumers");
			// The consumers are copied under fieldsLock and then connected outside that lock.
			// This avoids holding fieldsLock during network calls.
			ConsumerOperationsInterface[] consumers = getAllConsumers();
			// A consumer that fails to connect is logged, and the consumers after it are still
			// connected.
			for (ConsumerOperationsInterface consumer : consumers)
			{
				try {
					((Consumer) consumer).connectConsumer();
				} catch (EngineException e) {
					LOGGER.warnWithDebugStackTrace("Error connecting/reconnecting a consumer/receiver: ", e);
				}
			}
		}
	}
	
	// ---------------------------------------------------------------
	// Fields that deal with the Engine instance.
	// ---------------------------------------------------------------    
    protected volatile boolean cancelDeleteFileRead;

    protected volatile boolean cancelInjectFileRead;

    protected volatile boolean cancelSendFileRead;

	/**
	 * The number of milliseconds to wait between inspections of the engine.
	 */
	protected int inspectPollingInterval;

	/**
	 * The thread that periodically inspects the engine.
	 */
	protected InspectPollingThread inspectPollingThread;
    
	/**
	 * The most recent inspection of the engine.
	 * 
	 * @see #getRemoteEngineInfo()
	 * @see #getEngineInfo()
	 */
	protected volatile EngineInfo engineInfo;

	/**
	 * The number of milliseconds to wait between status polls.
	 */
    protected int statusPollingInterval;
    
	/**
	 * The thread that periodically fetches the engine status.
	 */
	protected StatusPollingThread statusPollingThread;
	
	/**
	 * The most recent engine status.
	 * 
	 * @see #getStatus()
	 */
	protected volatile EngineStatus status;
	
	/** 
	 * The consumers of this bean, keyed by their unique names.
	 * 
	 * @see #activeNamedConsumerMap activeNamedConsumerMap
	 */
	protected Map<String,ConsumerOperationsInterface> namedConsumerMap;

	/** 
	 * The consumers whose addition has completed, keyed by their unique names.
	 * Used to decide whether all consumers are connected.
	 * 
	 * @see #namedConsumerMap namedConsumerMap
	 */
	protected Map<String,ConsumerOperationsInterface> activeNamedConsumerMap;

	/**
	 * Whether the bean and all of its active consumers are connected.
	 */
	protected volatile boolean allConsumersConnected;

	/** Used to generate the async queue thread name.
	 */
	private final AtomicInteger asyncNotificationThreadInstance = new AtomicInteger(0);
	
	
	/** Single-threaded executor that runs asynchronous notifications and async consumer deliveries.
	 * Shut down on disconnect.
	 */
	private ExecutorService asyncNotificationService;
	
	/** The thread of asyncNotificationService. */
	private RaldemexThread asyncNotificationThread;
	
	/** If there is no async queue, make one, and submit to it.
	 * Otherwise, just add to it.
	 */
	@SuppressWarnings("unchecked")
	protected void submitToAsyncQueue(Runnable r)
	{
		synchronized(fieldsLock)
		{
			if (asyncNotificationService == null)
			{
				asyncNotificationService = Executors.newFixedThreadPool(1, RaldemexThread.createThreadFactory(EngineClientBean.this.toString()+".AsyncNotificationThread_", asyncNotificationThreadInstance));
				try {
					// the previous notification thread is joined from the new one
					RaldemexThread oldThread = asyncNotificationThread;
					// The executor is created lazily, so its worker thread is fetched here by
					// submitting a task that returns Thread.currentThread(). This lets
					// disconnect() later hand that exact thread to the join manager. The get()
					// blocks until the single worker has started.
					asyncNotificationThread = asyncNotificationService.submit(new Callable<RaldemexThread>(){public RaldemexThread call(){return (RaldemexThread) Thread.currentThread();}}).get();
					if (oldThread!= null) {
						// The new worker's first queued job joins the previous notification
						// thread, with no timeout. That thread may still be draining notifications
						// queued before the last shutdown. Joining it here keeps old and new
						// deliveries from overlapping, and this caller never blocks on the join.
						asyncNotificationService.submit(new Runnable() { public void run() {
							if (!oldThread.joinUnchecked(0L)) LOGGER.warn("EngineClient property notification thread was unexpectedly interrupted during join");
						}});
					}
				} catch (Exception e) {
					// If obtaining the worker thread fails, the half-built executor is shut down
					// and the field cleared. The next submit then starts from scratch instead of
					// using an executor whose thread is unknown.
					asyncNotificationService.shutdown();
					asyncNotificationService = null;
					ExceptionUtil.propagateException(e);
				}
				assert asyncNotificationThread!=null;
			}
			// Every async notification and async consumer delivery goes through this one-thread
			// executor. They therefore run one at a time, in submission order.
			asyncNotificationService.submit(r);
		}
	}	
	
	private final AtomicInteger inspectPollingThreadInstance = new AtomicInteger(0);

	/**
	 * Periodically inspects the engine and updates the engineInfo property.
	 */
	class InspectPollingThread extends RaldemexThread
	{
		private volatile int interval = 0;

		public InspectPollingThread(int polling_interval)
		{
			super(EngineClientBean.this.toString() + ".InspectPollingThread_" + inspectPollingThreadInstance.addAndGet(1), true, false);
			
			if (LOGGER.debugEnabled()) {
		    		LOGGER.debug("EngineClientBean$InspectPollingThread.<init> - this: "
	    				+ this.hashCode() + ", EngineClientBean@" + EngineClientBean.this.hashCode());
			}

			interval = polling_interval;
		}
			
		public void call()
		{
			if (LOGGER.debugEnabled()) {
    			LOGGER.debug("EngineClientBean$InspectPollingThread.run() - this: "
    					+ this.hashCode() + ",polling loop now starting...");
			}
			
	        while (!isCancelled())
			{
	            try
				{
	            	synchronized (connectLock) 
	        		{
	            	
	            		// Pollers never trigger a connect. They only inspect when a connection
	            		// already exists and the bean believes that it is connected.
	            		EngineManagement theEngineManagement = tryGetEngineManagement();
	            		try {
		            		if (isBeanConnected())
							{
		            			// If there is an EngineManagement interface
		            			// available, then update the EngineInfo property.
		            			if (theEngineManagement != null)
		            			{
		            				EngineClientBean.this.setEngineInfo(theEngineManagement.inspectEngine());
		            			}
							}
		            		else
		            		{
		            			if (LOGGER.debugEnabled())
		            			{
		            				LOGGER.debug("EngineClientBean$InspectPollingThread.run() "
		            						+"- no EngineManagement interface available.");
		            			}
		            		}
	            		} finally {
	            			releaseEngineManagement(theEngineManagement);
	            		}
	        		}
	        			
				} catch (Exception t) {
					if (!isCancelled() && isBeanConnected())	
					{
						LOGGER.warnWithDebugStackTrace("EngineClientBean$InspectPollingThread.run() - " +
								"Error while getting inspection info: ", t);
					}
					else
					{
						LOGGER.debug("EngineClientBean$InspectPollingThread.run() - " +
								"Error while getting inspection info: ", t);								
					}
	            }
				
	            // Thread.interrupted() clears the flag. An interrupt therefore skips one sleep and
	            // the loop continues unless it has been cancelled.
	            if (!Thread.interrupted() && !isCancelled())
	            {
		            UncheckedUtils.sleep(interval);
	            }
			}
		}
		
		/**
		 * Sets the interval between inspections.
		 * @param milliseconds		the number of 
		 * milliseconds to wait before inspecting the engine again.
		 */
		public void setInterval(int milliseconds)
		{
			interval = milliseconds;
		}
	}

	private final AtomicInteger statusPollingThreadInstance = new AtomicInteger(0);

	/**
	 * Periodically fetches the engine status and updates the status property.
	 */
	class StatusPollingThread extends RaldemexThread
	{
		private volatile int interval = 0;

		public StatusPollingThread(int polling_interval)
		{
			super(EngineClientBean.this.toString() + ".StatusPollingThread_" + statusPollingThreadInstance.addAndGet(1), true, false);
			
			if (LOGGER.debugEnabled()) {
		    		LOGGER.debug("EngineClientBean$StatusPollingThread.<init> - this: "
	    				+ this.hashCode() + ", EngineClientBean@" + EngineClientBean.this.hashCode());
			}

			interval = polling_interval;
		}
			
		public void call()
		{
			if (LOGGER.debugEnabled()) {
    			LOGGER.debug("EngineClientBean$StatusPollingThread.run() - this: "
    					+ this.hashCode() + ",polling loop now starting...");
			}
			
	        while (!isCancelled())
			{
	            try
				{
	            	synchronized (connectLock) 
	        		{
	            	
	            		EngineManagement theEngineManagement = tryGetEngineManagement();
	            		try {
		            		if (isBeanConnected())
							{
		            			// If there is an EngineManagement interface
		            			// available, then update the status property.
		            			if (theEngineManagement != null)
		            			{
		            				EngineClientBean.this.setStatus(theEngineManagement.getStatus());
		            			}
							}
		            		else
		            		{
		            			if (LOGGER.debugEnabled())
		            			{
		            				LOGGER.debug("EngineClientBean$StatusPollingThread.run() "
		            						+"- no EngineManagement interface available.");
		            			}
		            		}
	            		} finally {
	            			releaseEngineManagement(theEngineManagement);
	            		}
	        		}
	        			
				} catch (Exception t) {
					if (!isCancelled() && isBeanConnected())	
					{
						LOGGER.warnWithDebugStackTrace("EngineClientBean$StatusPollingThread.run() - " +
								"Error while getting status: ", t);
					}
					else
					{
						LOGGER.debug("EngineClientBean$StatusPollingThread.run() - " +
								"Error while getting status: ", t);								
					}
	            }
				
	            if (!Thread.interrupted() && !isCancelled())
	            {
		            UncheckedUtils.sleep(interval);
	            }
			}
		}
		
		/**
		 * Sets the interval between status samples.
		 * @param milliseconds		the number of 
		 * milliseconds to wait before polling the engine again.
		 */
		public void setInterval(int milliseconds)
		{
			interval = milliseconds;
		}
	}

	// -----------------------------------------------
	//           General Consumer Implementation
	// -----------------------------------------------
	class Consumer implements ConsumerOperationsInterface
    {
		protected final String name;
		protected String[] consumerChannels;
		protected final boolean disconnectSlow;
	    
		protected final boolean async;
		protected EventSupplier consumerEventSupplier;
		protected volatile boolean consumerConnected;
		
		protected final Set<IEventListener> eventListeners =
			Collections.synchronizedSet(new HashSet<IEventListener>());
		
		protected final 
			PropertyChangeSupport consumerPropertyChangeSync 
				= new PropertyChangeSupport(this);
		
		protected final 
			PropertyChangeSupport consumerPropertyChangeAsync 
				= new PropertyChangeSupport(this);
		
	    /**
	     * The lock is the Consumer instance itself, so outside code synchronizing on a consumer
	     * shares this lock.
	     */
	    private final Object consumerLock=this;
	    
		/**
		 * Initialise state - the connection to the engine is 
		 * made by connectConsumer().
		 * 
		 * @param uniqueName - the unique name of the consumer.
		 * @param channels the channels that this Consumer will 
		 * 		receive events from.
		 */
		public Consumer(String uniqueName,
				String[] channels, boolean disconnectSlow, boolean async)
		{
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("EngineClientBean$Consumer.<init> - "
						+ "Constructing new instance. (uniqueName: \"" + uniqueName
						+ "\")");
			}
					
			name = uniqueName;
			consumerChannels = channels;
			consumerEventSupplier = null;
			consumerConnected = false;
			this.disconnectSlow = disconnectSlow;
			this.async = async;
		}
			
		public String getName()
		{
			return name;
		}
			
		public void setChannels(String[] newChannelsValue)
				throws EngineException
		{
			if (null == newChannelsValue)
			{
				throw new EngineException("newChannelsValue parameter must be non-null.");
			}
			checkArrayForNullElements(newChannelsValue);
				
			synchronized (consumerLock)
			{
				// Arrays.equals compares element by element. Passing an array with the same
				// contents is therefore a no-op and fires no event.
				if (!Arrays.equals(consumerChannels,newChannelsValue))
				{
					if (LOGGER.debugEnabled()) {
						LOGGER.debug("EngineClientBean$Consumer.setChannels() - "
							+ "Changing the set of subscribed channels. (uniqueName: \""
							+ name + "\")");
					}
				
					String[] oldChannels = consumerChannels;
				
					boolean wasConnected = isEngineManagementConnected();
					// The old registration is dropped with validConnection true before the new
					// channels are stored. The consumer is then reconnected only if the bean has a
					// connection.
					disconnectConsumer(true);
				
					consumerChannels = newChannelsValue;
				
					if (wasConnected)
					{
						connectConsumer();
					}
					firePropertyChangeListener(consumerPropertyChangeSync, consumerPropertyChangeAsync, 
							"consumerChannels",
							oldChannels,
							consumerChannels);
				}
			}
		}
		
		
		public String[] getChannels()
		{
			return consumerChannels;
		}
		
		public boolean isConsumerConnected()
		{
			return consumerConnected;
		}
		
		protected void setConsumerConnected(boolean newConsumerConnected)
		{
			synchronized (consumerLock)
			{
				if (consumerConnected != newConsumerConnected)
				{
					// The flag is flipped only after the inequality check, so the result equals
					// newConsumerConnected. The old value fired below is the opposite of that.
					consumerConnected = !consumerConnected;
					if (LOGGER.debugEnabled())
					{
						LOGGER.debug("EngineClientBean$Consumer.setConsumerConnected()" +
								" - (uniqueName: \""	+ name + "\") new value is: "
								+ consumerConnected);
					}
					
					firePropertyChangeListener(consumerPropertyChangeSync, consumerPropertyChangeAsync, 
							"consumerConnected",
							consumerConnected?Boolean.FALSE:Boolean.TRUE,
							consumerConnected?Boolean.TRUE:Boolean.FALSE);	
					
					if (LOGGER.debugEnabled()) {
						LOGGER.debug("EngineClient setConsumerConnected: "
								+name+", new connected state: "+newConsumerConnected);
					}
					// Called while consumerLock is held, so the bean-wide flag sees this
					// consumer's new state.
					checkAllConsumersConnected();
				}
			}
		}
		
		/**
		 * Adds a listener that receives the events delivered to this consumer.
		 * 
		 * @param listener - the listener to add
		 * @throws NullPointerException if the listener is null
		 */
		public void addEventListener(IEventListener listener)
		{
			if (null != listener)
			{
				eventListeners.add(listener);
			}
			else
			{
				throw new NullPointerException("EngineClientBean$Consumer.addEventListener() - The listener parameter must be non-null.");			
			}
		}
	    
	   /** Unregister the listener.
	    */
		public void removeEventListener(IEventListener listener)
		{
			if (null != listener)
			{
				eventListeners.remove(listener);
			}
		}
	    	    
	   /** Retrieve a copy of the registered event listeners.
	    */
		public IEventListener[] getEventListeners()
		{
			IEventListener[] listeners = null;
	
			synchronized (eventListeners)
			{
				// The synchronized set is copied while its lock is held. Iterating a synchronized
				// set without the lock is unsafe, and the copy lets listeners be added or removed
				// during delivery.
				listeners = eventListeners.toArray(new IEventListener[eventListeners.size()]);
			}
			return listeners;
		}
		
		/** Unregister all event listeners.
		 */
		public void removeAllEventListeners() {
			eventListeners.clear();
		}
			
		public void addPropertyChangeListener(PropertyChangeListener listener)
		{
			consumerPropertyChangeAsync.addPropertyChangeListener(listener);
		}
		
		public void removePropertyChangeListener(PropertyChangeListener listener)
		{
			consumerPropertyChangeAsync.removePropertyChangeListener(listener);
		}
		
		public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
		{
			consumerPropertyChangeAsync.addPropertyChangeListener(propertyName, listener);
		}
		
		public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
		{
			consumerPropertyChangeAsync.removePropertyChangeListener(propertyName, listener);
		}
		
		public void addPropertyChangeListenerSync(PropertyChangeListener listener)
		{
			consumerPropertyChangeSync.addPropertyChangeListener(listener);
		}
		
		public void removePropertyChangeListenerSync(PropertyChangeListener listener)
		{
			consumerPropertyChangeSync.removePropertyChangeListener(listener);
		}
		
		public void addPropertyChangeListenerSync(String propertyName, PropertyChangeListener listener)
		{
			consumerPropertyChangeSync.addPropertyChangeListener(propertyName, listener);
		}
		
		public void removePropertyChangeListenerSync(String propertyName, PropertyChangeListener listener)
		{
			consumerPropertyChangeSync.removePropertyChangeListener(propertyName, listener);
		}
		
		/*
		 * Registers this consumer with the engine, replacing any previous registration.
		 */
		void connectConsumer() 
				throws EngineException
		{
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("EngineClientBean$Consumer.connectConsumer() - Entered");						
			}
            
			// This does not connect the bean; a consumer can only register once the bean already
			// holds a connection.
			EngineManagement engineManagement = tryGetEngineManagement();
			if (engineManagement == null)
			{
				String msg = "EngineClientBean$Consumer.connectConsumer() - Cannot register an event consumer as bean is not connected. (uniqueName: \""+name+"\")";
            	LOGGER.debug(msg);
            	setConsumerConnected(false);
            	throw new EngineException(msg);
			} 
			try {
				synchronized (consumerLock)
				{		    		    

					// just in case
					try {	    		
						// Any previous registration is dropped first. Reconnecting therefore never
						// leaves two suppliers delivering to the same consumer.
						disconnectConsumer(true);
					} catch (EngineException ee) {
						LOGGER.warn("EngineClientBean$Consumer.connectConsumer() - " +
								"Failed to disconnect an old event consumer. (uniqueName: \""
								+name+"\")");
					}

	    			try
	    			{
	    				if (LOGGER.debugEnabled()) {
	    					LOGGER.debug("EngineClientBean$Consumer.connectConsumer() - registering consumer (uniqueName: \""
	    							+name+"\") ...");
	    				}	    			

	    				// A fresh ConsumerEventConsumer is created for each registration. Its
	    				// channel string is taken from the channels at this moment.
	    				consumerEventSupplier = engineManagement.connectEventConsumer(
	    						new ConsumerEventConsumer(),
	    						consumerChannels, disconnectSlow);

	    				if (LOGGER.debugEnabled())
	    				{
	    					LOGGER.debug("EngineClientBean$Consumer.connectConsumer() - supplier = " 
	    							+ consumerEventSupplier );			    								
	    				}	    			
	    				setConsumerConnected(true);
	    			}
	    			catch (EngineException ee)
	    			{
	    				LOGGER.debug("EngineClientBean$Consumer.connectConsumer() - Failed to register an event consumer. (uniqueName: \""
	    						+name+"\"): "
	    						+ ExceptionUtil.getMessageFromException(ee));
	    				setConsumerConnected(false);
	    				throw ee;
	    			}
				}
			} finally {
				releaseEngineManagement(engineManagement);
			}
		}
	    
	
		/*
		 * Disconnects this consumer from its supplier, if registered.
		 */
		void disconnectConsumer(boolean validConnection) 
			throws EngineException
		{
			synchronized (consumerLock)
			{
				if (null != consumerEventSupplier)
				{
					if (LOGGER.debugEnabled()) {
						LOGGER.debug("EngineClientBean$Consumer.disconnectConsumer() - disconnecting consumer (uniqueName: \""
								+ name + "\") " +
								"from supplier... "
								+ "(supplier = "+consumerEventSupplier+")"
								);							
					}	    			
	    				 
		    		try
			   		{
		    			consumerEventSupplier.disconnect(validConnection);		
					if (LOGGER.debugEnabled()) {
					    LOGGER.debug("EngineClientBean$Consumer.disconnectConsumer() - Done.");			    			
					}
		    		}
		    		catch (EngineException ee)
			   		{
	    				LOGGER.debug("EngineClientBean$Consumer.disconnectConsumer() - FAILED to disconnect consumer. " +
	    						   	"(uniqueName: \""+name+"\"): "
	    						+ ExceptionUtil.getMessageFromException(ee));
		   				throw ee;
			   		} finally {
			   			// The supplier reference is cleared and the state set to disconnected even
			   			// if disconnect threw. Later calls will not retry the same supplier.
			   			consumerEventSupplier = null;
			   			setConsumerConnected(false);
			   		}
				}
			}
		}
		    	    
		void destroy()
		{
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("EngineClientBean$Consumer.destroy() - destroying this instance. "
					+"(uniqueName: \""	+ name + "\")");							
			}	    			
	    	
			/* Removes all event listeners and synchronous property change 
			 * listeners, then disconnects from the engine.
			 */
			removeAllEventListeners();
			PropertyChangeListener[] listeners =
				consumerPropertyChangeSync.getPropertyChangeListeners();
	        for (int l = 0; l < listeners.length; l++)
	        {	            
	            if ( listeners[l] instanceof PropertyChangeListenerProxy)
	            {
	            	PropertyChangeListenerProxy proxy 
	            		= (PropertyChangeListenerProxy)listeners[l];
	            	// Listeners registered for a named property come back wrapped in a proxy. They
	            	// must be removed under that name, because removing the proxy object without
	            	// its name does nothing.
	            	consumerPropertyChangeSync.removePropertyChangeListener(
	            		proxy.getPropertyName(),proxy);
	            }
	            else
	            {
	            	consumerPropertyChangeSync.removePropertyChangeListener(listeners[l]);
	            }
	        }
			
			try
			{
			    disconnectConsumer(true);
			}
			catch (EngineException e)
			{
			    LOGGER.warn("EngineClientBean$Consumer.destroy() - " +
                        "Failed to disconnect consumer - ignoring. (uniqueName: \""
                        + name + "\")"
                        );

			}
			// Clearing the channels marks the consumer as unusable after destroy.
			consumerChannels = null;
		}
		    	    
		/**
		 * Delivers a batch of events to each registered listener.
		 * Exceptions thrown by listeners are logged.
		 * 
		 * @param events The batch of events to deliver.
		 */
		void deliverEvents(Event[] events)
		{
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean$Consumer.deliverEvents() -  consumerName = \"" + getName() +
		                   "\", number of events = " + events.length);
			}
	
			IEventListener[] listeners = getEventListeners();
			
			for (int l = 0; l < listeners.length; l++)
	        {
				try {
					// Each listener is isolated: an exception is logged and delivery continues
					// with the remaining listeners.
					listeners[l].handleEvents(events);
				} catch (Exception e) {
					LOGGER.error("Failed to deliver events due to exception in event listener: ",e);
				}
			}
		}	

		/**
		 * Receives events from the engine for this consumer and delivers them,
		 * either directly or via the async queue.
		 */
		class ConsumerEventConsumer implements DisconnectableEventConsumer
	    {
	        private final String channelsString;
	        
	        public ConsumerEventConsumer()
	        {
	        	String[] channelsArray = getChannels();
	        	StringBuffer buf = new StringBuffer();
	        	for (int i=0; i<channelsArray.length; i++)
	        	{
	        		buf.append(channelsArray[i]);
	        		if (i < channelsArray.length-1) buf.append(", ");
	        	}
	        	channelsString = buf.toString();
	        }
	        
			public void sendEvents(final Event[] events)
					throws EngineException
			{
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EngineClientBean$Consumer$ConsumerEventConsumer.sendEvents() - "
						+"Received event batch "
						+ "[timestamp = " + System.currentTimeMillis() + "], "
						+ "consumerName = \"" + getName() + "\", "
						+ "channel(s)=\"" + channelsString + "\", "
						+ "number of events = " + events.length);
				}	           			
				if (async) submitToAsyncQueue(new Runnable() {
					public void run() { deliverEvents(events);}
				});
				else {
					// The thread is marked as delivering so that assertNotOnDeliveryThread() can
					// detect re-entrant calls from listeners. Async consumers skip this because
					// their delivery runs on the notification thread.
					thisThreadIsDeliveringEvents.set(Boolean.TRUE);
					deliverEvents(events);
					// The marker is cleared with set(null), not remove(), and deliverEvents
					// catches listener exceptions itself. As a result the marker does not outlive
					// a normal delivery.
					thisThreadIsDeliveringEvents.set(null);
				}
				
			}

			/**
			 * Called when the engine drops this consumer. Only the local registration is cleared;
			 * reconnection is left to the next bean reconnect or to connectConsumer.
			 */
			public void disconnect(String reason) {
				LOGGER.error("EngineClientBean$Consumer$ConsumerEventConsumer.disconnect() - "
					+"(uniqueName: \""+getName()+"\", channels: "
					+Arrays.toString(consumerChannels)+") Disconnected by the engine: "
					+reason);
				try {
					disconnectConsumer(true);
				} catch (EngineException ee) {
					LOGGER.warn("EngineClientBean$Consumer$ConsumerEventConsumer.disconnect() - " +
		   				"Failed to cleanly disconnect named consumer. (uniqueName: \""
		   				+getName()+"\"). Detail: "+ee.getMessage());
				}
			}
	    }
			
	    }	

		public ConsumerOperationsInterface addConsumer(
				String uniqueName,
				String... channels) 
				throws EngineException { 
			return addConsumer(uniqueName,
					channels,
					disconnectSlowReceiver);
		}
	
		public ConsumerOperationsInterface addAsyncConsumer(String uniqueName, String... channels) 
				throws EngineException {
			return addConsumer(uniqueName, 
					channels,
					disconnectSlowReceiver,
					true);
		}

		@Deprecated
		public ConsumerOperationsInterface addConsumer(
				String uniqueName,
				String[] channels,
				boolean disconnectSlow) throws EngineException {

			// The async mode of this overload is decided by whether the AP_USEASYNC_CONSUMER
			// environment variable is set at all, whatever its value.
			return addConsumer(uniqueName, channels, disconnectSlow, System.getenv("AP_USEASYNC_CONSUMER")!=null);
		}

		@Deprecated
		public ConsumerOperationsInterface addConsumer(
				String uniqueName,
				String[] channels,
				boolean disconnectSlow, boolean async)
		throws EngineException 
		{
			assertNotOnDeliveryThread();
			
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("EngineClientBean.addConsumer() - "
				    + "uniqueName: \"" + uniqueName + "\"");
			}
	
			if (null == uniqueName)
			{
				String msg = "uniqueName parameter must be non-null.";
				LOGGER.debug("EngineClientBean.addConsumer() - " + msg);			
				throw new EngineException(msg);
			}
			
			// A monitor-only connection cannot carry events to a receiver, so adding a consumer is
			// refused. The check reads the current flag and is not atomic with setMonitorOnly.
			if (monitorOnly)
			{
				String err="Cannot connect receiver over a monitor-only Engine connection";
				LOGGER.debug("EngineClientBean.addConsumer() - Failed to connect consumer with uniqueName: \""+uniqueName+"\". Detail: "+err);
				throw new EngineException(err);
			}
	
			if (null == channels)
			{			
				String msg = "channels parameter must be non-null.";
				LOGGER.debug("EngineClientBean.addConsumer() - " + msg);			
				throw new EngineException(msg);
			}
		    checkArrayForNullElements(channels);
	
			ConsumerOperationsInterface namedConsumer = null;		
	
			synchronized (fieldsLock)
			{
				// Names must be unique. A duplicate name is rejected before any consumer object is
				// created.
				if (namedConsumerMap.containsKey(uniqueName))
				{
					String msg = "A consumer already exists with the requested uniqueName: \"" + uniqueName+ "\".";
					
					LOGGER.debug("EngineClientBean.addConsumer() - " + msg);
				
					throw new EngineException(msg);
				}
			
				namedConsumer = new Consumer(uniqueName, channels, disconnectSlow, async);
			
				namedConsumerMap.put(uniqueName, namedConsumer);
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EngineClientBean.addConsumer() - new Consumer added. "
					    +"uniqueName: \"" + uniqueName + "\".");
				}
			}

			/* Connect the consumer now if the bean is connected. */
			if (null != namedConsumer)
			{
				try
				{
					if (isEngineManagementConnected())
					{
						try {
							if (LOGGER.debugEnabled())
							{
								LOGGER.debug("EngineClientBean.addConsumer() - connecting consumer with uniqueName: \"" + uniqueName + "\".");	    			 			    			
							}
							((Consumer)namedConsumer).connectConsumer();
						} catch (EngineException ee) {
							LOGGER.debug("EngineClientBean.addConsumer() - Failed to connect consumer with uniqueName: \""+uniqueName+"\": "
									+ ExceptionUtil.getMessageFromException(ee));
							actionFailed();
							throw ee;
						}
					}
				}
				finally
				{
					synchronized (fieldsLock)
					{
						// if a long time passes while connect times out, it can be removed
						// and some other connect to the same name
						if (namedConsumerMap.get(uniqueName) == namedConsumer) {
							activeNamedConsumerMap.put(uniqueName, namedConsumer);
						}
					}
					// This is done in finally so that the allConsumersConnected flag stays
					// accurate even if connecting threw.
					checkAllConsumersConnected(); // in finally, in case exceptions occur and things are partially disconnected
				}
			}
			
			return namedConsumer;
		}
	
		public ConsumerOperationsInterface getConsumer(String uniqueName)
		{
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("EngineClientBean.getConsumer() - " 
				    + "uniqueName: \"" + uniqueName + "\"");
			}
	
			if (null == uniqueName)
			{
				LOGGER.warn("EngineClientBean.getConsumer() - uniqueName parameter must be non-null. Returning null.");				
				return null;
			}
	
			synchronized (fieldsLock)
			{
				return namedConsumerMap.get(uniqueName);
			}
		}
	
		/**
		 * Retrieve a copy of the array of consumer objects 
		 * within the namedConsumerMap.
		 */
		public ConsumerOperationsInterface[] getAllConsumers()
		{
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("EngineClientBean.getAllConsumers()");			
			}
			
			ConsumerOperationsInterface[] namedConsumerArray = null;		
			synchronized (fieldsLock)
			{
				namedConsumerArray = namedConsumerMap.values()
						.toArray(new ConsumerOperationsInterface[namedConsumerMap.size()]);
			}	
			return namedConsumerArray;
		}

		protected boolean checkAllConsumersConnected()
		{
			LOGGER.debug("EngineClientBean.checkAllConsumersConnected()");
			// Starts with the bean state: if the bean is disconnected, the consumers are not
			// inspected and the result is false. Only consumers in activeNamedConsumerMap count,
			// so a consumer still being added does not hold the flag down.
			boolean allConnected = isBeanConnected();

			if (allConnected)
			{
				synchronized (fieldsLock)
				{
					for (ConsumerOperationsInterface c : activeNamedConsumerMap.values())
					{
						if (!c.isConsumerConnected())
						{
							allConnected = false;
							break;
						}
					}
				}
			}
			
			// Notify any listeners if allConsumersConnected has changed.
			boolean oldValue = allConsumersConnected;
			allConsumersConnected = allConnected;
			// Listeners fire only when the value changes and never during shutdown. The field is
			// updated in both cases.
			if (oldValue != allConnected && !shuttingDown)
			{
				if (LOGGER.debugEnabled()) {
					LOGGER.debug("EngineClientBean.checkAllConsumersConnected() "
							+ "- value has changed. Firing PropertyChangeEvent and then returning new value: "+allConnected);
				}

				fireEngineClientPropertyChangeListener("allConsumersConnected",
						oldValue,
						allConsumersConnected);
			}
			return allConnected;
		}

		public boolean isAllConsumersConnected()
		{
			return allConsumersConnected;
		}
	

		public void removeConsumer(String uniqueName) throws EngineException {
			assertNotOnDeliveryThread();
			
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.removeConsumer() - " + "uniqueName: \""
				        + uniqueName + "\"");
			}
				
			if (null == uniqueName)
			{
				LOGGER.warn("EngineClientBean.removeConsumer() - uniqueName parameter must be non-null. No action.");		
				return;
			}
	
			ConsumerOperationsInterface consumer = null;
			synchronized (fieldsLock) {
				consumer = namedConsumerMap.remove(uniqueName);
				activeNamedConsumerMap.remove(uniqueName);
			}
			if (null != consumer)
			{
				try
				{
					if (LOGGER.debugEnabled()) {
						LOGGER.debug("EngineClientBean.removeConsumer() - disconnecting consumer with uniqueName: \"" + uniqueName + "\"");
					}
					((Consumer)consumer).disconnectConsumer(true);
				} catch (EngineException ee)
				{
					LOGGER.debug("EngineClientBean.removeConsumer() - Failed to disconnect consumer with uniqueName: \""+uniqueName+"\": "
							+ ExceptionUtil.getMessageFromException(ee));
					throw ee;
				} finally {
					((Consumer)consumer).destroy();
				}
			}
		}
		
		public void removeAllConsumers() throws EngineException {	
			assertNotOnDeliveryThread();

			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.removeAllConsumers()");							
			}
	
			disconnectDestroyRemoveAllConsumers(true, true);
		}
		

		protected void disconnectDestroyRemoveAllConsumers(boolean destroyAndRemoveConsumers, boolean validConnection) throws EngineException {		
			assertNotOnDeliveryThread();
			if (LOGGER.debugEnabled())
			{
				LOGGER.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers(" +
						"destroyAndRemoveConsumers="+destroyAndRemoveConsumers+", validConnection="+validConnection+")");							
			}
	
			boolean failedToRemove = false;
			String ee_msgs = "";
			
			synchronized (connectLock)
			{
				ConsumerOperationsInterface[] consumers = getAllConsumers();
	   
				for (ConsumerOperationsInterface consumer : consumers) {
					String cname = consumer.getName();
					try {
						if (LOGGER.debugEnabled()) {
							LOGGER.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers() - DISCONNECTING consumer with uniqueName: \""
									+cname+"\"");
						}
						((Consumer) consumer).disconnectConsumer(validConnection);
						if (destroyAndRemoveConsumers) {
							synchronized (fieldsLock) {
								namedConsumerMap.remove(cname);
								activeNamedConsumerMap.remove(cname);
							}
						}
						
					} catch (EngineException ee) {
						LOGGER.warnWithDebugStackTrace("EngineClientBean.disconnectDestroyRemoveAllConsumers() - " +
								"Failed to disconnect individual consumer with uniqueName: \"" + cname + "\"): ",
								ee);
						failedToRemove = true;
						// Failures are collected rather than thrown, so every consumer is still
						// processed. Each one adds a "name: message" line to the single exception
						// thrown after the loop.
						ee_msgs+=cname+": "+ee.getMessage()+"\n";
					} finally {
						if (destroyAndRemoveConsumers) {
							if (LOGGER.debugEnabled()) {
								LOGGER.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers() - DESTROYING consumer with uniqueName: \""
										+cname+"\"");
	
							}
							((Consumer) consumer).destroy();
						}
					}
				} // for consumers
			} // end synchronized
			if (failedToRemove) {
				throw new EngineException("Problem with disconnecting consumers: "+ee_msgs);
			}
	
			if (destroyAndRemoveConsumers) {
				LOGGER.debug("EngineClientBean.disconnectDestroyRemoveAllConsumers() - REMOVING all consumers.");								
			}
		}
		
	// -------------------------------------------------
	// End of Named Consumer Implementation
	// -------------------------------------------------

	public boolean isDisconnectIfSlowReceiver()
	{
		return disconnectSlowReceiver;
	}
}
