/*
 * Runs the JMS side of the correlator and ties the bridge manager's input and output bridges to
 * JMS receivers, senders and connection managers. The constructor builds one connection manager
 * per configured connection and starts the database controllers, the control event enqueuer and
 * the connections in that order. Control events parsed by processControlEvent ask the bridge
 * manager to create or destroy bridges. The bridge manager then calls back onInputBridgeCreated,
 * onOutputBridgeCreated and onDestroyBridgeComplete, which register or forget receivers and
 * senders under fieldsLock. Nothing is passed to the correlator until
 * enableSendingEventsToCorrelator flips the shared flag, and shutdown stops every module in two
 * timed phases.
 */
package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.generictransport.BridgeManager;
import com.raldemex.correlator.generictransport.EventReceiver;
import com.raldemex.correlator.generictransport.InputBridgeInfo;
import com.raldemex.correlator.generictransport.OutputBridgeInfo;
import com.raldemex.correlator.jms.config.JmsConnection;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.correlator.jms.runtime.connect.JmsConnectionManager;
import com.raldemex.correlator.jms.runtime.interfaces.BridgeDestroyListener;
import com.raldemex.correlator.jms.runtime.interfaces.ConnectionStateListener;
import com.raldemex.correlator.jms.runtime.interfaces.ShutdownListener;
import com.raldemex.correlator.jms.runtime.receive.JmsInputReceiver;
import com.raldemex.correlator.jms.runtime.receive.ReliableReceiveDatabaseController;
import com.raldemex.correlator.jms.runtime.send.JmsOutputSender;
import com.raldemex.event.Event;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.Stopwatch;
import com.raldemex.util.TimeHelper;
import com.raldemex.util.concurrent.UncheckedUtils;
import com.raldemex.util.concurrent.WaitableFieldValue;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;

/**
 * Receives connection state changes from the connection managers and destroy-completion callbacks
 * from receivers and senders, passing itself as the listener to both.
 */
