package com.raldemex.correlator.jms.runtime.interfaces.db;

import java.io.IOException;

/**
 * Persistent store of received events; changes become durable only on commit or close.
 */
public interface ReliableReceiveDatabase {
	/** Closes this instance, immediately committing pending changes to the database. */
	void close() throws IOException;

	/**
	 * Returns whether the supplied event could be recovered from the store.
	 */
	boolean recoverReceivedEvent(ReceivedEventInfo eventToRecover) throws IOException;
	void add(ReceivedEventInfo receivedEventInfo) throws IOException;
	
	/** Remove the supplied events from the database */
	void remove(long[] eventOrdinals) throws IOException;
	
	/**
	 * Drops only the stored event payloads while keeping the rows.
	 */
	void removeEventStringData(long[] eventOrdinals) throws IOException;
	
	void commit() throws IOException;
}
