package com.raldemex.correlator.memstore.notifications;

import com.raldemex.correlator.memstore.RowValue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the row changes of one table to its subscribers. A provider subclasses it: it registers
 * its own listener with the underlying store in {@link #addRowChangedListener()} when the first
 * subscriber arrives, removes it in {@link #removeRowChangedListener()} when the last one leaves,
 * and reports each change through {@link #fireRowChanged} and {@link #fireMissedRowChanges()}.
 */
public abstract class RowChangedSubscriptionManager {

	/**
	 * Receives the row changes of a table.
	 */
	public interface RowChangedListener {
		/**
		 * A row was inserted, updated or removed. The old and new values are null when the
		 * provider does not supply them.
		 */
		void rowChanged(RowChangedType type, String key, RowValue oldValue, RowValue newValue);

		/** Some changes were lost, so the subscriber cannot rely on having seen every change. */
		void missedRowChanges();
	}

	private final String storeName;
	private final String tableName;
	private final String[] schemaTypes;
	/**
	 * Copy-on-write, so the fire methods iterate without the lock while subscribe and unsubscribe
	 * change the list. A firing sees the list as it was when it began.
	 */
	private final List<RowChangedListener> subscribers = new CopyOnWriteArrayList<>();

	public RowChangedSubscriptionManager(String storeName, String tableName, String[] schemaTypes) {
		this.storeName = storeName;
		this.tableName = tableName;
		this.schemaTypes = schemaTypes;
	}

	@Override
	public String toString() {
		return "RowChangedSubscriptionManager<"+storeName+"."+tableName+" "+Arrays.toString(schemaTypes)+">";
	}

	/** Starts receiving changes from the underlying store. */
	public abstract void addRowChangedListener();

	/** Stops receiving changes from the underlying store. */
	public abstract void removeRowChangedListener() throws RuntimeException;

	/**
	 * Adds a subscriber; the first one makes the provider start listening to the store.
	 */
	public synchronized void subscribe(RowChangedListener listener) {
		// Checked and added under the lock, so only the first subscriber starts store listening.
		// If addRowChangedListener throws, the listener is not added.
		if (subscribers.isEmpty()) {
			addRowChangedListener();
		}
		// A listener subscribed twice is held twice and receives each change twice; one
		// unsubscribe removes one copy.
		subscribers.add(listener);
	}

	/**
	 * Removes a subscriber; when none is left the provider stops listening to the store.
	 */
	public synchronized void unsubscribe(RowChangedListener listener) {
		// Removing a listener that is not held changes nothing and never stops store listening.
		if (subscribers.remove(listener) && subscribers.isEmpty()) {
			removeRowChangedListener();
		}
	}

	public void fireRowChanged(RowChangedType type, String key, RowValue oldValue, RowValue newValue) {
		// Not synchronized, so callbacks do not block subscribe. A listener that throws stops
		// delivery to those after it.
		for (RowChangedListener l : subscribers) {
			l.rowChanged(type, key, oldValue, newValue);
		}
	}

	public void fireMissedRowChanges() {
		for (RowChangedListener l : subscribers) {
			l.missedRowChanges();
		}
	}
}
