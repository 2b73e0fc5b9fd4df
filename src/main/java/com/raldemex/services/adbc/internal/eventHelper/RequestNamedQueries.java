/*
 * Asks the adapter for the named queries of one service and turns the NamedQueries reply into
 * ADBCNamedQuery objects with their parameter lists. getConfiguredNamedQueries sends the request
 * through the inherited blocking request method, which throws on no connection, no reply or a
 * reported error, then walks the nested query entries and, inside each, its parameter entries.
 */
package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IADBCNamedQuery;
import com.raldemex.services.adbc.internal.ADBCNamedQuery;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.adbc.query.ParameterData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists the named queries of an adapter service: RequestNamedQueries, answered by NamedQueries.
 */
public class RequestNamedQueries extends ADBCRequest {

	private final Map<String, String> extraParams;

	public RequestNamedQueries(DataService dataService, String serviceId, Map<String, String> extraParams) {
		super(dataService, serviceId);
		this.extraParams = extraParams;
	}

	/**
	 * Sends the request and waits for the answer.
	 * 
	 * @return the named queries configured for the service
	 * @throws ADBCServiceException if the adapter does not answer or reports an error
	 */
	public IADBCNamedQuery[] getConfiguredNamedQueries() throws ADBCServiceException {
		Event request = new Event(Constants.EVENTTYPE_REQUEST_NAMED_QUERIES);
		request.setField(Constants.FIELDNAME_MESASGE_ID, messageId);
		request.setField(Constants.FIELDNAME_SERVICE_ID, serviceId);
		// Null extra parameters are sent as an empty map.
		request.setField(Constants.FIELDNAME_EXTRA_PARAMS, stringMap(extraParams));
		Event response = request(request, Constants.EVENTTYPE_NAMED_QUERIES);
		List<Event> queries = events(response, Constants.FIELDNAME_NAMED_QUERIES);
		IADBCNamedQuery[] result = new IADBCNamedQuery[queries.size()];
		for (int i = 0; i < result.length; i++) {
			Event q = queries.get(i);
			// A fresh list per query keeps each query's parameters separate; they keep the order
			// the adapter sent them in.
			List<ParameterData> parameters = new ArrayList<ParameterData>();
			for (Event p : events(q, Constants.FIELDNAME_PARAMETERS)) {
				// Each parameter gets its name, type, description and default value, with missing
				// fields as empty strings; the fifth argument is passed as null.
				parameters.add(new ParameterData(string(p, Constants.FIELDNAME_NAME), string(p, Constants.FIELDNAME_TYPE),
						string(p, Constants.FIELDNAME_DESCRIPTION), string(p, Constants.FIELDNAME_DEFAULT_VALUE), null));
			}
			result[i] = new ADBCNamedQuery(string(q, Constants.FIELDNAME_NAME), string(q, Constants.FIELDNAME_DESCRIPTION),
					parameters, dictionary(q, Constants.FIELDNAME_EXTRA_PARAMS));
		}
		return result;
	}
}
