/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

import com.terracottatech.store.configuration.DatasetConfiguration;
import com.terracottatech.store.definition.CellDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * A dataset as the cluster holds it (stand-in): its records and the change listeners of every
 * client. Each change is made atomically on the record map and then reported, synchronously, to
 * every listener.
 */
public final class ClusterDataset<K> {
	private final String name;
	private final Type<K> keyType;
	private final DatasetConfiguration configuration;
	private final ConcurrentMap<K, Record<K>> records = new ConcurrentHashMap<>();
	private final List<Registration<K>> listeners = new CopyOnWriteArrayList<>();

	public ClusterDataset(String name, Type<K> keyType, DatasetConfiguration configuration) {
		this.name = name;
		this.keyType = keyType;
		this.configuration = configuration;
	}

	public Type<K> getKeyType() {
		return keyType;
	}

	/** Drops the listeners a client registered, when the client disconnects. */
	public void dropListenersOf(Object client) {
		listeners.removeIf(r -> r.client == client);
	}

	void addListener(ChangeListener<K> listener, Object client) {
		listeners.add(new Registration<>(listener, client));
	}

	void removeListener(ChangeListener<K> listener) {
		listeners.removeIf(r -> r.listener == listener);
	}

	/**
	 * Listeners run here on the writing thread before the write returns; the real client delivers
	 * change events asynchronously.
	 */
	private void fire(K key, ChangeType type) {
		for (Registration<K> r : listeners) {
			r.listener.onChange(key, type);
		}
	}

	Optional<Record<K>> get(K key) {
		return Optional.ofNullable(records.get(key));
	}

	/** @return a snapshot of the records */
	List<Record<K>> snapshot() {
		return new ArrayList<>(records.values());
	}

	/** @return empty if added, else the record already present */
	Optional<Record<K>> add(K key, Iterable<Cell<?>> cells) {
		Record<K> existing = records.putIfAbsent(key, new StoredRecord<>(key, cells));
		if (existing == null) fire(key, ChangeType.ADDITION);
		return Optional.ofNullable(existing);
	}

	void upsert(K key, Iterable<Cell<?>> cells) {
		Record<K> previous = records.put(key, new StoredRecord<>(key, cells));
		fire(key, previous == null ? ChangeType.ADDITION : ChangeType.MUTATION);
	}

	/** @return the deleted record, or empty if there was none or the predicate refused it */
	Optional<Record<K>> delete(K key, Predicate<? super Record<K>> predicate) {
		while (true) {
			Record<K> current = records.get(key);
			if (current == null || !predicate.test(current)) return Optional.empty();
			if (records.remove(key, current)) {
				fire(key, ChangeType.DELETION);
				return Optional.of(current);
			}
		}
	}

	/** @return the records before and after, or empty if there was none or the predicate refused it */
	Optional<Tuple<Record<K>, Record<K>>> update(K key, Predicate<? super Record<K>> predicate, UpdateOperation<K> operation) {
		while (true) {
			Record<K> current = records.get(key);
			if (current == null || !predicate.test(current)) return Optional.empty();
			Record<K> next = new StoredRecord<>(key, operation.apply(current));
			if (records.replace(key, current, next)) {
				fire(key, ChangeType.MUTATION);
				return Optional.of(new Tuple<>(current, next));
			}
		}
	}

	@Override
	public String toString() {
		return "Dataset<"+name+", "+keyType+", "+configuration+">";
	}

	private static final class Registration<K> {
		final ChangeListener<K> listener;
		final Object client;

		Registration(ChangeListener<K> listener, Object client) {
			this.listener = listener;
			this.client = client;
		}
	}

	/** An immutable record; records with the same key and cells are equal. */
	private static final class StoredRecord<K> implements Record<K> {
		private final K key;
		private final Set<Cell<?>> cells;

		StoredRecord(K key, Iterable<Cell<?>> cells) {
			this.key = key;
			Set<Cell<?>> copy = new LinkedHashSet<>();
			cells.forEach(copy::add);
			this.cells = Collections.unmodifiableSet(copy);
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> Optional<T> get(CellDefinition<T> definition) {
			for (Cell<?> c : cells) {
				if (c.definition().equals(definition)) return Optional.of((T) c.value());
			}
			return Optional.empty();
		}

		@Override
		public Predicate<Record<K>> getEqualsPredicate() {
			return this::equals;
		}

		@Override
		public Iterator<Cell<?>> iterator() {
			return cells.iterator();
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof StoredRecord)) return false;
			StoredRecord<?> other = (StoredRecord<?>) o;
			return key.equals(other.key) && cells.equals(other.cells);
		}

		@Override
		public int hashCode() {
			return key.hashCode() * 31 + cells.hashCode();
		}

		@Override
		public String toString() {
			return "Record<"+key+">"+cells;
		}
	}
}
