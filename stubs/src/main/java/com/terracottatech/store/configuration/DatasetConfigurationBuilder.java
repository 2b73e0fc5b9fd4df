/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store.configuration;

/**
 * Builds a {@link DatasetConfiguration} (stand-in).
 */
public final class DatasetConfigurationBuilder {
	private String offheapResource;
	private String diskResource;

	public DatasetConfigurationBuilder() {
	}

	public DatasetConfigurationBuilder offheap(String resourceName) {
		this.offheapResource = resourceName;
		return this;
	}

	public DatasetConfigurationBuilder disk(String resourceName) {
		this.diskResource = resourceName;
		return this;
	}

	public DatasetConfiguration build() {
		return new DatasetConfiguration(offheapResource, diskResource);
	}
}
