/*
 * Stand-in for the engine server (the event-correlation engine process), which is an outside
 * product. It lets the project's own clients run against something real on one port:
 * HTTP generic management is served by the project's own 014 server kit, and the place for the
 * binary control/message protocol is marked below (handleBinaryConnection).
 */
package stubs.engine;

import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.RaldemexHttpServer;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.ManagementRequestHandlersFactory;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.httpserver.management.impl.GenericComponentManagementServerImpl;
import com.raldemex.net.httpserver.management.impl.ManagementConnectionImpl;
import com.raldemex.net.httpserver.management.impl.ManagementLogLevelImpl;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagement.GenericComponentLogLevel;
import com.raldemex.net.ConnectionConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Engine stand-in: {@code java stubs.engine.EngineStandIn [port]} (default 15903, or the system
 * property {@value #PORT_PROPERTY}).
 * <p>
 * One port carries HTTP and the binary protocol. Each accepted connection is sniffed: a 24-byte
 * binary preamble (5 letters, then "ControlConnection1 " or "MessageConnection1 ") goes to the
 * binary side; anything else is HTTP. The 014 {@link RaldemexHttpServer} binds its own port and cannot
 * take an accepted socket, so HTTP connections are relayed, bytes already read first, to an
 * internal server on a free loopback port that serves generic management
 * ({@link GenericComponentManagementServerImpl} with the handlers of
 * {@link ManagementRequestHandlersFactory}) and the /correlator/... paths.
 */
public class EngineStandIn
{
	/** System property naming the port when no argument is given. */
	public static final String PORT_PROPERTY = "stubs.engine.port";
	/** Component type reported by generic management. */
	public static final String COMPONENT_TYPE = "correlator";

	private static final String CONTROL_SUFFIX = "ControlConnection1 ";
	private static final String MESSAGE_SUFFIX = "MessageConnection1 ";
	private static final int PREAMBLE_LENGTH = 24;
	/** How long a new connection may take to send its first bytes. */
	private static final int SNIFF_TIMEOUT_MILLIS = 30000;
	/** How long a shutdown request waits so that its reply reaches the client. */
	private static final long SHUTDOWN_GRACE_MILLIS = 300;

	private final ServerSocket frontSocket;
	private final int port;
	private final GenericComponentManagementServerImpl management;
	private final RaldemexHttpServer httpServer;
	private final int httpPort;

	/** Open sockets (front and relay), closed on shutdown so that no thread stays blocked. */
	private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
	private final CountDownLatch stopped = new CountDownLatch(1);
	private volatile boolean shuttingDown = false;
	private Thread acceptThread;

	/** The log level kept for generic management. */
	private volatile GenericComponentLogLevel logLevel = GenericComponentLogLevel.LOGLEVEL_INFO;

	/** Connections shown by generic management GET /connections; the binary side keeps them up to date. */
	protected final List<GenericComponentManagement.GenericComponentSender> senders = new CopyOnWriteArrayList<>();
	protected final List<GenericComponentManagement.GenericComponentReceiver> receivers = new CopyOnWriteArrayList<>();

	/**
	 * Binds the port and prepares the HTTP side; {@link #start()} starts serving.
	 * @param port the port to listen on (0 picks a free one)
	 * @param argv the command line, reported by GET /info/argv
	 */
	public EngineStandIn(int port, String[] argv) throws IOException
	{
		// a blocking debugger wait holds a request thread for its whole wait, so allow more than the default 5
		if (System.getProperty(RaldemexHttpServer.class.getName()+".maxRequests") == null)
			System.setProperty(RaldemexHttpServer.class.getName()+".maxRequests", "50");

		frontSocket = new ServerSocket();
		frontSocket.setReuseAddress(true);
		frontSocket.bind(new InetSocketAddress(port));
		this.port = frontSocket.getLocalPort();

		management = new GenericComponentManagementServerImpl("EngineStandIn", COMPONENT_TYPE, this.port, argv);
		management.registerLogLevelHandler(new ManagementLogLevelImpl() {
			@Override public GenericComponentLogLevel getLogLevel() { return logLevel; }
			@Override public void setLogLevel(GenericComponentLogLevel level) { logLevel = level; }
		});
		management.registerConnectionHandler(new ManagementConnectionImpl() {
			@Override public List<GenericComponentManagement.GenericComponentSender> getSenders() { return new ArrayList<>(senders); }
			@Override public List<GenericComponentManagement.GenericComponentReceiver> getReceivers() { return new ArrayList<>(receivers); }
		});
		management.registerShutdownHandler(why -> shutdownLater());

		httpPort = freeLoopbackPort();
		httpServer = new RaldemexHttpServer(httpPort, "EngineStandIn HTTP server", ManagementRequestHandlersFactory.createHandlers(management, null));
		httpServer.registerHandlers(createCorrelatorHandlers());
		binary = new EngineBinarySide(senders, receivers);
		httpServer.registerHandlers(binary.createHttpHandlers(management));
		binary.registerRequests(management);
		ScenarioResponder.attach(binary, System.getProperty(ScenarioResponder.SCENARIOS_PROPERTY));
		httpServer.registerHandlers(new EngineDebugger(management, binary::getNames, binary::getEventTypes).createHandlers());
		httpServer.setErrorHandler(ManagementRequestHandlersFactory.createErrorHandler(management));
	}

	/** @return the port clients connect to */
	public int getPort()
	{
		return port;
	}

	/** @return the generic management of this stand-in, for registering more info categories or requests */
	public GenericComponentManagementServerImpl getManagement()
	{
		return management;
	}

	/** The /correlator/... handlers served beside generic management. */
	protected HttpRequestHandler[] createCorrelatorHandlers()
	{
		return new HttpRequestHandler[] {
			new AbstractManagementRequestHandler(management, "/correlator/ping") {
				@Override
				protected void serviceRequest(Map<String, String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter f) throws Exception {
					f.startMap("raldemex-response");
					f.endMap();
				}
			},
		};
	}

	/** Starts the internal HTTP server and accepting on the port. */
	public synchronized void start() throws IOException
	{
		httpServer.start();
		acceptThread = new Thread(this::acceptLoop, "EngineStandIn accept on "+port);
		acceptThread.setDaemon(true);
		acceptThread.start();
		System.out.println("EngineStandIn listening on port "+port);
	}

	private void acceptLoop()
	{
		while (!shuttingDown) {
			try {
				Socket s = frontSocket.accept();
				openSockets.add(s);
				Thread t = new Thread(() -> serve(s), "EngineStandIn connection from "+s.getRemoteSocketAddress());
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!shuttingDown) System.err.println("EngineStandIn: accept failed: "+e);
			}
		}
	}

	/** Reads the first bytes of a connection and passes it to the binary or the HTTP side. */
	private void serve(Socket s)
	{
		try {
			s.setTcpNoDelay(true);
			s.setSoTimeout(SNIFF_TIMEOUT_MILLIS);
			byte[] first = sniff(s.getInputStream());
			s.setSoTimeout(0);
			if (first.length == PREAMBLE_LENGTH && endsWith(first, CONTROL_SUFFIX)) {
				handleBinaryConnection(s, first, true);
			} else if (first.length == PREAMBLE_LENGTH && endsWith(first, MESSAGE_SUFFIX)) {
				handleBinaryConnection(s, first, false);
			} else {
				relayHttp(s, first);
			}
		} catch (SocketTimeoutException e) {
			close(s);
		} catch (IOException e) {
			if (!shuttingDown) System.err.println("EngineStandIn: connection failed: "+e);
			close(s);
		}
	}

	/**
	 * Reads just enough to tell the two sides apart: an HTTP request starts with an upper-case method
	 * and a space, so reading stops at the first space or after 24 bytes, or as soon as the bytes can
	 * no longer be a preamble; a short HTTP request is never waited on.
	 */
	static byte[] sniff(InputStream in) throws IOException
	{
		byte[] buf = new byte[PREAMBLE_LENGTH];
		int n = 0;
		while (n < PREAMBLE_LENGTH) {
			int b = in.read();
			if (b < 0) break;
			buf[n++] = (byte) b;
			if (!couldBePreamble(buf, n)) break;
		}
		return Arrays.copyOf(buf, n);
	}

	private static boolean couldBePreamble(byte[] buf, int n)
	{
		int start = PREAMBLE_LENGTH - CONTROL_SUFFIX.length();
		if (n <= start) {
			char c = (char) (buf[n - 1] & 0xff);
			return c < 128 && Character.isLetter(c);
		}
		return matchesSoFar(buf, n, CONTROL_SUFFIX) || matchesSoFar(buf, n, MESSAGE_SUFFIX);
	}

	private static boolean matchesSoFar(byte[] buf, int n, String suffix)
	{
		int start = PREAMBLE_LENGTH - suffix.length();
		for (int k = start; k < n; k++) if ((buf[k] & 0xff) != suffix.charAt(k - start)) return false;
		return true;
	}

	private static boolean endsWith(byte[] buf, String suffix)
	{
		return new String(buf, StandardCharsets.ISO_8859_1).endsWith(suffix);
	}

	/**
	 * The binary side: control and message connections. The socket has been sniffed; preamble holds
	 * the 24 bytes already read.
	 *
	 * {@link EngineBinarySide} serves it until it ends.
	 */
	protected void handleBinaryConnection(Socket socket, byte[] preamble, boolean control) throws IOException
	{
		try {
			binary.serve(socket, control);
		} finally {
			close(socket);
		}
	}

	/** The binary side, with the engine state that the /correlator/... handlers report. */
	private final EngineBinarySide binary;

	/** Relays an HTTP connection to the internal server: the bytes already read, then both directions until both ended. */
	private void relayHttp(Socket client, byte[] first) throws IOException
	{
		Socket server = new Socket(InetAddress.getLoopbackAddress(), httpPort);
		openSockets.add(server);
		server.setTcpNoDelay(true);
		server.getOutputStream().write(first);
		server.getOutputStream().flush();
		AtomicInteger ended = new AtomicInteger();
		Thread back = new Thread(() -> pump(server, client, ended), "EngineStandIn relay to "+client.getRemoteSocketAddress());
		back.setDaemon(true);
		back.start();
		pump(client, server, ended);
	}

	/** Copies from one socket to the other; at the end of input passes the end on, and closes both when both directions ended or one failed. */
	private void pump(Socket from, Socket to, AtomicInteger ended)
	{
		byte[] buf = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				out.flush();
			}
			to.shutdownOutput();
			if (ended.incrementAndGet() < 2) return;
		} catch (IOException e) {
			// the connection is gone: end both directions
		}
		close(from);
		close(to);
	}

	private void close(Socket s)
	{
		openSockets.remove(s);
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Stops after a short delay, so that the reply to a shutdown request is sent first. */
	private void shutdownLater()
	{
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(SHUTDOWN_GRACE_MILLIS);
			} catch (InterruptedException e) {
				// stop now
			}
			shutdown();
		}, "EngineStandIn shutdown");
		t.setDaemon(true);
		t.start();
	}

	/** Stops accepting, closes every connection and stops the internal HTTP server. */
	public void shutdown()
	{
		synchronized (this) {
			if (shuttingDown) return;
			shuttingDown = true;
		}
		try {
			frontSocket.close();
		} catch (IOException e) {
			// already closed
		}
		binary.shutdown();
		for (Socket s: openSockets) close(s);
		httpServer.shutdown();
		stopped.countDown();
	}

	/**
	 * Waits until the stand-in has stopped.
	 * @return true if it stopped within the time
	 */
	public boolean awaitShutdown(long millis) throws InterruptedException
	{
		return stopped.await(millis, TimeUnit.MILLISECONDS);
	}

	private static int freeLoopbackPort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/**
	 * Starts the stand-in and runs until it is shut down (generic management PUT /shutdown).
	 * @param args [port]
	 */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, ConnectionConstants.DEFAULT_ENGINE_PORT);
		EngineStandIn engine = new EngineStandIn(port, args);
		engine.start();
		engine.awaitShutdown(Long.MAX_VALUE);
		System.out.println("EngineStandIn stopped");
		System.exit(0);
	}
}
