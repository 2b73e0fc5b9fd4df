/*
 * Starts a management HTTP server reporting type "correlator" and a DashboardServerStandIn on free
 * ports. It checks that Client refuses the wrong component type and times out when waiting on it.
 * Then it connects to the dashboard server, which starts late, runs each user and status request,
 * and ends with a remote shutdown.
 */
package com.raldemex.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldemex.net.httpserver.RaldemexHttpServer;
import com.raldemex.net.httpserver.management.ManagementRequestHandlersFactory;
import com.raldemex.net.httpserver.management.impl.GenericComponentManagementServerImpl;
import com.raldemex.net.interfaces.GenericComponentManagementException;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import stubs.dashboard.DashboardServerStandIn;

/**
 * The dashboard client against the dashboard data server stand-in, and against a component of
 * another type.
 */
class ClientTest
{
	/**
	 * Binding to port 0 lets the OS pick a free port; the socket is closed before the port is
	 * handed out.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * One test: both servers' shutdowns wait for the clients' idle HTTP connections to end, and
	 * they wait at the same time.
	 */
	@Test
	void waitsForServerRunsEachRequestAndRefusesOtherTypes() throws Exception
	{
		int otherPort = freePort();
		GenericComponentManagementServerImpl engine = new GenericComponentManagementServerImpl("e", "correlator", otherPort, new String[0]);
		RaldemexHttpServer other = new RaldemexHttpServer(otherPort, "test", ManagementRequestHandlersFactory.createHandlers(engine, null));
		other.start();
		int port = freePort();
		DashboardServerStandIn server = new DashboardServerStandIn(port, new String[0]);
		server.addUsers("alice", "bob");
		// Starts the dashboard server 700 ms later, so the waiting client has to retry.
		Thread late = new Thread(() -> {
			try {
				Thread.sleep(700);
				server.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The other server's shutdown runs on its own thread, so the test goes on while that
		// shutdown is still waiting.
		Thread stopOther = new Thread(other::shutdown);
		try {
			GenericComponentManagementException e = assertThrows(GenericComponentManagementException.class,
					() -> new Client(false, "127.0.0.1", String.valueOf(otherPort), false, -1L, true));
			assertTrue(e.getMessage().contains("found a component of type: correlator"), e.getMessage());
			// waiting retries every 500 ms, as for a server not up yet, until the time is over
			CommandTimeOutException t = assertThrows(CommandTimeOutException.class,
					() -> new Client(true, "127.0.0.1", String.valueOf(otherPort), false, 600L, true));
			assertEquals("Timed out connecting to the server socket.", t.getMessage());
			stopOther.start();

			late.start();
			long start = System.currentTimeMillis();
			Client client = new Client(true, "127.0.0.1", String.valueOf(port), false, 10000L, true);
			// At least 500 ms must pass, since the server comes up only after 700 ms.
			assertTrue(System.currentTimeMillis() - start >= 500, "the client waited for the server");
			late.join();

			assertEquals(ProcessHandle.current().pid(), client.doGetpid());
			assertTrue(client.doDeepping());
			assertTrue(client.doInvalidateUser("alice"));
			// A user can be invalidated only once; an unknown user also gives false.
			assertFalse(client.doInvalidateUser("alice"), "already invalidated");
			assertFalse(client.doInvalidateUser("nobody"));
			client.doXOpt("flushInvalidatedUsers");
			// Flushing removes alice's invalidated entry, leaving bob as the one cached, valid
			// user.
			assertTrue(client.doDeeppingVerbose().contains("Users cached: 1 (1 valid)"));
			assertTrue(client.doInvalidateAllUsers());
			assertFalse(client.doInvalidateAllUsers(), "nobody left to invalidate");
			assertEquals(Collections.emptyList(), server.authorizedUsers());

			client.doShutdown("test done");
			assertTrue(server.awaitShutdown(20000));
		} finally {
			if (late.isAlive()) late.join();
			server.shutdown();
			// If the checks failed before stopOther was started, the server is shut down here
			// instead. join on a thread that never started returns at once.
			if (!stopOther.isAlive()) other.shutdown();
			stopOther.join();
		}
	}
}
