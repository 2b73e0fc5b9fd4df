package com.raldemex.correlator.jms.config;

import com.raldemex.correlator.jms.config.api.AuthenticationInfoProvider;
import com.raldemex.correlator.jms.config.api.JmsClassLoaderAware;
import com.raldemex.correlator.jms.config.api.JmsProviderQuirksPlugin;
import com.raldemex.correlator.jms.config.api.JndiAware;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperFactory;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperFactory;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReliableReceiveDatabaseFactory;
import com.raldemex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jms.ConnectionFactory;

import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Configuration for a connection to a JMS server.
 * <p>
 * Should be created using Spring.
 */
public class JmsConnection implements InitializingBean, JmsClassLoaderAware, BeanNameAware, DisposableBean {
	
	private String connectionId;
	/**
	 * Set before Spring calls setBeanName to keep an explicit id; setting it afterwards replaces
	 * the bean-name default.
	 */
	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}
	public String getConnectionId() {
		return connectionId;
	}

	public void setBeanName(String name) {
		// Only fills the id when none was set, so an explicit connectionId always wins over the
		// bean name regardless of call order.
		if (getConnectionId() == null) setConnectionId(name); // default is same as the bean name
	}

	private List<JmsReceiver> staticReceivers = new ArrayList<JmsReceiver>();
	private String staticReceiverList;
	/**
	 * Configuration classes representing static receivers which will be created 
	 * when the connection is started.
	 * 
	 * @param jmsReceivers
	 */
	public void setStaticReceivers(JmsReceiver... jmsReceivers) {
		// Clears first so a second call replaces rather than appends; receivers generated from
		// staticReceiverList are added later in afterPropertiesSet.
		staticReceivers.clear();
		for (JmsReceiver r : jmsReceivers) staticReceivers.add(r);
	}
	/**
	 * Convenience list of static receiver destinations which will have a
	 * receiverId generated using connectionId-receiver-destinationName,
	 * where destinationName has any '/', ':' or ',' characters replaced by '-'. 
	 * <p>
	 * If the generated id is already in use, successive numbers starting
	 * at 2 are appended.
	 * 
	 * @param receiverDestinations Multiple destinations should be separated by a semi-colon ';'
	 */
	public void setStaticReceiverList(String receiverDestinations) {
		this.staticReceiverList = receiverDestinations;
	}
	
	/** @return all static and generated receivers */
	public JmsReceiver[] getAllStaticReceivers() {
		// Returns a fresh array each call, so callers may modify it without touching the internal
		// list.
		return this.staticReceivers.toArray(new JmsReceiver[0]);
	}
	
	private JmsSender[] staticSenders = new JmsSender[0];
	public void setStaticSenders(JmsSender... jmsSenders) {
		// Replaces the whole array, including the default sender added by the constructor; an
		// explicit list must include its own senders.
		this.staticSenders = jmsSenders;
	}
	public JmsSender[] getStaticSenders() {
		return this.staticSenders;
	}
	
	private long connectionRetryInterval = 1000;
	
	public long getConnectionRetryIntervalMillis() {
		return connectionRetryInterval;
	}
	/** How long to wait between retries when attempting to reconnect a failed connection. */
	public void setConnectionRetryIntervalMillis(long connectionRetryInterval) {
		this.connectionRetryInterval = connectionRetryInterval;
	}
	
	private ConnectionFactory connectionFactory;
	
	public ConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}
	
	/**
	 * The factory used to create JMS connections.
	 * <p>
	 * Defaults to a {@link JndiConnectionFactoryLookup}.
	 */
	public void setConnectionFactory(ConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
		// Each setter that changes the factory, context or resolver re-pushes the current context,
		// so the order in which Spring sets them does not matter.
		updateJndiContextReferences();
	}
	
	private AuthenticationInfoProvider connectionAuthentication = new AuthenticationProperties();
	
	public AuthenticationInfoProvider getConnectionAuthentication() {return connectionAuthentication;}
	
	/**
	 * Provides authentication information for connection creation.
	 * <p>
	 * Optional, defaults to an AuthenticationProperties instance.
	 * 
	 * @param connectionAuthentication The authentication information provider
	 */
	public void setConnectionAuthentication(AuthenticationInfoProvider connectionAuthentication) {
		this.connectionAuthentication = connectionAuthentication;
	}
	
	private JmsProviderQuirksPlugin providerQuirks = new DefaultJmsProviderQuirksPlugin();
	public JmsProviderQuirksPlugin getProviderQuirks() { return providerQuirks; }

	/**
	 * Customizes the behaviour of the JMS adapter to take into account the
	 * quirks of different providers.
	 * <p>
	 * Optional. Defaults to DefaultJmsProviderQuirksPlugin. Must not be null.
	 *
	 * @param providerQuirks Quirks plugin instance
	 */
	public void setProviderQuirks(JmsProviderQuirksPlugin providerQuirks) {
		this.providerQuirks = providerQuirks;
	}

	private String clientId;
	/** Optional: used for durable TopicSubscription objects. */
	public String getClientId() { return clientId; }
	
	/**
	 * Optional; used for durable TopicSubscription objects.
	 *
	 * @param clientId The client id to use
	 */
	public void setClientId(String clientId) { this.clientId = clientId; }

	private JmsReceiverMapperFactory jmsToRaldemexMessageMapperFactory = null;

	/**
	 * The factory used to instantiate mappers for messages received from the JMS connection.
	 */
	public JmsReceiverMapperFactory getReceiverMapper() {
		return jmsToRaldemexMessageMapperFactory;
	}
	
	/**
	 * Defines the factory used to instantiate a mapper object that
	 * knows how to map a received JMS message into an object that can then be
	 * sent to Raldemex.
	 * <p>
	 * Receivers that do not have their own receiver mapper use this one.
	 * 
	 * @param jmsToRaldemexMessageMapperFactory The factory that can be used to instantiate the mapper.
	 */
	public void setReceiverMapper(JmsReceiverMapperFactory jmsToRaldemexMessageMapperFactory) {
		this.jmsToRaldemexMessageMapperFactory = jmsToRaldemexMessageMapperFactory;
	}
	
	private JmsSenderMapperFactory raldemexToJmsMessageMapperFactory = null;
	/** Return the factory class used to instantiate Raldemex to JMS Message mapper instances */
	public JmsSenderMapperFactory getSenderMapper() { return raldemexToJmsMessageMapperFactory; }
	
	/**
	 * Defines the sender mapper factory object that can be used to instantiate a
	 * mapper that maps Raldemex events to JMS messages.
	 * 
	 * @param raldemexToJmsMessageMapperFactory The factory for instantiating the object
	 */
	public void setSenderMapper(JmsSenderMapperFactory raldemexToJmsMessageMapperFactory) {
		this.raldemexToJmsMessageMapperFactory = raldemexToJmsMessageMapperFactory;
	}
	
	private JndiContext jndiContext;
	/** JNDI lookup context containing JNDI configuration.
	 * @see #setJndiContext(JndiContext) */
	public JndiContext getJndiContext() {
		return jndiContext;
	}
	/**
	 * Optional JNDI lookup context containing additional JNDI client configuration.
	 * <p>
	 * Defaults to a JndiContext created by this connection.
	 * 
	 * @param jndiContext
	 */
	public void setJndiContext(JndiContext jndiContext) {
		this.jndiContext = jndiContext;
		updateJndiContextReferences();
	}
	
	private ClassLoader jmsClassLoader;
	
	/**
	 * The classloader used for JMS classes.
	 * 
	 * @return The ClassLoader
	 */
	public ClassLoader getJmsClassLoader() {
		return jmsClassLoader;
	}

	public void setJmsClassLoader(ClassLoader cl) {
		jmsClassLoader = cl;
	}
	
	private DefaultDestinationResolver destinationResolver = new DefaultDestinationResolver();
	/** object used for converting destination names into objects 
	 * @see DefaultDestinationResolver
	 */
	public DefaultDestinationResolver getDestinationResolver() {
		return destinationResolver;
	}
	
	/**
	 * Defines the DestinationResolver object used for converting destination
	 * names into objects.
	 * <p>
	 * Defaults to a {@link DefaultDestinationResolver}.
	 * 
	 * @param destinationResolver The destination resolver to use
	 */
	public void setDestinationResolver(DefaultDestinationResolver destinationResolver) {
		this.destinationResolver = destinationResolver;
		updateJndiContextReferences();
	}
	
	private SenderReliability senderReliability = SenderReliability.BEST_EFFORT;
	
	/** Configure default sender reliability - defaults to best efforts 
	 * @param senderReliability
	 */
	public void setDefaultSenderReliability(SenderReliability senderReliability) {
		this.senderReliability = senderReliability;
	}
	
	public SenderReliability getDefaultSenderReliability() { return senderReliability; }
	
	private ReceiverReliability receiverReliability = ReceiverReliability.BEST_EFFORT;
	
	/** Configure default receiver reliability - defaults to best efforts 
	 * @param receiverReliability
	 */
	public void setDefaultReceiverReliability(ReceiverReliability receiverReliability) {
		this.receiverReliability = receiverReliability;
	}
	public ReceiverReliability getDefaultReceiverReliability() { return receiverReliability; }
	
	private JmsReceiverSettings defaultReceiverSettings = new JmsReceiverSettings();
	
	public JmsReceiverSettings getDefaultReceiverSettings() {
		return defaultReceiverSettings;
	}
	
	/** A base set of receiver settings that is used by receivers for this connection that have none of their own.
	 */
	public void setDefaultReceiverSettings(JmsReceiverSettings defaultReceiverSettings) {
		this.defaultReceiverSettings = defaultReceiverSettings;
	}
	
	private JmsSenderSettings defaultSenderSettings = new JmsSenderSettings();
	public JmsSenderSettings getDefaultSenderSettings() {
		return defaultSenderSettings;
	}
	
	/** A base set of sender settings for senders on this connection.
	 * @param defaultSenderSettings A JmsSenderSettings instance
	 */
	public void setDefaultSenderSettings(JmsSenderSettings defaultSenderSettings) {
		this.defaultSenderSettings = defaultSenderSettings;
	}
	
	private ReliableReceiveDatabaseFactory reliableReceiveDatabase = null;
	
	/**
	 * Returns the optional database used by persistent receivers.
	 * 
	 * @return The ReliableReceiveDatabaseFactory, or null
	 */
	public ReliableReceiveDatabaseFactory getReliableReceiveDatabase() { return reliableReceiveDatabase; }
	
	/**
	 * Defines the database that should be used by persistent receivers.
	 * <p>
	 * If you don't set this value you will not be able to create any persistent receivers.
	 * 
	 * @param reliableMessagingDataStore The store to use for all reliable receivers
	 */
	public void setReliableReceiveDatabase(ReliableReceiveDatabaseFactory reliableMessagingDataStore) {
		this.reliableReceiveDatabase = reliableMessagingDataStore;
	}
	
	// internal stuff below here
	
	private final JndiContext defaultJndiContext = new JndiContext();
	private final JmsSender defaultSender;
	/**
	 * The default sender is created here so afterPropertiesSet can always give it the derived
	 * default sender id, even if it was replaced in staticSenders.
	 */
	public JmsConnection() {
		defaultSender=new JmsSender();
		setStaticSenders(defaultSender);
		// The context is set before the factory so the new JndiConnectionFactoryLookup picks it up
		// through updateJndiContextReferences.
		setJndiContext(defaultJndiContext);
		setConnectionFactory(new JndiConnectionFactoryLookup());
	}
	
	/**
	 * Skipped while the context is null, leaving any earlier default context in the collaborators
	 * unchanged.
	 */
	private void updateJndiContextReferences() {
		if (connectionFactory instanceof JndiAware && getJndiContext()!=null)
			((JndiAware)connectionFactory).setDefaultJndiContext(getJndiContext());
		if (destinationResolver instanceof JndiAware && getJndiContext()!=null)
			destinationResolver.setDefaultJndiContext(getJndiContext());
	}
	
	/**
	 * Validates configuration and initializes every static receiver and sender; must run once,
	 * after all setters and before checkInitialized.
	 */
	public void afterPropertiesSet() {
		assert !isInitialized : connectionId+" was already initialized";
		
		RuntimeUtils.validateId(connectionId, "connectionId");
		if (this.connectionFactory == null) throw new IllegalArgumentException("connectionFactory must be specified");
		if (this.destinationResolver == null) throw new IllegalArgumentException("destinationResolver must be specified");
		if (this.providerQuirks == null) throw new IllegalArgumentException("providerQuirks must be specified");
		// Quirks are initialized before receivers run init, because those take the plugin from
		// this connection.
		providerQuirks.init();

		if (jndiContext != null) {
			// A class loader already set on the context is kept; only a missing one is filled from
			// this connection.
			if (jndiContext.getJmsClassLoader() == null) {
				jndiContext.setJmsClassLoader(getJmsClassLoader());
			}
		}

		// Checked before receivers are built, because each receiver without its own mapper falls
		// back to these.
		if (this.getSenderMapper() == null || this.getReceiverMapper() == null) throw new IllegalArgumentException("senderMapper and receiverMapper must be specified");
		
		// Holds only ids generated from staticReceiverList; user-defined receivers are checked for
		// clashes later by checkUniqueness.
		Set<String> usedStaticReceiverIds = new HashSet<String>();
		// Generate a receiver for each destination in the static receiver list
		for (String dest : this.staticReceiverList==null?new String[0]:this.staticReceiverList.split(";")) {
			dest = StringUtil.safeTrim(dest);
			if (dest.length()<=0) continue;
			int i = 1;
			JmsReceiver config = new JmsReceiver();
			config.setDestination(dest);
			// Keeps the text from the first ':' onward, including the colon, which becomes '-' and
			// then is collapsed in the id.
			if (dest.contains(":")) dest=dest.substring(dest.indexOf(':')); 
			String id;
			do {
				// Example: connection "c1", destination "queue:a/b" gives "c1-receiver-a-b"; a
				// second identical entry gives "c1-receiver-a-b-2".
				id=this.connectionId+"-receiver-"+dest.replace(':','-').replace("/", "-").replace(",", "-");
				while (id.contains("--")) id=id.replace("--", "-");
				while (id.endsWith("-")) id=id.substring(0, id.length()-1);
				// The first attempt has no suffix; counting begins at 2 to match the documented
				// naming.
				if (i>1) id+="-"+i;
				i++;
				// must not choose an ID that clashes with a user-specified one, so keep trying until we find something unique
			} while (usedStaticReceiverIds.contains(id));
			config.setReceiverId(id);
			usedStaticReceiverIds.add(id);
			staticReceivers.add(config);
		}
		
		// Set here rather than in the constructor because connectionId may only be final after
		// setBeanName.
		defaultSender.setSenderId(RuntimeUtils.getDefaultSenderId(this.connectionId));
		
		List<String> receiverIds = new ArrayList<String>();
		List<String> senderIds = new ArrayList<String>();
		
		// Each init copies defaults from this connection, so all connection-level settings must be
		// complete first.
		for (JmsReceiver r : this.staticReceivers) {
			r.init(this);
			receiverIds.add(r.getReceiverId());
		}
		for (JmsSender s : this.staticSenders) {
			s.init(this);
			senderIds.add(s.getSenderId());
		}
		
		// Ids are compared only after init, because init may fill ids and validates them.
		String duplicateId = checkUniqueness(receiverIds);
		if (duplicateId!=null)
			throw new IllegalArgumentException("Two or more receivers exist for the connection "+this.connectionId+" with the same receiverId: "+duplicateId);
		duplicateId = checkUniqueness(senderIds);
		if (duplicateId!=null)
			throw new IllegalArgumentException("Two or more senders exist for the connection "+this.connectionId+" with the same senderId: "+duplicateId);

		// Set last so a failed validation leaves the connection reported as uninitialized.
		isInitialized=true;
	}
	
	/**
	 * Also checks every receiver and sender, so one uninitialized child makes the whole connection
	 * fail.
	 */
	public void checkInitialized() throws IllegalStateException {
		if (!isInitialized) throw new IllegalStateException("Connection configuration class has not been initialized yet");
		for (JmsReceiver r : getAllStaticReceivers()) r.checkInitialized();
		for (JmsSender s : getStaticSenders()) s.checkInitialized();
	}

	private volatile boolean isInitialized = false;

	public void destroy() throws Exception {
		defaultJndiContext.destroy();
		
	}
	
	/**
	 * Returns the first repeated id, or null when all are unique or the list has fewer than two
	 * entries.
	 */
	private static String checkUniqueness(List<String> ids) {
		if (ids == null || ids.size() <= 1) return null;
		Set<String> previousIds = new HashSet<String>();
		for (String id : ids) {
			if (previousIds.contains(id)) return id;
			previousIds.add(id);
		}
		return null;
	}
}
