/*
 * Stand-in for the engine server's debugger (the engine is an outside product): the
 * /correlator/debug/..., /correlator/contexts/... and /correlator/code/list paths of its HTTP side.
 * It keeps the debug state the requests set (debugging on or off, break on errors, breakpoints,
 * running or suspended at a location) and answers from it and from the names injected into the
 * engine. It runs no EPL, so breakpoints are kept but never hit.
 */
package stubs.engine;

import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.InvalidRequestException;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.ManagementRequestHandlersFactory;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.xml.stream.XMLStreamReader;

/**
 * The debugger of {@link EngineStandIn}: {@link #createHandlers()} gives the handlers to register
 * on its HTTP server.
 * <p>
 * The engine has one context, {@value #CONTEXT_NAME} (id {@value #CONTEXT_ID}), holding one
 * instance of each injected monitor (ids from 1, in order of injection). The injected names that
 * are neither event types nor file names are the monitors; the file names (.mon, .cdp, .jar) are
 * the code files, listed with a hash of the name because the text is not kept. Each monitor's
 * code is taken to be the file {@code <type>.mon} with the action onload: a breakpoint is set on
 * a monitor's file or on an injected monitor and its action, and reports file, owner and action.
 * <p>
 * A stop suspends at line 1 of the action onload of the first monitor (with no monitor there is
 * nothing to suspend); each step moves one line on and suspends again at once; run resumes.
 * Disabling debugging resumes too, and while it is off a wait for suspension with a timeout
 * answers at once.
 */
public class EngineDebugger
{
	static final long CONTEXT_ID = 1;
	static final String CONTEXT_NAME = "main";
	private static final String FIRST_ACTION = "onload";

	private final GenericComponentManagement gcm;
	private final Supplier<? extends Collection<String>> names;
	private final Supplier<? extends Collection<String>> eventTypes;

	// debug state, guarded by this
	private boolean enabled = false;
	private boolean breakOnError = false;
	private boolean suspended = false;
	private String reason;
	private long line;
	private final Map<Long, Breakpoint> breakpoints = new LinkedHashMap<>();
	private long nextBreakpointId = 1;

	/** A breakpoint: the file, owner and action it was resolved to, and a line. */
	private static class Breakpoint
	{
		final long id;
		final String filename, owner, action;
		final long line;
		final boolean breakOnce;

		Breakpoint(long id, String filename, String owner, String action, long line, boolean breakOnce)
		{
			this.id = id;
			this.filename = filename;
			this.owner = owner;
			this.action = action;
			this.line = line;
			this.breakOnce = breakOnce;
		}
	}

	/** A monitor instance of the context: its id and qualified name. */
	private static class Monitor
	{
		final long id;
		final String pkg, type;

		Monitor(long id, String name)
		{
			this.id = id;
			int dot = name.lastIndexOf('.');
			this.pkg = dot < 0 ? "" : name.substring(0, dot);
			this.type = name.substring(dot + 1);
		}

		String name()
		{
			return pkg.isEmpty() ? type : pkg + "." + type;
		}

		String filename()
		{
			return type + ".mon";
		}
	}

	/**
	 * @param gcm the generic management the handlers report errors through
	 * @param names the names injected into the engine, in order of injection
	 * @param eventTypes the event types the engine knows
	 */
	public EngineDebugger(GenericComponentManagement gcm, Supplier<? extends Collection<String>> names,
			Supplier<? extends Collection<String>> eventTypes)
	{
		this.gcm = gcm;
		this.names = names;
		this.eventTypes = eventTypes;
	}

	private static boolean isFileName(String name)
	{
		String n = name.toLowerCase(Locale.ENGLISH);
		return n.endsWith(".mon") || n.endsWith(".cdp") || n.endsWith(".jar") || n.contains("/") || n.contains("\\");
	}

	/** @return the monitor instances of the context, from the names injected */
	private List<Monitor> monitors()
	{
		Set<String> events = new HashSet<>(eventTypes.get());
		List<Monitor> result = new ArrayList<>();
		for (String name : names.get()) {
			if (!events.contains(name) && !isFileName(name)) result.add(new Monitor(result.size() + 1, name));
		}
		return result;
	}

	private Monitor monitor(long id)
	{
		for (Monitor m : monitors()) if (m.id == id) return m;
		throw new InvalidRequestException("No monitor instance " + id + " in context " + CONTEXT_ID, 404, "Not Found");
	}

