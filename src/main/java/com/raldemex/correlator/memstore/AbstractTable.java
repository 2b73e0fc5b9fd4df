package com.raldemex.correlator.memstore;

import com.raldemex.correlator.memstore.notifications.RowChangedSubscriptionManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table of a distributed memory store: rows of {@link RowValue} by string key, with
 * map-like operations, the compare-and-swap ones included, and row-changed notifications.
 */
public abstract class AbstractTable implements Iterable<Map.Entry<String, RowValue>> {
	/**
	 * Copy-on-write, so handlers can be added from other threads while close() iterates, without a
	 * ConcurrentModificationException.
	 */
	private final List<Runnable> closeHandlers = new CopyOnWriteArrayList<>();

	public AbstractTable() {
	}

	/** Adds an action that {@link #close()} runs. */
	void addCloseHandler(Runnable handler) {
		closeHandlers.add(handler);
	}

	/**
	 * Closes the table; subclasses release their resources and call this, which runs the close
	 * handlers.
	 */
	public void close() {
		// Handlers run in the order they were added. One that throws stops the rest and leaves the
		// list uncleared.
		for (Runnable handler : closeHandlers) {
			handler.run();
		}
		// Cleared so that a second close() runs no handler again, and the store's removal runs
		// only once.
		closeHandlers.clear();
	}

	public abstract RowChangedSubscriptionManager getRowChangedSubscriptionManager();

	/** @return the row stored under key, or null */
	public abstract RowValue get(String key);

	/** Removes every row. */
	public abstract void clear();

	/** @return the row that was stored under key, or null */
	public abstract RowValue remove(String key);

	/** Removes the row only if it still equals value. @return whether it was removed */
	public abstract boolean remove(String key, RowValue value);

	/** Stores newValue only if the row still equals oldValue. @return whether it was stored */
	public abstract boolean replace(String key, RowValue oldValue, RowValue newValue);

	/** Stores value only if key has no row. @return null if stored, else the existing row */
	public abstract RowValue putIfAbsent(String key, RowValue value);

	/** Stores value under key, replacing any row. */
	public abstract void put(String key, RowValue value);

	public abstract boolean containsKey(String key);

	public abstract int size();

	@Override
	public abstract Iterator<Map.Entry<String, RowValue>> iterator();
}
