package com.raldemex.kafka;

import com.raldemex.util.ExceptionUtil;
import com.zallador.connectivity.AbstractTransport;
import com.zallador.connectivity.Message;
import com.zallador.connectivity.StatusReporter;
import com.zallador.connectivity.chainmanagers.ManagedTransportConstructorParameters;
import com.zallador.connectivity.util.MapExtractor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;

/** The transport for sending messages to Kafka.*/
public class ProducerTransport extends AbstractTransport
{
	/** Configuration parameters key. */
	public static final String PARAMS_KEY = "producerConfig";

	/** The time to wait, in milliseconds, when closing the {@code Producer}. */
	private static final int DEFAULT_SHUTDOWN_WAIT = 5000;

	/** Kafka default serializer. */
	public static final String KAFKA_DEFAULT_SERIALIZER = "org.apache.kafka.common.serialization.StringSerializer";

	/** Kafka default acknowledgement configuration. */
	private static final String DEFAULT_ACK_CONFIG = "all";

	private final String topic;
	private final Properties kafkaProperties;

	private final StatusReporter.StatusItem managerProducedStatus;
	private final StatusReporter.StatusItem producedStatus;
	private final StatusReporter.StatusItem statusItem;

	/** The {@code Producer} which publishes records to Kafka. */
	private Producer<Object, Object> producer;

	/** Indicate not to log anymore errors in the log files.*/
	private volatile boolean suppressErrorsInLog = false;

	/** Set when shutting down; send and flush errors are then not logged. */
	private final AtomicBoolean shutdown = new AtomicBoolean(false);

	/**
	 * Creates a {@code ProducerTransport} instance.
	 * @param logger The logger for this plugin.
	 * @param transportParams The parameters for the transport.
	 * @param chainManager The parent chain manager.
	 * @throws IllegalArgumentException if non-empty transport config detected.
	 * @throws Exception if properties supplied to manager are invalid.
	 */
	public ProducerTransport(Logger logger, ManagedTransportConstructorParameters transportParams, ChainManager chainManager) throws IllegalArgumentException, Exception {
		super(logger, transportParams);

		// Settings are read only from the manager configuration, so any transport-level setting is
		// rejected.
		if( !transportParams.getConfig().isEmpty() ) {
			throw new IllegalArgumentException( "All configuration should go under the managerConfig, not the transport" );
		}

		this.topic           = chainManager.getTopic(transportParams);

		this.kafkaProperties = defaultProperties();
		// Manager settings override the defaults, including the serializers and acks.
		for( Map.Entry<Object,Object> entry : chainManager.getProducerParams().entrySet() ) {
			kafkaProperties.put( entry.getKey(), entry.getValue() );
		}

		final String statusPrefix = "ToKafka." + chainManager.managerName + "." + topic;
		this.statusItem = getStatusReporter().createStatusItem( statusPrefix + ".status"                 , "STARTING"  );
		this.producedStatus = getStatusReporter().createStatusItem( statusPrefix + ".messagesTowardsTransport", 0L );
		getStatusReporter().createStatusItem( statusPrefix + ".KPIs", String.join(",", Arrays.asList( producedStatus.getKey() ) ) );
		this.managerProducedStatus = chainManager.getProducedStatus();
	}

