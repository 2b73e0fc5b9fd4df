package com.zallador.connectivity.chainmanagers;

import com.zallador.connectivity.AbstractTransport;

/**
 * A chain created by a chain manager through {@link ChainManagerHost#createChain}.
 */
public interface Chain {

	/**
	 * @return the transport at the end of this chain.
	 */
	public <T extends AbstractTransport> T getTransport();

	/**
	 * @param transportClass the class the transport is expected to have.
	 * @return the transport at the end of this chain.
	 * @throws ClassCastException if the transport is not of that class.
	 */
	public <T extends AbstractTransport> T getTransport(Class<T> transportClass);

	/**
	 * Starts every plug-in of the chain and tells them the host is ready.
	 *
	 * @return this chain (for method chaining).
	 */
	public Chain start();

	/**
	 * Shuts down every plug-in of the chain; the chain cannot be used afterwards.
	 */
	public void destroy();
}
