/*
 * Stand-in for the adapter-framework process (the adapter that connects outside transports to the
 * engine), which is an outside product. It serves what the project's adapter management tools ask
 * for: generic management and the /iaf/... paths, on the project's own 014 HTTP server. It moves no
 * events; its status reports what it was asked: reloads, whether it is suspended, and its uptime.
 */
package stubs.iaf;

import com.raldemex.net.ConnectionConstants;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.InvalidRequestException;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.httpserver.management.impl.ManagementLogLevelImpl;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentLogLevel;
import stubs.ManagementStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Adapter stand-in: {@code java stubs.iaf.AdapterStandIn [port]} (default 16903, or the system
 * property {@value #PORT_PROPERTY}). PUT /iaf/shutdown or generic management PUT /shutdown stops it.
 */
public class AdapterStandIn extends ManagementStandIn
{
	/** System property naming the port when no argument is given. */
	public static final String PORT_PROPERTY = "stubs.iaf.port";
	/** Component type reported by generic management. */
	public static final String COMPONENT_TYPE = "iaf";

	/** The configured transports and codecs: each has a name and reports the adapter's state. */
	private static final String[] TRANSPORTS = { "FileTransport" };
	private static final String[] CODECS = { "StringCodec" };
	private final long startTime = System.currentTimeMillis();
	private long lastReconfigurationTime = startTime;
	private int numReconfigurations = 0;
	private boolean suspended = false;
	private volatile GenericComponentLogLevel logLevel = GenericComponentLogLevel.LOGLEVEL_INFO;

	/**
	 * @param port the port to serve on
	 * @param argv the command line, reported by GET /info/argv
	 */
	public AdapterStandIn(int port, String[] argv) throws IOException
	{
		super("AdapterStandIn", COMPONENT_TYPE, port, argv);
		management.registerLogLevelHandler(new ManagementLogLevelImpl() {
			@Override public GenericComponentLogLevel getLogLevel() { return logLevel; }
			@Override public void setLogLevel(GenericComponentLogLevel level) { logLevel = level; }
		});
		createServer(
			new IafHandler("/iaf/ping", "GET") {
				@Override void act() {}
			},
			new AbstractManagementRequestHandler(management, "/iaf/status") {
				@Override
				protected void serviceRequest(Map<String, String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter f) throws Exception {
					writeStatus(f);
				}
			},
			new IafHandler("/iaf/reload", "PUT") {
				@Override void act() { reload(); }
			},
			new IafHandler("/iaf/suspend", "PUT") {
				@Override void act() { setSuspended(true); }
			},
			new IafHandler("/iaf/resume", "PUT") {
				@Override void act() { setSuspended(false); }
			},
			new IafHandler("/iaf/shutdown", "PUT") {
				@Override void act() { shutdownLater(); }
			});
	}

	/** An /iaf/... operation answered with an empty response map once done. */
	private abstract class IafHandler extends AbstractManagementRequestHandler
	{
		IafHandler(String path, String method)
		{
			super(management, path, method);
		}

		abstract void act();

		@Override
		protected void serviceRequest(Map<String, String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter f) throws Exception
		{
			act();
			f.startMap("raldemex-response");
			f.endMap();
		}
	}

	private synchronized void reload()
	{
		numReconfigurations++;
		lastReconfigurationTime = System.currentTimeMillis();
	}

	/** Suspending a suspended adapter, or resuming a running one, is refused. */
	private synchronized void setSuspended(boolean suspend)
	{
		if (suspended == suspend) throw new InvalidRequestException("The adapter is already "+(suspend ? "suspended" : "running"), 409, "Conflict");
		suspended = suspend;
	}

	/** @return the number of reloads so far */
	public synchronized int getNumReconfigurations()
	{
		return numReconfigurations;
	}

	/** @return whether the adapter is suspended */
	public synchronized boolean isSuspended()
	{
		return suspended;
	}

	private synchronized void writeStatus(OutputFormatter f) throws Exception
	{
		long now = System.currentTimeMillis();
		String state = suspended ? "Suspended" : "Running";
		f.startMap("raldemex-response");
		f.appendProperty("uptime", String.valueOf(now - startTime));
		f.appendProperty("uptimeSinceLastReconfiguration", String.valueOf(now - lastReconfigurationTime));
		f.appendProperty("numReconfigurations", String.valueOf(numReconfigurations));
		f.appendProperty("numTransports", String.valueOf(TRANSPORTS.length));
		f.appendProperty("numCodecs", String.valueOf(CODECS.length));
		f.appendProperty("numDownstreamMappings", "0");
		f.appendProperty("numUpstreamMappings", "0");
		f.appendProperty("numRaldemexSinks", "0");
		f.appendProperty("numRaldemexSources", "0");
		f.appendProperty("numTransportReceived", "0");
		f.appendProperty("numTransportSent", "0");
		f.appendProperty("numRaldemexReceived", "0");
		f.appendProperty("numRaldemexSent", "0");
		f.startList("transportStatus");
		for (String t: TRANSPORTS) writeComponent(f, t, state);
		f.endList();
		f.startList("codecStatus");
		for (String c: CODECS) writeComponent(f, c, state);
		f.endList();
		writeComponent(f, "mapperStatus", "mapper", state);
		writeComponent(f, "raldemexStatus", "raldemex", state);
		f.endMap();
	}

	private static void writeComponent(OutputFormatter f, String name, String status) throws Exception
	{
		writeComponent(f, name, name, status);
	}

	private static void writeComponent(OutputFormatter f, String mapName, String name, String status) throws Exception
	{
		f.startMap(mapName);
		f.appendProperty("name", name);
		f.appendProperty("status", status);
		f.endMap();
	}

	/**
	 * Starts the stand-in and runs until it is shut down.
	 * @param args [port]
	 */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, ConnectionConstants.DEFAULT_ADAPTER_PORT);
		new AdapterStandIn(port, args).runUntilShutdown();
	}
}
