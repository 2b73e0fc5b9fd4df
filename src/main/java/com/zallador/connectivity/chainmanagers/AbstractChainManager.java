package com.zallador.connectivity.chainmanagers;

import com.zallador.connectivity.AbstractTransport;

import java.util.Collection;

import org.slf4j.Logger;

/**
 * Parent class of chain managers: plug-ins that create and destroy chains while the host runs,
 * for example when channels come into use. A manager creates the transports of its chains.
 */
public abstract class AbstractChainManager {

	/** This logger can be used for all logging. */
	public final Logger logger;

	/** The host's services for creating chains and listening to channels. */
	public final ChainManagerHost host;

	/** The name of this manager. */
	public final String managerName;

	/**
	 * Kept so that getChainDefinitions returns the parameters' collection on each call instead of
	 * a copy taken here.
	 */
	private final ChainManagerConstructorParameters params;

	/**
	 * @param logger the logger instance
	 * @param params the parameters of this manager
	 * @throws Exception if the manager cannot be created.
	 */
	public AbstractChainManager(Logger logger, ChainManagerConstructorParameters params) throws Exception {
		// The fields are read from params once. A null params makes construction fail with a
		// NullPointerException.
		this.logger = logger;
		this.params = params;
		this.host = params.getChainManagerHost();
		this.managerName = params.getManagerName();
	}

	/**
	 * @return the chain definitions that use this manager's transport.
	 */
	public Collection<ChainDefinition> getChainDefinitions() {
		return params.getChainDefinitions();
	}

	/**
	 * @return the one chain definition that uses this manager's transport.
	 * @throws IllegalStateException if there is none or more than one.
	 */
	public ChainDefinition getChainDefinition() {
		// For managers that support a single definition. For example, 0 or 2 definitions throw,
		// and the message lists them.
		Collection<ChainDefinition> defs = getChainDefinitions();
		if (defs.size() != 1) {
			throw new IllegalStateException("Chain manager " + managerName + " needs exactly one chain definition, but has " + defs.size() + ": " + defs);
		}
		return defs.iterator().next();
	}

	/**
	 * Creates the transport of a chain that is being created.
	 *
	 * @param logger the logger of the transport
	 * @param params the transport's parameters
	 * @return the transport
	 * @throws Exception if the transport cannot be created.
	 */
	public abstract AbstractTransport createTransport(Logger logger, ManagedTransportConstructorParameters params) throws Exception;

	/**
	 * Starts the manager.
	 *
	 * @throws Exception if it fails to start.
	 */
	public abstract void start() throws Exception;

	/**
	 * Stops the manager and destroys its chains.
	 *
	 * @throws Exception if it fails to stop.
	 */
	public abstract void shutdown() throws Exception;
}
