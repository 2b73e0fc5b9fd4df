package com.raldemex.correlator.memstore.notifications;

/**
 * The kind of change made to a row of a table.
 */
public enum RowChangedType {
	/**
	 * Each change reaches listeners as one of these through RowChangedListener.rowChanged.
	 */
	INSERT,
	UPDATE,
	REMOVE
}
