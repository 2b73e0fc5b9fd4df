package com.raldemex.correlator.memstore;

/**
 * Marker for tables that keep the extra fields of a {@link RowValue} (fields not in the
 * table's schema) when a row is stored.
 */
public interface TableSupportsExtraFields {
}
