package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.generictransport.BridgeManager;
import com.raldemex.correlator.generictransport.InputBridgeInfo;
import com.raldemex.correlator.generictransport.OutputBridgeInfo;
import com.raldemex.correlator.jms.config.JmsConnection;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.JmsSender;
import com.raldemex.correlator.jms.config.ReceiverReliability;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReliableReceiveDatabase;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReliableReceiveDatabaseFactory;
import com.raldemex.correlator.jms.runtime.receive.ReliableReceiveDatabaseController;
import com.raldemex.event.Event;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.exceptions.InvalidConfigurationException;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.spring.RaldemexSpringXmlContext;
import com.raldemex.spring.SpringUtil;
import com.raldemex.spring.strategy.DefaultPropertySubstitutionStrategy;
import com.raldemex.spring.strategy.PropertyPlaceholderPreprocessor;
import com.raldemex.spring.strategy.StrategyProcessor;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.JVMUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.ObjectPair;
import com.raldemex.util.StringUtil;
import com.galletro.el.mapping.MappingContext;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.springframework.beans.factory.DisposableBean;

/**
 * Simple class to manage creation of a JmsController on an optimized
 * correlator.
 */
public class JmsControllerFactory
{
	private static final Logger LOGGER = Logger.getLogger(JmsControllerFactory.class);
	
	public static boolean inConstrainedMode = false;
	
