package stubs.engine;

/*
 * Stand-in for the event-correlation engine's connectivity host (the engine is an outside
 * product): it loads connectivity plug-ins through the project's ConnectivityLoader, builds,
 * wires, starts and stops chains of codecs and transports, runs chain managers, and answers the
 * native methods of the project's host bridge (BaseCppShim, ChainManagerHostImpl, PluginHostImpl,
 * StatusReporterImpl), which stubs/native/engine.c forwards to the static methods of this class.
 * Messages sent to a channel go to the chains subscribed to it; what reaches the host end of a
 * chain (through HostSideCppShim and its byte form) is decoded, queued and printed. A chain whose
 * last plug-in is a codec ends in a TransportSideCppShim: that is a native transport, whose
 * messages are decoded, queued and printed the same way.
 *
 * Usage: java stubs.engine.ConnectivityHost <config.properties> [command ...]
 * The configuration is a properties file whose keys are paths of nested maps, separated by '/':
 *   connectivityPlugins/<plugin>/class=<class>  (and /classpath, /directory as ConnectivityLoader reads them)
 *   startChains/<chain>/plugins=<plugin>,<plugin>,...   host end first; its own chain, started at once
 *   startChains/<chain>/defaultChannel=<channel>, startChains/<chain>/subscribeChannels=<channel>,...
 *   startChains/<chain>/<plugin>/<key>=<value>           configuration of a plug-in of that chain
 *   dynamicChainManagers/<manager>/transport=<transport plug-in>
 *   dynamicChainManagers/<manager>/managerConfig/<key>=<value>  (one more '/' level for a map value)
 *   dynamicChains/<chain>/plugins=<plugin>,...,<transport plug-in>  (and /<plugin>/<key>=<value>)
 * Commands, in order: "subscribe:<channel>" (the host receives from the channel), "send:<channel>=<text>"
 * (a message with that payload), "fromTransport:<chain>=<text>" (from the native transport end of a
 * chain towards the host), "wait:<n>" (until n messages in all reached the host, at most 30 s),
 * "sleep:<ms>", "status" (prints the status items). Then everything is shut down.
 */

