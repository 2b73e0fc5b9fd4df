package stubs.engine;

/*
 * Stand-in for the engine's part of the engine-integrated JMS transport (the engine is an outside
 * product): loads the transport through GenericTransportController from a configuration folder,
 * serves the natives of BridgeManagerJNI, CorrelatorInputBridgeJNI and CorrelatorOutputBridgeJNI
 * (stubs/native/engine.c forwards them to the static methods below), creates the bridges the
 * transport schedules, feeds events to the output bridges and prints what comes in. The stand-in
 * engine has no licence file, so the transport always starts in constrained mode.
 *
 * Usage: java stubs.engine.TransportHost <configDir> [--id <instanceId>] [--persistent <storeDir>]
 *            [--clear] [--flow-window <n>]
 * then lines on standard input: "send <channel> <event>", "control <event>", "status", "quit".
 * Output lines: "in <bridgeId> <seq> <event>", "status <event>", "acked <bridgeId> <seq>",
 * "channel <name> <- <event>", "destroyed <bridgeId> <event>", "error <message>".
 */

import com.raldemex.correlator.generictransport.EventAcknowledgmentListener;
import com.raldemex.correlator.generictransport.EventReceiver;
import com.raldemex.correlator.generictransport.InputBridgeInfo;
import com.raldemex.correlator.generictransport.OutputBridgeInfo;
import com.raldemex.exceptions.InvalidConfigurationException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransportHost {

	private static final String JNI = "com.raldemex.correlator.generictransport.jni.";
	private static final String CONTROL_BRIDGE = "internal:R:control";
	private static final Pattern FLOW_CONTROL_MARKER = Pattern.compile(
			"com\\.raldemex\\.correlator\\.jms\\.JMSReceiverFlowControlMarker\\((\".*\"),(-?\\d+),(-?\\d+)\\)");

	/** The host the natives talk to: the engine loads one transport. */
	private static volatile TransportHost current;

	private final PrintStream out;
	private final long flowWindow;
	private final List<String> lines = new ArrayList<String>();
	/** The engine's thread for calls into the controller, one at a time, as the engine makes them. */
	private final ExecutorService engineThread = Executors.newSingleThreadExecutor(r -> daemon(r, "TransportHost-engine"));
	/** Processes the events entering the engine: acknowledgements and flow-control window updates. */
	private final ExecutorService inputThread = Executors.newSingleThreadExecutor(r -> daemon(r, "TransportHost-input"));
	private final CompletableFuture<Object> controller = new CompletableFuture<Object>();
	private final AtomicLong inputIds = new AtomicLong(), outputIds = new AtomicLong(), handles = new AtomicLong();
	private final Map<String, Object> inputBridges = new ConcurrentHashMap<String, Object>();
	private final Map<Long, String> inputHandles = new ConcurrentHashMap<Long, String>();
	private final Map<String, Output> outputBridges = new ConcurrentHashMap<String, Output>();
	private final Map<Long, Output> outputHandles = new ConcurrentHashMap<Long, Output>();
	private final Map<String, Output> channels = new ConcurrentHashMap<String, Output>();
	private boolean persistent;

	/** An output bridge: the transport's sender and the sequence numbers handed to it. */
	private static class Output {
		final String bridgeId;
		final long handle;
		EventReceiver receiver;
		String[] channels = new String[0];
		volatile long nextSeq = 1;
		volatile long acked;
		Output(String bridgeId, long handle) {
			this.bridgeId = bridgeId;
			this.handle = handle;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java " + TransportHost.class.getName()
					+ " <configDir> [--id <instanceId>] [--persistent <storeDir>] [--clear] [--flow-window <n>]");
			System.exit(1);
		}
		String id = "corr1", store = null;
		boolean clear = false;
		long window = 0;
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "--id": id = args[++i]; break;
			case "--persistent": store = args[++i]; break;
			case "--clear": clear = true; break;
			case "--flow-window": window = Long.parseLong(args[++i]); break;
			default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		JMonHost.configureLogging();
		EngineNatives.setUp();
		TransportHost host = new TransportHost(System.out, window);
		try {
			host.start(args[0], id, store, clear);
		} catch (InvalidConfigurationException e) {
			System.out.println("error " + e.getMessage());
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
			host.command(line.trim());
		}
		host.shutdown();
	}

	/**
	 * @param out where the host's lines go
	 * @param flowWindow window given back for each receiver flow-control marker; 0 for none
	 */
	public TransportHost(PrintStream out, long flowWindow) {
		this.out = out;
		this.flowWindow = flowWindow;
	}

	/**
	 * Loads the transport (the native library must be loaded, see EngineNatives.setUp()): builds
	 * GenericTransportController in constrained mode, then tells it the application is initialised
	 * (or, for a persistent engine, that recovery is complete).
	 *
	 * @param storeDir the persistent store location, or null for a non-persistent engine
	 */
	public void start(String configDir, String instanceId, String storeDir, boolean clear) throws Exception {
		current = this;
		persistent = storeDir != null;
		EngineNatives.setChannelSink((channel, event) -> print("channel " + channel + " <- " + event));
		try {
			Constructor<?> c = Class.forName(JNI + "GenericTransportController").getDeclaredConstructor(ClassLoader.class,
					String.class, InputBridgeInfo[].class, OutputBridgeInfo[].class, boolean.class, String.class, String.class,
					boolean.class, boolean.class);
			c.setAccessible(true);
			controller.complete(c.newInstance(TransportHost.class.getClassLoader(), instanceId, new InputBridgeInfo[0],
					new OutputBridgeInfo[0], persistent, storeDir, configDir, clear, true));
		} catch (Throwable e) {
			controller.completeExceptionally(e);
			EngineNatives.setChannelSink(null);
			stopThreads();
			throw unwrap(e);
		}
		call(persistent ? "onRecoveryComplete" : "onApplicationInitialized");
	}

	/** Runs one console command; failures are printed. */
	public void command(String line) {
		try {
			if (line.startsWith("send ")) {
				int space = line.indexOf(' ', 5);
				send(line.substring(5, space), line.substring(space + 1));
			} else if (line.startsWith("control ")) {
				call("processControlEvent", line.substring(8));
			} else if (line.equals("status")) {
				call("logStatus");
			} else if (!line.isEmpty()) {
				print("error unknown command: " + line);
			}
		} catch (Exception e) {
			print("error " + e.getMessage());
		}
	}

	/** Sends an event to a channel: the output bridge of that channel gets it with its next sequence number. */
	public void send(String channel, String event) throws Exception {
		Output output = channels.get(channel);
		if (output == null) {
			throw new IllegalArgumentException("No output bridge for channel " + channel);
		}
		synchronized (output) {
			output.receiver.handleEvents(new String[] { event }, output.nextSeq);
			output.nextSeq++;
		}
	}

	/** Shuts the transport down; returns and prints what GenericTransportController.shutdown() returns. */
	public boolean shutdown() throws Exception {
		try {
			boolean result = (Boolean) call("shutdown");
			print("shutdown " + result);
			return result;
		} finally {
			stopThreads();
			EngineNatives.setChannelSink(null);
			current = null;
		}
	}

	/** Waits until a line containing the text has been printed; returns it. */
	public String awaitLine(String text, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (lines) {
			while (true) {
				for (String line : lines) {
					if (line.contains(text)) {
						return line;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					throw new AssertionError("No line containing '" + text + "' within " + timeoutMillis + " ms; lines: " + lines);
				}
				lines.wait(left);
			}
		}
	}

	/** The lines printed so far. */
	public List<String> lines() {
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}

	private void print(String line) {
		out.println(line);
		synchronized (lines) {
			lines.add(line);
			lines.notifyAll();
		}
	}

	/** Calls a GenericTransportController method on the engine thread, after construction, and returns its result. */
	private Object call(String method, Object... args) throws Exception {
		Call result = new Call(method, args);
		try {
			return engineThread.submit(result::invoke).get();
		} catch (ExecutionException e) {
			throw unwrap(e.getCause());
		}
	}

	/** One reflective call of a GenericTransportController method. */
	private class Call {
		final String method;
		final Object[] args;
		Call(String method, Object[] args) {
			this.method = method;
			this.args = args;
		}
		Object invoke() throws Exception {
			Object target = controller.get();
			for (Method m : target.getClass().getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target, args);
					} catch (InvocationTargetException e) {
						throw unwrap(e.getCause());
					}
				}
			}
			throw new NoSuchMethodException(method);
		}
	}

	/** Calls a controller method asynchronously, as the engine does after scheduling; failures are printed. */
	private void later(String method, Object... args) {
		engineThread.execute(() -> {
			try {
				new Call(method, args).invoke();
			} catch (Exception e) {
				if (!controller.isCompletedExceptionally()) {
					print("error " + method + ": " + e.getMessage());
				}
			}
		});
	}

	private void stopThreads() throws InterruptedException {
		inputThread.shutdown();
		engineThread.shutdown();
		inputThread.awaitTermination(10, TimeUnit.SECONDS);
		engineThread.awaitTermination(10, TimeUnit.SECONDS);
	}

	private static Exception unwrap(Throwable e) {
		while (e instanceof InvocationTargetException && e.getCause() != null) {
			e = e.getCause();
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		return (Exception) e;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private static <T> T newBridge(String className, long handle) throws Exception {
		Constructor<?> c = Class.forName(JNI + className).getDeclaredConstructor(long.class);
		c.setAccessible(true);
		@SuppressWarnings("unchecked")
		T bridge = (T) c.newInstance(handle);
		return bridge;
	}

	private static TransportHost host() {
		TransportHost host = current;
		if (host == null) {
			throw new IllegalStateException("No transport is loaded");
		}
		return host;
	}

	// ---- natives of BridgeManagerJNI ---------------------------------------------------------------

	public static boolean scheduleCreateInputBridge(String bridgeId, String initEvent, boolean persistent, boolean isStatic) {
		TransportHost host = host();
		long handle = host.handles.incrementAndGet();
		if (host.inputBridges.putIfAbsent(bridgeId, handle) != null) {
			return false;
		}
		host.inputHandles.put(handle, bridgeId);
		host.engineThread.execute(() -> {
			try {
				Object bridge = newBridge("CorrelatorInputBridgeJNI", handle);
				host.inputBridges.put(bridgeId, bridge);
				host.new Call("onInputBridgeCreated", new Object[] {
						new InputBridgeInfo(bridgeId, initEvent, isStatic, 1, false, (EventReceiver) bridge) }).invoke();
			} catch (Exception e) {
				if (!host.controller.isCompletedExceptionally()) {
					host.print("error creating " + bridgeId + ": " + e.getMessage());
				}
			}
		});
		return true;
	}

	public static boolean scheduleCreateOutputBridge(String bridgeId, String initEvent, boolean persistent, boolean isStatic) {
		TransportHost host = host();
		Output output = new Output(bridgeId, host.handles.incrementAndGet());
		if (host.outputBridges.putIfAbsent(bridgeId, output) != null) {
			return false;
		}
		host.outputHandles.put(output.handle, output);
		host.engineThread.execute(() -> {
			try {
				EventAcknowledgmentListener bridge = newBridge("CorrelatorOutputBridgeJNI", output.handle);
				output.receiver = (EventReceiver) host.new Call("onOutputBridgeCreated", new Object[] {
						new OutputBridgeInfo(bridgeId, initEvent, isStatic, 1, false, bridge) }).invoke();
				Method getChannelName = Class.forName(JNI + "GenericTransportController").getDeclaredMethod("getChannelName", String.class);
				getChannelName.setAccessible(true);
				output.channels = (String[]) getChannelName.invoke(null, initEvent);
				for (String channel : output.channels) {
					host.channels.put(channel, output);
				}
			} catch (Exception e) {
				if (!host.controller.isCompletedExceptionally()) {
					host.print("error creating " + bridgeId + ": " + unwrap(e).getMessage());
				}
			}
		});
		return true;
	}

	public static boolean scheduleDestroyInputBridge(String bridgeId) {
		TransportHost host = host();
		if (!host.inputBridges.containsKey(bridgeId)) {
			return false;
		}
		host.later("onDestroyInputBridgePending", bridgeId);
		return true;
	}

	public static boolean scheduleDestroyOutputBridge(String bridgeId) {
		TransportHost host = host();
		if (!host.outputBridges.containsKey(bridgeId)) {
			return false;
		}
		host.later("onDestroyOutputBridgePending", bridgeId);
		return true;
	}

	public static void destroyInputBridge(String bridgeId, String finalStatusEvent) {
		TransportHost host = host();
		host.inputBridges.remove(bridgeId);
		host.inputHandles.values().remove(bridgeId);
		host.print("destroyed " + bridgeId + " " + finalStatusEvent);
	}

	public static void destroyOutputBridge(String bridgeId, String finalStatusEvent) {
		TransportHost host = host();
		Output output = host.outputBridges.remove(bridgeId);
		if (output != null) {
			host.outputHandles.remove(output.handle);
			for (String channel : output.channels) {
				host.channels.remove(channel, output);
			}
		}
		host.print("destroyed " + bridgeId + " " + finalStatusEvent);
	}

	public static long allocateInputId() {
		return host().inputIds.incrementAndGet();
	}

	public static long allocateOutputId() {
		return host().outputIds.incrementAndGet();
	}

	// ---- natives of CorrelatorInputBridgeJNI and CorrelatorOutputBridgeJNI -----------------------

	/** Events entering the engine: printed, then acknowledged cumulatively to the bridge. */
	public static void inputBridgeHandleEvents(String[] events, String[] originalChannels, long firstSeq, long bridgeRef) {
		TransportHost host = host();
		String bridgeId = host.inputHandles.get(bridgeRef);
		Object bridge = host.inputBridges.get(bridgeId);
		for (int i = 0; i < events.length; i++) {
			host.print(CONTROL_BRIDGE.equals(bridgeId) ? "status " + events[i] : "in " + bridgeId + " " + (firstSeq + i) + " " + events[i]);
			Matcher marker = FLOW_CONTROL_MARKER.matcher(events[i]);
			if (host.flowWindow > 0 && marker.matches()) {
				host.later("processControlEvent", "com.raldemex.correlator.jms.__JMSReceiverFlowControlWindowUpdate(" + marker.group(1)
						+ "," + marker.group(2) + "," + marker.group(3) + "," + host.flowWindow + ")");
			}
		}
		long last = firstSeq + events.length - 1;
		host.inputThread.execute(() -> {
			try {
				Method ack = bridge.getClass().getDeclaredMethod("acknowledgeEventsToSender", long.class);
				ack.setAccessible(true);
				ack.invoke(bridge, last);
			} catch (Exception e) {
				host.print("error acknowledging " + bridgeId + ": " + unwrap(e).getMessage());
			}
		});
	}

	/** The transport has sent everything up to sequenceNumber of an output bridge. */
	public static void outputBridgeAcknowledgeEvents(long sequenceNumber, long bridgeRef) {
		TransportHost host = host();
		Output output = host.outputHandles.get(bridgeRef);
		if (output != null && sequenceNumber > output.acked) {
			output.acked = sequenceNumber;
			host.print("acked " + output.bridgeId + " " + sequenceNumber);
		}
	}

	/** Events handed to an output bridge's sender and not yet acknowledged. */
	public static long outputBridgeOutstandingMessages(long bridgeRef) {
		Output output = host().outputHandles.get(bridgeRef);
		if (output == null) {
			return 0;
		}
		return output.nextSeq - 1 - output.acked;
	}
}
