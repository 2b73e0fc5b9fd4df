package com.galletro.el.expression.foreach;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The iteration state of the collections a rule walks with <code>.each</code>: one iterator per
 * collection, newest first for nested loops. A collection that is evaluated again (a new but
 * equal collection) continues the same iteration.
 */
public class ForEachProcessor {

	private static final class Entry {
		final Collection<?> collection;
		final Object key;
		final Iterator<?> iterator;

		Entry(Collection<?> collection, Object key) {
			this.collection = collection;
			this.key = key;
			this.iterator = collection.iterator();
		}
	}

	private final List<Entry> stack = new ArrayList<Entry>();

	/**
	 * Starts iterating the collection.
	 *
	 * @param collection the collection
	 * @param key a key kept with it (may be null)
	 */
	public void pushOnStack(Collection<?> collection, Object key) {
		// Inserting at 0 keeps the newest collection first, so a nested loop over an equal
		// collection is found before the outer one.
		stack.add(0, new Entry(collection, key));
	}

	public boolean containsCollection(Collection<?> collection) {
		return find(collection) != null;
	}

	public boolean hasNext(Collection<?> collection) {
		Entry e = find(collection);
		return e != null && e.iterator.hasNext();
	}

	public Object next(Collection<?> collection) {
		Entry e = find(collection);
		if (e == null) {
			throw new NoSuchElementException("collection is not being iterated");
		}
		return e.iterator.next();
	}

	private Entry find(Collection<?> collection) {
		for (Entry e : stack) {
			// Identity is tried across the whole stack before equality, so an instance always
			// reaches its own iterator even when an earlier entry holds an equal collection.
			if (e.collection == collection) {
				return e;
			}
		}
		for (Entry e : stack) {
			// Equality lets a re-evaluated expression that builds a new but equal collection
			// continue the existing iterator.
			if (e.collection.equals(collection)) {
				return e;
			}
		}
		return null;
	}
}