	// ------------------------------------------------------------------ state changes

	private synchronized void setEnabled(boolean on)
	{
		enabled = on;
		suspended = suspended && on;
		notifyAll();
	}

	private synchronized void suspend(String why)
	{
		if (!enabled) throw new InvalidRequestException("Debugging is not enabled", 409, "Conflict");
		if (suspended) return;
		if (monitors().isEmpty()) throw new InvalidRequestException("Nothing to suspend: no monitor is injected", 409, "Conflict");
		suspended = true;
		reason = why;
		line = 1;
		notifyAll();
	}

	private synchronized void resume()
	{
		suspended = false;
		notifyAll();
	}

	private synchronized void step()
	{
		if (!suspended) throw new InvalidRequestException("Not suspended: cannot step", 409, "Conflict");
		reason = "step";
		line++;
		notifyAll();
	}

	/**
	 * Waits until suspended. A wait with a timeout ends at once while debugging is off, as nothing
	 * can suspend then.
	 * @param timeout the longest wait in milliseconds; 0 or less means no wait, Long.MAX_VALUE forever
	 * @return whether suspended
	 */
	private synchronized boolean awaitSuspension(long timeout) throws InterruptedException
	{
		long deadline = timeout == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + timeout;
		while (!suspended) {
			if (!enabled && timeout != Long.MAX_VALUE) return false;
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return false;
			wait(left);
		}
		return true;
	}

	// ------------------------------------------------------------------ replies

	/** Writes the location where the engine is suspended. */
	private synchronized void writeLocation(OutputFormatter f) throws Exception
	{
		f.startMap("raldemex-response");
		f.appendProperty("reason", reason);
		List<Monitor> monitors = monitors();
		if (!monitors.isEmpty()) {
			Monitor m = monitors.get(0);
			f.appendProperty("contextid", Long.toString(CONTEXT_ID));
			f.appendProperty("contextname", CONTEXT_NAME);
			f.appendProperty("monitorid", Long.toString(m.id));
			f.appendProperty("monitortype", m.type);
			f.appendProperty("monitorpackage", m.pkg);
			f.appendProperty("filename", m.filename());
			f.appendProperty("cdpfilename", m.filename());
			f.appendProperty("line", Long.toString(line));
			f.appendProperty("action", FIRST_ACTION);
			f.appendProperty("owner", m.name());
		}
		f.endMap();
	}

	private static void writeBreakpoint(OutputFormatter f, Breakpoint b) throws Exception
	{
		f.startMap("filebreakpoint");
		f.appendProperty("id", Long.toString(b.id));
		f.appendProperty("filename", b.filename);
		f.appendProperty("owner", b.owner);
		f.appendProperty("action", b.action);
		f.appendProperty("line", Long.toString(b.line));
		f.appendProperty("breakonce", Boolean.toString(b.breakOnce));
		f.endMap();
	}

	private static void writeEmpty(OutputFormatter f) throws Exception
	{
		f.startMap("raldemex-response");
		f.endMap();
	}

	private static StaxMap readRequest(Map<String, String> headers, InputStream is) throws Exception
	{
		return StaxReaderHelper.parseMap(RequestReader.read(headers, is));
	}

	/** Gives access to the request body reader of the management handlers. */
	private abstract static class RequestReader extends AbstractManagementRequestHandler
	{
		private RequestReader()
		{
			super(null, "/");
		}

		static XMLStreamReader read(Map<String, String> headers, InputStream is)
		{
			return createResponseReader(headers, is);
		}
	}

	private static long breakpointId(Map<String, String> headers)
	{
		String path = headers.get("path");
		try {
			return Long.parseLong(path.substring(path.lastIndexOf('/') + 1));
		} catch (NumberFormatException e) {
			throw new InvalidRequestException("Invalid breakpoint id in " + path, 400, "Bad Request");
		}
	}

	private static String hash(String text) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	// ------------------------------------------------------------------ handlers

	/** A handler answering with a POX or JSON document written by body. */
	private interface Body
	{
		void write(Map<String, String> headers, InputStream is, String method, OutputFormatter f) throws Exception;
	}

	private HttpRequestHandler handler(String path, Body body, String... methods)
	{
		return new AbstractManagementRequestHandler(gcm, path, methods) {
			@Override
			protected void serviceRequest(Map<String, String> headers, InputStream is, HttpResponse r, OutputFormatter f) throws Exception {
				body.write(headers, is, headers.get("method"), f);
			}
		};
	}

