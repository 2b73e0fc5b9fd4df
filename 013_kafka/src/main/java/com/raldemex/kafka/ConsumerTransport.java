package com.raldemex.kafka;

import com.raldemex.util.ExceptionUtil;
import com.zallador.connectivity.AbstractTransport;
import com.zallador.connectivity.Message;
import com.zallador.connectivity.StatusReporter;
import com.zallador.connectivity.chainmanagers.ManagedTransportConstructorParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;

/** The transport for consuming Kafka records.*/
public class ConsumerTransport extends AbstractTransport
{
	/** Configuration parameters key. */
	static final String PARAMS_KEY = "consumerConfig";

	/** The time to wait, in milliseconds, when shutting down the transport. */
	private static final int DEFAULT_SHUTDOWN_WAIT = 5000;

	/** The time to wait, in seconds, when closing the consumer.*/
	private static final long DEFAULT_CLOSE_WAIT = 30;

	/** Kafka default deserializer. */
	private static final String KAFKA_DEFAULT_DESERIALIZER = "org.apache.kafka.common.serialization.StringDeserializer";

	/** The thread handling polling the Kafka broker for records. */
	private final ConsumerLoop  consumerLoop;
	private final StatusReporter.StatusItem    managerConsumedStatus;
	private final StatusReporter.StatusItem    consumedStatus;
	private final StatusReporter.StatusItem    statusItem;

	/**
	 * Creates a {@code ConsumerTransport} instance.
	 * @param logger The logger for this plugin.
	 * @param transportParams The paramaters for the transport.
	 * @param chainManager The parent chain manager.
	 * @throws Exception
	 */
	public ConsumerTransport(Logger logger, ManagedTransportConstructorParameters transportParams, ChainManager chainManager) throws Exception {
		super(logger, transportParams);

		// Settings are read only from the manager configuration, so any transport-level setting is
		// rejected.
		if( !transportParams.getConfig().isEmpty() ) {
			throw new IllegalArgumentException( "All configuration should go under the managerConfig, not the transport" );
		}

		final String topic = chainManager.getTopic(transportParams);
		final Properties kafkaProperties = defaultProperties();
		// Manager settings are applied after the defaults, so they override them, including the
		// random group.id.
		for( Map.Entry<Object,Object> entry : chainManager.getConsumerParams().entrySet() ) {
			kafkaProperties.put(entry.getKey(), entry.getValue());
		}

		// The KafkaConsumer is created and subscribed here in the constructor, but polling starts
		// only in hostReady.
		consumerLoop = new ConsumerLoop(topic, kafkaProperties);

		final String statusPrefix = "FromKafka." + chainManager.managerName + "." + topic;
		this.statusItem     = getStatusReporter().createStatusItem( statusPrefix + ".status"             , "STARTING");
		this.consumedStatus = getStatusReporter().createStatusItem( statusPrefix + ".messagesTowardsHost", 0L );
		getStatusReporter().createStatusItem( statusPrefix + ".KPIs", String.join(",", Arrays.asList( consumedStatus.getKey() ) ) );
		this.managerConsumedStatus = chainManager.getConsumedStatus();
	}

	@Override
	public void start() throws Exception {
		statusItem.setStatus("ONLINE");
	}

	@Override
	public void hostReady() throws Exception {
		// Polling starts before super.hostReady(), so records may be sent as soon as the host is
		// ready.
		consumerLoop.start();
		super.hostReady();
		logger.info( "Ready to receive" );
	}

	@Override
	public void sendBatchTowardsTransport(List<Message> messages) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void shutdown() throws Exception {
		consumerLoop.shutdown();
		try {
			// The wait is capped at 5 s; the consumer close inside run() may take up to 30 s more
			// after this returns.
			consumerLoop.join( DEFAULT_SHUTDOWN_WAIT );
		} catch ( InterruptedException e ) {
			logger.warn("Exception occured during shutdown: ", e );
			ExceptionUtil.propagateException(e);
		}
	}

