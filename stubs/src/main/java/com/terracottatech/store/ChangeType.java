/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store;

/**
 * The kind of change made to a record (stand-in).
 */
public enum ChangeType {
	ADDITION,
	MUTATION,
	DELETION
}
