/*
 * Reads the Kafka manager config (channel prefix, consumer and producer parameter maps, optional
 * top-level bootstrap servers), registers for host channels starting with the prefix, and builds
 * one chain per channel and direction. The transport for each chain is a ConsumerTransport or a
 * ProducerTransport, chosen by whether it has subscribe channels. Those transports call back here
 * for their topic, their Kafka parameters and the manager-wide message counters. The chain map is
 * shared between listener callbacks and shutdown under one lock; once shutdown has set it to null,
 * later create and destroy callbacks do nothing.
 */
package com.raldemex.kafka;

import com.raldemex.util.RaldemexEnv;
import com.zallador.connectivity.AbstractTransport;
import com.zallador.connectivity.Direction;
import com.zallador.connectivity.StatusReporter;
import com.zallador.connectivity.chainmanagers.AbstractChainManager;
import com.zallador.connectivity.chainmanagers.Chain;
import com.zallador.connectivity.chainmanagers.ChainManagerConstructorParameters;
import com.zallador.connectivity.chainmanagers.ChannelLifecycleListener;
import com.zallador.connectivity.chainmanagers.ManagedTransportConstructorParameters;
import com.zallador.connectivity.util.MapExtractor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The {@code ChainManager} for Kafka.
 *
 * Creates ProducerTransport and ConsumerTransport instances.
 */