	/** @return the debugger's handlers, to register on the engine's HTTP server */
	public HttpRequestHandler[] createHandlers()
	{
		return new HttpRequestHandler[] {
			handler("/correlator/debug/state", (h, is, method, f) -> {
				if (!method.equals("GET")) setEnabled(method.equals("PUT"));
				f.startMap("raldemex-response");
				synchronized (this) {
					f.appendProperty("debug", Boolean.toString(enabled));
				}
				f.endMap();
			}, "GET", "PUT", "DELETE"),
			handler("/correlator/debug/breakpoint/errors", (h, is, method, f) -> {
				f.startMap("raldemex-response");
				synchronized (this) {
					if (!method.equals("GET")) breakOnError = method.equals("PUT");
					f.appendProperty("breakonerrors", Boolean.toString(breakOnError));
				}
				f.endMap();
			}, "GET", "PUT", "DELETE"),
			handler("/correlator/debug/breakpoint", (h, is, method, f) -> {
				f.startMap("raldemex-response");
				f.startList("breakpoints");
				synchronized (this) {
					for (Breakpoint b : breakpoints.values()) writeBreakpoint(f, b);
				}
				f.endList();
				f.endMap();
			}),
			handler("/correlator/debug/breakpoint/location", (h, is, method, f) -> {
				StaxMap req = readRequest(h, is);
				String filename = req.getPropValue("filename"), owner = req.getPropValue("owner"), action = req.getPropValue("action");
				long line;
				try {
					line = Long.parseLong(req.getPropValue("line"));
				} catch (NumberFormatException e) {
					throw new InvalidRequestException("A breakpoint needs a line number", 400, "Bad Request");
				}
				Monitor m = null;
				for (Monitor x : monitors()) {
					if (filename != null ? x.filename().equals(filename) : x.name().equals(owner)) m = x;
				}
				if (filename == null && (owner == null || action == null))
					throw new InvalidRequestException("A breakpoint needs a file name, or an owner and an action", 400, "Bad Request");
				if (m == null)
					throw new InvalidRequestException(filename != null ? "No code in file " + filename : "No monitor named " + owner, 404, "Not Found");
				Breakpoint b;
				synchronized (this) {
					b = new Breakpoint(nextBreakpointId++, m.filename(), m.name(), filename != null ? FIRST_ACTION : action,
							line, Boolean.parseBoolean(req.getPropValue("breakonce")));
					breakpoints.put(b.id, b);
				}
				f.startMap("raldemex-response");
				f.startList("ids");
				f.appendProperty("id", Long.toString(b.id));
				f.endList();
				f.endMap();
			}, "PUT"),
			handler("/correlator/debug/breakpoint/location/*", (h, is, method, f) -> {
				long id = breakpointId(h);
				Breakpoint b;
				synchronized (this) {
					b = method.equals("DELETE") ? breakpoints.remove(id) : breakpoints.get(id);
				}
				if (b == null) throw new InvalidRequestException("No breakpoint with id " + id, 404, "Not Found");
				f.startMap("raldemex-response");
				if (method.equals("GET")) writeBreakpoint(f, b);
				f.endMap();
			}, "GET", "DELETE"),
			handler("/correlator/debug/progress", (h, is, method, f) -> {
				f.startMap("raldemex-response");
				f.startList("progress");
				f.startMap("contextprogress");
				f.appendProperty("contextid", Long.toString(CONTEXT_ID));
				synchronized (this) {
					f.appendProperty("paused", Boolean.toString(suspended));
				}
				f.endMap();
				f.endList();
				f.endMap();
			}),
			new WaitHandler(),
			handler("/correlator/debug/progress/stop", (h, is, method, f) -> { suspend("request"); writeEmpty(f); }, "PUT"),
			handler("/correlator/debug/progress/run", (h, is, method, f) -> { resume(); writeEmpty(f); }, "PUT"),
			handler("/correlator/debug/progress/step", (h, is, method, f) -> { step(); writeEmpty(f); }, "PUT"),
			handler("/correlator/debug/progress/stepover", (h, is, method, f) -> { step(); writeEmpty(f); }, "PUT"),
			handler("/correlator/debug/progress/stepout", (h, is, method, f) -> { step(); writeEmpty(f); }, "PUT"),
			handler("/correlator/code/list", (h, is, method, f) -> {
				f.startMap("raldemex-response");
				f.startList("files");
				for (String name : names.get()) {
					if (!isFileName(name)) continue;
					f.startMap("file");
					f.appendProperty("filename", name);
					f.appendProperty("hash", hash(name));
					f.endMap();
				}
				f.endList();
				f.endMap();
			}),
			handler("/correlator/contexts/", (h, is, method, f) -> {
				f.startMap("raldemex-response");
				f.startList("contexts");
				f.startMap("context");
				f.appendProperty("id", Long.toString(CONTEXT_ID));
				f.appendProperty("name", CONTEXT_NAME);
				f.endMap();
				f.endList();
				f.endMap();
			}),
			handler("/correlator/contexts/*", this::writeContextPart),
		};
	}

