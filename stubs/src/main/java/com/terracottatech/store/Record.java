/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

import com.terracottatech.store.definition.CellDefinition;

import java.util.Optional;
import java.util.function.Predicate;

/**
 * An immutable record of a dataset: its key and its cells (stand-in).
 */
public interface Record<K> extends Iterable<Cell<?>> {
	K getKey();

	/**
	 * @return the value of the cell with this definition (name and type), or empty
	 */
	<T> Optional<T> get(CellDefinition<T> definition);

	/**
	 * @return a predicate that is true for a record equal to this one (same key and cells)
	 */
	Predicate<Record<K>> getEqualsPredicate();
}
