/*
 * Asks the adapter for the databases of one service and turns the reply into Database objects. The
 * constructor only stores the search values; getDatabases builds the RequestDatabases event, sends
 * it through the inherited request method, which blocks until the matching Databases reply arrives
 * or throws, and then maps each nested entry.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDatabase;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.adbc.internal.Database;

import java.util.List;
import java.util.Map;

/**
 * Lists the databases of an adapter service: RequestDatabases, answered by Databases.
 */
public class RequestDatabases extends ADBCRequest {

	private final String databaseLocation;
	private final String userName;
	private final String password;
	private final Map<String, String> extraParams;

	public RequestDatabases(DataService dataService, String serviceId, String databaseLocation, String userName,
			String password, Map<String, String> extraParams) {
		super(dataService, serviceId);
		this.databaseLocation = databaseLocation;
		this.userName = userName;
		this.password = password;
		this.extraParams = extraParams;
	}

	/**
	 * Sends the request and waits for the answer.
	 * 
	 * @return the databases of the service
	 * @throws ADBCServiceException if the adapter does not answer or reports an error
	 */
	public IDatabase[] getDatabases() throws ADBCServiceException {
		Event request = new Event(Constants.EVENTTYPE_REQUEST_DATABASES);
		request.setField(Constants.FIELDNAME_MESASGE_ID, messageId);
		request.setField(Constants.FIELDNAME_SERVICE_ID, serviceId);
		// Null location, user and password are sent as empty strings, so the request always
		// carries all three fields.
		request.setField(Constants.FIELDNAME_DATABASE_LOCATION, databaseLocation == null ? "" : databaseLocation);
		request.setField(Constants.FIELDNAME_USER_NAME, userName == null ? "" : userName);
		request.setField(Constants.FIELDNAME_PASSWORD, password == null ? "" : password);
		request.setField(Constants.FIELDNAME_EXTRA_PARAMS, stringMap(extraParams));
		// Throws ADBCServiceException when not connected, when no reply comes, or when the reply
		// holds a non-empty error message.
		Event response = request(request, Constants.EVENTTYPE_DATABASES);
		List<Event> databases = events(response, Constants.FIELDNAME_DATABASES);
		// One Database per entry, in the adapter's order, so an empty list gives an empty array;
		// missing string fields become empty strings and a non-map extra params field becomes an
		// empty map.
		IDatabase[] result = new IDatabase[databases.size()];
		for (int i = 0; i < result.length; i++) {
			Event db = databases.get(i);
			result[i] = new Database(string(db, Constants.FIELDNAME_SHORT_NAME), string(db, Constants.FIELDNAME_DB_URL),
					string(db, Constants.FIELDNAME_DESCRIPTION), dictionary(db, Constants.FIELDNAME_EXTRA_PARAMS));
		}
		return result;
	}
}