import com.raldemex.transport.rpc.InputStream;
import com.raldemex.transport.rpc.ValueType;
import com.zallador.connectivity.AbstractCodec;
import com.zallador.connectivity.AbstractTransport;
import com.zallador.connectivity.ConnectivityPlugin;
import com.zallador.connectivity.Direction;
import com.zallador.connectivity.HostSide;
import com.zallador.connectivity.Message;
import com.zallador.connectivity.TransportSide;
import com.zallador.connectivity.chainmanagers.AbstractChainManager;
import com.zallador.connectivity.chainmanagers.ChannelLifecycleListener;
import com.zallador.connectivity.impl.raldemex.BaseCppShim;
import com.zallador.connectivity.impl.raldemex.ConnectivityLoader;
import com.zallador.connectivity.impl.raldemex.HostSideCppShim;
import com.zallador.connectivity.impl.raldemex.TransportSideCppShim;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class ConnectivityHost {

	/** System property naming the engine library; default target/native/(lib)engine.(so|dll|dylib). */
	public static final String LIBRARY_PROPERTY = "raldemex.engine.native";

	/** A message that reached the host (or the native transport end of a chain). */
	public static final class Delivery {
		public final String chainId;
		public final String channel;
		public final Message message;

		Delivery(String chainId, String channel, Message message) {
			this.chainId = chainId;
			this.channel = channel;
			this.message = message;
		}

		@Override
		public String toString() {
			return chainId + " [" + channel + "] " + message;
		}
	}

	/** A chain the host built: its plug-ins, host end first, and the shims at its native ends. */
	private static final class ChainRecord {
		final String id;
		final long ptr;
		final String defaultChannel;
		final List<String> subscribeChannels;
		final List<ConnectivityPlugin> plugins = new ArrayList<ConnectivityPlugin>();
		final Set<Direction> reliability = Collections.synchronizedSet(new HashSet<Direction>());
		HostSideCppShim hostShim;
		TransportSideCppShim transportShim;
		boolean started;
		boolean destroyed;

		ChainRecord(String id, long ptr, String defaultChannel, List<String> subscribeChannels) {
			this.id = id;
			this.ptr = ptr;
			this.defaultChannel = defaultChannel;
			this.subscribeChannels = subscribeChannels == null ? Collections.<String>emptyList() : new ArrayList<String>(subscribeChannels);
		}
	}

	/** Guards the maps and the started flags; never held while plug-in code runs. */
	private static final Object lock = new Object();
	private static final AtomicLong nextPtr = new AtomicLong();
	private static final AtomicLong nextHandle = new AtomicLong();
	private static final Map<Long, ChainRecord> chainsByPtr = new LinkedHashMap<Long, ChainRecord>();
	private static final Map<Object, ChainRecord> chainsByElement = new IdentityHashMap<Object, ChainRecord>();
	private static final Map<String, AbstractChainManager> managers = new LinkedHashMap<String, AbstractChainManager>();
	private static final Map<String, String> managerTransports = new HashMap<String, String>();
	private static final List<Map.Entry<String, ChannelLifecycleListener>> listeners = new ArrayList<Map.Entry<String, ChannelLifecycleListener>>();
	private static final Set<String> sendChannels = new HashSet<String>();
	private static final Map<Long, String> statusKeys = new HashMap<Long, String>();
	private static final Map<String, String> status = new TreeMap<String, String>();
	private static final BlockingQueue<Delivery> towardsHost = new LinkedBlockingQueue<Delivery>();
	private static final BlockingQueue<Delivery> towardsTransport = new LinkedBlockingQueue<Delivery>();
	private static volatile boolean shuttingDown;
	private static volatile PrintStream out = System.out;
	private static boolean loaded;

	private ConnectivityHost() {
	}

	/** Loads the engine library (once), as the engine has it before any plug-in runs. */
	public static synchronized void load() {
		if (!loaded) {
			String path = System.getProperty(LIBRARY_PROPERTY);
			File library = (path != null) ? new File(path) : new File("target/native", System.mapLibraryName("engine"));
			System.load(library.getAbsolutePath());
			loaded = true;
		}
	}

	/** Where the host prints what arrives (default System.out); null prints nothing. */
	public static void setOutput(PrintStream output) {
		out = output;
	}

	private static void print(String line) {
		PrintStream o = out;
		if (o != null) o.println(line);
	}

	// ---- configuration -------------------------------------------------------------------------

	/**
	 * Loads the library and the plug-ins of the configuration's "connectivityPlugins" section,
	 * builds and starts its "startChains", creates and starts its "dynamicChainManagers" (each
	 * given the "dynamicChains" that end with its transport). Layout as in the class comment,
	 * with plugins and subscribeChannels given as lists or comma-separated text.
	 */
	@SuppressWarnings("unchecked")
	public static void start(Map<String, Object> configuration) throws Throwable {
		load();
		ConnectivityLoader.init(configuration, ConnectivityHost.class.getClassLoader());
		Map<String, Object> startChains = (Map<String, Object>) configuration.getOrDefault("startChains", Collections.emptyMap());
		for (Map.Entry<String, Object> e : startChains.entrySet()) {
			Map<String, Object> chain = (Map<String, Object>) e.getValue();
			Object channel = chain.get("defaultChannel");
			createStartChain(e.getKey(), chainElements(chain), channel == null ? null : channel.toString(), names(chain.get("subscribeChannels")));
		}
		Map<String, Object> dynamicChains = (Map<String, Object>) configuration.getOrDefault("dynamicChains", Collections.emptyMap());
		Map<String, Object> chainManagers = (Map<String, Object>) configuration.getOrDefault("dynamicChainManagers", Collections.emptyMap());
		for (Map.Entry<String, Object> e : chainManagers.entrySet()) {
			Map<String, Object> manager = (Map<String, Object>) e.getValue();
			String transport = (String) manager.get("transport");
			Map<String, List<Map<String, Map<String, Object>>>> chainDefs = new LinkedHashMap<String, List<Map<String, Map<String, Object>>>>();
			for (Map.Entry<String, Object> c : dynamicChains.entrySet()) {
				List<Map<String, Map<String, Object>>> def = new ArrayList<Map<String, Map<String, Object>>>();
				for (Map.Entry<String, Map<String, Object>> p : chainElements((Map<String, Object>) c.getValue())) {
					def.add(Collections.singletonMap(p.getKey(), p.getValue()));
				}
				if (!def.isEmpty() && def.get(def.size() - 1).containsKey(transport)) chainDefs.put(c.getKey(), def);
			}
			Map<String, Object> managerConfig = (Map<String, Object>) manager.getOrDefault("managerConfig", new HashMap<String, Object>());
			startManager(transport, e.getKey(), managerConfig, chainDefs);
		}
	}

	/** The plug-ins of a chain section: names from "plugins", each with the map under its name. */
	@SuppressWarnings("unchecked")
	private static List<Map.Entry<String, Map<String, Object>>> chainElements(Map<String, Object> chain) {
		List<Map.Entry<String, Map<String, Object>>> elements = new ArrayList<Map.Entry<String, Map<String, Object>>>();
		for (String name : names(chain.get("plugins"))) {
			Object config = chain.get(name);
			elements.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(name,
					config instanceof Map ? (Map<String, Object>) config : new HashMap<String, Object>()));
		}
		return elements;
	}

	private static List<String> names(Object value) {
		if (value == null) return new ArrayList<String>();
		if (value instanceof List) {
			List<String> names = new ArrayList<String>();
			for (Object o : (List<?>) value) names.add(String.valueOf(o));
			return names;
		}
		return new ArrayList<String>(Arrays.asList(value.toString().trim().split("\\s*,\\s*")));
	}

	/**
	 * Builds a chain of the host's own (not managed): each plug-in, host end first, from
	 * newCodec, or newTransport for a transport, which must come last. Then starts it.
	 *
	 * @return the chain's id.
	 */
	public static String createStartChain(String chainId, List<Map.Entry<String, Map<String, Object>>> plugins, String defaultChannel,
			List<String> subscribeChannels) throws Throwable {
		ChainRecord chain = buildChain(chainId, plugins, null, null, defaultChannel, subscribeChannels);
		startChain(chain);
		return chainId;
	}

	/** Creates a chain manager through ConnectivityLoader.newManager and starts it. */
	public static AbstractChainManager startManager(String transportName, String managerName, Map<String, Object> managerConfig,
			Map<String, List<Map<String, Map<String, Object>>>> chainDefs) throws Throwable {
		load();
		AbstractChainManager manager = ConnectivityLoader.newManager(transportName, managerName, managerConfig, chainDefs);
		synchronized (lock) {
			managers.put(managerName, manager);
			managerTransports.put(managerName, transportName);
		}
		manager.start();
		return manager;
	}

	// ---- chains --------------------------------------------------------------------------------

	private static ChainRecord buildChain(String chainId, List<Map.Entry<String, Map<String, Object>>> elements, AbstractChainManager manager,
			String transportName, String defaultChannel, List<String> subscribeChannels) throws Throwable {
		ChainRecord chain = new ChainRecord(chainId, nextPtr.incrementAndGet(), defaultChannel, subscribeChannels);
		synchronized (lock) {
			chainsByPtr.put(chain.ptr, chain);
		}
		try {
			for (int i = 0; i < elements.size(); i++) {
				String name = elements.get(i).getKey();
				Map<String, Object> config = new HashMap<String, Object>(elements.get(i).getValue());
				ConnectivityPlugin plugin;
				if (manager != null ? name.equals(transportName) : isTransport(name)) {
					if (i != elements.size() - 1) throw new IllegalArgumentException("Transport " + name + " must be the last plug-in of chain " + chainId);
					plugin = ConnectivityLoader.newTransport(name, chainId, config, manager, chain.defaultChannel, chain.subscribeChannels, chain.ptr);
				} else {
					plugin = ConnectivityLoader.newCodec(name, chainId, config, chain.ptr);
				}
				chain.plugins.add(plugin);
			}
			if (chain.plugins.isEmpty()) throw new IllegalArgumentException("Chain " + chainId + " has no plug-ins");
			if (manager != null && !(chain.plugins.get(chain.plugins.size() - 1) instanceof AbstractTransport)) {
				throw new IllegalArgumentException("Chain " + chainId + " does not end with transport " + transportName);
			}
			chain.hostShim = newShim(HostSideCppShim.class, chain);
			ConnectivityPlugin last = chain.plugins.get(chain.plugins.size() - 1);
			if (last instanceof AbstractCodec) chain.transportShim = newShim(TransportSideCppShim.class, chain);
			for (int i = 0; i < chain.plugins.size(); i++) {
				HostSide towardsHost = i == 0 ? chain.hostShim : (HostSide) chain.plugins.get(i - 1);
				ConnectivityPlugin plugin = chain.plugins.get(i);
				if (plugin instanceof AbstractCodec) {
					TransportSide towardsTransport = i + 1 < chain.plugins.size() ? (TransportSide) chain.plugins.get(i + 1) : chain.transportShim;
					((AbstractCodec) plugin).setNextTowardsHost(towardsHost);
					((AbstractCodec) plugin).setNextTowardsTransport(towardsTransport);
				} else {
					((AbstractTransport) plugin).setNextTowardsHost(towardsHost);
				}
			}
		} catch (Throwable t) {
			synchronized (lock) {
				chainsByPtr.remove(chain.ptr);
			}
			throw t;
		}
		synchronized (lock) {
			chainsByElement.put(chain.hostShim, chain);
			if (chain.transportShim != null) chainsByElement.put(chain.transportShim, chain);
			chainsByElement.put(chain.plugins.get(chain.plugins.size() - 1), chain);
		}
		return chain;
	}

	private static boolean isTransport(String pluginName) {
		try {
			ConnectivityLoader.getClass(pluginName, AbstractTransport.class, "a Transport");
			return true;
		} catch (ClassNotFoundException | ClassCastException e) {
			return false;
		}
	}

	private static <T extends BaseCppShim> T newShim(Class<T> type, ChainRecord chain) throws ReflectiveOperationException {
		Constructor<T> ctor = type.getDeclaredConstructor(long.class, String.class);
		ctor.setAccessible(true);
		return ctor.newInstance(chain.ptr, chain.id);
	}

	/** start() on every plug-in from the transport end back to the host end, then hostReady() likewise. */
	private static void startChain(ChainRecord chain) throws Exception {
		for (int i = chain.plugins.size() - 1; i >= 0; i--) chain.plugins.get(i).start();
		for (int i = chain.plugins.size() - 1; i >= 0; i--) chain.plugins.get(i).hostReady();
		synchronized (lock) {
			chain.started = true;
			lock.notifyAll();
		}
	}

	/**
	 * Shuts down every plug-in of the chain, transport end first, through shutdownInternal; then
	 * forgets the chain (messages its plug-ins send while they stop still arrive).
	 */
	private static void stopChain(ChainRecord chain, boolean hostShuttingDown) throws Exception {
		synchronized (lock) {
			chain.destroyed = true;
			lock.notifyAll();
		}
		Exception first = null;
		Method shutdownInternal = ConnectivityPlugin.class.getDeclaredMethod("shutdownInternal", boolean.class);
		shutdownInternal.setAccessible(true);
		for (int i = chain.plugins.size() - 1; i >= 0; i--) {
			try {
				shutdownInternal.invoke(chain.plugins.get(i), hostShuttingDown);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getTargetException();
				print("Failed to shut down " + chain.plugins.get(i) + ": " + cause);
				if (first == null) first = cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
			}
		}
		synchronized (lock) {
			chainsByPtr.remove(chain.ptr);
			chainsByElement.values().removeIf(c -> c == chain);
		}
		if (first != null) throw first;
	}

	private static ChainRecord chainOf(Object element) {
		synchronized (lock) {
			ChainRecord chain = chainsByElement.get(element);
			if (chain == null) throw new IllegalStateException("No chain of the host has " + element);
			return chain;
		}
	}

	// ---- the engine's side of channels -----------------------------------------------------------

	/**
	 * A channel comes into use: TOWARDS_HOST when the host subscribes to it, TOWARDS_TRANSPORT when
	 * the host sends to it. Tells the chain managers listening to a prefix of it.
	 */
	public static void channelCreated(String channel, Direction direction) {
		for (ChannelLifecycleListener l : listenersFor(channel)) l.onChannelCreated(channel, direction);
	}

	/** A channel is no longer used in that direction. */
	public static void channelDestroyed(String channel, Direction direction) {
		synchronized (lock) {
			if (direction == Direction.TOWARDS_TRANSPORT) sendChannels.remove(channel);
		}
		for (ChannelLifecycleListener l : listenersFor(channel)) l.onChannelDestroyed(channel, direction);
	}

	private static List<ChannelLifecycleListener> listenersFor(String channel) {
		List<ChannelLifecycleListener> found = new ArrayList<ChannelLifecycleListener>();
		synchronized (lock) {
			for (Map.Entry<String, ChannelLifecycleListener> e : listeners) {
				if (channel.startsWith(e.getKey())) found.add(e.getValue());
			}
		}
		return found;
	}

	/**
	 * Sends messages to a channel: the first send makes the channel used towards the transport
	 * (channelCreated); then every chain subscribed to the channel gets the batch, with the
	 * channel in the Message.CHANNEL metadata, at its host end.
	 *
	 * @return the number of chains that got the batch.
	 */
	public static int send(String channel, List<Message> messages) {
		boolean created;
		synchronized (lock) {
			created = sendChannels.add(channel);
		}
		if (created) channelCreated(channel, Direction.TOWARDS_TRANSPORT);
		List<ChainRecord> targets = new ArrayList<ChainRecord>();
		synchronized (lock) {
			for (ChainRecord c : chainsByPtr.values()) {
				if (c.subscribeChannels.contains(channel) && !c.destroyed) targets.add(c);
			}
		}
		for (ChainRecord c : targets) {
			List<Message> batch = new ArrayList<Message>(messages.size());
			for (Message m : messages) {
				batch.add(new Message(m.getPayload(), new HashMap<String, Object>(m.getMetadataMap())).putMetadataValue(Message.CHANNEL, channel));
			}
			((TransportSide) c.plugins.get(0)).sendBatchTowardsTransport(batch);
		}
		return targets.size();
	}

	/** Messages from the native transport end of a chain (whose last plug-in is a codec) towards the host. */
	public static void sendFromTransport(String chainId, List<Message> messages) {
		ChainRecord chain = null;
		synchronized (lock) {
			for (ChainRecord c : chainsByPtr.values()) {
				if (c.id.equals(chainId)) chain = c;
			}
		}
		if (chain == null || chain.transportShim == null) throw new IllegalArgumentException("No chain " + chainId + " with a native transport");
		((HostSide) chain.plugins.get(chain.plugins.size() - 1)).sendBatchTowardsHost(messages);
	}

	/** Waits up to timeoutMillis for n messages to reach the host; returns those that came. */
	public static List<Delivery> awaitTowardsHost(int n, long timeoutMillis) throws InterruptedException {
		return await(towardsHost, n, timeoutMillis);
	}

	/** Waits up to timeoutMillis for n messages to reach the native transport ends; returns those that came. */
	public static List<Delivery> awaitTowardsTransport(int n, long timeoutMillis) throws InterruptedException {
		return await(towardsTransport, n, timeoutMillis);
	}

	private static List<Delivery> await(BlockingQueue<Delivery> queue, int n, long timeoutMillis) throws InterruptedException {
		List<Delivery> result = new ArrayList<Delivery>();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (result.size() < n) {
			Delivery d = queue.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (d == null) break;
			result.add(d);
		}
		return result;
	}

	/** The status items and map entries the plug-ins report now. */
	public static Map<String, String> status() {
		synchronized (status) {
			return new TreeMap<String, String>(status);
		}
	}

	/** Whether the host has a chain with that id now. */
	public static boolean hasChain(String chainId) {
		synchronized (lock) {
			for (ChainRecord c : chainsByPtr.values()) {
				if (c.id.equals(chainId)) return true;
			}
			return false;
		}
	}

	/** The directions for which the plug-ins of a chain enabled reliability. */
	public static Set<Direction> reliability(String chainId) {
		synchronized (lock) {
			for (ChainRecord c : chainsByPtr.values()) {
				if (c.id.equals(chainId)) return new HashSet<Direction>(c.reliability);
			}
			return Collections.emptySet();
		}
	}

	/**
	 * Shuts the host down as the engine does: chain managers first (they destroy their chains),
	 * then every chain left, then forgets them all (and the status items, queued messages and
	 * listeners) so the host can be started again.
	 */
	public static void shutdown() throws Exception {
		shuttingDown = true;
		synchronized (lock) {
			lock.notifyAll();
		}
		Exception first = null;
		List<AbstractChainManager> ms;
		synchronized (lock) {
			ms = new ArrayList<AbstractChainManager>(managers.values());
		}
		for (AbstractChainManager m : ms) {
			try {
				m.shutdown();
			} catch (Exception e) {
				print("Failed to shut down chain manager " + m.managerName + ": " + e);
				if (first == null) first = e;
			}
		}
		List<ChainRecord> left;
		synchronized (lock) {
			left = new ArrayList<ChainRecord>(chainsByPtr.values());
		}
		for (ChainRecord c : left) {
			try {
				stopChain(c, true);
			} catch (Exception e) {
				if (first == null) first = e;
			}
		}
		synchronized (lock) {
			managers.clear();
			managerTransports.clear();
			listeners.clear();
			sendChannels.clear();
			chainsByPtr.clear();
			chainsByElement.clear();
			statusKeys.clear();
		}
		synchronized (status) {
			status.clear();
		}
		towardsHost.clear();
		towardsTransport.clear();
		shuttingDown = false;
		if (first != null) throw first;
	}

	// ---- targets of the natives (stubs/native/engine.c) ------------------------------------------

	private static Method readObject;

	/** BaseCppShim.sendNative: a batch in the shim's byte form (ListAny, count, per message Message, length, metadata, payload). */
	public static void sendNative(Object shim, byte[] data) throws Exception {
		ChainRecord chain;
		synchronized (lock) {
			chain = chainsByElement.get(shim);
		}
		if (chain == null) {
			print("dropped a batch from a destroyed chain");
			return;
		}
		boolean hostBound = shim instanceof HostSideCppShim;
		for (Message m : decodeBatch((BaseCppShim) shim, data)) {
			Object channel = m.getMetadataMap().get(Message.CHANNEL);
			Delivery d = new Delivery(chain.id, channel instanceof String ? (String) channel : chain.defaultChannel, m);
			print((hostBound ? "host <- " : "native transport <- ") + d);
			(hostBound ? towardsHost : towardsTransport).add(d);
		}
	}

	/** Decodes a batch the shims send; each message's length is checked against what it holds. */
	@SuppressWarnings("unchecked")
	static List<Message> decodeBatch(BaseCppShim shim, byte[] data) throws Exception {
		synchronized (ConnectivityHost.class) {
			if (readObject == null) {
				readObject = BaseCppShim.class.getDeclaredMethod("readObject", InputStream.class);
				readObject.setAccessible(true);
			}
		}
		InputStream in = new InputStream(new ByteArrayInputStream(data));
		expectTag(in, ValueType.ListAny);
		long count = in.getUInt32();
		List<Message> messages = new ArrayList<Message>();
		for (long i = 0; i < count; i++) {
			expectTag(in, ValueType.Message);
			int length = in.getInt32();
			ByteArrayInputStream body = new ByteArrayInputStream(in.getBytes(length - 4));
			InputStream bodyIn = new InputStream(body);
			Map<String, Object> metadata = (Map<String, Object>) readObject.invoke(shim, bodyIn);
			Object payload = readObject.invoke(shim, bodyIn);
			if (bodyIn.read() != -1) throw new IOException("Message " + i + " is longer than its content");
			messages.add(new Message(payload, metadata));
		}
		if (in.read() != -1) throw new IOException("Bytes left after " + count + " messages");
		return messages;
	}

	private static void expectTag(InputStream in, ValueType expected) throws IOException {
		ValueType vt = ValueType.getValueTypeFromByteValue(in.getBytes(1)[0]);
		if (vt != expected) throw new IOException("Expected " + expected + " but found " + vt);
	}

	/** ChainManagerHostImpl.createChainImpl: builds a managed chain, returns its transport. */
	public static ConnectivityPlugin createChain(Object managerHost, String chainId, String managerName, List<Map<String, Map<String, Object>>> definition,
			Map<String, String> substitutions, String defaultChannelTowardsHost, List<String> subscribeChannels) throws Throwable {
		AbstractChainManager manager;
		String transportName;
		synchronized (lock) {
			manager = managers.get(managerName);
			transportName = managerTransports.get(managerName);
		}
		if (manager == null) throw new IllegalStateException("Unknown chain manager " + managerName);
		List<Map.Entry<String, Map<String, Object>>> elements = new ArrayList<Map.Entry<String, Map<String, Object>>>();
		for (Map<String, Map<String, Object>> p : definition) {
			Map.Entry<String, Map<String, Object>> e = p.entrySet().iterator().next();
			// the engine's variables in plug-in configurations are not substituted: no caller uses any
			elements.add(new AbstractMap.SimpleEntry<String, Map<String, Object>>(e.getKey(), e.getValue() == null ? new HashMap<String, Object>() : e.getValue()));
		}
		ChainRecord chain = buildChain(chainId, elements, manager, transportName, defaultChannelTowardsHost, subscribeChannels);
		return chain.plugins.get(chain.plugins.size() - 1);
	}

	/** ChainManagerHostImpl.startChainImpl. */
	public static void startChain(Object managerHost, ConnectivityPlugin endpoint) throws Exception {
		startChain(chainOf(endpoint));
	}

	/** ChainManagerHostImpl.destroyChainImpl. */
	public static void destroyChain(Object managerHost, ConnectivityPlugin endpoint) throws Exception {
		stopChain(chainOf(endpoint), false);
	}

	/** ChainManagerHostImpl.addChannelLifecycleListenerImpl. */
	public static void addChannelLifecycleListener(Object managerHost, ChannelLifecycleListener listener, String channelPrefix) {
		synchronized (lock) {
			listeners.add(new AbstractMap.SimpleEntry<String, ChannelLifecycleListener>(channelPrefix, listener));
		}
	}

	/** PluginHostImpl.enableReliabilityImpl: 1 towards host, 2 towards transport. */
	public static void enableReliability(Object pluginHost, int direction, long ptr) {
		synchronized (lock) {
			ChainRecord c = chainsByPtr.get(ptr);
			if (c != null) c.reliability.add(direction == 1 ? Direction.TOWARDS_HOST : Direction.TOWARDS_TRANSPORT);
		}
	}

	/** PluginHostImpl.isHostShuttingDownImpl. */
	public static boolean isHostShuttingDown(Object pluginHost, long ptr) {
		return shuttingDown;
	}

	/** PluginHostImpl.waitForChainStartedImpl: returns once the chain is started (or gone, or the host stops). */
	public static void waitForChainStarted(Object pluginHost, long ptr) throws InterruptedException {
		synchronized (lock) {
			ChainRecord c;
			while ((c = chainsByPtr.get(ptr)) != null && !c.started && !c.destroyed && !shuttingDown) lock.wait();
		}
	}

	/** StatusReporterImpl.createStatusItemImpl: a new item, returns its handle. */
	public static long createStatusItem(String key, String value) {
		long handle = nextHandle.incrementAndGet();
		synchronized (status) {
			statusKeys.put(handle, key);
			status.put(key, value);
		}
		return handle;
	}

	/** StatusReporterImpl.setStatusItemImpl. */
	public static void setStatusItem(long handle, String value) {
		synchronized (status) {
			String key = statusKeys.get(handle);
			if (key != null) status.put(key, value);
		}
	}

	/** StatusReporterImpl.deleteStatusItemImpl. */
	public static void deleteStatusItem(long handle) {
		synchronized (status) {
			String key = statusKeys.remove(handle);
			if (key != null) status.remove(key);
		}
	}

	/** StatusReporterImpl.setStatusMapImpl: a null value removes the key. */
	public static void setStatusMap(Map<String, String> map) {
		synchronized (status) {
			for (Map.Entry<String, String> e : map.entrySet()) {
				if (e.getValue() == null) status.remove(e.getKey());
				else status.put(e.getKey(), e.getValue());
			}
		}
	}

	// ---- program ---------------------------------------------------------------------------------

	/** Reads a properties file whose keys are '/'-separated paths into nested maps. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> readConfiguration(File file) throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		for (String key : new TreeMap<Object, Object>(p).keySet().toArray(new String[0])) {
			String[] path = key.split("/");
			Map<String, Object> m = root;
			for (int i = 0; i < path.length - 1; i++) {
				m = (Map<String, Object>) m.computeIfAbsent(path[i], k -> new LinkedHashMap<String, Object>());
			}
			m.put(path[path.length - 1], p.getProperty(key));
		}
		return root;
	}

	public static void main(String[] args) throws Throwable {
		if (args.length < 1) {
			System.err.println("Usage: java stubs.engine.ConnectivityHost <config.properties> [subscribe:<channel> | send:<channel>=<text> | "
					+ "fromTransport:<chain>=<text> | wait:<n> | sleep:<ms> | status] ...");
			System.exit(2);
		}
		int received = 0;
		try {
			start(readConfiguration(new File(args[0])));
			for (int i = 1; i < args.length; i++) {
				String command = args[i];
				String arg = command.substring(command.indexOf(':') + 1);
				if (command.startsWith("subscribe:")) {
					channelCreated(arg, Direction.TOWARDS_HOST);
				} else if (command.startsWith("send:")) {
					int eq = arg.indexOf('=');
					int n = send(arg.substring(0, eq), Collections.singletonList(new Message(arg.substring(eq + 1))));
					print("sent to " + n + " chain(s) on " + arg.substring(0, eq));
				} else if (command.startsWith("fromTransport:")) {
					int eq = arg.indexOf('=');
					sendFromTransport(arg.substring(0, eq), Collections.singletonList(new Message(arg.substring(eq + 1))));
				} else if (command.startsWith("wait:")) {
					int n = Integer.parseInt(arg);
					received += awaitTowardsHost(n - received, 30000).size();
					if (received < n) print("only " + received + " of " + n + " messages reached the host");
				} else if (command.startsWith("sleep:")) {
					Thread.sleep(Long.parseLong(arg));
				} else if (command.equals("status")) {
					for (Map.Entry<String, String> e : status().entrySet()) print("status " + e.getKey() + " = " + e.getValue());
				} else {
					throw new IllegalArgumentException("Unknown command " + command);
				}
			}
		} finally {
			shutdown();
		}
		System.exit(0);
	}
}
