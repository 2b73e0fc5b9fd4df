/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

/**
 * A client's handle on a dataset of the cluster (stand-in).
 */
public final class Dataset<K> {
	private final ClusterDataset<K> data;
	private final Object client;

	/**
	 * @param client the client (dataset manager) whose listeners are dropped when it closes
	 */
	public Dataset(ClusterDataset<K> data, Object client) {
		this.data = data;
		this.client = client;
	}

	/**
	 * @return an accessor that reads and writes the records
	 */
	@Deprecated
	public DatasetWriterReader<K> writerReader() {
		return new DatasetWriterReader<>(data, client);
	}

	@Override
	public String toString() {
		return data.toString();
	}
}
