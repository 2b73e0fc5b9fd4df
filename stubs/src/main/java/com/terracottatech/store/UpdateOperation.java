/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the cells of a record from its current record (stand-in).
 */
@FunctionalInterface
public interface UpdateOperation<K> {
	/**
	 * @return the cells the record is to have after the update
	 */
	Iterable<Cell<?>> apply(Record<K> current);

	/**
	 * @return an operation that replaces all cells of the record with the given ones
	 */
	static <K> UpdateOperation<K> install(Iterable<Cell<?>> cells) {
		List<Cell<?>> copy = new ArrayList<>();
		cells.forEach(copy::add);
		return current -> copy;
	}
}