public class ChainManager extends AbstractChainManager
    implements ChannelLifecycleListener
{
	/**
	 * The string used to prefix to identify channels associated with kafka records.
	 */
	private static final String CHANNEL_PREFIX_KEY       = "channelPrefix";
	/**
	 * getTopic and prefixDirectionToChannel cut off this many leading characters, so with the
	 * default "kafka:orders" becomes the topic "orders".
	 */
	private static final String DEFAULT_CHANNEL_PREFIX   = "kafka:";

	private static final String BOOTSTRAP_SERVERS_KEY    = "bootstrap.servers";

	public static final String METADATA_KAFKA_KEY = "kafka";
	public static final String METADATA_RECORD_KEY = "key";

	private final Object lock = new Object();
	private final String channelPrefix;
	private final Map<Object,Object> consumerParams;
	private final Map<Object,Object> producerParams;
	private final StatusReporter.StatusItem consumedStatus;
	private final StatusReporter.StatusItem producedStatus;
	private final StatusReporter.StatusItem statusItem;
	/**
	 * Keyed by the direction-tagged name from prefixDirectionToChannel; guarded by lock, and null
	 * after shutdown.
	 */
	private Map<String, Chain> exisitingChains = new HashMap<String, Chain>();

	private static final String CONF_LOG4J               = "log4jConfigFile";

	public static final String CONNECTIVITY_API_VERSION = "10.7.2.2";

	public ChainManager(Logger logger, ChainManagerConstructorParameters params) throws IllegalArgumentException, Exception {
		super(logger, params);

		final MapExtractor mapExtractor = new MapExtractor(params.getManagerConfig(), "Chain Manager Config");
		this.channelPrefix = mapExtractor.get(CHANNEL_PREFIX_KEY, DEFAULT_CHANNEL_PREFIX );
		this.consumerParams = mapExtractor.get( ConsumerTransport.PARAMS_KEY, new HashMap<Object,Object>() );
		this.producerParams = mapExtractor.get( ProducerTransport.PARAMS_KEY, new HashMap<Object,Object>() );

		if (mapExtractor.getUnderlyingMap().containsKey(BOOTSTRAP_SERVERS_KEY))
		{
			// Allow providing Kafka bootstrap servers at this top level and being automatically picked up for producer/consumer
			String bootstrapServer = mapExtractor.getStringDisallowEmpty(BOOTSTRAP_SERVERS_KEY);
			// A bootstrap.servers value already inside consumerConfig or producerConfig wins over
			// the top-level one, which only fills gaps.
			if (!consumerParams.containsKey(BOOTSTRAP_SERVERS_KEY)) consumerParams.put(BOOTSTRAP_SERVERS_KEY, bootstrapServer);
			if (!producerParams.containsKey(BOOTSTRAP_SERVERS_KEY)) producerParams.put(BOOTSTRAP_SERVERS_KEY, bootstrapServer);
		}
		// Reading this key also marks it as consumed, which checkNoItemsRemaining below requires;
		// it must stay before that check.
		final String logConfig = mapExtractor.get( CONF_LOG4J , "");

		final String log4jPropFile = RaldemexEnv.getRaldemexHome() + "/etc/kafka-transport-log4j.properties";
		// default configuration we supply
		if (!logConfig.isEmpty()) {
			// Backslashes are turned into forward slashes on both sides so a Windows-style path to
			// the shipped file still matches; any other non-empty value throws.
			if (!logConfig.replace('\\','/').equals(log4jPropFile.replace('\\', '/')))
				throw new IllegalArgumentException("Providing custom log4j configuration properties is no longer supported.");
			// Silences all Kafka client logging first, then lets WARN and above through for four
			// specific Kafka classes.
			com.raldemex.util.Logger.getLogger("org.apache.kafka").setThreshold("OFF");
			com.raldemex.util.Logger.getLogger("org.apache.kafka.common.utils.AppInfoParser").setThreshold("WARN");
			com.raldemex.util.Logger.getLogger("org.apache.kafka.clients.producer.ProducerConfig").setThreshold("WARN");
			com.raldemex.util.Logger.getLogger("org.apache.kafka.clients.consumer.ConsumerConfig").setThreshold("WARN");
			com.raldemex.util.Logger.getLogger("org.apache.kafka.clients.NetworkClient").setThreshold("WARN");
			logger.warn("The log4jConfigFile option no longer works and will be removed in a future release. Please delete log4jConfigFile from the yaml file, or else remove the bundle and re-add it to get an up to date configuration.");
		}

		// Throw error if not map contains a stray options, that are not consumed, to ensure correct transport behaviour
		mapExtractor.checkNoItemsRemaining();

		final StatusReporter reporter = params.getStatusReporter();

		// The KPIs item lists the keys of the two counters, comma-joined; transports increment
		// these counters through getConsumedStatus and getProducedStatus.
		this.statusItem     = reporter.createStatusItem(managerName + ".status"                 , "STARTING");
		this.consumedStatus = reporter.createStatusItem(managerName + ".messagesTowardsHost"    , 0L);
		this.producedStatus = reporter.createStatusItem(managerName + ".messagesTowardsTransport", 0L);
		reporter.createStatusItem(managerName + ".KPIs",
			String.join(",", Arrays.asList( this.consumedStatus.getKey(), this.producedStatus.getKey() ) ) );
	}

	@Override
	public void start()
	{
		// Logs only the consumer side's bootstrap servers, which may differ from the producer's if
		// both were set separately.
		logger.info( "Initialising Kafka with bootstrap.servers:{}", consumerParams.get(BOOTSTRAP_SERVERS_KEY) );
		// From here on, host channel events for names starting with channelPrefix arrive at
		// onChannelCreated and onChannelDestroyed.
		host.addChannelLifecycleListener(this, channelPrefix);
		// TODO: Connection to kafka is actually performed when intializing consumer /
		// producer. Therefore, causing the status to be set online before connection to kafka
		//  has been established.
		statusItem.setStatus("ONLINE");
	}

	@Override
	public void onChannelCreated(String channel, Direction direction) {
		try {
			Chain chain = null;
			synchronized( lock ) {
				// For example "kafka:orders" towards the host becomes "FromKafka[orders]", so the
				// same topic can have one chain per direction.
				String prefixedChannel = prefixDirectionToChannel(channel, direction );
				// A null map means shutdown has run; an existing entry means this channel and
				// direction already has a chain.
				if( null == exisitingChains || null != exisitingChains.get(prefixedChannel) ) {
					// deregistration may still be in progress
					return; // chain and transport already running
				}
				// Towards the host, the chain gets a host channel and no subscribe list; towards
				// the transport, the reverse. createTransport relies on this to pick consumer or
				// producer.
				chain = host.createChain(prefixedChannel, getChainDefinition(), getSubstitutions(), getHostChannel(channel, direction), getChannels(channel, direction) );
				exisitingChains.put(prefixedChannel, chain);
			}
			// Started outside the lock so a slow start does not hold up other channel callbacks;
			// failures are only logged.
			chain.start();
		} catch( Exception e ) {
			logger.error("Failed to create: channel=\"{}\", direction=\"{}\", with exception: ", channel, direction, e );
		}
	}

	@Override
	public AbstractTransport createTransport(Logger logger, ManagedTransportConstructorParameters params) throws Exception {
		// An empty subscribe list means a towards-host chain, which needs a consumer.
		final boolean subscribe_request = params.getSubscribeChannels().isEmpty();
		return subscribe_request ?
				new ConsumerTransport(logger, params, this) :
				new ProducerTransport(logger, params, this);
	}

	@Override
	public void onChannelDestroyed(String channel, Direction direction)
	{
		Chain chain = null;
		// The chain is removed under the lock but destroyed after it is released.
		synchronized( lock ) {
			if ( exisitingChains != null ) {
				String prefixedChannel = prefixDirectionToChannel( channel, direction );
				chain = exisitingChains.get(prefixedChannel);
				exisitingChains.remove(prefixedChannel);
			}
		}
		destroyChain( chain );
	}

	@Override
	public void shutdown()
	{
		synchronized( lock ) {

			// Each chain is destroyed while the lock is held, so no create callback can add a
			// chain until the map is nulled.
			for( Chain chain : exisitingChains.values() ) {
				destroyChain( chain );
			}
			exisitingChains = null;
		}
		logger.debug("Shutdown of ChainManager {} complete", managerName);
	}

	/**
	 * @param params the transports configuration.
	 * @return the topic name to listen/publish to.
	 */
	public String getTopic( ManagedTransportConstructorParameters params ) {
		// A consumer's topic comes from its default host channel, a producer's from its first
		// subscribe channel; both carry the prefix, which is stripped below.
		final String topic = params.getSubscribeChannels().isEmpty() ?
			params.getDefaultChannelTowardsHost() : params.getSubscribeChannels().get(0);
		return topic.substring( channelPrefix.length() );
	}

	StatusReporter.StatusItem getConsumedStatus() {
		return consumedStatus;
	}

	StatusReporter.StatusItem getProducedStatus() {
		return producedStatus;
	}

	private
	String prefixDirectionToChannel( String channel, Direction direction ) {
		return (direction == Direction.TOWARDS_HOST ? "FromKafka" : "ToKafka") + "[" + channel.substring(channelPrefix.length()) + "]";
	}

	private final
	List<String> getChannels( String channel, Direction direction ) {
		// Only towards-transport chains subscribe to the channel.
		return direction == Direction.TOWARDS_TRANSPORT ? Collections.singletonList(channel) : null;
	}

	private final
	String getHostChannel( String channel, Direction direction ) {
		return direction == Direction.TOWARDS_HOST ? channel : null;
	}

	private final
	Map<String,String> getSubstitutions() {
		return null; // none
	}

	/**
	 * Obtain consumer parameters.
	 * @return map.
	 */
	public Map<Object,Object> getConsumerParams(){
		// Returns the live map, which already holds any copied bootstrap.servers; transports copy
		// its entries over their default Properties.
		return consumerParams;
	}

	/**
	 * Obtain producer configuration parameters.
	 * @return map.
	 */
	public Map<Object,Object> getProducerParams(){
		return producerParams;
	}

	/**
	 * Errors are logged with the chain id rather than thrown, so shutdown goes on to destroy the
	 * remaining chains.
	 */
	private void destroyChain( Chain chain ) {
		if( null != chain ) {
			try {
				chain.destroy();
			} catch( Exception e ) {
				logger.error( "Error during chain-destroy {}: {}",
					chain.getTransport().chainId, e);
			}
		}
	}
}
