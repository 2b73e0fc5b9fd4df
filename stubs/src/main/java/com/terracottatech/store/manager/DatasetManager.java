/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store.manager;

import com.terracottatech.store.ClusterDataset;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.StoreException;
import com.terracottatech.store.Type;
import com.terracottatech.store.configuration.DatasetConfiguration;
import com.terracottatech.store.configuration.DatasetConfigurationBuilder;

import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A client connection to a cluster, managing its datasets (stand-in). The "cluster" is a
 * process-wide in-memory registry keyed by the cluster URI, so every manager built for the same
 * URI sees the same datasets. Closing a manager drops its change listeners; the data stays.
 */
public final class DatasetManager {
	private static final ConcurrentMap<String, ConcurrentMap<String, ClusterDataset<?>>> CLUSTERS = new ConcurrentHashMap<>();

	private final URI clusterUri;
	private final ConcurrentMap<String, ClusterDataset<?>> datasets;

	DatasetManager(URI clusterUri) {
		this.clusterUri = clusterUri;
		this.datasets = CLUSTERS.computeIfAbsent(clusterUri.toString(), u -> new ConcurrentHashMap<>());
	}

	public static ClusteredDatasetManagerBuilder clustered(URI clusterUri) {
		return new ClusteredDatasetManagerBuilder(clusterUri);
	}

	/** The stand-in ignores the security root directory. */
	public static ClusteredDatasetManagerBuilder secureClustered(URI clusterUri, Path securityRootDirectory) {
		return new ClusteredDatasetManagerBuilder(clusterUri);
	}

	public DatasetConfigurationBuilder datasetConfiguration() {
		return new DatasetConfigurationBuilder();
	}

	/**
	 * @return true if the dataset was created, false if it existed already
	 * @throws StoreException if it exists with another key type
	 */
	public <K> boolean newDataset(String name, Type<K> keyType, DatasetConfiguration configuration) throws StoreException {
		ClusterDataset<?> existing = datasets.putIfAbsent(name, new ClusterDataset<>(name, keyType, configuration));
		if (existing != null && existing.getKeyType() != keyType) {
			throw new StoreException("Dataset '"+name+"' exists with key type "+existing.getKeyType()+", not "+keyType);
		}
		return existing == null;
	}

	/**
	 * @throws StoreException if the dataset does not exist or has another key type
	 */
	@SuppressWarnings("unchecked")
	public <K> Dataset<K> getDataset(String name, Type<K> keyType) throws StoreException {
		ClusterDataset<?> data = datasets.get(name);
		if (data == null) {
			throw new StoreException("Dataset '"+name+"' not found on cluster "+clusterUri);
		}
		if (data.getKeyType() != keyType) {
			throw new StoreException("Dataset '"+name+"' has key type "+data.getKeyType()+", not "+keyType);
		}
		return new Dataset<>((ClusterDataset<K>) data, this);
	}

	/** Disconnects: the change listeners this client registered are dropped. */
	public void close() {
		// Datasets got from this manager stay usable after close here; the real client's closed
		// connection makes their operations fail.
		for (ClusterDataset<?> data : datasets.values()) {
			data.dropListenersOf(this);
		}
	}

	@Override
	public String toString() {
		return "DatasetManager<"+clusterUri+">";
	}
}
