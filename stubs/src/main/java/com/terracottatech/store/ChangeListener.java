/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

/**
 * Told about every change to the records of a dataset (stand-in).
 */
public interface ChangeListener<K> {
	void onChange(K key, ChangeType changeType);

	/**
	 * Never called in this stub; the real client calls it when it may have lost events.
	 */
	void missedEvents();
}
