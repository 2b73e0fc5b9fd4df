/*
 * Stand-in for a dashboard data server (the server that feeds dashboards with data from the
 * engine), which is an outside product. It serves the management requests of the project's
 * dashboard client on the project's own 014 HTTP server, as a component of type
 * "dashboardDataServer", answering from its own small state: the users it holds in its cache.
 */
package stubs.dashboard;

import com.raldemex.dashboard.DashboardClientConstants;
import com.raldemex.net.httpserver.management.impl.ManagementRequestImpl;
import stubs.ManagementStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dashboard data server stand-in: {@code java stubs.dashboard.DashboardServerStandIn [port]}
 * (default {@value #DEFAULT_PORT}, or the system property {@value #PORT_PROPERTY}). The users in
 * its cache at the start are given by the system property {@value #USERS_PROPERTY} (comma
 * separated). Generic management PUT /shutdown stops it.
 * <p>
 * Requests (generic management doRequest): invalidateUser [user], invalidateAll, deepPingVerbose,
 * and the free commands getUserCache, getAuthCache, flushInvalidatedUsers, getVmSize,
 * getVmVersion, gc and help; any other request type is refused by 014 as unsupported.
 */
public class DashboardServerStandIn extends ManagementStandIn
{
	/** System property naming the port when no argument is given. */
	public static final String PORT_PROPERTY = "stubs.dashboard.port";
	/** System property listing the users in the cache at the start, comma separated. */
	public static final String USERS_PROPERTY = "stubs.dashboard.users";
	/** The project names no port for this server; this follows the engine's and the adapter's. */
	public static final int DEFAULT_PORT = 17903;
	/** Component type reported by generic management. */
	public static final String COMPONENT_TYPE = "dashboardDataServer";

	/** The user cache: user name to whether the user has been invalidated (and not yet flushed). */
	private final Map<String, Boolean> users = new LinkedHashMap<>();

	/**
	 * @param port the port to serve on
	 * @param argv the command line, reported by GET /info/argv
	 */
	public DashboardServerStandIn(int port, String[] argv) throws IOException
	{
		super("DashboardServerStandIn", COMPONENT_TYPE, port, argv);
		String given = System.getProperty(USERS_PROPERTY);
		if (given != null) addUsers(given.split(","));

		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_CMD_INV_USER) {
			@Override public String doRequest(String[] args) { return String.valueOf(args.length > 0 && invalidate(args[0])); }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_CMD_INV_ALL) {
			@Override public String doRequest(String[] args) { return String.valueOf(invalidateAll()); }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_CMD_DEEP_PING_VERBOSE) {
			@Override public String doRequest(String[] args) { return deepPingVerbose(); }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_XCMD_GET_USER_CACHE) {
			@Override public String doRequest(String[] args) { return userCache(); }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_XCMD_GET_AUTH_CACHE) {
			@Override public String doRequest(String[] args) { return String.join("\n", authorizedUsers()); }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_XCMD_FLUSH_INV_USERS) {
			@Override public String doRequest(String[] args) { return "Flushed "+flushInvalidated()+" invalidated user(s)"; }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_XCMD_GET_VMSIZE) {
			@Override public String doRequest(String[] args) { return String.valueOf(usedMemory()); }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_XCMD_GET_VMVERSION) {
			@Override public String doRequest(String[] args) { return System.getProperty("java.vm.version"); }
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_XCMD_GC) {
			@Override public String doRequest(String[] args) {
				System.gc();
				return "Used memory after gc: "+usedMemory();
			}
		});
		management.registerRequestHandler(new ManagementRequestImpl(DashboardClientConstants.MGMT_XCMD_HELP) {
			@Override public String doRequest(String[] args) {
				return String.join("\n", DashboardClientConstants.MGMT_XCMD_GET_USER_CACHE, DashboardClientConstants.MGMT_XCMD_GET_AUTH_CACHE,
						DashboardClientConstants.MGMT_XCMD_FLUSH_INV_USERS, DashboardClientConstants.MGMT_XCMD_GET_VMSIZE,
						DashboardClientConstants.MGMT_XCMD_GET_VMVERSION, DashboardClientConstants.MGMT_XCMD_GC, DashboardClientConstants.MGMT_XCMD_HELP);
			}
		});

		createServer();
	}

	/** Adds users to the cache, as if they had logged in. */
	public synchronized void addUsers(String... names)
	{
		for (String n: names) if (!n.trim().isEmpty()) users.put(n.trim(), Boolean.FALSE);
	}

	/** @return whether the user was in the cache and valid; it is invalid afterwards */
	synchronized boolean invalidate(String user)
	{
		return Boolean.FALSE.equals(users.replace(user, Boolean.TRUE));
	}

	/** @return whether any valid user was invalidated */
	synchronized boolean invalidateAll()
	{
		boolean any = users.containsValue(Boolean.FALSE);
		users.replaceAll((u, invalid) -> Boolean.TRUE);
		return any;
	}

	/** Removes the invalidated users from the cache; @return how many */
	synchronized int flushInvalidated()
	{
		int n = 0;
		for (Iterator<Boolean> it = users.values().iterator(); it.hasNext(); ) {
			if (it.next()) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	/** @return the users in the cache that are still valid */
	public synchronized List<String> authorizedUsers()
	{
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Boolean> e: users.entrySet()) if (!e.getValue()) result.add(e.getKey());
		return result;
	}

	private synchronized String userCache()
	{
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, Boolean> e: users.entrySet()) {
			if (b.length() > 0) b.append('\n');
			b.append(e.getKey()).append(e.getValue() ? " invalidated" : " valid");
		}
		return b.toString();
	}

	private synchronized String deepPingVerbose()
	{
		return "HTTP server: OK\nUsers cached: "+users.size()+" ("+authorizedUsers().size()+" valid)";
	}

	private static long usedMemory()
	{
		Runtime r = Runtime.getRuntime();
		return r.totalMemory() - r.freeMemory();
	}

	/**
	 * Starts the stand-in and runs until it is shut down.
	 * @param args [port]
	 */
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
		new DashboardServerStandIn(port, args).runUntilShutdown();
	}
}
