package com.raldemex.correlator.jms.runtime.connect;

import com.raldemex.correlator.jms.config.JmsConnection;
import com.raldemex.correlator.jms.config.api.AuthenticationInfo;
import com.raldemex.correlator.jms.runtime.AbstractJmsShutdownHelper;
import com.raldemex.correlator.jms.runtime.ControlEventEnqueuer;
import com.raldemex.correlator.jms.runtime.GlobalStats;
import com.raldemex.correlator.jms.runtime.JmsEvents;
import com.raldemex.correlator.jms.runtime.JmsSessionHolder;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;
import com.raldemex.correlator.jms.runtime.interfaces.AcknowledgementModeDecider;
import com.raldemex.correlator.jms.runtime.interfaces.ConnectionStateListener;
import com.raldemex.correlator.jms.runtime.interfaces.SessionCreator;
import com.raldemex.event.Event;
import com.raldemex.jms.utils.JMSProvider;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.util.CollectionUtil;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.ObjectPair;
import com.raldemex.util.Stopwatch;
import com.raldemex.util.StringUtil;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.util.LinkedList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Maintains a single JMS connection on a background thread, reconnecting
 * whenever it fails, and creates sessions from the current connection.
 */
public class JmsConnectionManager extends AbstractJmsShutdownHelper 
		implements SessionCreator {

	private static final Logger LOGGER = Logger.getLogger(JmsConnectionManager.class);

	// readable short form, for log messages etc
	final private String connectionId;
	
	private final JmsConnection config;
	private final ConnectionStateListener connectionStateListener;
	
	/** Connection that we currently believe is pretty good and will remain so, 
	 * or null if none is currently available. 
	 * 
	 * Must only be accessed inside a `synchronized (fieldsLock)` block. 
	 * 
	 * This can be deleted during shutdown.
	 * 
	 * When the connection is in error state, the connection must be erased 
	 * ASAP from this field, to prevent it being used to create sessions. 
	 */
	private JmsConnectionHolder connectionHolder;
	
	/**
	 * Generation numbers increase by one for each connection stored and each connection dropped,
	 * so listeners can order up and down events; -1 means no connection was dropped.
	 */
	private long nextGeneration = 0;

	private Stopwatch timeToConnectStopwatch;

	/**
	 * Filled by the provider's exception listener thread and drained by the connection thread;
	 * guarded by fieldsLock.
	 */
	private List<ObjectPair<Connection, JMSException>> failedConnectionsBuffer = new LinkedList<ObjectPair<Connection, JMSException>>();

	private final ControlEventEnqueuer controlEventEnqueuer;

	private final Event statusEvent;
	
	private final ConnectionStats stats;
	public ConnectionStats getStats() { return stats; }
	
	/** The thread that connects and then waits for termination. 
	 * 
	 * This MUST NOT be started by the constructor since it leaks a reference
	 * to this. */
	final RaldemexThread connectionThread;

	public JmsConnectionManager(final JmsConnection config, 
			final ConnectionStateListener connectionStateListener,
			final ControlEventEnqueuer controlEventEnqueuer, GlobalStats parentStats) {
		
		connectionId = config.getConnectionId(); 
		config.checkInitialized(); // precondition

		stats = new ConnectionStats(parentStats, config);
		
		statusEvent = JmsEvents.createInitialStatusEvent(config);
		this.config = config;
		this.connectionStateListener = connectionStateListener;
		this.controlEventEnqueuer = controlEventEnqueuer;
		connectionThread = new ConnectThread();
	}

	/** {@inheritDoc} */
	@Override
	protected String getId() {
		return "JMSConnection:"+connectionId;
	}
	
	/** Initialize processing by starting the connection thread, unless 
	 * already shutting down. 
	 * 
	 * This is invoked after the constructor returns.
	 */
	@Override
	public void init() {
		synchronized (fieldsLock) {
			if (this.isShuttingDown()) return;
			// The thread can only be started once; a second init would fail here.
			assert connectionThread.getState() == Thread.State.NEW;
			connectionThread.startThread();
		}
	}
	
	/** Closes the current connection, if any, and stops the connection thread.
	 */
	@Override
	protected void cleanup() {
		JmsConnectionHolder holder;
		long generation;
		synchronized (fieldsLock) {
			holder = connectionHolder;
			// Any later createSession sees null and throws IllegalStateException instead of using
			// a closing connection.
			connectionHolder = null; // BEFORE closing, so no new sessions are created from it
			
			if (holder!=null) generation = nextGeneration++;
			else generation=-1;
		}

		LOGGER.debug("Closing JMS connection in response to shutdown request");

		if (holder!=null) {
			assert generation >= 0; 
			holder.closeConnection();

			if (connectionStateListener!=null) connectionStateListener.onConnectionStateChanged(connectionId, generation, false);
		}
		LOGGER.debug("JMS connection is now closed");
		
		// Runs after the connection is closed so the connection thread wakes from its wait, sees
		// shutdown and exits.
		RaldemexThread.cancelAndJoin(RuntimeUtils.THREAD_JOIN_TIMEOUT, true, connectionThread);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Creates a session from the current connection and wraps it in a 
	 * session holder along with its provider, acknowledgement mode and 
	 * connection generation.
	 * 
	 * @throws IllegalStateException if the JMS connection has not yet been 
	 *          established or is in the process of being closed
	 */ 
	@Override
	public JmsSessionHolder createSession(AcknowledgementModeDecider ackModeDecider) throws IllegalStateException, JMSException {
		JmsConnectionHolder holder;
		synchronized (fieldsLock) {
			holder=connectionHolder;
		}
		
		if (holder==null) throw new IllegalStateException("JMS connection has not been established");
				
		final String provider = holder.getProviderType();
		
		int ackMode = ackModeDecider.getAcknowledgeMode(provider);
		Session session = holder.createSession(ackMode);
		
		// Counted only after the session was created; a failed creation throws before this point.
		stats.sessionsCreated++;
		
		return new JmsSessionHolder(session, provider, ackMode, holder.getGeneration());
	}

	/** The thread that connects and then waits for termination. */
	class ConnectThread extends RaldemexThread {
		public ConnectThread() {
			super("JMSConnection:"+connectionId, false, true);
		}
		public void call() throws Exception {
			try {
				maintainConnection();
			} finally {
				// always clear the status when this thread ends
				controlEventEnqueuer.clearStatus(connectionId);
			}
		}
	};
	
	void maintainConnection() {
		updateStatus(JmsEvents.ConnectionStatus.CONNECTING, "");
		
		if (config.getJndiContext() != null) {
			config.getJndiContext().initContextClassLoader();
		}

		tryToConnectWithRetryOnFailure();
		
		do {
			synchronized (fieldsLock) {
				// The timed wait bounds each sleep, so shutdown is rechecked even if a notify is
				// missed.
				while (!isShuttingDown() && failedConnectionsBuffer.isEmpty()) {
					UncheckedUtils.wait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
				}
			}
			if (isShuttingDown()) break;
			
			ObjectPair<Connection, JMSException> failedConnectionWithException =null;
			synchronized (fieldsLock) {
				failedConnectionWithException = failedConnectionsBuffer.remove(0);
			}
			Connection failedConnection = failedConnectionWithException != null ? failedConnectionWithException.object1 : null;
			if (failedConnection==null) continue;

			JmsConnectionHolder currentConnectionHolder=null;
			synchronized (fieldsLock) {
				currentConnectionHolder = connectionHolder;
			}

			// Errors reported for a connection that has already been replaced are discarded, so
			// one failure does not trigger several reconnects.
			if (currentConnectionHolder==null || !currentConnectionHolder.holdsConnection(failedConnection)) {
				// not the current connection, so nothing to do
				continue;
			}
			
			updateStatus(JmsEvents.ConnectionStatus.ERROR, "JMS Provider "+connectionId+" detected a connection error: "+ExceptionUtil.getMessageFromException(JMSUtils.transformJMSException(failedConnectionWithException.object2)));
			
			long generation;
			synchronized (fieldsLock) {
				// cleanup may have cleared the field between the read above and this block; then
				// cleanup owns the close and its notification, and the generation stays -1 so no
				// second event is sent.
				if (connectionHolder==null) {
					// only cleared concurrently during shutdown
					assert isShuttingDown();
					generation = -1;
				} else {
					connectionHolder = null; // BEFORE closing since expensive
					generation = nextGeneration++;
				}
			}
			
			// Closed outside fieldsLock because closing may block on JMS calls and on sessions
			// still being created or closed.
			currentConnectionHolder.closeConnection();

			if (connectionStateListener!=null&&generation>=0) connectionStateListener.onConnectionStateChanged(connectionId, generation, false);

			if (!isShuttingDown()) {
				tryToConnectWithRetryOnFailure();
			}
		} while (true);
	}
	
	/** Connects, retrying after each failure until connected or shutting down.
	 * 
	 * If shutting down, any connection that was made is closed again. */
	void tryToConnectWithRetryOnFailure() {
		assert !Thread.holdsLock(fieldsLock);
		
		LOGGER.info("Connecting to the JMS broker");
		int attempt=1;
		
		timeToConnectStopwatch = new Stopwatch();
		try {
			do {
				if (isShuttingDown()) break;

				try {
					synchronized (fieldsLock) {
						assert this.connectionHolder==null;
					}
					tryToConnectOnce(); 
					synchronized (fieldsLock) {
						assert this.connectionHolder!=null || isShuttingDown();
						// The return sits inside the lock only to check the assertion atomically;
						// it is the single successful exit.
						return; // only way out of this function on success
					}
				} catch (Exception ex) {
					final Exception e = JMSUtils.transformJMSException(ex);
					if (isShuttingDown()) {
						LOGGER.debug("Failed to connect, maybe due to abort: ", e);
						// continue jumps to the loop's shutdown check and exits, so no error is
						// logged or set during shutdown.
						continue;
					} else if (attempt == 1) {
						LOGGER.error("Failed to establish JMS connection: "+ExceptionUtil.getMessageFromException(e), e);
					} else {
						LOGGER.warnWithDebugStackTrace("Failed to establish JMS connection: ", e);
					}
				
					updateStatus(JmsEvents.ConnectionStatus.ERROR, "JMS Provider "+connectionId+" detected a connection error: "+ExceptionUtil.getMessageFromException(e));
					
					strategy: { // wait for the retry interval, or until shutdown
						final long timeToWait = 
								Math.max(1L, config.getConnectionRetryIntervalMillis()); 

						final long t1 = System.currentTimeMillis();
						long timeRemaining = timeToWait;
						while (true) {
							if (timeRemaining<=0) break strategy;
							
							synchronized (fieldsLock) {
								UncheckedUtils.wait(fieldsLock, timeRemaining);
							}
							
							if (isShuttingDown()) return;
							
							final long t2 = System.currentTimeMillis();
							// Measured from t1 so early wake-ups do not extend the total wait; for
							// example a 5000ms interval woken after 2000ms waits 3000ms more.
							timeRemaining = (t1+timeToWait)-t2;
						}
					}
					
					attempt++;
				}
			} while (true);
		} finally {
			// A shutdown may race with a successful connect; any holder stored meanwhile is closed
			// here so it does not outlive cleanup.
			if (isShuttingDown()) {
				JmsConnectionHolder holder;
				long generation;
				synchronized (fieldsLock) {
					holder = connectionHolder;
					connectionHolder = null; // BEFORE closing
					if (holder!=null) generation = nextGeneration++;
					else generation=-1;
				}
				if (holder!=null) {
					assert generation >= 0; 
					holder.closeConnection();

					if (connectionStateListener!=null) connectionStateListener.onConnectionStateChanged(connectionId, generation, false);
				}
			}
		}
	}

	/** Makes a single attempt to connect, storing the new connection holder if it succeeds.
	 *  Throws if the attempt fails, which may also happen if we abort during a connection attempt.
	 */
	void tryToConnectOnce() throws Exception {
		try {
			ConnectionFactory cf = config.getConnectionFactory();
			assert cf!=null;

			if (config.getJndiContext()!=null && config.getJndiContext().isEnabled()) {
				config.getJndiContext().resetContext();
				config.getJndiContext().checkJndiConnectivity();
			}
			
			LOGGER.debug("Getting authentication info for the connection");
			AuthenticationInfo auth = (config.getConnectionAuthentication()==null)? null : config.getConnectionAuthentication().getAuthenticationInfo();

			LOGGER.debug("Calling createConnection()");
			// Without authentication, or with an empty username and password, the no-argument
			// createConnection is used.
			Connection connection = (auth==null||(StringUtil.isEmptyString(auth.getUsername())&&StringUtil.isEmptyString(auth.getPassword())))? 
				cf.createConnection() :
				cf.createConnection(auth.getUsername(), auth.getPassword());
				
			boolean succeeded = false;
			try {
				LOGGER.debug("Created instance of JMS connection class: " + connection.getClass().getName());

				if (!StringUtil.isEmptyString(config.getClientId())) connection.setClientID(config.getClientId());
	
				connection.setExceptionListener(new ExceptionListener() {
					@Override
					public void onException(JMSException exception) {
						// Runs on the provider's thread; it only records the failure, and the
						// connection thread does the reconnect.
						JmsConnectionManager.this.onException(exception, connection);
					}});

				connection.start();

				long generation;
				synchronized (fieldsLock) {
					assert connectionHolder==null;
					// The generation is only read here and is incremented when the holder is
					// published below, so a failed attempt uses no number.
					generation = nextGeneration; 
				}
				JmsConnectionHolder holder = new JmsConnectionHolder(connection, generation, config.getProviderQuirks(), LOGGER);

				String msg = getNewConnectionMessage(connection, holder.getProviderType(), timeToConnectStopwatch);
				LOGGER.info(msg);

				synchronized (fieldsLock) {
					assert this.connectionHolder==null;
					// Only the connection thread advances the generation while no holder is
					// stored, so it is still unchanged.
					assert generation == nextGeneration;
					this.connectionHolder = holder;
					nextGeneration++;
					succeeded = true;
				}

				if (connectionStateListener!=null) connectionStateListener.onConnectionStateChanged(connectionId, generation, true);
			} finally {
				// close the connection unless it was successfully stored
				if (!succeeded) {
					LOGGER.debug("Closing connection because the connection attempt was aborted due to an error");
					JMSUtils.closeConnection(connection, LOGGER);
				} else {
					updateStatus(JmsEvents.ConnectionStatus.OK, "");
				}
			}
		} catch (final LinkageError ex) {
			// report linkage errors such as NoClassDefFoundError as a ClassNotFoundException
			throw new ClassNotFoundException(ExceptionUtil.getMessageFromException(ex), ex);
		}
	}
	
	void onException(JMSException exception, Connection connection) {
		boolean ignore = false;
		try {
			final String providerType = config.getProviderQuirks().getProviderType(connection);

			// An exception is ignored only if the provider deems it ignorable and the connection
			// is still alive; if either check throws, it is treated as a real failure.
			ignore = config.getProviderQuirks().isIgnorableConnectionException(exception, providerType, connection)
					&& config.getProviderQuirks().isConnectionAlive(connection, providerType);
		} catch (final Exception e) {
			LOGGER.warnWithDebugStackTrace("Failed to determine whether connection exception is ignorable: ", e);
		}

		if (!ignore) {
			stats.connectionErrors++;
			
			if (!isShuttingDown()) {
				LOGGER.error("JMS provider '"+connectionId+"' detected an error: "+JMSUtils.getMessageFromJMSException(exception),
						JMSUtils.transformJMSException(exception));
			}

			synchronized (fieldsLock) {
				failedConnectionsBuffer.add(new ObjectPair<Connection, JMSException>(connection, exception));
				fieldsLock.notifyAll();
			}
		} else {
			if (!isShuttingDown()) {
				final String msg = exception.getMessage();
				// Repeated identical messages log only once until the message text changes.
				if (!StringUtil.equals(lastWarnMsg,msg)) LOGGER.warnWithDebugStackTrace("JMS provider '"+connectionId+"' detected a problem, ignoring as not deemed serious by the exception filter (further messages will be suppressed): ", JMSUtils.transformJMSException(exception));
				lastWarnMsg = msg;
			}
		}
	}
	volatile String lastWarnMsg = "";

	String getNewConnectionMessage(final Connection connection, final String providerType, final Stopwatch connectionTimer) {
		String msg = "Connected to JMS provider '"+connectionId+"': "+getProviderInfoString(connection, providerType);

		if (!StringUtil.isEmptyString(config.getClientId())) msg += " with clientId '"+config.getClientId()+"'";
		
		if (connectionTimer!=null) msg += ", after "+connectionTimer.formatElapsedSeconds();

		return msg;
	}

	/** Get some nice version info about the connection to the JMS provider.
	 * @param providerType some sort of GUESS as to which provider 
	 * this really is, and if known, which version
	 * @return a 1-line description, including version number if known
	 * @see com.raldemex.correlator.jms.config.api.JmsProviderQuirksPlugin
	 */
	String getProviderInfoString(final Connection connection, final String providerType) {
		String providerInfo = null;
		
		try {
			providerInfo = config.getProviderQuirks().getProviderVersionString(connection);
		} catch (final JMSException ex) {
			LOGGER.debug("Failed to get provider info from connection: ", JMSUtils.transformJMSException(ex));
		}
		
		if (providerInfo==null) {
			// With no version string, the connection class name stands in, followed by the
			// provider type.
			providerInfo = connection.getClass().getName()+" ("+providerType+")";
		} else if (!JMSProvider.UNKNOWN.is(providerType)) {
			providerInfo += " ("+providerType+")";
		}
		
		return providerInfo;
	}

	protected void updateStatus(final JmsEvents.ConnectionStatus status, final String errorMessage) {
		statusEvent.setField(JmsEvents.FIELD_STATUS, status.name());
		statusEvent.setField(JmsEvents.FIELD_ERROR_MESSAGE, StringUtil.makeNonNullString(errorMessage));
		// The assertion holds only if callers pass a non-empty message exactly when the status is
		// ERROR.
		assert (!StringUtil.isEmptyString(errorMessage) == CollectionUtil.isInList(status, JmsEvents.ConnectionStatus.ERROR)); // an error message is given exactly when the status is ERROR
		controlEventEnqueuer.setStatus(connectionId, statusEvent);		
	}

}
