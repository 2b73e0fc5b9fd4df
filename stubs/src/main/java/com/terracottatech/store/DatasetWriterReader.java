/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

import com.terracottatech.store.stream.MutableRecordStream;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Reads and writes the records of a dataset (stand-in).
 */
public final class DatasetWriterReader<K> {
	private final ClusterDataset<K> data;
	private final Object client;

	DatasetWriterReader(ClusterDataset<K> data, Object client) {
		this.data = data;
		this.client = client;
	}

	public Optional<Record<K>> get(K key) {
		return data.get(key);
	}

	/** @return whether a record was deleted */
	public boolean delete(K key) {
		return data.delete(key, r -> true).isPresent();
	}

	/**
	 * @return a stream over the records as they were when it was made
	 */
	@SuppressWarnings("unchecked")
	public MutableRecordStream<K> records() {
		Stream<Record<K>> stream = data.snapshot().stream();
		return (MutableRecordStream<K>) Proxy.newProxyInstance(MutableRecordStream.class.getClassLoader(),
				new Class<?>[] { MutableRecordStream.class }, (proxy, method, args) -> {
					try {
						return method.invoke(stream, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	public void registerChangeListener(ChangeListener<K> listener) {
		data.addListener(listener, client);
	}

	public void deregisterChangeListener(ChangeListener<K> listener) {
		data.removeListener(listener);
	}

	/**
	 * @return an accessor for the record of this key
	 */
	public ReadWriteRecordAccessor<K> on(K key) {
		return new ReadWriteRecordAccessor<>(data, key);
	}

	/** Reads and writes the record of one key. */
	public static final class ReadWriteRecordAccessor<K> {
		private final ClusterDataset<K> data;
		private final K key;

		ReadWriteRecordAccessor(ClusterDataset<K> data, K key) {
			this.data = data;
			this.key = key;
		}

		/** @return the function's result for the record, or empty if there is none */
		public <T> Optional<T> read(Function<? super Record<K>, T> mapper) {
			return data.get(key).map(mapper);
		}

		/** Adds the record if the key has none. @return empty if added, else the existing record */
		public Optional<Record<K>> add(Iterable<Cell<?>> cells) {
			return data.add(key, cells);
		}

		/** Adds the record, or replaces the existing one. */
		public void upsert(Iterable<Cell<?>> cells) {
			data.upsert(key, cells);
		}

		/** @return the deleted record, or empty */
		public Optional<Record<K>> delete() {
			return data.delete(key, r -> true);
		}

		/**
		 * @return an accessor whose operations act only while the record matches the predicate
		 */
		public ConditionalReadWriteRecordAccessor<K> iff(Predicate<? super Record<K>> predicate) {
			return new ConditionalReadWriteRecordAccessor<>(data, key, predicate);
		}
	}

	/** Changes the record of one key only while it matches a predicate. */
	public static final class ConditionalReadWriteRecordAccessor<K> {
		private final ClusterDataset<K> data;
		private final K key;
		private final Predicate<? super Record<K>> predicate;

		ConditionalReadWriteRecordAccessor(ClusterDataset<K> data, K key, Predicate<? super Record<K>> predicate) {
			this.data = data;
			this.key = key;
			this.predicate = predicate;
		}

		/** @return the records before and after, or empty if absent or not matching */
		public Optional<Tuple<Record<K>, Record<K>>> update(UpdateOperation<K> operation) {
			return data.update(key, predicate, operation);
		}

		/** @return the deleted record, or empty if absent or not matching */
		public Optional<Record<K>> delete() {
			return data.delete(key, predicate);
		}
	}
}