	@Override
	public void start() throws Exception {
		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Create the producer without a context class loader, restored afterwards
			Thread.currentThread().setContextClassLoader(null);
			// Note: Only single producer at the moment
			this.producer = new KafkaProducer<Object, Object>( kafkaProperties );
		} catch ( Exception e ) {
			ExceptionUtil.propagateException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(currentClassLoader);
		}
		// ONLINE is set only after the producer has been created, because a failure above
		// propagates first.
		statusItem.setStatus("ONLINE");
	}

	@Override
	public void sendBatchTowardsTransport(List<Message> messages) {
		// create a set of records to batch send to the broker, and add callback list
		for(Message message : messages) {
			if (logger.isTraceEnabled())
				logger.trace("Message {} delivering to topic {}", message.toString(), topic );
			Object key = null;
			MapExtractor mapExtractor = new MapExtractor(message.getMetadataMap(), "metadata");
			// The record key comes from metadata "kafka" → "key"; without it the record is sent
			// with a null key.
			if (mapExtractor.getUnderlyingMap().containsKey(ChainManager.METADATA_KAFKA_KEY))
			{
				MapExtractor kafkaMapExtractor = mapExtractor.getMap(ChainManager.METADATA_KAFKA_KEY, true);
				key = kafkaMapExtractor.get(ChainManager.METADATA_RECORD_KEY, Object.class, null);
			}

			// Filter out during parallel to shutdown
			if ( !shutdown.get() ) {
				try {
					// send is asynchronous; delivery results arrive in onProducerCompletion.
					producer.send( new ProducerRecord<Object, Object>( topic, key, message.getPayload() ), this::onProducerCompletion );
				} catch (Exception exception) {
					if ( !shutdown.get() ) {
						logger.error(
							"Failed to deliver record to kafka: " +
							ExceptionUtil.getMessageFromException(exception).replaceAll("\n", "\n\t---> ") +
							": " + message.toString().replaceAll("\n", "\n\t---> ") );
					}
				}
			}
		}

		// Flush records to Kafka
		if ( !shutdown.get() ) try {
			// flush blocks until every record of this batch has been completed, so each batch is
			// delivered before the call returns.
			producer.flush(); // flush all messages
		} catch (Exception exception) {
			if ( !shutdown.get() ) {
				logger.error( "Failed to flush records to kafka: " +
					ExceptionUtil.getMessageFromException(exception) + ": ", exception );
			}
		}
	}

	@Override
	public void shutdown() throws Exception {

		// The flag is set before close so concurrent sends and flushes stop logging errors from
		// the closing producer.
		shutdown.set(true);
		if ( producer != null ) {
			producer.close( DEFAULT_SHUTDOWN_WAIT, TimeUnit.MILLISECONDS );
		}
	}

	/**
	 * Callback for events caused by producer sending records.
	 *
	 * @param metadata contains basic metadata for the record that has just been sent to Kafka.
	 * @param exception any exception that has occurred.
	 */
	public
	void onProducerCompletion(RecordMetadata metadata, Exception exception) {

		if( exception == null ) {
		    if ( logger.isTraceEnabled() )
				logger.trace("Record with metadata {} successfully delivered.", metadata.toString());
			// Any successful delivery re-enables error logging, so the next failure after a
			// recovery is logged again.
			suppressErrorsInLog = false;
			statusItem.setStatus("ONLINE");
			managerProducedStatus.increment();
			producedStatus.increment();
		} else {
			statusItem.setStatus("FAILED");
			// In order to avoid repetition on the log only log the thrown error
			// once until successful delivery resumes.
			if( !suppressErrorsInLog ) {
				logger.error( "Record delivery failed with exception: " +
					ExceptionUtil.getMessageFromException(exception) + ": ", exception);
				// Further failures only set the status to FAILED until a record succeeds.
				suppressErrorsInLog = true;
			}
		}
	}

	/**
	 * The default configuration parameters to use for the {@code Producer} instance.
	 * @return a set of default configuration parameters.
	 */
	private static
	Properties defaultProperties() {
		Properties props = new Properties();
		// linger.ms 0 sends without waiting for a batch to fill; acks "all" waits until all
		// in-sync replicas have acknowledged the record.
		props.put("linger.ms"           , 0);
		props.put("key.serializer"      , KAFKA_DEFAULT_SERIALIZER );
		props.put("value.serializer"    , KAFKA_DEFAULT_SERIALIZER );
		props.put("acks"                , DEFAULT_ACK_CONFIG);
		return props;
	}
}
