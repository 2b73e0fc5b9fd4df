package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;

import java.util.Map;

/**
 * Opens a database of an adapter service: OpenDatabase, answered by DatabaseOperationAck.
 */
public class OpenDatabase extends ADBCRequest {

	private final String databaseName;
	private final String userName;
	private final String password;
	private final Map<String, String> extraParams;

	public OpenDatabase(DataService dataService, String serviceId, String databaseName, String userName,
			String password, Map<String, String> extraParams) {
		super(dataService, serviceId);
		this.databaseName = databaseName;
		this.userName = userName;
		this.password = password;
		this.extraParams = extraParams;
	}

	/**
	 * Sends the request and waits for the acknowledgement.
	 * 
	 * @return the id of the opened database
	 * @throws ADBCServiceException if the adapter does not answer or reports an error
	 */
	public long getId() throws ADBCServiceException {
		Event request = new Event(Constants.EVENTTYPE_OPEN_DATABASE);
		request.setField(Constants.FIELDNAME_MESASGE_ID, messageId);
		request.setField(Constants.FIELDNAME_SERVICE_ID, serviceId);
		request.setField(Constants.FIELDNAME_DATABASE_NAME, databaseName);
		request.setField(Constants.FIELDNAME_USER_NAME, userName);
		request.setField(Constants.FIELDNAME_PASSWORD, password);
		// Auto-commit is sent as an empty string, and every database opened here is requested with
		// read-only false.
		request.setField(Constants.FIELDNAME_AUTO_COMMIT, "");
		request.setField(Constants.FIELDNAME_READ_ONLY, Boolean.FALSE);
		// extraParams may be null; stringMap then sends an empty map.
		request.setField(Constants.FIELDNAME_EXTRA_PARAMS, stringMap(extraParams));
		Event ack = request(request, Constants.EVENTTYPE_DATABASE_OPERATION_ACK);
		// The acknowledgement must carry the database id as a Long. This id is what CloseDatabase
		// and queries later take.
		return ((Long) ack.getField(Constants.FIELDNAME_DATABASE_ID)).longValue();
	}
}
