package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.event.parser.EventType;
import com.raldemex.services.adbc.ADBCServiceException;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.internal.DataService;
import com.raldemex.services.event.IEventServiceChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the request helpers share: a message id, the synchronous request on the ADBC service
 * channel, and turning an error message in the reply into an {@link ADBCServiceException}.
 */
abstract class ADBCRequest {

	protected final IDataService dataService;
	protected final String serviceId;
	/**
	 * Taken once, when the helper is built. The request and every reply matched to it carry this
	 * id, so one helper serves one request.
	 */
	protected final Long messageId = DataService.getNextMessageId();

	protected ADBCRequest(IDataService dataService, String serviceId) {
		this.dataService = dataService;
		this.serviceId = serviceId;
	}

	/**
	 * Sends the request and waits for its reply.
	 * 
	 * @param request the request, with its messageId set to {@link #messageId}
	 * @param responseType the type of the reply
	 * @return the reply
	 * @throws ADBCServiceException if there is no reply, or the reply carries an error message
	 */
	protected Event request(Event request, EventType responseType) throws ADBCServiceException {
		// The channel is looked up again for each request, so a lost connection shows as a null
		// channel here.
		IEventServiceChannel channel = dataService.getEventService()
				.getChannel(new String[] { Constants.CHANNELNAME_ADBC_SERVICE });
		if (channel == null) {
			throw new ADBCServiceException(request.getName() + " - not connected to the ADBC service");
		}
		// messageId is passed so the reply can be matched to this request.
		Event response = dataService.sendSynchronousEvent(request, messageId, channel, responseType);
		if (response == null) {
			throw new ADBCServiceException(request.getName() + " - no response from the ADBC adapter for service " + serviceId);
		}
		String errorMessage = (String) dataService.getField(Constants.FIELDNAME_ERROR_MESSAGE, response, String.class);
		// An empty error message counts as success. Only a non-empty one fails the request.
		if (errorMessage != null && !errorMessage.isEmpty()) {
			throw new ADBCServiceException(errorMessage);
		}
		return response;
	}

	/**
	 * @return a map of the values as strings (a new empty map for null)
	 */
	static Map<String, String> stringMap(Map<String, ?> map) {
		Map<String, String> result = new HashMap<String, String>();
		if (map != null) {
			for (Map.Entry<String, ?> e : map.entrySet()) {
				// A null value becomes "", and any other value its String.valueOf text, for
				// example Boolean.TRUE becomes "true".
				result.put(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> dictionary(Event event, String field) {
		Object value = event.getField(field);
		// A missing field, or one that is not a map, gives a new empty map rather than null. The
		// values are not checked to be strings.
		return value instanceof Map ? (Map<String, String>) value : new HashMap<String, String>();
	}

	@SuppressWarnings("unchecked")
	static List<Event> events(Event event, String field) {
		// The callers rely on the field holding a list of events.
		return (List<Event>) event.getField(field);
	}

	static String string(Event event, String field) {
		Object value = event.getField(field);
		// A missing field becomes "" rather than null.
		return value == null ? "" : value.toString();
	}
}
