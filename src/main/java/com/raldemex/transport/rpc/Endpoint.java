package com.raldemex.transport.rpc;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of the live connections of this process, keyed by the component at their other end:
 * one control connection per remote component, and one message connection per remote component
 * and direction. A connection leaves the registry when it closes (EndpointConnectionCloseCallback).
 */
class Endpoint
{
	private static final Logger logger = Logger.getLogger(Endpoint.class);

	/**
	 * All four maps are guarded by the Endpoint.class lock; touch them only inside synchronized
	 * (Endpoint.class).
	 */
	private static final Map<ComponentIDTuple, ControlConnection> controlConnections = new HashMap<ComponentIDTuple, ControlConnection>();
	private static final Map<ComponentIDTuple, ControlConnection> loopbackControlConnections = new HashMap<ComponentIDTuple, ControlConnection>();
	private static final Map<ComponentIDTuple, MessageConnection> receiveConnections = new HashMap<ComponentIDTuple, MessageConnection>();
	private static final Map<ComponentIDTuple, MessageConnection> sendConnections = new HashMap<ComponentIDTuple, MessageConnection>();

	private Endpoint()
	{
	}

	static void setControlConnection(ComponentIDTuple remoteIds, ControlConnection con)
	{
		setControlConnection(remoteIds, con, false);
	}

	/**
	 * @param loopback true for a connection from this process to itself, kept apart from the
	 *            connection the same process opened the other way
	 */
	static void setControlConnection(ComponentIDTuple remoteIds, ControlConnection con, boolean loopback)
	{
		logger.debug("Endpoint.setControlConnection(" + remoteIds + ", " + con + ", " + loopback + ")");
		// A second registration under the same ids replaces the first; the old connection is not
		// closed here.
		synchronized (Endpoint.class) {
			(loopback ? loopbackControlConnections : controlConnections).put(remoteIds, con);
		}
	}

	/**
	 * Returns the message connection already registered for the component and direction, or
	 * registers con and returns it.
	 */
	static MessageConnection getSingletonMessageConnection(boolean isReceive, ComponentIDTuple ids, MessageConnection con, String refName)
	{
		synchronized (Endpoint.class) {
			Map<ComponentIDTuple, MessageConnection> map = isReceive ? receiveConnections : sendConnections;
			MessageConnection existing = map.get(ids);
			// A closed entry is replaced by con, so a dead connection is never handed out again.
			if (existing != null && !existing.closed) {
				logger.debug("Endpoint.getSingletonMessageConnection(" + refName + "): reusing " + existing);
				return existing;
			}
			map.put(ids, con);
			return con;
		}
	}

	static void setMessageConnection(boolean isReceive, ComponentIDTuple ids, MessageConnection con)
	{
		synchronized (Endpoint.class) {
			(isReceive ? receiveConnections : sendConnections).put(ids, con);
		}
	}

	/**
	 * Drops every entry held for the connection.
	 */
	static void remove(Connection con)
	{
		// One lock around all four removals, so no one sees the connection in some maps but not in
		// others.
		synchronized (Endpoint.class) {
			removeFrom(controlConnections, con);
			removeFrom(loopbackControlConnections, con);
			removeFrom(receiveConnections, con);
			removeFrom(sendConnections, con);
		}
	}

	/**
	 * Compares by identity, not equals, and scans every entry, since one connection may be held
	 * under several ids.
	 */
	private static void removeFrom(Map<ComponentIDTuple, ? extends Connection> map, Connection con)
	{
		// Removing through the iterator avoids ConcurrentModificationException during the scan.
		for (Iterator<? extends Connection> it = map.values().iterator(); it.hasNext();) {
			if (it.next() == con) {
				it.remove();
			}
		}
	}
}
