package stubs.engine;

/*
 * Stand-in for the event-correlation engine's side of the JNI calls of the project's Java runtime:
 * stubs/native/engine.c forwards every native method of com.raldemex.jmon.internal.JMon,
 * com.raldemex.epl.plugin.Correlator and Context, and com.raldemex.correlator.CorrelatorLogAppender
 * to a static method of this class with the same parameters. It records the calls, answers with a
 * settable engine time and a main context, keeps channel subscriptions of plug-in event handlers
 * and prints the engine log lines.
 */

import com.raldemex.epl.plugin.EventHandler;
import com.raldemex.jmon.Event;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public final class EngineNatives {

	/** Native log levels of the engine; a larger value is more verbose. */
	public static final int OFF = 0, FORCE = 1, CRIT = 2, FATAL = 3, ERROR = 4, WARN = 5, INFO = 6, DEBUG = 7, TRACE = 8;
	private static final String[] LEVEL_NAMES = { "OFF", "FORCE", "CRIT", "FATAL", "ERROR", "WARN", "INFO", "DEBUG", "TRACE" };

	/** The engine's main context: id, name, public. */
	public static final long MAIN_CONTEXT_ID = 1;
	public static final String MAIN_CONTEXT_NAME = "main";

	/** System property naming the engine library; default target/native/(lib)engine.(so|dll|dylib). */
	public static final String LIBRARY_PROPERTY = "raldemex.engine.native";

	private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private static final Map<String, List<EventHandler>> subscriptions = new LinkedHashMap<String, List<EventHandler>>();
	private static volatile double time = -1;
	private static volatile PrintStream out = System.out;
	private static volatile BiConsumer<String, String> channelSink;
	private static boolean loaded;

	private EngineNatives() {
	}

	/**
	 * Does what the engine does before any Java code runs: gives CorrelatorLogAppender its native
	 * level values and loads the native library. Must run before log4j is initialised.
	 */
	public static synchronized void setUp() {
		try {
			Class<?> appender = Class.forName("com.raldemex.correlator.CorrelatorLogAppender");
			for (int level = 0; level < LEVEL_NAMES.length; level++) {
				Field f = appender.getDeclaredField(LEVEL_NAMES[level]);
				f.setAccessible(true);
				f.setInt(null, level);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot set the log levels of CorrelatorLogAppender", e);
		}
		if (!loaded) {
			String path = System.getProperty(LIBRARY_PROPERTY);
			File library = (path != null) ? new File(path) : new File("target/native", System.mapLibraryName("engine"));
			System.load(library.getAbsolutePath());
			loaded = true;
		}
	}

	/** Where the engine's own lines go (default System.out). */
	public static void setOutput(PrintStream output) {
		out = output;
	}

	/** Also receives every event sent to a named channel: (channel, event). Null for none. */
	public static void setChannelSink(BiConsumer<String, String> sink) {
		channelSink = sink;
	}

	/** Sets the engine time in seconds; a negative value means the wall clock. */
	public static void setCurrentTime(double seconds) {
		time = seconds;
	}

	/** The calls recorded so far, e.g. "sendTo channel out: sample.Tick(...)". */
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<String>(calls);
		}
	}

	public static void clearCalls() {
		calls.clear();
	}

	private static void record(String call) {
		calls.add(call);
		out.println("engine: " + call);
	}

	// ---- JMon ----------------------------------------------------------------------------------

	public static double getCurrentTime() {
		return time < 0 ? System.currentTimeMillis() / 1000.0 : time;
	}

	public static String toDateString(double seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date((long) (seconds * 1000)));
	}

	/**
	 * In this stub the event is only recorded and printed, and no context receives it; the engine
	 * instead queues it for processing.
	 */
	public static void jmonEnqueue(String event) {
		record("enqueue " + event);
	}

	public static void jmonEnqueueTo(Event event, com.raldemex.jmon.Context sender, com.raldemex.jmon.Context target, String application) {
		record("enqueueTo " + target + " from " + sender + " by " + application + ": " + event);
	}

	public static void jmonEnqueueToSequence(Event event, com.raldemex.jmon.Context sender, com.raldemex.jmon.Context[] targets, String application) {
		record("enqueueTo " + Arrays.toString(targets) + " from " + sender + " by " + application + ": " + event);
	}

	/** The main context, built as the engine does: without a constructor, fields set directly. */
	public static com.raldemex.jmon.Context jmonCurrentContext() {
		try {
			com.raldemex.jmon.Context context = new com.raldemex.jmon.Context();
			set(context, "ctxId", MAIN_CONTEXT_ID);
			set(context, "name", MAIN_CONTEXT_NAME);
			set(context, "receivesInput", true);
			return context;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	// ---- epl.plugin ----------------------------------------------------------------------------

	public static com.raldemex.epl.plugin.Context pluginCurrentContext() {
		try {
			Constructor<com.raldemex.epl.plugin.Context> c = com.raldemex.epl.plugin.Context.class
					.getDeclaredConstructor(long.class, String.class, boolean.class);
			c.setAccessible(true);
			return c.newInstance(MAIN_CONTEXT_ID, MAIN_CONTEXT_NAME, true);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * As with jmonEnqueue, the enqueue and sendTo calls to contexts only record and print the
	 * event here, and nothing is delivered. Only sendTo with a channel name reaches subscribed
	 * handlers and the sink.
	 */
	public static void enqueue(String event) {
		record("enqueue " + event);
	}

	public static void enqueueTo(String event, com.raldemex.epl.plugin.Context context) {
		record("enqueueTo " + context + ": " + event);
	}

	public static void sendTo(String event, com.raldemex.epl.plugin.Context context) {
		record("sendTo " + context + ": " + event);
	}

	public static void sendTo(String event, com.raldemex.epl.plugin.Context[] contexts) {
		record("sendTo " + Arrays.toString(contexts) + ": " + event);
	}

	/** An event sent to a named channel goes to every handler subscribed to it, and to the sink. */
	public static void sendTo(String event, String channel) {
		record("sendTo channel " + channel + ": " + event);
		List<EventHandler> handlers;
		synchronized (subscriptions) {
			List<EventHandler> subscribed = subscriptions.get(channel);
			handlers = (subscribed == null) ? Collections.<EventHandler>emptyList() : new ArrayList<EventHandler>(subscribed);
		}
		for (EventHandler handler : handlers) {
			handler.handleEvent(channel, event);
		}
		BiConsumer<String, String> sink = channelSink;
		if (sink != null) {
			sink.accept(channel, event);
		}
	}

	public static void subscribe(EventHandler handler, String[] channels) {
		record("subscribe " + Arrays.toString(channels));
		synchronized (subscriptions) {
			for (String channel : channels) {
				List<EventHandler> handlers = subscriptions.get(channel);
				if (handlers == null) {
					handlers = new ArrayList<EventHandler>();
					subscriptions.put(channel, handlers);
				}
				if (!handlers.contains(handler)) {
					handlers.add(handler);
				}
			}
		}
	}

	public static void unsubscribe(EventHandler handler, String[] channels) {
		record("unsubscribe " + Arrays.toString(channels));
		synchronized (subscriptions) {
			for (String channel : channels) {
				List<EventHandler> handlers = subscriptions.get(channel);
				if (handlers != null) {
					handlers.remove(handler);
				}
			}
		}
	}

	public static void unsubscribe(EventHandler handler) {
		record("unsubscribe all");
		synchronized (subscriptions) {
			for (List<EventHandler> handlers : subscriptions.values()) {
				handlers.remove(handler);
			}
		}
	}

	public static void pluginMethodBlocking() {
		record("pluginMethodBlocking");
	}

	// ---- CorrelatorLogAppender -----------------------------------------------------------------

	public static void dolog(String logger, int level, String message, String thread) {
		String name = (level >= 0 && level < LEVEL_NAMES.length) ? LEVEL_NAMES[level] : String.valueOf(level);
		calls.add("dolog " + level + " " + logger + " [" + thread + "] " + message);
		out.println(name + " " + logger + " [" + thread + "] " + message);
	}
}
