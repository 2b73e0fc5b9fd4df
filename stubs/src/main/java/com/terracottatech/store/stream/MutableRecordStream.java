/*
 * Stand-in for the clustered store client API (an outside product): an in-memory dataset store
 * with only the members the memory-store provider (part 011) calls. Clients with the same
 * cluster URI share their datasets, as clients of one cluster would.
 */
package com.terracottatech.store.stream;

import com.terracottatech.store.Record;

import java.util.stream.Stream;

/**
 * A stream over the records of a dataset, to be closed after use (stand-in).
 */
public interface MutableRecordStream<K> extends Stream<Record<K>> {
}
