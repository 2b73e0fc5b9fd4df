/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store.configuration;

/**
 * How a dataset is kept on the servers: its off-heap resource and, if persistent, its disk
 * resource (stand-in; the in-memory stand-in keeps it only for display).
 */
public final class DatasetConfiguration {
	private final String offheapResource;
	private final String diskResource;

	DatasetConfiguration(String offheapResource, String diskResource) {
		this.offheapResource = offheapResource;
		this.diskResource = diskResource;
	}

	@Override
	public String toString() {
		return "DatasetConfiguration{offheap="+offheapResource+(diskResource == null ? "" : ", disk="+diskResource)+"}";
	}
}
