package com.zallador.connectivity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import stubs.engine.ConnectivityHost;
import stubs.engine.ConnectivityHost.Delivery;

/**
 * The plug-in API as a library: an AbstractSimpleCodec and an AbstractSimpleTransport in a chain
 * the host builds.
 */
public class PluginApiTest {

	/** Upper-cases towards the transport (failing on "bad"), lower-cases towards the host. */
	public static class UpperCodec extends AbstractSimpleCodec {
		public UpperCodec(Logger logger, PluginConstructorParameters.CodecConstructorParameters params) throws Exception {
			super(logger, params);
		}

		@Override
		public Message transformMessageTowardsTransport(Message m) throws Exception {
			// Failing on "bad" shows that a codec error drops that message alone.
			if ("bad".equals(m.getPayload())) throw new IllegalArgumentException("cannot transform bad");
			// The payload is an Object, hence toString(); the message returned by setPayload is
			// passed on.
			return m.setPayload(m.getPayload().toString().toUpperCase());
		}

		@Override
		public Message transformMessageTowardsHost(Message m) {
			// Replies come back through here, so "A!" reaches the host as "a!".
			return m.setPayload(m.getPayload().toString().toLowerCase());
		}
	}

	/**
	 * Static because the host builds the transport from its class name and the test cannot hold
	 * the instance; synchronized so it can be filled from a thread other than the test's.
	 */
	static final List<Object> delivered = Collections.synchronizedList(new ArrayList<Object>());

	/** Records what it delivers (failing on "FAIL") and answers each towards the host with "!" appended. */
	public static class EchoTransport extends AbstractSimpleTransport {
		public EchoTransport(Logger logger, PluginConstructorParameters.TransportConstructorParameters params) throws Exception {
			super(logger, params);
		}

		@Override
		public void deliverMessageTowardsTransport(Message m) throws Exception {
			if ("FAIL".equals(m.getPayload())) throw new IllegalStateException("cannot deliver FAIL");
			delivered.add(m.getPayload());
			// The reply travels back through the codec before reaching the host.
			hostSide.sendBatchTowardsHost(Collections.singletonList(new Message(m.getPayload() + "!")));
		}
	}

	@Test
	public void simpleCodecAndTransportTransformDeliverAndDropFailures() throws Throwable {
		Map<String, Object> plugins = new HashMap<String, Object>();
		// Plug-ins are given by class name only, with no classpath entry.
		plugins.put("upper", Collections.singletonMap("class", UpperCodec.class.getName()));
		plugins.put("echo", Collections.singletonMap("class", EchoTransport.class.getName()));
		Map<String, Object> chain = new HashMap<String, Object>();
		// Listed from the host side: messages pass "upper" before reaching "echo".
		chain.put("plugins", "upper,echo");
		chain.put("subscribeChannels", "api");
		chain.put("defaultChannel", "replies");
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("connectivityPlugins", plugins);
		config.put("startChains", Collections.singletonMap("apiChain", chain));
		// The list is static, so entries from an earlier run are cleared.
		delivered.clear();
		ConnectivityHost.setOutput(null);
		ConnectivityHost.start(config);
		try {
			// "bad" fails in the codec, "FAIL" in the transport, a null payload passes the codec and is not delivered
			ConnectivityHost.send("api", Arrays.asList(new Message("a"), new Message("bad"), new Message(null), new Message("fail"), new Message("b")));
			assertEquals(Arrays.asList("A", "B"), delivered);
			// Asks for 3 but expects 2, so the wait runs to its timeout and shows no further reply
			// arrived.
			List<Delivery> replies = ConnectivityHost.awaitTowardsHost(3, 1000);
			assertEquals(2, replies.size());
			assertEquals("a!", replies.get(0).message.getPayload());
			assertEquals("b!", replies.get(1).message.getPayload());
			// Replies from the transport carry the chain's defaultChannel, "replies".
			assertEquals("replies", replies.get(1).channel);
		} finally {
			ConnectivityHost.shutdown();
		}
	}
}
