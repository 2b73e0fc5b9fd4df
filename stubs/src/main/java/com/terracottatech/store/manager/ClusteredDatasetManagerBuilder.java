/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store.manager;

import com.terracottatech.store.StoreException;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * Builds a {@link DatasetManager} connected to a cluster (stand-in).
 */
public final class ClusteredDatasetManagerBuilder {
	private final URI clusterUri;

	ClusteredDatasetManagerBuilder(URI clusterUri) {
		this.clusterUri = clusterUri;
	}

	/** The in-memory stand-in connects at once, so the timeout is not used. */
	public ClusteredDatasetManagerBuilder withConnectionTimeout(long timeout, TimeUnit unit) {
		return this;
	}

	/**
	 * @throws StoreException if the URI names no servers
	 */
	public DatasetManager build() throws StoreException {
		// Only a URI without servers fails here; the real builder also fails when no server
		// answers.
		if (clusterUri.getAuthority() == null) {
			throw new StoreException("No servers to connect to in "+clusterUri);
		}
		return new DatasetManager(clusterUri);
	}
}
