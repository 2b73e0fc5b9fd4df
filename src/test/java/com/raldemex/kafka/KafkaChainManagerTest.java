/*
 * Tests the Kafka ChainManager as loaded by ConnectivityHost. The first test starts embedded
 * ZooKeeper and Kafka on ports the OS picks, then starts the host with one dynamic chain
 * (UpperCodec, then the Kafka transport) and its manager. It sends on kafka:t and checks that the
 * messages return from the topic upper-cased, with key metadata, chain ids, counters and status
 * items. It then destroys the host-bound channel and checks that the consumer thread stops. The
 * second test checks that bad manager configuration is refused. ConnectivityHost holds static
 * state, so each test shuts it down in finally.
 */
package com.raldemex.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zallador.connectivity.AbstractSimpleCodec;
import com.zallador.connectivity.Direction;
import com.zallador.connectivity.Message;
import com.zallador.connectivity.PluginConstructorParameters;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.utils.Time;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;

import stubs.engine.ConnectivityHost;
import stubs.engine.ConnectivityHost.Delivery;

/**
 * The Kafka chain manager loaded by the host, against an embedded broker.
 */
public class KafkaChainManagerTest {

	/** Upper-cases payloads towards Kafka; passes them unchanged towards the host. */
	public static class UpperCodec extends AbstractSimpleCodec {
		public UpperCodec(Logger logger, PluginConstructorParameters.CodecConstructorParameters params) throws Exception {
			super(logger, params);
		}

		@Override
		public Message transformMessageTowardsTransport(Message m) {
			// The payload is converted with toString before upper-casing, so "hello" reaches Kafka
			// as "HELLO".
			return m.setPayload(m.getPayload().toString().toUpperCase());
		}

		@Override
		public Message transformMessageTowardsHost(Message m) {
			// The message passes through unchanged, so what the host receives is exactly what was
			// stored in the topic.
			return m;
		}
	}

	/**
	 * Takes alternating keys and values, for example map("a", 1, "b", 2). An odd count throws
	 * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
	 */
	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Plug-ins, one dynamic chain (upper codec, then the Kafka transport) and a manager with that config. */
	private static Map<String, Object> config(Map<String, Object> managerConfig, Map<String, Object> transportConfig) {
		// The kafkaTransport plug-in is the ChainManager itself. Because the chain lists upper
		// before kafkaTransport, messages heading to Kafka pass through UpperCodec first.
		return map("connectivityPlugins", map("kafkaTransport", map("class", ChainManager.class.getName()), "upper", map("class", UpperCodec.class.getName())),
				"dynamicChains", map("kafkaChain", map("plugins", "upper,kafkaTransport", "kafkaTransport", transportConfig)),
				"dynamicChainManagers", map("kafkaManager", map("transport", "kafkaTransport", "managerConfig", managerConfig)));
	}

