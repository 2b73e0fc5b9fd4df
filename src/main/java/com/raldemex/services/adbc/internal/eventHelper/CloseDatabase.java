package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.Constants;

import java.util.Map;

/**
 * Closes a database opened through the adapter: CloseDatabase, answered by DatabaseOperationAck.
 */
public class CloseDatabase extends ADBCRequest {

	private final long databaseId;
	private final Map<String, Object> extraParams;

	public CloseDatabase(IDataService dataService, String serviceId, long databaseId, Map<String, Object> extraParams) {
		super(dataService, serviceId);
		this.databaseId = databaseId;
		this.extraParams = extraParams;
	}

	/**
	 * Sends the request and waits for the acknowledgement.
	 * 
	 * @param force true to close even while queries run on the database
	 * @throws ADBCServiceException if the adapter does not answer or reports an error
	 */
	public void close(boolean force) throws ADBCServiceException {
		Event request = new Event(Constants.EVENTTYPE_CLOSE_DATABASE);
		request.setField(Constants.FIELDNAME_MESASGE_ID, messageId);
		request.setField(Constants.FIELDNAME_SERVICE_ID, serviceId);
		request.setField(Constants.FIELDNAME_DATABASE_ID, Long.valueOf(databaseId));
		// True closes the database even while queries still run on it.
		request.setField(Constants.FIELDNAME_FORCE, Boolean.valueOf(force));
		// extraParams may be null; stringMap then sends an empty map.
		request.setField(Constants.FIELDNAME_EXTRA_PARAMS, stringMap(extraParams));
		// The acknowledgement is only checked for errors. None of its fields are read.
		request(request, Constants.EVENTTYPE_DATABASE_OPERATION_ACK);
	}
}
