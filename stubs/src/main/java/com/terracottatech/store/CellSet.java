/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of cells with at most one cell of each name (stand-in).
 */
public class CellSet extends AbstractSet<Cell<?>> {
	private final Map<String, Cell<?>> cells = new LinkedHashMap<>();

	public CellSet() {
	}

	/**
	 * Adds the cell unless a cell of the same name is present.
	 */
	@Override
	public boolean add(Cell<?> cell) {
		return cells.putIfAbsent(cell.definition().name(), cell) == null;
	}

	@Override
	public Iterator<Cell<?>> iterator() {
		return cells.values().iterator();
	}

	@Override
	public int size() {
		return cells.size();
	}
}