	/**
	 * Create a JMS controller using configuration files in some directory.
	 * All the "*spring.xml" files and properties files (*.properties) files in the given
	 * configuration directory will be loaded.
	 * 
	 * This method should be called once to set up the optimized correlator JMS integration.
	 *
	 * @param bridgeManager A BridgeManager instance, which will be used to manage bridges that send and
	 *   receive events on the correlator event input and output streams.
	 * @param isPersistentCorrelator Specifies whether the correlator is running in persistent mode
	 * @param configLocation The directory path containing the configuration files.
	 * @return A JmsController instance.
	 */
	public static JmsController createJmsController(String correlatorInstanceId, BridgeManager bridgeManager, InputBridgeInfo[] existingInputBridges, OutputBridgeInfo[] existingOutputBridges, boolean isPersistentCorrelator, String persistentStoreLocation, String configLocation, boolean clear) throws InvalidConfigurationException
	{
		LOGGER.debug( "Initializing createJmsController (correlatorInstanceId=" + correlatorInstanceId + ")" ); 
		
		try {
			// Probes for the JMS API up front so a missing jar gives a clear configuration error
			// instead of a NoClassDefFoundError later during Spring bean creation.
			Class.forName("javax.jms.Connection");
		} catch (ClassNotFoundException ex) {
			throw new InvalidConfigurationException("Cannot start the Correlator-integrated JMS runtime because the JMS interfaces are not present on the system classpath");
		}

		assert configLocation != null;
		assert !"".equals(configLocation);
		File f = new File(configLocation).getAbsoluteFile();

		try {
			// Canonicalizing is best effort; on failure the absolute path is kept, so the
			// directory check below still runs against a usable path.
			f = f.getCanonicalFile();
		} catch (IOException e) {
			LOGGER.debug("Unimportant failure to canonicalize config dir location: ", e);
		}

		// The resolved path replaces the caller's value so error messages and the joined file
		// names below show the same path that was actually checked.
		configLocation = f.getPath();
		
		if (!f.isDirectory()) {
			throw new InvalidConfigurationException("Cannot find configuration directory '" + configLocation + "'");
		}
		
		// Find the config files
		String[] configFileNames = f.list(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.toLowerCase().endsWith("spring.xml");
				}
			});
		// Sorting makes the load order independent of the file system's listing order, so beans
		// defined in several files resolve the same way on every start.
		Arrays.sort(configFileNames);
		
		File[] propsFileNames = f.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					return name.toLowerCase().endsWith(".properties");
				}
			});
		// Properties files are sorted as well, so their order is deterministic when they are all
		// handed to the placeholder processor.
		Arrays.sort(propsFileNames);
		
		for (int i = 0; i < configFileNames.length; ++i) {
			// Turns each bare name into a full path, e.g. "/cfg" + "a-spring.xml" becomes
			// "/cfg/a-spring.xml" on a system using '/'.
			configFileNames[i] = configLocation + File.separator + configFileNames[i];
		}
		
		URL[] propUrls = new URL[propsFileNames.length];
		for (int i = 0; i < propsFileNames.length; ++i) {
			try {
				propUrls[i] = propsFileNames[i].toURI().toURL();
			} catch (MalformedURLException e) {
				throw new IllegalArgumentException("Cannot convert path to URL '" + propsFileNames[i] + "': " + e, e);
			}
		}
		
		// An empty set of properties files is allowed, but at least one Spring XML file is
		// required.
		if (configFileNames.length == 0) {
			throw new InvalidConfigurationException("Cannot find any Spring XML configuration files (with names of the form '*-spring.xml') in configuration directory '" + configLocation + "'");
		}
		
		return createJmsController(correlatorInstanceId, bridgeManager, existingInputBridges, existingOutputBridges, isPersistentCorrelator, persistentStoreLocation, configFileNames, propUrls, clear);
	}
	
	/**
	 * Builds the Spring context with placeholder substitution applied from the given properties
	 * files; any Spring failure is converted by SpringUtil before it reaches the caller.
	 */
	static RaldemexSpringXmlContext createSpringContextConfig(String[] configFileNames, URL[] propertyUrls) 
	{
		try {
			DefaultPropertySubstitutionStrategy subStrategy = new DefaultPropertySubstitutionStrategy();
			// ensure that any references to %PROPERTY_NAME% which cannot be resolved at runtime will cause an error
			subStrategy.setIgnoreUnresolvablePlaceholders(false);
			StrategyProcessor strategyProcessor = new PropertyPlaceholderPreprocessor(propertyUrls, subStrategy);
			return new RaldemexSpringXmlContext(configFileNames, strategyProcessor);
		} catch (Exception e) {
			throw SpringUtil.transformSpringException("JMS", e);
		}
	}
	
	/**
	 * Every JmsConnection bean in the context becomes a connection, and a context with none is a
	 * configuration error.
	 */
	static JmsConnection[] loadConnectionsFromSpringConfig(RaldemexSpringXmlContext springAppCtx) 
	{
		@SuppressWarnings("unchecked")
		Map<String, JmsConnection> beans = springAppCtx.getBeansOfType(JmsConnection.class);
		if (beans == null || beans.size() <= 0) throw new InvalidConfigurationException("JMS configuration file does not contain any JMS connection information");
		
		JmsConnection[] connections = new JmsConnection[beans.size()];
		beans.values().toArray(connections);
		return connections;
	}
	
		
	/**
	 * Create a JMS controller using the specified list of configuration files and property files. 
	 *
	 * This method should be called once to set up the optimized correlator JMS integration.
	 *
	 * @param bridgeManager A BridgeManager instance, which will be used to manage bridges that send and
	 *   receive events on the correlator event input and output streams.
	 * @param configFileNames Array of Spring XML configuration file names.
	 * @param propUrls The URLS of the properties files to load.
	 * @return A JmsController instance.
	 */
	public static JmsController createJmsController(String correlatorInstanceId, BridgeManager bridgeManager, InputBridgeInfo[] existingInputBridges, OutputBridgeInfo[] existingOutputBridges, boolean isPersistentCorrelator, String persistentStoreLocation, String[] configFileNames, URL[] propUrls, boolean clear) throws InvalidConfigurationException
 	{
		// The version string is only used in the start-up log line below.
		String version = "rel/10.5.4.x@386484";
		// The adapter version lookup is for logging only, so a failure just produces a warning and
		// start-up continues.
		try { version += ", 1padapters " + JVMUtil.getManifestImplementationVersion(MappingContext.class); } catch (Exception ex) { LOGGER.warn("Failed to get 1padapters version from jar: "+ExceptionUtil.getMessageFromException(ex)); }
		LOGGER.info("Initializing Correlator-Integrated JMS " + version + " with config file(s): "+Arrays.toString(configFileNames));
		
		// Persistent mode needs a store location; this is checked before the Spring context is
		// built, so a bad configuration fails before any beans are created.
		if (isPersistentCorrelator && StringUtil.isEmptyString(persistentStoreLocation))
			throw new InvalidConfigurationException("Persistent store location must be specified for a persistent Correlator");

		if (isPersistentCorrelator)
			System.setProperty("com.raldemex.correlator.jms.runtime.JmsControllerFactory.PERSISTENT_STORE_LOCATION", persistentStoreLocation);
		
		// Provider system properties are initialized before the Spring context is built, since
		// building it instantiates the connection beans.
		JMSUtils.initializeProviderSystemProperties();

		RaldemexSpringXmlContext spring = createSpringContextConfig(configFileNames,propUrls);
		JmsConnection[] connections = loadConnectionsFromSpringConfig(spring);
		return createJmsController(correlatorInstanceId, bridgeManager, existingInputBridges, existingOutputBridges, isPersistentCorrelator, connections, spring, clear);
	}

	/**
	 * Validates every connection and initializes its sender and receiver mappers before any bridge
	 * is matched or created.
	 */
	private static void completeBeanInitialization(boolean isPersistentCorrelator, JmsConnection[] configuredConnections)
	{
		// complete initialization of jms receivers, senders and connections
		IdentityHashMap<Object, Object> mappersAlreadyInitialized=new IdentityHashMap<Object, Object>();
		for (JmsConnection c : configuredConnections)
		{
			c.checkInitialized();
			// each mapper instance is initialized only once, even if shared between connections
			try {
				if (!mappersAlreadyInitialized.containsKey(c.getSenderMapper())) {
					c.getSenderMapper().init();
					mappersAlreadyInitialized.put(c.getSenderMapper(), null);
				}
				if (!mappersAlreadyInitialized.containsKey(c.getReceiverMapper())) {
					c.getReceiverMapper().init();
					mappersAlreadyInitialized.put(c.getReceiverMapper(), null);
				}
			} catch (InvalidConfigurationException ex) { // mapping.init can throw this!
				throw ex;
			} catch (Exception ex) {
				// report any other failure as a mapping configuration error
				throw new IllegalArgumentException("Error in mapping configuration: "+ExceptionUtil.getMessageFromException(ex), ex);
			}
		}

	
	}

	/**
	 * Create a JMS controller using the specified array of configured connections. 
	 *
	 * This method should be called once to set up the optimized correlator JMS integration.
	 *
	 * @param bridgeManager A BridgeManager instance, which will be used to manage bridges that send and
	 *   receive events on the correlator event input and output streams.
	 * @param configuredConnections Array of JMS connection beans (from the Spring configuration).
	 * @return A JmsController instance.
	 */
	@Deprecated
	public static JmsController createJmsController(String correlatorInstanceId, BridgeManager bridgeManager, InputBridgeInfo[] existingInputBridges, OutputBridgeInfo[] existingOutputBridges, boolean isPersistentCorrelator, JmsConnection[] configuredConnections, final boolean clear) throws InvalidConfigurationException
	{
		// A no-op DisposableBean is passed because this path has no Spring context of its own to
		// release at shutdown.
		return createJmsController(correlatorInstanceId, bridgeManager, existingInputBridges, existingOutputBridges, isPersistentCorrelator, configuredConnections, new DisposableBean() { public void destroy() throws Exception {}}, clear);
	}


	/**
	 * Create a JMS controller using the specified array of configured connections. 
	 *
	 * This method should be called once to set up the optimized correlator JMS integration.
	 *
	 * @param bridgeManager A BridgeManager instance, which will be used to manage bridges that send and
	 *   receive events on the correlator event input and output streams.
	 * @param configuredConnections Array of JMS connection beans (from the Spring configuration).
	 * @return A JmsController instance.
	 */
	public static JmsController createJmsController(String correlatorInstanceId, BridgeManager bridgeManager, InputBridgeInfo[] existingInputBridges, OutputBridgeInfo[] existingOutputBridges, boolean isPersistentCorrelator, JmsConnection[] configuredConnections, DisposableBean configContext, final boolean clear) throws InvalidConfigurationException
	{
		if (configuredConnections == null || configuredConnections.length == 0)
		{
			throw new InvalidConfigurationException("No JMS connections are specified in the configuration file");
		}
		assert existingInputBridges!=null;
		assert existingOutputBridges!=null;

		// Mappers must be initialized before any recovered init event is parsed or any static
		// config is turned into an event string below.
		completeBeanInitialization(isPersistentCorrelator, configuredConnections);
		
		BridgeConfigHolder bridgeConfigHolder=new BridgeConfigHolder(bridgeManager, configuredConnections);
		try {
			// Load the recovered bridge events, convert to configurations, and record in bridgeConfigHolder and 
			// populate the initial sets of static bridges that are in the recovered state, so we can reconcile them with the 
			// bridges defined in the current XML configuration.
			LinkedHashSet<String> scheduledDestroyStaticInputBridges = new LinkedHashSet<String>();
			// The control receiver is not a JMS receiver config, so it is only noted here and
			// recreated later if it is absent.
			boolean controlInputBridgeRecovered=false;
			for (InputBridgeInfo bi : existingInputBridges) {
				LOGGER.debug("Processing recovered bridge "+bi.bridgeId+": "+bi.initEventString);
				if ("internal:R:control".equals(bi.bridgeId))
				{
					controlInputBridgeRecovered = true;
				}
				else
				{
					try {
						JmsReceiver config = JmsEvents.eventToReceiver(bi.initEventString, bridgeConfigHolder.getConnectionConfigMap());
						bridgeConfigHolder.setRecoveredConfig(bi.bridgeId, config, bi.isStatic);
					} catch (ParserRuntimeException e) {
						throw new RuntimeException("Unexpected error reading recovered '"+bi.bridgeId+"' receiver information: " + ExceptionUtil.getMessageFromException(e), e);
					} catch (IllegalArgumentException iae) {
						throw iae;
					}
					// Each recovered static bridge starts out marked for deletion; matching it to
					// a configured bridge removes the mark, and whatever is still marked at the
					// end is rejected as a removed static bridge.
					if (bi.isStatic) scheduledDestroyStaticInputBridges.add(bi.bridgeId);
				}
			}

			LinkedHashSet<String> scheduledDestroyStaticOutputBridges = new LinkedHashSet<String>();
			for (OutputBridgeInfo bi : existingOutputBridges) {
				LOGGER.debug("Processing recovered bridge "+bi.bridgeId+": "+bi.initEventString);
				try {
					JmsSender config = JmsEvents.eventToSender(bi.initEventString, bridgeConfigHolder.getConnectionConfigMap());
					bridgeConfigHolder.setRecoveredConfig(bi.bridgeId, config, bi.isStatic);
				} catch (ParserRuntimeException e) {
					throw new RuntimeException("Unexpected error reading recovered '"+bi.bridgeId+"' sender information: " + ExceptionUtil.getMessageFromException(e), e);
				} catch (IllegalArgumentException iae) { 
					throw iae;
				}
				if (bi.isStatic) scheduledDestroyStaticOutputBridges.add(bi.bridgeId);
			}

			// Now process the current XML configuration and try to match it to the recovered bridges; anything that is not already matched
			// needs to be scheduled for creation
			List<ScheduleCreateStaticBridgeTask> scheduledInputBridges=new ArrayList<ScheduleCreateStaticBridgeTask>();
			List<ScheduleCreateStaticBridgeTask> scheduledOutputBridges=new ArrayList<ScheduleCreateStaticBridgeTask>();

			// We keep track of which recovered bridgeIds are still referenced so that we can detect renamed receivers/senders
			Set<String> matchedRecoveredBridgeIds=new HashSet<String>();
			for (JmsConnection connectionConfig : configuredConnections) {
				for (JmsReceiver staticConfig : connectionConfig.getAllStaticReceivers())
					processInputBridge(staticConfig, bridgeConfigHolder, scheduledInputBridges, scheduledDestroyStaticInputBridges, matchedRecoveredBridgeIds);
				for (JmsSender staticConfig : connectionConfig.getStaticSenders())
					processOutputBridge(staticConfig, bridgeConfigHolder, scheduledOutputBridges, scheduledDestroyStaticOutputBridges, matchedRecoveredBridgeIds);
			}
			// Runs only after every configured bridge has been matched, since matching may rename
			// duplicate ids.
			bridgeConfigHolder.checkRecoveredIdentifiersAreUnique();
			
			// Taken before the control receiver is added, so the log line below counts only
			// user-defined receivers.
			int scheduledInputBridgesExcludingControl = scheduledInputBridges.size();
			if (!controlInputBridgeRecovered) scheduledInputBridges.add(new ScheduleCreateStaticBridgeTask(true, "internal:R:control", new Event(JmsEvents.EVENT_CONTROL_EVENT_RECEIVER_INPUT_BRIDGE).getText(), false));
			
			// check for license and persistence errors for reliable senders
			try {
				// The checks run over all held configs, recovered and dynamic ones included, so a
				// licence or persistence change is caught for existing bridges as well.
				for (Entry<String, JmsReceiver> config : bridgeConfigHolder.getBridgeIdAndReceiverConfigs())
					checkReliabilityConfigAndLicence(config.getValue(), isPersistentCorrelator);
				
				for (Entry<String, JmsSender> config : bridgeConfigHolder.getBridgeIdAndSenderConfigs())
					checkReliabilityConfigAndLicence(config.getValue(), isPersistentCorrelator);
				
			} catch (IllegalArgumentException e) {
				throw new InvalidConfigurationException("Cannot start due to error in JMS configuration: " + e.getMessage(), e);
			}
	
			// These throw on the first bridge still marked for deletion, and they run before any
			// database or controller is opened, so nothing has to be cleaned up.
			processRemovedStaticInputBridges(bridgeConfigHolder, scheduledDestroyStaticInputBridges);
			processRemovedStaticOutputBridges(bridgeConfigHolder, scheduledDestroyStaticOutputBridges);
			
			// From here, we make a best-effort to cleanup any opened resources if something goes wrong; it may still leak
			// a reliable receive database since there's no reliable way to close it without calling shutdown() on the JmsController,
			// but hopefully the program is about to exit anyway
			boolean failed = true;
			JmsController jms = null;
			Map<String, ReliableReceiveDatabaseController> openedDatabaseControllersByConnectionId = new HashMap<String, ReliableReceiveDatabaseController>();
			try {
				// open persistent databases before creating bridges
				if (isPersistentCorrelator) {
					// Databases must be open before the controller exists and before any bridge is
					// scheduled, because the controllers are handed to the JmsController.
					openReceiveSideDatabases(correlatorInstanceId, bridgeConfigHolder, existingInputBridges, openedDatabaseControllersByConnectionId, clear);
				}
				
				jms = new JmsController(correlatorInstanceId, isPersistentCorrelator, bridgeConfigHolder, configContext, openedDatabaseControllersByConnectionId);
				// After this point the cleanup in the finally block goes through jms.shutdown()
				// and no longer uses the local map, so clearing these references is harmless.
				bridgeConfigHolder=null; // give the GC a hint as we no longer need this
				openedDatabaseControllersByConnectionId = null;
	
				if (scheduledInputBridgesExcludingControl > 0) 
					LOGGER.info("Scheduling creation of "+scheduledInputBridgesExcludingControl+ " new static JMS receiver(s)");
				// Input bridges, including the control receiver, are scheduled before output
				// bridges. A clash on a bridge id throws, and the finally block then shuts the
				// controller down.
				for (ScheduleCreateStaticBridgeTask t : scheduledInputBridges) t.execute(bridgeManager);
				
				if (!scheduledOutputBridges.isEmpty())
					LOGGER.info("Scheduling creation of "+scheduledOutputBridges.size()+ " new static JMS sender(s)");
				for (ScheduleCreateStaticBridgeTask t : scheduledOutputBridges) t.execute(bridgeManager);

				failed = false;
				return jms;
			} finally {
				// If the controller was built, shutdown() releases the databases; otherwise each
				// controller is cleaned up directly. The HashSet is there because one controller
				// can be shared by several connections and must be cleaned up only once.
				if (failed) {
					if (jms!=null) jms.shutdown();
					else
						for (ReliableReceiveDatabaseController dbc : new HashSet<ReliableReceiveDatabaseController>(openedDatabaseControllersByConnectionId.values()))
							dbc.forceCleanup();
				}
			}
		} catch (IllegalArgumentException e) {
			throw new InvalidConfigurationException(e.getMessage(), e);
		}
	}
	
	/**
	 * A deferred request to create a static bridge. Creation is only scheduled once the controller
	 * exists, and an id clash is reported as a configuration error.
	 */
	static class ScheduleCreateStaticBridgeTask {
		ScheduleCreateStaticBridgeTask(boolean isReceiver, String bridgeId, String initEventString, boolean persistent) {
			this.isReceiver = isReceiver;
			this.bridgeId = bridgeId;
			this.initEventString = initEventString;
			this.isPersistent=persistent;
		}
		private final boolean isReceiver;
		private final String bridgeId;
		private final String initEventString;
		private final boolean isPersistent;
		void execute(BridgeManager bm) throws InvalidConfigurationException {
			if (isReceiver) {
				if (!bm.scheduleCreateInputBridge(bridgeId, initEventString, isPersistent, true))
					throw new InvalidConfigurationException("Failed to create receiver, as the bridgeId is already in use ("+bridgeId+")"); // fail-fast validation
			} else {
				if (!bm.scheduleCreateOutputBridge(bridgeId, initEventString, isPersistent, true))
					throw new InvalidConfigurationException("Failed to create sender, as the bridgeId is already in use ("+bridgeId+")"); // fail-fast validation
			}
		}
	}

	/**
	 * Returns the bridgeId used by legacy SAN AIR releases for a static receiver,
	 * which is derived from the connectionId and the destination.
	 */
	static String getLegacySanAirStaticReceiverListBridgeId(JmsReceiver staticConfig) {
		String destination = staticConfig.getDestination();			
		// Colons in the destination become '-'. For example, connection "c1" with destination
		// "queue:A" gives "c1:R:static-queue-A", and a null destination gives "c1:R:static-".
		String receiverId="static-"+(destination==null?"":destination.replace(':', '-'));
		
		return staticConfig.getConnectionId()+":R:"+receiverId;
	}
	
	/**
	 * Returns the bridgeId used by legacy SAN AIR releases for the default sender
	 * of a connection, or null if the senderId is not the connection's default senderId.
	 */
	static String getLegacySanAirDefaultSenderBridgeId(JmsSender staticConfig) {
		// For example, when the default sender of connection "c1" is configured, the legacy id is
		// "c1:S:default".
		if (staticConfig.getSenderId().equals(RuntimeUtils.getDefaultSenderId(staticConfig.getConnectionId()))) {
			return staticConfig.getConnectionId()+":S:default";
		}
		return null;						
	}

	/**
	 * Binds one configured static receiver to a recovered bridge if one matches; otherwise it
	 * schedules a new bridge. A matched bridge must be static and its event form must be
	 * identical, apart from the destination, which is copied from the configuration.
	 */
	static void processInputBridge(JmsReceiver staticConfig, BridgeConfigHolder bridges, List<ScheduleCreateStaticBridgeTask> scheduledCreateBridges, LinkedHashSet<String> scheduledDeleteStaticBridges, Set<String> matchedRecoveredBridgeIds)
	{
		String staticEventString = JmsEvents.receiverToEvent(staticConfig).getText();

		String bridgeId = null;
		JmsReceiver recoveredConfig = null;
		
		// may represent a match if receiver is defined twice in same XML
		// (ignore receiverId duplication errors at this stage)
		boolean recoveredAlreadyMatched=false;

		// we match on receiverId and connectionId
		for (Entry<String, JmsReceiver> e : bridges.getBridgeIdAndReceiverConfigs()) {
			if (staticConfig.getReceiverId().equals(e.getValue().getReceiverId()) && staticConfig.getConnectionId().equals(e.getValue().getConnectionId()))
			{
				if (matchedRecoveredBridgeIds.contains(e.getKey())) {
					recoveredAlreadyMatched=true;
					// This recovered bridge was already claimed by an earlier definition of the
					// same receiver, so the search carries on for another bridge with the same id
					// pair.
					continue;
				}
				bridgeId = e.getKey();
				recoveredConfig = e.getValue();
				assert !matchedRecoveredBridgeIds.contains(bridgeId);
				matchedRecoveredBridgeIds.add(bridgeId);
				break;
			} 
		}
		
		if (bridgeId == null) {
			// Fallback for bridges recovered under the legacy naming: the match is by connection
			// and destination, so a renamed receiverId is adopted instead of being treated as a
			// removal.
			recoveredConfig=bridges.getReceiverConfig(getLegacySanAirStaticReceiverListBridgeId(staticConfig));
			if (recoveredConfig != null) 
			{
				// This is the legacy SAN AIR case, where we see that the user has changed the receiverId but kept the same destination
				if (!matchedRecoveredBridgeIds.contains(getLegacySanAirStaticReceiverListBridgeId(staticConfig))) 
				{
					bridgeId = getLegacySanAirStaticReceiverListBridgeId(staticConfig);
					
					LOGGER.warn("Recovered legacy input bridge '"+bridgeId+"'; will change receiverId from '"+recoveredConfig.getReceiverId()+"' to '"+staticConfig.getReceiverId()+"'");
					recoveredConfig.setReceiverId(staticConfig.getReceiverId());
					bridges.setRecoveredConfig(bridgeId, staticConfig, true);
					
					assert !matchedRecoveredBridgeIds.contains(bridgeId);
					matchedRecoveredBridgeIds.add(bridgeId);
				}
				else
				{
					assert !recoveredAlreadyMatched;
					recoveredAlreadyMatched=true;
				}
			}
		}
		
		// Either there is no usable recovered match, or there is exactly one unclaimed match that
		// has a config.
		assert ((bridgeId==null && (recoveredConfig==null || recoveredAlreadyMatched)) || (bridgeId!=null && recoveredConfig!=null && !recoveredAlreadyMatched));

		// not explicitly matched; need to allocate a new bridge id and schedule creation
		if (bridgeId == null) {
			bridgeId = bridges.allocateBridgeId(staticConfig, true);
			LOGGER.debug("Scheduling creation of input bridge: "+bridgeId);
			scheduledCreateBridges.add(new ScheduleCreateStaticBridgeTask(true, bridgeId, staticEventString, staticConfig.isPersistent()));
		} else {
			// The receiverId maps to a different bridge, so this id is duplicated. A "-2", "-3",
			// ... suffix is tried until a free one is found, e.g. "r" becomes "r-2", or "r-3" if
			// "r-2" is taken.
			if (!bridgeId.equals(bridges.getBridgeId(staticConfig.getReceiverId()))) {
				// detect duplicate receiverId
				int i = 2;
				String newId;
				while (bridges.getBridgeId(newId = staticConfig.getReceiverId()+"-"+i)!=null) i++;
				LOGGER.warn("Recovered configuration contains duplicate receiverId '"+staticConfig.getReceiverId()+"' - renaming receiverId of bridge '"+bridgeId+"' to '"+newId+"' from '"+staticConfig.getReceiverId()+"'");
				recoveredConfig.setReceiverId(newId);
				staticConfig.setReceiverId(newId);
				staticEventString = JmsEvents.receiverToEvent(staticConfig).getText();
			}

			// The destination is copied from the configuration before the comparison, so a change
			// of destination alone is not rejected as a config change.
			recoveredConfig.setDestination(staticConfig.getDestination()); 
			String recoveredEventString = JmsEvents.receiverToEvent(recoveredConfig).getText();
			
			if (!bridges.isStatic(bridgeId)) throw new InvalidConfigurationException("Cannot create statically defined receiver, as receiverId is already in use by an existing dynamically added receiver: "+recoveredConfig.getId());
			// Any other difference between the configured and recovered event forms is rejected,
			// because changing an existing receiver is not supported.
			if (!staticEventString.equals(recoveredEventString)) { 
				LOGGER.warn("Static receiver config:    "+staticEventString); //$NON-NLS-1$
				LOGGER.warn("Recovered receiver config: "+recoveredEventString); //$NON-NLS-1$
				
				throw new InvalidConfigurationException("Changing the configuration of existing receiver '"+staticConfig.getReceiverId()+"' is not supported");
			}
			
			bridges.setRecoveredConfig(bridgeId, staticConfig, true);
			
			// remove this identifier; at the end of the processing, the map will only have bridges left that need to be removed
			scheduledDeleteStaticBridges.remove(bridgeId); 
		}
	}

	/**
	 * The sender counterpart of processInputBridge; unlike receivers, the destination is not
	 * copied over before the event forms are compared.
	 */
	static void processOutputBridge(JmsSender staticConfig, BridgeConfigHolder bridges, List<ScheduleCreateStaticBridgeTask> scheduledCreateBridges, LinkedHashSet<String> scheduledDeleteStaticBridges, Set<String> matchedRecoveredBridgeIds)
	{
		String staticEventString = JmsEvents.senderToEvent(staticConfig).getText();

		String bridgeId = null;
		JmsSender recoveredConfig = null;
		
		// may represent a match if sender is defined twice in same XML
		// (ignore senderId duplication errors at this stage)
		boolean recoveredAlreadyMatched=false;

		// we match on senderId and connectionId
		for (Entry<String, JmsSender> e : bridges.getBridgeIdAndSenderConfigs()) {
			if (staticConfig.getSenderId().equals(e.getValue().getSenderId()) && staticConfig.getConnectionId().equals(e.getValue().getConnectionId()))
			{
				if (matchedRecoveredBridgeIds.contains(e.getKey())) {
					recoveredAlreadyMatched=true;
					continue;
				}
				bridgeId = e.getKey();
				recoveredConfig = e.getValue();
				assert !matchedRecoveredBridgeIds.contains(bridgeId);
				matchedRecoveredBridgeIds.add(bridgeId);
				break;
			} 
		}
		
		if (bridgeId == null) {
			// getLegacySanAirDefaultSenderBridgeId returns null for a non-default sender, so the
			// lookup is by null id and is expected to find nothing.
			recoveredConfig=bridges.getSenderConfig(getLegacySanAirDefaultSenderBridgeId(staticConfig));
			if (recoveredConfig != null) 
			{
				// This is the legacy SAN AIR case for the default sender of a connection
				if (!matchedRecoveredBridgeIds.contains(getLegacySanAirDefaultSenderBridgeId(staticConfig))) 
				{
					bridgeId = getLegacySanAirDefaultSenderBridgeId(staticConfig);
					LOGGER.warn("Recovered legacy output bridge '"+bridgeId+"'; will change senderId from '"+recoveredConfig.getSenderId()+"' to '"+staticConfig.getSenderId()+"'");
					recoveredConfig.setSenderId(staticConfig.getSenderId());
					bridges.setRecoveredConfig(bridgeId, staticConfig, true);
					
					assert !matchedRecoveredBridgeIds.contains(bridgeId);
					matchedRecoveredBridgeIds.add(bridgeId);					
				}
				else
				{
					assert !recoveredAlreadyMatched;
					recoveredAlreadyMatched=true;
				}
			}
		}
		
		assert ((bridgeId==null && (recoveredConfig==null || recoveredAlreadyMatched)) || (bridgeId!=null && recoveredConfig!=null && !recoveredAlreadyMatched));
		
		// not explicitly matched; need to allocate a new bridge id and schedule creation
		if (bridgeId == null) {
			bridgeId = bridges.allocateBridgeId(staticConfig, true);
			LOGGER.debug("Scheduling creation of output bridge: "+bridgeId);
			scheduledCreateBridges.add(new ScheduleCreateStaticBridgeTask(false, bridgeId, staticEventString, staticConfig.isPersistent()));
		} else {
			// Same duplicate-id renaming as for receivers: the first free "-N" suffix, starting at
			// 2.
			if (!bridgeId.equals(bridges.getBridgeId(staticConfig.getSenderId()))) {
				// detect duplicate senderId
				int i = 2;
				String newId;
				while (bridges.getBridgeId(newId = staticConfig.getSenderId()+"-"+i)!=null) i++;
				LOGGER.warn("Recovered configuration contains duplicate senderId '"+staticConfig.getSenderId()+"' - renaming senderId of bridge '"+bridgeId+"' to '"+newId+"' from '"+staticConfig.getSenderId()+"'");
				recoveredConfig.setSenderId(newId);
				staticConfig.setSenderId(newId);
				staticEventString = JmsEvents.senderToEvent(staticConfig).getText();
			}
				
			String recoveredEventString = JmsEvents.senderToEvent(recoveredConfig).getText();
			
			if (!bridges.isStatic(bridgeId)) throw new InvalidConfigurationException("Cannot create statically defined sender, as senderId is already in use by an existing dynamically added sender: "+recoveredConfig.getId());
			if (!staticEventString.equals(recoveredEventString)) { 
				LOGGER.warn("Static sender config:    "+staticEventString); //$NON-NLS-1$
				LOGGER.warn("Recovered sender config: "+recoveredEventString); //$NON-NLS-1$
				
				throw new InvalidConfigurationException("Changing the configuration of existing sender '"+staticConfig.getSenderId()+"' is not supported"); // fail-fast validation
			}
			
			bridges.setRecoveredConfig(bridgeId, staticConfig, true);
			
			// remove this identifier; at the end of the processing, the map will only have bridges left that need to be removed
			scheduledDeleteStaticBridges.remove(bridgeId); 
		}
	}

	static void processRemovedStaticInputBridges(BridgeConfigHolder bridgeConfigHolder, LinkedHashSet<String> scheduledDeleteStaticBridges) throws InvalidConfigurationException
	{
		// currently we don't support changing/removing static receivers
		for (Iterator<String> iterator = scheduledDeleteStaticBridges.iterator(); iterator.hasNext();) {
			String bridgeId = iterator.next();
			assert !"internal:R:control".equals(bridgeId) && bridgeConfigHolder.isStatic(bridgeId) : "we never want to delete the control bridge or any dynamic bridge just because the XML has changed";
			throw new InvalidConfigurationException("Error processing '"+bridgeConfigHolder.getReceiverConfig(bridgeId).getReceiverId()+"' - removing previously created static receivers is not currently supported"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	static void processRemovedStaticOutputBridges(BridgeConfigHolder bridgeConfigHolder, LinkedHashSet<String> scheduledDeleteStaticBridges) throws InvalidConfigurationException
	{
		// currently we don't support changing/removing static senders
		for (Iterator<String> iterator = scheduledDeleteStaticBridges.iterator(); iterator.hasNext();) {
			String bridgeId = iterator.next();
			assert bridgeConfigHolder.isStatic(bridgeId) : "we never want to delete any dynamic bridge just because the XML has changed";
			throw new InvalidConfigurationException("Error processing '"+bridgeConfigHolder.getSenderConfig(bridgeId).getSenderId()+"' - removing previously created static senders is not currently supported"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Opens the specified databases.
	 * 
	 */
	static void openReceiveSideDatabases(String correlatorInstanceId, BridgeConfigHolder bridgeConfigHolder, InputBridgeInfo[] existingInputBridges, Map<String,ReliableReceiveDatabaseController> openedDatabaseControllersByConnectionId, boolean clear)
	{
		// first lookup by database so we can make sure they are only opened once
		Map<ReliableReceiveDatabaseFactory, List<ObjectPair<InputBridgeInfo, JmsReceiver>>> dbsToOpen = new HashMap<ReliableReceiveDatabaseFactory, List<ObjectPair<InputBridgeInfo, JmsReceiver>>>();

		for (JmsConnection c : bridgeConfigHolder.getConnectionConfigs()) {
			ReliableReceiveDatabaseFactory factory = c.getReliableReceiveDatabase();
			if (factory==null) continue;

			List<ObjectPair<InputBridgeInfo, JmsReceiver>> recoveredReceivers = dbsToOpen.get(factory);
			// Connections that share a factory instance append to one list, so the database is
			// opened once with all of their recovered receivers.
			if (recoveredReceivers == null) dbsToOpen.put(factory, recoveredReceivers = new ArrayList<ObjectPair<InputBridgeInfo, JmsReceiver>>());
			
			for (InputBridgeInfo info : existingInputBridges) {
				if ("internal:R:control".equals(info.bridgeId)) continue;
			
				// Every recovered non-control input bridge is assumed to have a receiver config
				// held, because all of them were registered during recovery.
				JmsReceiver r = bridgeConfigHolder.getReceiverConfig(info.bridgeId);
				if (c.getConnectionId().equals(r.getConnectionId())) {
					recoveredReceivers.add( ObjectPair.create(info, r) );
				}
			}
		}
		
		Map<ReliableReceiveDatabaseFactory, ReliableReceiveDatabaseController> openedDbs = new HashMap<ReliableReceiveDatabaseFactory, ReliableReceiveDatabaseController>();
		try {
			for (JmsConnection c : bridgeConfigHolder.getConnectionConfigs()) {
				ReliableReceiveDatabaseFactory factory = c.getReliableReceiveDatabase();
				if (factory==null) continue;
				LOGGER.debug("Processing reliable receive database for connection: "+c.getConnectionId());
			
				ReliableReceiveDatabaseController dbController = openedDbs.get(factory);
				// Once a factory's database is opened, its list is removed from dbsToOpen, so "not
				// yet opened" and "still listed" must agree.
				assert dbsToOpen.containsKey(factory) == (dbController==null);
				if (dbController == null) {
					ReliableReceiveDatabase db = factory.openDatabase(correlatorInstanceId, clear);
					dbController = new ReliableReceiveDatabaseController(db, dbsToOpen.remove(factory));
					openedDbs.put(factory, dbController);
				}
				
				openedDatabaseControllersByConnectionId.put(c.getConnectionId(), dbController);
			}
		} catch (IOException e) {
			// An open failure is rethrown unchecked; the caller's finally block cleans up any
			// databases that were already opened.
			throw new RuntimeException(e);
		}
		assert dbsToOpen.isEmpty() : "all databases should have been opened now";
	}
	
	public static void checkReliabilityConfigAndLicence(JmsSender config, boolean isPersistentCorrelator) {
		// In constrained mode, persistent senders are refused; outside it, persistent senders are
		// still refused unless the correlator itself is persistent.
		if (inConstrainedMode && config.isPersistent()) throw new IllegalArgumentException("Cannot create sender '"+config.getId()+"' with reliability "+config.getSenderReliability().name()+": "+ "Without a license file the correlator"+" cannot use reliable senders");
		if (config.isPersistent() && !isPersistentCorrelator) throw new IllegalArgumentException("Cannot create sender '"+config.getId()+"' with reliability "+config.getSenderReliability().name()+" because persistence is not enabled in this Correlator");
	}

	public static void checkReliabilityConfigAndLicence(JmsReceiver config, boolean isPersistentCorrelator) {
		// For receivers, constrained mode also refuses APP_CONTROLLED reliability, even though it
		// is not counted as persistent here.
		if (inConstrainedMode && (config.isPersistent() || config.getReceiverReliability()==ReceiverReliability.APP_CONTROLLED)) throw new IllegalArgumentException("Cannot create receiver '"+config.getId()+"' with reliability "+config.getReceiverReliability().name()+": "+ "Without a license file the correlator"+" cannot use reliable receivers");
		if (config.isPersistent() && !isPersistentCorrelator) throw new IllegalArgumentException("Cannot create receiver '"+config.getId()+"' with reliability "+config.getReceiverReliability().name()+" because persistence is not enabled in this Correlator");
	}

}
