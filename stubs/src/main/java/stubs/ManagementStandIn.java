/*
 * Shared part of the stand-ins for outside components that are managed over HTTP (the adapter
 * process, the dashboard data server): the project's own 014 server with generic management,
 * started, and stopped by a shutdown request or by the caller.
 */
package stubs;

import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.RaldemexHttpServer;
import com.raldemex.net.httpserver.management.ManagementRequestHandlersFactory;
import com.raldemex.net.httpserver.management.impl.GenericComponentManagementServerImpl;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A component stand-in on the 014 server. A subclass registers its handlers on {@link #management}
 * and then calls {@link #createServer(HttpRequestHandler...)}.
 */
public abstract class ManagementStandIn
{
	/** How long a shutdown request waits so that its reply reaches the client. */
	private static final long SHUTDOWN_GRACE_MILLIS = 300;

	private final String name;
	protected final int port;
	protected final GenericComponentManagementServerImpl management;
	private RaldemexHttpServer server;
	/** Counted down when shutting down starts, and when the stand-in has stopped. */
	private final CountDownLatch stopRequested = new CountDownLatch(1), stopped = new CountDownLatch(1);
	private volatile boolean shuttingDown = false;

	/**
	 * @param name the component name
	 * @param type the component type reported by generic management
	 * @param port the port to serve on
	 * @param argv the command line, reported by GET /info/argv
	 */
	protected ManagementStandIn(String name, String type, int port, String[] argv)
	{
		this.name = name;
		this.port = port;
		management = new GenericComponentManagementServerImpl(name, type, port, argv);
		management.registerShutdownHandler(why -> shutdownLater());
	}

	/** Creates the HTTP server with generic management and the given handlers. */
	protected void createServer(HttpRequestHandler... handlers) throws IOException
	{
		server = new RaldemexHttpServer(port, name+" HTTP server", ManagementRequestHandlersFactory.createHandlers(management, null));
		server.setErrorHandler(ManagementRequestHandlersFactory.createErrorHandler(management));
		if (handlers.length > 0) server.registerHandlers(handlers);
	}

	/** @return the port served on */
	public int getPort()
	{
		return port;
	}

	/** @return the generic management of this stand-in */
	public GenericComponentManagementServerImpl getManagement()
	{
		return management;
	}

	public void start() throws IOException
	{
		server.start();
		System.out.println(name+" listening on port "+port);
	}

	/** Stops after a short delay, so that the reply to the request is sent first. */
	protected void shutdownLater()
	{
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(SHUTDOWN_GRACE_MILLIS);
			} catch (InterruptedException e) {
				// stop now
			}
			shutdown();
		}, name+" shutdown");
		t.setDaemon(true);
		t.start();
	}

	/** Stops the HTTP server, which waits for its open connections to end. */
	public void shutdown()
	{
		synchronized (this) {
			if (shuttingDown) return;
			shuttingDown = true;
		}
		stopRequested.countDown();
		server.shutdown();
		stopped.countDown();
	}

	/**
	 * Waits until the stand-in has stopped: its HTTP server waits for the connections clients
	 * keep open (up to their idle timeout) to end.
	 * @return true if it did within the time
	 */
	public boolean awaitShutdown(long millis) throws InterruptedException
	{
		return stopped.await(millis, TimeUnit.MILLISECONDS);
	}

	/** Starts the stand-in and runs until a shutdown request, then ends the process. */
	protected void runUntilShutdown() throws Exception
	{
		start();
		// clients still connected keep the HTTP server's threads, so do not wait for them
		stopRequested.await();
		System.out.println(name+" stopped");
		System.exit(0);
	}
}
