package stubs.engine;

/*
 * Stand-in for the engine's part of the JMon runtime (the engine is an outside product): loads a
 * Java application jar through JMon, delivers events to it and carries out the agenda items its
 * calls return (listeners, emit, route, prepared expressions, destroy). Matching is a minimal
 * subset of EPL: "[all ]Name(c1, c2, ...):var" with positional constraints "*", a literal, ">x",
 * "<x", ">=x" or "<=x"; a listener without "all" fires once. Prepared listeners are only recorded.
 * Plug-in classes of the jar are instantiated and can be called directly.
 *
 * Usage: java stubs.engine.JMonHost <app.jar> [command ...]
 * where a command is an event text such as sample.Tick("ABC",150.0), "call:<plugin>.<method>"
 * (a public no-argument method) or "channel:<name>=<event text>" (sent to that channel).
 */

import com.raldemex.epl.plugin.annotation.Callback;
import com.raldemex.jmon.Event;
import com.raldemex.jmon.EventExpression;
import com.raldemex.jmon.MatchListener;
import com.raldemex.jmon.RemoveListener;
import com.raldemex.jmon.internal.ApplicationInfo;
import com.raldemex.jmon.internal.EventSupport;
import com.raldemex.jmon.internal.JMon;
import com.raldemex.jmon.internal.JMonApplication;
import com.raldemex.jmon.internal.ReflectionSupport;
import com.raldemex.jmon.internal.agenda.AgendaItem;
import com.raldemex.jmon.internal.agenda.AgendaItemAddListener;
import com.raldemex.jmon.internal.agenda.AgendaItemAddPreparedListener;
import com.raldemex.jmon.internal.agenda.AgendaItemCreatePreparedExpressionTemplate;
import com.raldemex.jmon.internal.agenda.AgendaItemDestroyApplication;
import com.raldemex.jmon.internal.agenda.AgendaItemEmitEvent;
import com.raldemex.jmon.internal.agenda.AgendaItemRemoveAllListeners;
import com.raldemex.jmon.internal.agenda.AgendaItemRemoveListener;
import com.raldemex.jmon.internal.agenda.AgendaItemRouteEvent;
import com.raldemex.jmon.internal.agenda.PreparedExpressionParameter;
import com.raldemex.util.CustomObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JMonHost {

	/** log4j2 configuration that sends the Java log to the engine log (CorrelatorLogAppender). */
	private static final String LOG_CONFIGURATION = "<Configuration packages=\"com.raldemex.correlator\">\n"
			+ "  <CustomLevels><CustomLevel name=\"CRIT\" intLevel=\"50\"/><CustomLevel name=\"#####\" intLevel=\"10\"/></CustomLevels>\n"
			+ "  <Appenders><CorrelatorLogAppender name=\"engine\"><PatternLayout pattern=\"%m\"/></CorrelatorLogAppender></Appenders>\n"
			+ "  <Loggers><Root level=\"info\"><AppenderRef ref=\"engine\"/></Root></Loggers>\n"
			+ "</Configuration>\n";

	private static final Pattern EXPRESSION = Pattern.compile("\\s*(all\\s+)?([\\w.$]+)\\s*(?:\\((.*)\\))?\\s*(?::\\s*(\\w+))?\\s*");

	/** A registered listener; the handles let it be found again after persistence. */
	private static class Registration {
		EventExpression expression;
		MatchListener listener;
		final int expressionRef;
		final int listenerRef;
		final PreparedExpressionParameter[] params;
		final boolean all;
		final String eventName;
		final String[] constraints;
		final String var;

		Registration(JMonApplication app, EventExpression expression, MatchListener listener,
				PreparedExpressionParameter[] params) throws Exception {
			this.expression = expression;
			this.listener = listener;
			this.params = params;
			expressionRef = app.saveReference(expression);
			listenerRef = app.saveReference(listener);
			Matcher m = EXPRESSION.matcher(expression.getEventExpressionString());
			boolean parsed = params == null && m.matches();
			all = parsed && m.group(1) != null;
			eventName = parsed ? m.group(2) : null;
			constraints = (parsed && m.group(3) != null) ? split(m.group(3)) : new String[0];
			var = (parsed && m.group(4) != null) ? m.group(4) : "";
		}

		boolean matches(Event event) throws Exception {
			if (eventName == null || !eventName.equals(event.getName())) {
				return false;
			}
			Field[] fields = ReflectionSupport.getNonStaticFields(event.getClass());
			for (int i = 0; i < constraints.length && i < fields.length; i++) {
				String c = constraints[i];
				if (c.isEmpty() || c.equals("*")) {
					continue;
				}
				Object value = fields[i].get(event);
				String op = c.startsWith(">=") || c.startsWith("<=") ? c.substring(0, 2)
						: c.startsWith(">") || c.startsWith("<") ? c.substring(0, 1) : "";
				if (op.isEmpty()) {
					if (!ReflectionSupport.createTypedObject(c, fields[i].getType()).equals(value)) {
						return false;
					}
					continue;
				}
				double v = ((Number) value).doubleValue();
				double limit = Double.parseDouble(c.substring(op.length()).trim());
				boolean ok = op.equals(">") ? v > limit : op.equals("<") ? v < limit : op.equals(">=") ? v >= limit : v <= limit;
				if (!ok) {
					return false;
				}
			}
			return true;
		}
	}

	private final PrintStream out;
	private JMon jmon;
	private JMonApplication app;
	private String appName;
	private final List<Registration> registrations = new ArrayList<Registration>();
	private final Deque<Event> queue = new ArrayDeque<Event>();
	private final List<String> emitted = new ArrayList<String>();
	private final List<String> templates = new ArrayList<String>();
	private final Map<String, Object> plugins = new LinkedHashMap<String, Object>();

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java " + JMonHost.class.getName()
					+ " <app.jar> [<event> | call:<plugin>.<method> | channel:<name>=<event>] ...");
			System.exit(1);
		}
		configureLogging();
		EngineNatives.setUp();
		JMonHost host = new JMonHost(System.out);
		host.load(Files.readAllBytes(Paths.get(args[0])));
		host.init();
		for (int i = 1; i < args.length; i++) {
			String command = args[i];
			if (command.startsWith("call:")) {
				int dot = command.lastIndexOf('.');
				Object result = host.callPlugin(command.substring(5, dot), command.substring(dot + 1));
				if (result != null) {
					System.out.println("returned: " + result);
				}
			} else if (command.startsWith("channel:")) {
				int eq = command.indexOf('=');
				EngineNatives.sendTo(command.substring(eq + 1), command.substring(8, eq));
			} else {
				host.send(command);
			}
		}
		host.destroy();
	}

	/** Points log4j at the engine log configuration unless a configuration is given already. */
	public static void configureLogging() throws IOException {
		if (System.getProperty("log4j.configurationFile") == null && System.getProperty("log4j2.configurationFile") == null) {
			File file = File.createTempFile("engine-log4j2", ".xml");
			file.deleteOnExit();
			try (FileOutputStream os = new FileOutputStream(file)) {
				os.write(LOG_CONFIGURATION.getBytes(StandardCharsets.UTF_8));
			}
			System.setProperty("log4j.configurationFile", file.getAbsolutePath());
		}
	}

	/**
	 * Makes the calling thread the engine's processing thread and creates the JMon runtime.
	 * EngineNatives.setUp() must have run.
	 */
	public JMonHost(PrintStream out) throws Exception {
		this.out = out;
		Method setProcessingThread = JMon.class.getDeclaredMethod("setProcessingThread");
		setProcessingThread.setAccessible(true);
		setProcessingThread.invoke(null);
		jmon = new JMon();
	}

	/** Loads the application; prints and returns its EPL event definitions. */
	public String[] load(byte[] jar) throws Exception {
		app = jmon.createApp();
		String[] definitions = app.loadApp(jar);
		appName = app.getName();
		for (String definition : definitions) {
			out.print(definition);
		}
		return definitions;
	}

	/** Starts the monitors (onLoad) and instantiates the plug-in classes. */
	public void init() throws Exception {
		ApplicationInfo info = app.getApplicationInfo();
		process(app.initApp());
		if (app == null) {
			return;
		}
		for (String className : info.getPluginClassNames()) {
			plugins.put(info.getPluginName(className), ((ClassLoader) app).loadClass(className).getConstructor().newInstance());
		}
	}

	/** Delivers an event given as text, e.g. sample.Tick("ABC",150.0), then any routed events. */
	public void send(String eventText) throws Exception {
		int open = eventText.indexOf('(');
		String name = (open < 0 ? eventText : eventText.substring(0, open)).trim();
		String[] values = open < 0 ? new String[0] : split(eventText.substring(open + 1, eventText.lastIndexOf(')')));
		Class<?> eventClass = app.getEventClass(name);
		Event event = (Event) eventClass.getConstructor().newInstance();
		Field[] fields = ReflectionSupport.getNonStaticFields(eventClass);
		Class<?>[] types = new Class<?>[values.length];
		for (int i = 0; i < values.length; i++) {
			types[i] = fields[i].getType();
		}
		Object[] typed = ReflectionSupport.createTypedObjects(values, types);
		for (int i = 0; i < values.length; i++) {
			EventSupport.setFieldValue(event, fields[i].getName(), typed[i]);
		}
		setField(event, "arrivalTime", EngineNatives.getCurrentTime());
		setField(event, "__raldemex_isExternal", true);
		queue.addLast(event);
		while (app != null && !queue.isEmpty()) {
			deliver(queue.removeFirst());
		}
	}

	private void deliver(Event event) throws Exception {
		for (Registration r : new ArrayList<Registration>(registrations)) {
			if (app == null) {
				return;
			}
			if (!registrations.contains(r) || !r.matches(event)) {
				continue;
			}
			if (!r.all) {
				registrations.remove(r);
			}
			process(app.match(r.expression, r.listener, new String[] { r.var }, new Event[] { event }));
		}
	}

	/** Carries out what the application asked of the engine. */
	private void process(AgendaItem[] items) throws Exception {
		List<Event> routed = new ArrayList<Event>();
		for (AgendaItem item : items) {
			if (app == null) {
				return;
			}
			if (item instanceof AgendaItemAddPreparedListener) {
				AgendaItemAddPreparedListener a = (AgendaItemAddPreparedListener) item;
				registrations.add(new Registration(app, a.expression, a.listener, a.params));
				StringBuilder params = new StringBuilder();
				for (PreparedExpressionParameter p : a.params) {
					params.append(' ').append(p.position).append('=').append(p.getClass().getField("value").get(p));
				}
				out.println("prepared listener added: " + a.template + params);
			} else if (item instanceof AgendaItemAddListener) {
				AgendaItemAddListener a = (AgendaItemAddListener) item;
				registrations.add(new Registration(app, a.expression, a.listener, null));
				out.println("listener added: " + a.expression);
			} else if (item instanceof AgendaItemRemoveListener) {
				AgendaItemRemoveListener r = (AgendaItemRemoveListener) item;
				removeListeners(r.expression, r.listener);
			} else if (item instanceof AgendaItemRemoveAllListeners) {
				removeListeners(((AgendaItemRemoveAllListeners) item).expression, null);
			} else if (item instanceof AgendaItemEmitEvent) {
				AgendaItemEmitEvent e = (AgendaItemEmitEvent) item;
				String line = (e.channel == null ? "<default>" : e.channel) + ": " + EventSupport.getEventValue(e.event);
				emitted.add(line);
				out.println("emit " + line);
			} else if (item instanceof AgendaItemRouteEvent) {
				Event event = ((AgendaItemRouteEvent) item).event;
				routed.add(event);
				out.println("route " + EventSupport.getEventValue(event));
			} else if (item instanceof AgendaItemCreatePreparedExpressionTemplate) {
				String template = ((AgendaItemCreatePreparedExpressionTemplate) item).template.getTemplateString();
				templates.add(template);
				out.println("prepared template: " + template);
			} else if (item instanceof AgendaItemDestroyApplication) {
				destroy();
			}
		}
		for (int i = routed.size() - 1; i >= 0; i--) {
			queue.addFirst(routed.get(i));
		}
	}

	/** Drops the listeners of an expression (all of them when listener is null). */
	private void removeListeners(EventExpression expression, MatchListener listener) throws Exception {
		for (Registration r : new ArrayList<Registration>(registrations)) {
			if (r.expression == expression && (listener == null || r.listener == listener) && registrations.remove(r)) {
				out.println("listener removed: " + expression);
				if (r.listener instanceof RemoveListener && app != null) {
					process(app.removed(r.expression, (RemoveListener) r.listener));
				}
			}
		}
	}

	/** Calls a public method of a plug-in by name, with as many arguments as given. */
	public Object callPlugin(String pluginName, String methodName, Object... args) throws Exception {
		Object plugin = plugins.get(pluginName);
		if (plugin == null) {
			throw new IllegalArgumentException("No plug-in named " + pluginName);
		}
		for (Method m : plugin.getClass().getMethods()) {
			if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
				return m.invoke(plugin, args);
			}
		}
		throw new NoSuchMethodException(pluginName + "." + methodName);
	}

	/** Saves the state of the JMon runtime, as the engine persists it. */
	public byte[] save() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bytes);
		os.writeObject(jmon);
		os.close();
		return bytes.toByteArray();
	}

	/** Replaces the runtime by one read back from saved state; listeners are found by their handles. */
	public void restore(byte[] state) throws Exception {
		CustomObjectInputStream is = new CustomObjectInputStream(new ByteArrayInputStream(state), null);
		try {
			jmon = (JMon) is.readObject();
		} finally {
			is.close();
		}
		app = jmon.getNamedApplication(appName);
		for (Registration r : registrations) {
			r.expression = (EventExpression) app.getReference(r.expressionRef);
			r.listener = (MatchListener) app.getReference(r.listenerRef);
		}
		out.println("restored application: " + app.getName());
	}

	/** Calls the plug-ins' shutdown callbacks and destroys the application (onUnload). */
	public void destroy() throws Exception {
		if (app == null) {
			return;
		}
		for (Object plugin : plugins.values()) {
			for (Method m : plugin.getClass().getMethods()) {
				Callback callback = m.getAnnotation(Callback.class);
				if (callback != null && callback.type() == Callback.CBType.SHUTDOWN) {
					m.invoke(plugin);
				}
			}
		}
		plugins.clear();
		JMonApplication destroyed = app;
		app = null;
		registrations.clear();
		queue.clear();
		jmon.destroyApp(destroyed);
		out.println("application destroyed: " + appName);
	}

	public JMon getJMon() {
		return jmon;
	}

	public JMonApplication getApplication() {
		return app;
	}

	/** Lines emitted so far: "channel: event" ("<default>" for the default channel). */
	public List<String> getEmitted() {
		return emitted;
	}

	public List<String> getTemplates() {
		return templates;
	}

	private static void setField(Event event, String name, Object value) throws ReflectiveOperationException {
		Field f = Event.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(event, value);
	}

	/** Splits at the top-level commas, outside quotes and brackets. */
	private static String[] split(String text) {
		List<String> parts = new ArrayList<String>();
		if (text.trim().isEmpty()) {
			return new String[0];
		}
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == '(' || c == '[' || c == '{')) {
				depth++;
			} else if (!quoted && (c == ')' || c == ']' || c == '}')) {
				depth--;
			} else if (!quoted && depth == 0 && c == ',') {
				parts.add(text.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(text.substring(start).trim());
		return parts.toArray(new String[0]);
	}
}