	private static Map<String, String> awaitStatus(String key, String value) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about 5 s, until the key holds the value. It returns the
		// latest status either way and leaves the check to the caller.
		for (int i = 0; i < 100 && !value.equals(ConnectivityHost.status().get(key)); i++) Thread.sleep(50);
		return ConnectivityHost.status();
	}

	private static boolean consumerThreadAlive() {
		// Matches only live threads with exactly this name, so a consumer that has ended no longer
		// counts.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive() && t.getName().equals("Raldemex.KafkaConsumerThread"));
	}

	@Test
	public void kafkaChannelsProduceToAndConsumeFromTheTopic(@TempDir Path dir) throws Throwable {
		File zkDir = dir.resolve("zk").toFile();
		// Uses a 500 ms tick, with the snapshot and log directories both set to zkDir.
		ZooKeeperServer zk = new ZooKeeperServer(zkDir, zkDir, 500);
		// Port 0 lets the OS choose the port, which getLocalPort reports. At most 10 connections
		// are accepted per client address.
		ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		KafkaServer broker = null;
		try {
			factory.startup(zk);
			Properties p = new Properties();
			p.put("zookeeper.connect", "127.0.0.1:" + factory.getLocalPort());
			p.put("broker.id", "0");
			// The broker listener also takes port 0, and boundPort reads the chosen port back for
			// bootstrap.
			p.put("listeners", "PLAINTEXT://127.0.0.1:0");
			p.put("log.dirs", dir.resolve("kafka").toString());
			p.put("num.partitions", "1");
			// With a single broker, the internal offsets and transaction topics must use
			// replication factor 1 or they cannot be created. A zero rebalance delay lets the
			// consumer group form at once.
			p.put("offsets.topic.replication.factor", "1");
			p.put("offsets.topic.num.partitions", "1");
			p.put("transaction.state.log.replication.factor", "1");
			p.put("group.initial.rebalance.delay.ms", "0");
			p.put("controlled.shutdown.enable", "false");
			broker = new KafkaServer(new KafkaConfig(p), Time.SYSTEM, scala.Option.empty(), false);
			broker.startup();
			String bootstrap = "127.0.0.1:" + broker.boundPort(ListenerName.normalised("PLAINTEXT"));

			ConnectivityHost.setOutput(null);
			// auto.offset.reset=earliest makes the consumer read records that were produced before
			// it joined the group. The transport config is empty.
			ConnectivityHost.start(config(map("bootstrap.servers", bootstrap, "consumerConfig", map("auto.offset.reset", "earliest")), map()));
			try {
				assertEquals("ONLINE", ConnectivityHost.status().get("kafkaManager.status"));
				// Creating the channel towards the host starts the consumer chain
				// kafkaManager-FromKafka[t].
				ConnectivityHost.channelCreated("kafka:t", Direction.TOWARDS_HOST);
				// the first send makes the channel used towards Kafka; a second create of it is ignored
				Message keyed = new Message("hello", map(ChainManager.METADATA_KAFKA_KEY, map(ChainManager.METADATA_RECORD_KEY, "k1")));
				assertEquals(1, ConnectivityHost.send("kafka:t", Arrays.asList(keyed, new Message("world"))));
				ConnectivityHost.channelCreated("kafka:t", Direction.TOWARDS_TRANSPORT);
				assertEquals(1, ConnectivityHost.send("kafka:t", Collections.singletonList(new Message("again"))));

				// Waits up to 20 s for three deliveries. With one partition they arrive in send
				// order: hello, world, again.
				List<Delivery> received = ConnectivityHost.awaitTowardsHost(3, 20000);
				assertEquals(3, received.size());
				assertEquals("HELLO", received.get(0).message.getPayload());
				// The chain id follows manager-FromKafka[topic], and topic t is the channel name
				// minus its kafka: prefix.
				assertEquals("kafkaManager-FromKafka[t]", received.get(0).chainId);
				assertEquals("kafka:t", received.get(0).channel);
				assertEquals("k1", ((Map<?, ?>) received.get(0).message.getMetadataMap().get(ChainManager.METADATA_KAFKA_KEY)).get(ChainManager.METADATA_RECORD_KEY));
				// A record produced without a key arrives with no kafka metadata at all.
				assertFalse(received.get(1).message.getMetadataMap().containsKey(ChainManager.METADATA_KAFKA_KEY));
				assertEquals("AGAIN", received.get(2).message.getPayload());

				// Counters may lag behind the deliveries, so the test waits for the towards-host
				// count to reach 3 before reading the status.
				Map<String, String> status = awaitStatus("kafkaManager.messagesTowardsHost", "3");
				assertEquals("3", status.get("kafkaManager.messagesTowardsHost"));
				assertEquals("3", status.get("kafkaManager.messagesTowardsTransport"));
				assertEquals("3", status.get("ToKafka.kafkaManager.t.messagesTowardsTransport"));
				assertEquals("ONLINE", status.get("FromKafka.kafkaManager.t.status"));
				// KPIs lists the manager's two counter keys, separated by a comma.
				assertEquals("kafkaManager.messagesTowardsHost,kafkaManager.messagesTowardsTransport", status.get("kafkaManager.KPIs"));

				// destroying the channel stops the consumer and clears its status items
				assertTrue(consumerThreadAlive());
				// Destroying the host-bound direction removes only the FromKafka chain and its
				// status items, while the ToKafka chain stays.
				ConnectivityHost.channelDestroyed("kafka:t", Direction.TOWARDS_HOST);
				assertFalse(ConnectivityHost.hasChain("kafkaManager-FromKafka[t]"));
				assertTrue(ConnectivityHost.hasChain("kafkaManager-ToKafka[t]"));
				assertFalse(ConnectivityHost.status().containsKey("FromKafka.kafkaManager.t.status"));
				// The consumer thread ends asynchronously, so it gets up to about 5 s to exit.
				for (int i = 0; i < 100 && consumerThreadAlive(); i++) Thread.sleep(50);
				assertFalse(consumerThreadAlive());
			} finally {
				ConnectivityHost.shutdown();
			}
			// Host shutdown also removes the ToKafka chain that was still present.
			assertFalse(ConnectivityHost.hasChain("kafkaManager-ToKafka[t]"));
		} finally {
			// Shutdown runs in the reverse of startup order. The broker is stopped and awaited
			// before the ZooKeeper factory and server are shut down.
			if (broker != null) {
				broker.shutdown();
				broker.awaitShutdown();
			}
			factory.shutdown();
			zk.shutdown();
		}
	}

	@Test
	public void badConfigurationIsRejected() throws Throwable {
		ConnectivityHost.setOutput(null);
		try {
			IllegalArgumentException unknown = assertThrows(IllegalArgumentException.class,
					() -> ConnectivityHost.start(config(map("bootstrap.servers", "127.0.0.1:19701", "bogus", "1"), map())));
			// The unknown manager key bogus is refused, and the message names it.
			assertTrue(unknown.getMessage().contains("bogus"), unknown.getMessage());
			// An empty bootstrap.servers and a log4jConfigFile path are each refused at start.
			assertThrows(IllegalArgumentException.class, () -> ConnectivityHost.start(config(map("bootstrap.servers", ""), map())));
			assertThrows(IllegalArgumentException.class, () -> ConnectivityHost.start(config(map("log4jConfigFile", "/elsewhere/log4j.properties"), map())));

			// a transport with its own configuration is refused: no chain; other prefixes reach no manager
			ConnectivityHost.start(config(map("bootstrap.servers", "127.0.0.1:19701", "channelPrefix", "k:"), map("acks", "1")));
			ConnectivityHost.channelCreated("k:t", Direction.TOWARDS_TRANSPORT);
			assertFalse(ConnectivityHost.hasChain("kafkaManager-ToKafka[t]"));
			// Channels with the old kafka: prefix now reach no manager, so send returns 0.
			assertEquals(0, ConnectivityHost.send("kafka:t", Collections.singletonList(new Message("x"))));
		} finally {
			ConnectivityHost.shutdown();
		}
	}
}
