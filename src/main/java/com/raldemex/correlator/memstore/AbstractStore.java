package com.raldemex.correlator.memstore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A store of a distributed memory-store provider, made by {@link AbstractStoreFactory#createStore()}.
 * It creates the tables and closes those still open when it is closed.
 */
public abstract class AbstractStore {
	private final String name;
	/**
	 * A concurrent set, because a table can close itself and remove itself from this set while
	 * close() runs on another thread.
	 */
	private final Set<AbstractTable> openTables = ConcurrentHashMap.newKeySet();

	public AbstractStore(String storeName) {
		this.name = storeName;
	}

	public String getName() {
		return name;
	}

	/** Prepares the store before the first table is created. */
	public abstract void init() throws Exception;

	/**
	 * @param schemaTypes the type name of each schema field (see {@link RowValueHelper})
	 * @param schemaNames the name of each schema field
	 */
	public abstract AbstractTable createTable(String tableName, String[] schemaTypes, String[] schemaNames) throws DistMemStoreProviderException;

	public abstract int getTotalClusterMembers();

	/**
	 * Makes {@link #close()} close the table, unless the table has been closed before.
	 */
	protected void registerCloseHandlerForTable(AbstractTable table) {
		openTables.add(table);
		// The handler takes the table out again when it closes on its own, so close() does not
		// close it a second time.
		table.addCloseHandler(() -> openTables.remove(table));
	}

	/**
	 * Closes every registered table that is still open.
	 */
	public void close() {
		// Copied first, because each table.close() removes the table from openTables through its
		// handler while the loop runs.
		List<AbstractTable> tables = new ArrayList<>(openTables);
		for (AbstractTable table : tables) {
			table.close();
		}
	}

	@Override
	public String toString() {
		return getClass().getName()+"<"+name+">";
	}
}