	/**
	 * The method to publish received records to the parent host.
	 *
	 * @param records A group of consumed records from the Kafka broker.
	 */
	public void send(ConsumerRecords<Object,Object> records) {
		final ArrayList<Message> batch = new ArrayList<Message>();
		try {
			final Iterator<ConsumerRecord<Object,Object>> iterator = records.iterator();
			for(ConsumerRecord<Object,Object> record; iterator.hasNext();)	{
				record = iterator.next();
				// Every record in the poll result becomes one message of a single batch sent to
				// the host.
				batch.add(processRecord(record.key(), record.value(), new HashMap<>()));
				logger.trace("Consumed record: {}", record.value() ); // Log the user content, not Message.toString() which includes metadata
			}
			hostSide.sendBatchTowardsHost(batch);
			logger.debug(  "Batch of size {} sent to host", batch.size() );
		} catch (Exception e) {
			logger.error( "Exception occured while send consumer records: ", e );
			statusItem.setStatus("FAILED");
			// If the send fails, propagateException ends the poll loop, and the finally block in
			// run() closes the consumer.
			ExceptionUtil.propagateException(e);
		}
		// Counters only advance after a successful send.
		consumedStatus.increment( batch.size() );
		managerConsumedStatus.increment( batch.size() );
		statusItem.setStatus("ONLINE");
	}

	private
	Message processRecord(Object key, Object value, Map<String, Object> headers) {
		// Don't add the 'kafka' metadata unless there is a key
		if( null != key ) {
			headers.put( ChainManager.METADATA_KAFKA_KEY,
				Collections.singletonMap( ChainManager.METADATA_RECORD_KEY, key) );
		}
		return new Message(value, headers);
	}

	/**
	 * The default configuration parameters to use for the {@code Consumer} instance.
	 *
	 * @return a set of default configuration parameters.
	 */
	private static
	Properties defaultProperties() {
		UUID uuid = UUID.randomUUID();
		String randomUUIDString = "raldemex-" + uuid.toString();

		Properties props = new Properties();
		// A fresh random group id per transport means each consumer reads every partition
		// independently unless consumerConfig sets a group.id.
		props.put("group.id"				, randomUUIDString);
		props.put("session.timeout.ms"		, "30000");
		props.put("key.deserializer"		, KAFKA_DEFAULT_DESERIALIZER );
		props.put("value.deserializer"		, KAFKA_DEFAULT_DESERIALIZER );
		return props;
	}

	/**
	 * The thread running the poll loop.
	 */
	class ConsumerLoop extends Thread {
		private final Consumer<Object, Object>	consumer;
		private final AtomicBoolean				stopped		= new AtomicBoolean(false);
		private final long						pollingTimeout;

		ConsumerLoop(String topic, Properties kafkaProperties) {
			super("Raldemex.KafkaConsumerThread");
			// With this timeout, poll only returns when records arrive or wakeup() is called.
			this.pollingTimeout = Long.MAX_VALUE;
			this.consumer       = createConsumer(topic, kafkaProperties);
		}

		@Override
		public void run() {
			logger.debug("Consumer running");
			try{
				// The loop exits only by exception; WakeupException from shutdown is the normal
				// way out.
				while (true) { ConsumerTransport.this.send(consumer.poll(pollingTimeout)); }
			} catch (WakeupException e) {
				if ( !stopped.get() ) {
					logger.warn("Consumer caught WakeupException to stop polling");
				}
			} finally {
				// The consumer is always unsubscribed and closed on this thread, because
				// KafkaConsumer must not be used from more than one thread.
				consumer.unsubscribe();
				consumer.close( DEFAULT_CLOSE_WAIT, TimeUnit.SECONDS );
			}
		}

		/**
		 * Set the flag to stop the polling loop. This will trigger unsubscribing and closing of the {@code Consumer}.
		 */
		void shutdown() {
			stopped.set(true);
			// wakeup() is the one consumer call allowed from another thread; it makes a blocked
			// poll throw WakeupException.
			consumer.wakeup();
		}

		/**
		 * Create the {@code Consumer} to consume from Kafka.
		 *
		 * @param topic The Kafka topic to subscribe to.
		 * @param kafkaProperties The configuration parameters to use for the {@code Consumer}.
		 * @return The {@code Consumer}, null if problem creating it.
		 */
		private
		Consumer<Object, Object> createConsumer(String topic, Properties kafkaProperties) {
			Consumer<Object, Object> consumer = null;

			ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
			try {
				// Create the consumer without a context class loader, restored afterwards
				Thread.currentThread().setContextClassLoader(null);

				consumer = new KafkaConsumer<Object, Object>( kafkaProperties );
				consumer.subscribe( Collections.singletonList(topic) );
			} catch ( Exception e ) {
				ExceptionUtil.propagateException(e);
			} finally {
				Thread.currentThread().setContextClassLoader(currentClassLoader);
			}
			return consumer;
		}
	}
}