public class JmsController
	implements ConnectionStateListener, BridgeDestroyListener
	{
	private static final Logger LOGGER = Logger.getLogger(JmsController.class);

	private static final JmsInputReceiver[] dummy = new JmsInputReceiver[1];
	private static final JmsOutputSender[] dummy2 = new JmsOutputSender[1];
	
	private final BridgeManager bridgeManager;
	
	private final DisposableBean configContext;
	private final ControlEventEnqueuer controlEventEnqueuer;

	/**
	 * Guards receivers, senders, shuttingDown and calls into bridgeConfigHolder; it is also handed
	 * to the enable flag below, so flag changes and map changes share one lock.
	 */
	private final Object fieldsLock = new Object() {};

	/**
	 * Built once in the constructor and wrapped unmodifiable, so it is read without taking
	 * fieldsLock.
	 */
	final Map<String, JmsConnectionManager> connections;
	/**
	 * Keyed by bridge id; insertion order sets the order in which shutdown asks receivers to stop.
	 */
	final LinkedHashMap<String, JmsInputReceiver> receivers = new LinkedHashMap<String, JmsInputReceiver>();
	final LinkedHashMap<String, JmsOutputSender> senders = new LinkedHashMap<String, JmsOutputSender>();
	/**
	 * A view over the map passed to the constructor, keyed by connection id; several ids may map
	 * to the same controller.
	 */
	final Map<String, ReliableReceiveDatabaseController> databases;

	private boolean shuttingDown;
	
	private final String correlatorInstanceId;
	
	private final long processInstanceToken; // -1 if the correlator isn't persistent
	
	private final BridgeConfigHolder bridgeConfigHolder;
	private final boolean isPersistentCorrelator;

	private EventToChannelSender eventToChannelSender; // FINAL except that it's replaced by a test method
	
	/**
	 * Constructor.
	 * @param bridgeConfigHolder the configured and possibly recovered configuration for this correlator.
	 * @param correlatorInstanceId a unique identifier for this correlator instance (persistent or not)
	 * @param openedDatabaseControllersByConnectionId the map of pre-existing reliable receive database controllers
	 * keyed by connection id (string).
	 */
	public JmsController(String correlatorInstanceId, boolean isPersistentCorrelator, BridgeConfigHolder bridgeConfigHolder, 
			DisposableBean configContext, Map<String, ReliableReceiveDatabaseController> openedDatabaseControllersByConnectionId)
		{
		// The stats field is used below even though it is declared after this constructor, because
		// field initializers run before the constructor body.
		this.correlatorInstanceId = correlatorInstanceId;

		this.bridgeManager = bridgeConfigHolder.getBridgeManager();
		this.configContext = configContext;
		this.controlEventEnqueuer = new ControlEventEnqueuer();
		this.eventToChannelSender = new EventToChannelSender();
		this.bridgeConfigHolder = bridgeConfigHolder;
		this.isPersistentCorrelator = isPersistentCorrelator;
		// The current time in milliseconds serves as a per-process token for a persistent
		// correlator; receivers get it, and flow control markers carrying any other token are
		// ignored.
		processInstanceToken = isPersistentCorrelator ? TimeHelper.getInstance().currentTimeMillis() : -1;
		LOGGER.debug("Allocated process instance token: "+processInstanceToken);
		
		LinkedHashMap<String, JmsConnectionManager> connections = new LinkedHashMap<String, JmsConnectionManager>();
		for (JmsConnection c: bridgeConfigHolder.getConnectionConfigMap().values())
			{
			// Each connection manager reports state changes back to this controller through
			// onConnectionStateChanged and shares the global stats object.
			connections.put(c.getConnectionId(), new JmsConnectionManager(c, this, controlEventEnqueuer, stats));
			}
		this.connections = Collections.unmodifiableMap(connections);
		
		// Collections.unmodifiableMap wraps without copying, so later changes the caller makes to
		// its map are visible here.
		this.databases = Collections.unmodifiableMap(openedDatabaseControllersByConnectionId);
			
		// now kick off all the modules
		for (ReliableReceiveDatabaseController dbc: new HashSet<ReliableReceiveDatabaseController>(databases.values()))
			{
			dbc.init();
			}
		controlEventEnqueuer.init();
		for (JmsConnectionManager ch: connections.values())
			ch.init();
		}

	/**
	 * Shared by every connection manager; getStatusLines polls the per-object stats and then asks
	 * this object for the combined messages.
	 */
	private final GlobalStats stats = new GlobalStats();
	
	/**
	 * Public and static so other classes can take the same lock and keep their own multi-line
	 * output from interleaving with these lines.
	 */
	public static final Object MULTI_LINE_STATUS_LOGGING_LOCK = new Object() {	}; // So we can do multi-line logging without it getting mixed up
	private static final Logger STATUS_LOGGER = Logger.getLogger(JmsController.class.getName()+".Status");

	/**
	 * Call periodically to log all the Jms Channels status messages at INFO level.
	 */
	public void logStatus()
		{
		// The lines are gathered before the lock is taken, so only the printing is serialized.
		List<String> lines = getStatusLines(STATUS_LOGGER);
		// Sync so we can do multi-line logging without it getting mixed up
		synchronized (MULTI_LINE_STATUS_LOGGING_LOCK)
			{
			for (String s : lines)
				STATUS_LOGGER.info(s);
			}
		}
	
	/**
	 * The parameter shadows the static field; only its info level decides whether any work is
	 * done, and when INFO is off the stats are not polled and an empty list is returned.
	 */
	List<String> getStatusLines(Logger LOGGER) {
		if (LOGGER.infoEnabled())
			{
			JmsInputReceiver[] receivers;
			JmsOutputSender[] senders;
			synchronized(fieldsLock)
				{
				// Copies into arrays under the lock so that polling, which runs outside it, does
				// not iterate maps that bridge callbacks may change.
				receivers = this.receivers.values().toArray(new JmsInputReceiver[this.receivers.size()]);
				senders = this.senders.values().toArray(new JmsOutputSender[this.senders.size()]);
				}
			
			for (JmsOutputSender o : senders) o.getStats().poll();
			for (JmsInputReceiver o : receivers) o.getStats().poll();	
			for (JmsConnectionManager  connection: connections.values()) connection.getStats().poll();
				
			return stats.getStatusMessages();
			}
		return Collections.emptyList();
		}
	

	/**
	 * Returns true if we are in the process of shutting down
	 */
	protected boolean isShuttingDown() {
		// Reads the flag under fieldsLock, the same lock shutdown holds when it sets the flag.
		synchronized(fieldsLock)
			{
			return shuttingDown;
			}
	}
	
	// User visible; can be overridden with a system property
	private static final long SHUTDOWN_TIMEOUT_MILLIS = Long.getLong(JmsController.class.getName()+".SHUTDOWN_TIMEOUT_MILLIS", 8000*10);
	
	/**
	 * Uses the default timeout of 80000 ms unless the system property named after this class plus
	 * ".SHUTDOWN_TIMEOUT_MILLIS" overrides it.
	 */
	public boolean shutdown()
		{
		return shutdown(SHUTDOWN_TIMEOUT_MILLIS);
		}

	/** Shuts down with the specified timeout.
	 */
	boolean shutdown(long timeoutMillis)
	{
		LOGGER.info("Shutting down JMS runtime");
		// Validates before anything is changed, so a bad timeout leaves the controller still
		// running.
		if (timeoutMillis <= 0) throw new IllegalArgumentException("timeoutMillis must be positive");
		Stopwatch stopwatch = new Stopwatch();
		
		// An identity map, so two distinct objects that compare equal are tracked separately; the
		// values are display names for the timeout messages.
		final Map<Object, String> pendingShutdownObjects = new IdentityHashMap<Object, String>();
	
		final List<AbstractJmsShutdownHelper> objectsToShutdown = new ArrayList<AbstractJmsShutdownHelper>();
	
		// Get a list of all senders, receivers and connections.
		synchronized(fieldsLock)
			{
			// A repeated call logs a warning but still goes through the whole sequence again.
			if (shuttingDown) LOGGER.warn("JMS controller was requested to shutdown more than once");
			shuttingDown = true;
			
			// do this first
			pendingShutdownObjects.put(controlEventEnqueuer, controlEventEnqueuer.getId());
			// The enqueuer and the event-to-channel sender are added first, so they are asked to
			// stop before any receiver, sender or connection.
			objectsToShutdown.add(controlEventEnqueuer);
			pendingShutdownObjects.put(eventToChannelSender, eventToChannelSender.getId());
			objectsToShutdown.add(eventToChannelSender);
			
			for (Map.Entry<String, JmsInputReceiver> entry : receivers.entrySet())
				{
				pendingShutdownObjects.put(entry.getValue(), entry.getValue().toString());
				objectsToShutdown.add(entry.getValue());
				}
			for (Map.Entry<String, JmsOutputSender> entry : senders.entrySet())
				{
				pendingShutdownObjects.put(entry.getValue(), entry.getValue().toString());
				objectsToShutdown.add(entry.getValue());
				}
			for (Map.Entry<String, JmsConnectionManager> entry : connections.entrySet())
				{
				pendingShutdownObjects.put(entry.getValue(), entry.getValue().toString());
				objectsToShutdown.add(entry.getValue());
				}
			}
		
		// We need to ensure that objectsToShutdown is fully populated before we hook the shutdown callback.
		
		ShutdownListener listener = new ShutdownListener()
			{
			// Called by each object once it has stopped; objects are removed by identity, and the
			// waiting shutdown thread is woken only when nothing is left.
			@Override
			public void onShutdownComplete(Object shutdownTarget)
				{
				synchronized (pendingShutdownObjects)
					{
					pendingShutdownObjects.remove(shutdownTarget);
					if (pendingShutdownObjects.size() == 0) pendingShutdownObjects.notify();
					}
				}
			};

		// Ask to shutdown all senders/receivers/connections etc
		
		for (AbstractJmsShutdownHelper o : objectsToShutdown) 
			{
			// Requests are sent outside fieldsLock, so an object that calls back into the
			// controller while stopping cannot block on this thread.
			o.requestShutdown(listener);
			}
	
		synchronized (pendingShutdownObjects)
			{
			// Phase one may use only half the budget; with the default 80000 ms it waits at most
			// 40000 ms before moving on to the databases.
			while (pendingShutdownObjects.size() > 0 && stopwatch.getElapsedMillis() < timeoutMillis/2)
				{
				// The remaining time is computed again on each pass because a wakeup can come
				// early; the t>0 check keeps a non-positive value out of the wait.
				long t = timeoutMillis/2 - stopwatch.getElapsedMillis();
				if (t>0)
					UncheckedUtils.wait(pendingShutdownObjects, t);
				}
			
			// Objects still pending are only logged here; they stay in the map and count against
			// phase two.
			if (pendingShutdownObjects.size() > 0)
				{
				LOGGER.warn("Shutdown is taking longer than expected for: "+Arrays.toString(pendingShutdownObjects.values().toArray(new String[0])));
				}
			}
		
		// Databases are registered only after phase one, so they keep running while receivers and
		// senders stop.
		synchronized (pendingShutdownObjects)
			{
			// add the dbcs only after the senders/receivers above were asked to shutdown
			for (ReliableReceiveDatabaseController db: databases.values())
				pendingShutdownObjects.put(db, db.toString());
			}
		
		// Now tell them all to shutdown!
		for (AbstractJmsShutdownHelper o: databases.values())
			{
			// Each value is asked to stop, and a controller mapped under several connection ids is
			// tracked once in the identity map.
			o.requestShutdown(listener);
			}
		
		synchronized (pendingShutdownObjects)
			{
			// Phase two waits until the full budget has passed since the start, so the time phase
			// one did not use carries over.
			while (pendingShutdownObjects.size() > 0 && stopwatch.getElapsedMillis() < timeoutMillis)
				{
				long t = timeoutMillis - stopwatch.getElapsedMillis();
				if (t>0)
					UncheckedUtils.wait(pendingShutdownObjects, t);
				}
			
			LOGGER.debug("Shutting down Correlator-JMS spring configuration context");
			try {
				// The configuration context is destroyed whether or not every object stopped, and
				// an error from it is logged rather than thrown.
				configContext.destroy();
			} catch (Exception e) {
				LOGGER.error("Error during shutdown of Correlator-JMS spring configuration context: ", e);
			}
			
			// Returns true only when every registered object reported completion within the
			// timeout.
			if (pendingShutdownObjects.size() == 0)
				{
				LOGGER.info("JMS runtime has shutdown successfully ("+stopwatch.formatElapsedSeconds()+")");
				return true;
				}

			LOGGER.error("Failed to terminate the following objects after "+stopwatch.formatElapsedSeconds()+" (will now give up): "+Arrays.toString(pendingShutdownObjects.values().toArray(new String[0])));
			JVMUtil.logStackTrace();
			return false;
			}
	}

	/**
	 * Called by the bridge manager after a scheduled input bridge exists; a failure is rethrown
	 * wrapped in a RuntimeException carrying the receiver id, or the init event string when no
	 * configuration was found.
	 */
	public void onInputBridgeCreated(final InputBridgeInfo inputBridgeInfo)
		{
		LOGGER.debug("onInputBridgeCreated "+inputBridgeInfo.bridgeId+": "+inputBridgeInfo.initEventString);
		String bridgeId = inputBridgeInfo.bridgeId;
		
		// The control bridge is not a JMS receiver; its event receiver becomes the target of the
		// control event enqueuer, and a new bridge must start at sequence number 1.
		if ("internal:R:control".equals(bridgeId))
			{
			assert inputBridgeInfo.nextSequenceNumber==1;
			controlEventEnqueuer.setEventReceiver(inputBridgeInfo.inputBridge);
			return;
			}
		
		JmsReceiver receiverConfig = null;
		try 
			{
			JmsInputReceiver receiver;
			boolean readyToReceive;
			synchronized (fieldsLock)
				{
				receiverConfig = bridgeConfigHolder.getReceiverConfig(bridgeId);
				if (receiverConfig == null) throw new RuntimeException("Cannot find recovered configuration for "+bridgeId);
				
				// Rejects a duplicate bridge id before anything is created, so the existing
				// receiver stays registered.
				if (receivers.containsKey(bridgeId)) throw new RuntimeException("Cannot create receiver because a receiver with that receiverId already exists");
				
				// A receiver's connection manager and database controller are both looked up by
				// the connection id in its configuration.
				JmsConnectionManager ch = connections.get(receiverConfig.getConnectionId());
				receiver = new JmsInputReceiver(receiverConfig, inputBridgeInfo
						, ch, databases.get(receiverConfig.getConnectionId())
						, controlEventEnqueuer, ch.getStats(), processInstanceToken);
				LOGGER.debug("Created JmsInputReceiver: bridgeId="+bridgeId+", initEventString="+inputBridgeInfo.initEventString);
				
				// add this before calling receiver.init, so shutdown can find it even if init throws
				receivers.put(bridgeId, receiver);
				// The flag is read under the same lock as the registration, so either it is
				// already true and the receiver is told here, or the receiver is in the map before
				// the flag changes and is among the listeners notified then.
				readyToReceive = enableSendingEventsToCorrelator.get();
				} // end of sync
			
			// Readiness is signalled before init; both calls run outside fieldsLock.
			if (readyToReceive) receiver.onReadyToReceiveEvents();
			
			receiver.init();
			
			} catch (Exception e)
				{
				throw new RuntimeException("Failed to initialize receiver '"+(receiverConfig!=null? receiverConfig.getReceiverId(): inputBridgeInfo.initEventString)+"' due to a problem parsing the configuration: "+ExceptionUtil.getMessageFromException(e), e);
				}

		}
	
	/**
	 * Same sequence as onInputBridgeCreated; the returned sender becomes the event receiver for
	 * the new output bridge.
	 */
	public EventReceiver onOutputBridgeCreated(final OutputBridgeInfo outputBridgeInfo) throws RuntimeException 
		{
		LOGGER.debug("onOutputBridgeCreated "+outputBridgeInfo.bridgeId+": "+outputBridgeInfo.initEventString);

		String bridgeId = outputBridgeInfo.bridgeId;
		
		JmsSender senderConfig = null;
		try 
			{
			JmsOutputSender sender;
			boolean readyToReceive;
			synchronized (fieldsLock)
				{
				senderConfig = bridgeConfigHolder.getSenderConfig(bridgeId);
				if (senderConfig == null) throw new RuntimeException("Cannot find recovered configuration for "+bridgeId);
				
				if (senders.containsKey(bridgeId)) throw new RuntimeException("Cannot create sender because a sender with that senderId already exists");
			
				JmsConnectionManager ch = connections.get(senderConfig.getConnectionId());
				sender = new JmsOutputSender(outputBridgeInfo, senderConfig
						, correlatorInstanceId, ch
						, controlEventEnqueuer, ch.getStats(), eventToChannelSender);
				LOGGER.debug("Created JmsOutputSender: bridgeId="+bridgeId+", initEventString="+outputBridgeInfo.initEventString);
				
				// Registered before init, so shutdown and onDestroyOutputBridgePending can find it
				// even if init throws.
				senders.put(bridgeId, sender);
				readyToReceive = enableSendingEventsToCorrelator.get();
				}
			
			if (readyToReceive) sender.onReadyToReceiveEvents();
			
			sender.init();	
			return sender;
			
			} catch (Exception e)
				{
				throw new RuntimeException("Failed to initialize sender '"+(senderConfig!=null? senderConfig.getSenderId(): outputBridgeInfo.initEventString)+"' due to a problem processing the configuration: "+ExceptionUtil.getMessageFromException(e), e);
				}
		}
	
	/**
	 * Only starts the destroy; the receiver later calls onDestroyBridgeComplete, which removes it,
	 * so it stays in the map until then.
	 */
	public void onDestroyInputBridgePending(String bridgeId)
	{
		LOGGER.debug("onDestroyInputBridgePending: "+bridgeId);
		JmsInputReceiver receiver;
		synchronized(fieldsLock)
			{
			receiver = receivers.get(bridgeId);
			}
		if (receiver==null)
			{
			LOGGER.error("Illegal request to destroy JMS receiver that does not exist: "+bridgeId);
			return;
			}
		// Called outside fieldsLock, so the receiver may call back into this controller without
		// blocking.
		receiver.requestDestroy(this);
	}
	
	public void onDestroyOutputBridgePending(String bridgeId)
	{
		LOGGER.debug("onDestroyOutputBridgePending: "+bridgeId);
		JmsOutputSender sender;
		synchronized(fieldsLock)
			{
			sender = senders.get(bridgeId);
			}
		if (sender==null)
			{
			LOGGER.error("Illegal request to destroy JMS sender that does not exist: "+bridgeId);
			return;
			}
		sender.requestDestroy(this);
	}

	/**
	 * Destroys the bridge in the bridge manager first, then removes the receiver or sender and its
	 * configuration, so a lookup in between still finds it.
	 */
	@Override
	public void onDestroyBridgeComplete(boolean isReceiver
			, String bridgeId
			, String notificationEventString)
	{
		LOGGER.debug("onDestroyComplete "+bridgeId+": "+notificationEventString);
		
		// destroy the bridge first, then forget the sender/receiver and its configuration
		if (isReceiver)
			{
			bridgeManager.destroyInputBridge(bridgeId, notificationEventString);
			synchronized(fieldsLock)
				{
				receivers.remove(bridgeId);
				bridgeConfigHolder.removeBridge(bridgeId);
				}
			}
		else
			{
			bridgeManager.destroyOutputBridge(bridgeId, notificationEventString);
			synchronized(fieldsLock)
				{
				senders.remove(bridgeId);
				bridgeConfigHolder.removeBridge(bridgeId);
				}
			}
		LOGGER.debug("onDestroyComplete "+bridgeId+" done");
	}

	/**
	 * Called when recovery is complete; enables sending events to the correlator.
	 */
	public void onRecoveryComplete() {
		// Both this method and onApplicationInitialized enable sending; whichever runs first does
		// the work and the other returns at once.
		enableSendingEventsToCorrelator();
	}
	
	/**
	 * Called when the application is initialized; enables sending events to the correlator.
	 */
	public void onApplicationInitialized()
	{
		enableSendingEventsToCorrelator();
	}
	
	/**
	 * Starts false; on a change it notifies all database controllers, receivers and senders
	 * present at that moment, plus the enqueuer and the event-to-channel sender.
	 */
	private final WaitableFieldValue<Boolean> enableSendingEventsToCorrelator
		= new WaitableFieldValue<Boolean>("ENABLE_SENDING_EVENTS_TO_CORRELATOR", false, fieldsLock)
		{
		@Override
		protected void preparePropertyChangeListenerList(List<PropertyChangeListener> listenersToNotify) 
			{
			// The list is read from the maps with no lock of its own, which relies on the
			// fieldsLock handed to the constructor being held while the list is built.
			listenersToNotify.addAll(databases.values());
			listenersToNotify.addAll(receivers.values());
			listenersToNotify.addAll(senders.values());
			listenersToNotify.add(controlEventEnqueuer);
			listenersToNotify.add(eventToChannelSender);
			
			LOGGER.debug("Controller onReadyToReceiveEvents: "+listenersToNotify);
			}
		};
	
	/** Allows JmsInputReceivers and JmsOutputSenders to start enqueuing/sending events.
	 */
	protected void enableSendingEventsToCorrelator() 
		{
		// The early return also means listeners are never notified a second time.
		if (enableSendingEventsToCorrelator.get()) return; // ensures idempotency
		LOGGER.info("Application is now initialized so JMS runtime can begin to send events to it");
		enableSendingEventsToCorrelator.set(true);
		// Mirrors the flag into the global stats so the status lines can report it.
		stats.enableSendingEventsToCorrelator = true;
		}
	
	public String getBridgeId(String senderOrReceiverId)
		{
		synchronized (fieldsLock)
			{
			return bridgeConfigHolder.getBridgeId(senderOrReceiverId);
			}
		}
	
	/**
	 * Parses a control event and dispatches on its type; any type not handled below is rejected
	 * with IllegalArgumentException.
	 */
	public void processControlEvent(String eventString) throws IllegalArgumentException, ParserRuntimeException
	{
		LOGGER.debug("processControlEvent: "+eventString);
		Event e = JmsEvents.CONTROL_EVENT_PARSER.parse(eventString);
		
		if (e.getEventType() == JmsEvents.EVENT_ADD_SENDER)
			{
			String bridgeId;
			final JmsSender config;
			synchronized (fieldsLock)
				{
				try {
					// Builds the sender configuration from the event and the connection map under
					// fieldsLock, then checks reliability and licence before a bridge id is
					// allocated.
					config = JmsEvents.eventToSender(eventString, bridgeConfigHolder.getConnectionConfigMap());
				} catch (IllegalArgumentException ex) {
					LOGGER.debug("Cannot add JMS sender '"+eventString+"': "+ex.getMessage(), ex);
					throw new IllegalArgumentException("Cannot add JMS sender '"+e.getField(JmsEvents.FIELD_SENDER_ID)+"': "+ex.getMessage(), ex);
				}
				JmsControllerFactory.checkReliabilityConfigAndLicence(config, isPersistentCorrelator);
				bridgeId = bridgeConfigHolder.allocateBridgeId(config, false);
				}
			// Scheduling runs outside fieldsLock because the bridge manager later calls
			// onOutputBridgeCreated, which takes that lock; false means the id is already in use.
			if (!bridgeManager.scheduleCreateOutputBridge(
					bridgeId
					, eventString
					, config.isPersistent()
					, false 
					)){
				throw new IllegalArgumentException("Cannot add JMS sender, as the senderId '"+config.getSenderId()+"' is already in use");
			}
			}
		else if (e.getEventType() == JmsEvents.EVENT_ADD_RECEIVER)
			{
			String bridgeId;
			final JmsReceiver config;
			synchronized (fieldsLock)
				{
				try {
					config = JmsEvents.eventToReceiver(eventString, bridgeConfigHolder.getConnectionConfigMap());
				} catch (IllegalArgumentException ex) {
					LOGGER.debug("Cannot add JMS receiver '"+eventString+"': "+ex.getMessage(), ex);
					throw new IllegalArgumentException("Cannot add JMS receiver '"+e.getField(JmsEvents.FIELD_RECEIVER_ID)+"': "+ex.getMessage(), ex);
				}
				JmsControllerFactory.checkReliabilityConfigAndLicence(config, isPersistentCorrelator);
				bridgeId = bridgeConfigHolder.allocateBridgeId(config, false);
				}
			
			if (!bridgeManager.scheduleCreateInputBridge(
					bridgeId
					, eventString
					, config.isPersistent()
					, false 
					))
				throw new RuntimeException("Cannot add JMS receiver '"+config.getReceiverId()+"', as the bridgeId '"+bridgeId+"' is already in use");
			}
		else if (e.getEventType() == JmsEvents.EVENT_REMOVE_SENDER)
			{
			// Removal goes through bridgeConfigHolder to map the sender id to a bridge id;
			// statically configured senders are refused before anything is scheduled.
			final String senderId = e.getField(JmsEvents.FIELD_SENDER_ID);
			String bridgeId;
			synchronized (fieldsLock)
				{
				bridgeId = bridgeConfigHolder.getBridgeId(senderId);
				if (bridgeConfigHolder.isStatic(bridgeId)) throw new IllegalArgumentException("Cannot dynamically remove statically configured JMS sender '"+senderId+"'");
				}
			
			// A sender id with no bridge id and a bridge the manager declines to destroy get the
			// same error.
			if ((bridgeId == null) || !bridgeManager.scheduleDestroyOutputBridge(bridgeId))
				{
				throw new IllegalArgumentException("Cannot remove non-existent JMS sender '"+senderId+"'");
				}
			
			}
		else if (e.getEventType() == JmsEvents.EVENT_REMOVE_RECEIVER)
			{
			final String receiverId = e.getField(JmsEvents.FIELD_RECEIVER_ID);
			String bridgeId;
			synchronized (fieldsLock)
				{
				bridgeId = bridgeConfigHolder.getBridgeId(receiverId);
				if (bridgeConfigHolder.isStatic(bridgeId)) throw new IllegalArgumentException("Cannot dynamically remove statically configured JMS receiver '"+receiverId+"'");
				}
			
			if ((bridgeId == null) || !bridgeManager.scheduleDestroyInputBridge(bridgeId))
				{
				throw new IllegalArgumentException("Cannot remove non-existent JMS receiver '"+receiverId+"'");
				}
			}
		else if (e.getEventType() == JmsEvents.EVENT_RECEIVER_FLOW_CONTROL_WINDOW_UPDATE)
			{
			final String receiverId = e.getField(JmsEvents.FIELD_RECEIVER_ID);
			// The marker carries the token of the process that issued it; a marker from another
			// instance, such as one replayed during recovery, does not match this instance's
			// token.
			final long eventSourceId = e.getField(JmsEvents.FIELD_PROCESS_INSTANCE_TOKEN);
			// Example: when this instance's token is 9, a marker carrying 5 is dropped; with a
			// non-persistent correlator the token is -1.
			if (eventSourceId != processInstanceToken)
				{
				// the marker comes from a different correlator instance (e.g. recovered control events),
				// so it is ignored; the message is only logged once
				if (!alreadyLoggedFlowControlMarkerMsg) LOGGER.info("Ignoring stale receiver flow control window update request for '"+receiverId+"' - this can occur naturally during Correlator recovery and is not a problem, however if receiver flow control does not resume as expected then it could be a sign of a user application bug (the associated marker appears to come from a different correlator instance: "+eventSourceId+" was specified, but expected "+processInstanceToken+")");
				alreadyLoggedFlowControlMarkerMsg = true;
				return;
				}
			
			JmsInputReceiver r;
			synchronized (fieldsLock)
				{
				// getBridgeId takes fieldsLock again, which is allowed because Java monitors are
				// reentrant.
				r = receivers.get(getBridgeId(receiverId));
				}
			if (r==null) 
				{
				LOGGER.info("Ignoring receiver flow control window update request for unknown receiver '"+receiverId+"'");
				return;
				}
			// An unknown receiver is only logged, but the marker and window values are passed on
			// as given.
			r.updateFlowControlWindow(e.getField(JmsEvents.FIELD_FLOW_CONTROL_MARKER), e.getField(JmsEvents.FIELD_FLOW_CONTROL_WINDOW));
			}
		else if (e.getEventType() == JmsEvents.EVENT_RECEIVER_ACKNOWLEDGE_AND_RESUME)
			{
			// Resuming needs the enable flag to be set, so a resume that arrives before the
			// application is initialized is refused.
			if (!enableSendingEventsToCorrelator.get()) throw new IllegalArgumentException("Cannot resume receiver before application is initialized by calling onApplicationInitialized()");
			final String receiverId = e.getField(JmsEvents.FIELD_RECEIVER_ID);
			JmsInputReceiver r;
			synchronized (fieldsLock)
				{
				r = receivers.get(bridgeConfigHolder.getBridgeId(receiverId));
				}
			if (r==null) 
				{
				throw new IllegalArgumentException("Cannot resume non-existent JMS receiver '"+receiverId+"'");
				}
			r.acknowledgeAndResume();
			}
		else throw new IllegalArgumentException(e.getEventType().getName()+" is not a supported Correlator-JMS control event");
		}
		/**
		 * Volatile so the once-only log decision is visible across threads; it is set after the
		 * first stale marker whether or not INFO logging is on.
		 */
		private volatile boolean alreadyLoggedFlowControlMarkerMsg = false;
	
	/**
	 * Picks out every receiver and sender using this connection id and asks each to reconnect for
	 * the given generation.
	 */
	@Override
	public void onConnectionStateChanged(String connectionId, long generation, boolean isConnected) {
		LOGGER.debug("onConnectionStateChanged("+connectionId+", generation="+generation+", isConnected="+isConnected+")");
		// Collected under fieldsLock and notified after it is released, so requestReconnection
		// cannot deadlock against bridge callbacks.
		List<AbstractJmsSessionOwner> toNotify = new ArrayList<AbstractJmsSessionOwner>();
		synchronized(fieldsLock)
			{
			// determine who needs to be notified
			for (JmsInputReceiver r: receivers.values())
				{
				if (connectionId.equals(r.getConnectionId())) toNotify.add(r);
				}
			for (JmsOutputSender s: senders.values())
				{
				if (connectionId.equals(s.getConnectionId())) toNotify.add(s);
				}
			}
		// do the notifying outside the lock
		for (AbstractJmsSessionOwner o: toNotify)
			{
			o.requestReconnection(generation, isConnected);
			}
	}
	
	/* ---- test methods ---- */

	public Collection<ReliableReceiveDatabaseController> test_getDbControllers() 
		{
		// Returns a deduplicated copy, so a controller shared by several connections appears once.
		return new HashSet<ReliableReceiveDatabaseController>(databases.values());
		}

	public ControlEventEnqueuer test_getControlEventEnqueuer() {
		return controlEventEnqueuer;
	}

	
	BridgeConfigHolder test_getBridgeConfigHolder() {
		return bridgeConfigHolder;
	}
	
	String test_getBridgeId(JmsReceiver r)
		{
		return bridgeConfigHolder.getBridgeId(r.getReceiverId());
		}
	String test_getBridgeId(JmsSender s)
		{
		return bridgeConfigHolder.getBridgeId(s.getSenderId());
		}
	
	Set<String> test_getReceiverBridgesIds()
		{
		// Returns the map's live key set, so it reflects later additions and removals.
		synchronized(fieldsLock) {
			return receivers.keySet();
			}
	}

	Set<String> test_getSenderBridgeIds() {
		synchronized(fieldsLock) {
			return senders.keySet();
			}
	}

	/**
	 * Replaces the sender used for later output senders; senders that already exist keep the
	 * instance they were built with.
	 */
	void test_setContextEventSender(EventToChannelSender eventToChannelSender)
		{
		this.eventToChannelSender = eventToChannelSender;
		}
}