	/** GET /correlator/contexts/{cid}/monitors, .../monitors/{mid} and .../stack. */
	private void writeContextPart(Map<String, String> h, InputStream is, String method, OutputFormatter f) throws Exception
	{
		String path = h.get("path");
		String[] parts = path.substring("/correlator/contexts/".length()).split("/");
		if (!parts[0].equals(Long.toString(CONTEXT_ID)))
			throw new InvalidRequestException("No context " + parts[0], 404, "Not Found");
		f.startMap("raldemex-response");
		if (parts.length == 2 && parts[1].equals("monitors")) {
			f.startList("monitors");
			for (Monitor m : monitors()) {
				f.startMap("monitor");
				writeMonitor(f, m);
				f.endMap();
			}
			f.endList();
		} else if (parts.length == 3 && parts[1].equals("monitors")) {
			long id;
			try {
				id = Long.parseLong(parts[2]);
			} catch (NumberFormatException e) {
				throw new InvalidRequestException("Invalid monitor id " + parts[2], 400, "Bad Request");
			}
			writeMonitor(f, monitor(id));
			f.startList("members");
			f.endList();
		} else if (parts.length == 2 && parts[1].equals("stack")) {
			f.startList("stack");
			synchronized (this) {
				List<Monitor> monitors = monitors();
				if (suspended && !monitors.isEmpty()) {
					Monitor m = monitors.get(0);
					f.startMap("frame");
					f.appendProperty("action", FIRST_ACTION);
					f.appendProperty("filename", m.filename());
					f.appendProperty("cdpfilename", m.filename());
					f.appendProperty("line", Long.toString(line));
					f.appendProperty("owner", m.name());
					f.appendProperty("ownertype", "Monitor");
					f.appendProperty("monitorid", Long.toString(m.id));
					f.appendProperty("monitortype", m.type);
					f.appendProperty("monitorpackage", m.pkg);
					f.startList("members");
					f.endList();
					f.endMap();
				}
			}
			f.endList();
		} else {
			throw new InvalidRequestException("Not found: " + path, 404, "Not Found");
		}
		f.endMap();
	}

	private static void writeMonitor(OutputFormatter f, Monitor m) throws Exception
	{
		f.appendProperty("id", Long.toString(m.id));
		f.appendProperty("type", m.type);
		f.appendProperty("package", m.pkg);
	}

	/**
	 * /correlator/debug/progress/wait: PUT with a timeout (milliseconds) answers 200 with the
	 * location once suspended, or 204 with no body when the time is up; GET waits as long as it
	 * takes.
	 */
	private class WaitHandler extends HttpRequestHandler
	{
		WaitHandler()
		{
			super("/correlator/debug/progress/wait", "GET", "PUT");
		}

		@Override
		public HttpResponse serviceRequest(Map<String, String> headers, InputStream is) throws Exception
		{
			long timeout = Long.MAX_VALUE;
			if (headers.get("method").equals("PUT")) {
				try {
					timeout = Long.parseLong(readRequest(headers, is).getPropValue("timeout"));
				} catch (NumberFormatException e) {
					throw new InvalidRequestException("A wait needs a timeout", 400, "Bad Request");
				}
			}
			HttpResponse r = ManagementRequestHandlersFactory.createStandardResponse(gcm);
			if (!awaitSuspension(timeout)) return r.setStatus(204, "No Content");
			OutputFormatter f = AbstractManagementRequestHandler.createOutputFormatter(headers, r, null);
			writeLocation(f);
			f.done();
			return r;
		}
	}
}
