package com.raldemex.services.adbc.internal.eventHelper;

import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;
import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.internal.Constants;
import com.raldemex.services.adbc.query.BaseQuery;
import com.raldemex.services.adbc.query.QueryDone;
import com.raldemex.services.adbc.query.QueryException;
import com.raldemex.services.adbc.query.QueryStatus;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Runs a query through the adapter: sends StartQuery, then follows the replies with the same
 * message id on the ADBC service channel. QueryStatus reports progress, BatchDone is answered
 * with GetNextBatch, and QueryDone ends the query. The rows themselves go where the return type
 * sends them (into the engine), not through this class.
 */
public class StartQuery extends ADBCRequest {

	private static final Logger logger = Logger.getLogger(StartQuery.class);

	/** The default number of events per batch when the query sets none. */
	private static final int DEFAULT_BATCHSIZE = 1000;

	/** System property overriding {@link #DEFAULT_BATCHSIZE} (shared with DataPlayer). */
	public static final String PROP_DEFAULT_BATCHSIZE_FACTOR = StartQuery.class.getName() + ".defaultBatchSizeFactor";

	/** How often, in seconds, the adapter is asked to report progress. */
	public static final double DEFAULT_STATUS_FREQUENCY = 1.0;

	/** The extra parameter of QueryStatus that may carry the last event played back (guess). */
	public static final String EXTRA_PARAM_LAST_EVENT = "lastEvent";

	/**
	 * The same three types are added in start and removed in finish. A type added to one list must
	 * stay in step with the other.
	 */
	private static final EventType[] REPLY_TYPES = { Constants.EVENTTYPE_QUERY_STATUS, Constants.EVENTTYPE_BATCH_DONE,
			Constants.EVENTTYPE_QUERY_DONE };

	private final BaseQuery query;
	private IEventServiceChannel channel;
	/**
	 * One listener instance, so that finish removes the very object start added.
	 */
	private final IEventListener replyListener = new EventListenerAdapter() {
		@Override
		public void handleEvent(Event event) {
			handleReply(event);
		}
	};
	/**
	 * Read and set only inside the synchronized finish.
	 */
	private boolean finished = false;
	/**
	 * Kept across replies. A QueryStatus without the lastEvent extra parameter reports the last
	 * value known.
	 */
	private String lastEvent = "";

	/**
	 * @param dataService the service to run the query through
	 * @param query the query
	 */
	public StartQuery(IDataService dataService, BaseQuery query) {
		super(dataService, query.getServiceId());
		this.query = query;
	}

	/**
	 * @return the default batch size: the system property {@link #PROP_DEFAULT_BATCHSIZE_FACTOR}, else 1000
	 */
	public static int getDefaultBatchSize() {
		try {
			// The property text is trimmed, so " 500 " gives 500. A value that is not an integer
			// falls back to 1000. Zero or negative values are returned as parsed.
			return Integer.parseInt(System.getProperty(PROP_DEFAULT_BATCHSIZE_FACTOR, "" + DEFAULT_BATCHSIZE).trim());
		} catch (NumberFormatException e) {
			logger.warn("StartQuery - Invalid value for system property " + PROP_DEFAULT_BATCHSIZE_FACTOR
					+ ".  Default " + DEFAULT_BATCHSIZE + " will be used.");
			return DEFAULT_BATCHSIZE;
		}
	}

	/**
	 * Starts listening for the replies and sends StartQuery.
	 * 
	 * @throws QueryException if the service is not connected or the request cannot be sent
	 */
	public void start() throws QueryException {
		// Kept in a field because finish needs the same channel to remove the listeners.
		channel = dataService.getEventService().getChannel(new String[] { Constants.CHANNELNAME_ADBC_SERVICE });
		if (channel == null || !dataService.isConnected()) {
			throw new QueryException("Cannot start query " + query.getName() + " - not connected to the ADBC service");
		}
		// Listeners are added before StartQuery is sent, so a reply that comes back at once is not
		// missed.
		for (EventType type : REPLY_TYPES) channel.addEventListener(replyListener, type);

		Event request = new Event(Constants.EVENTTYPE_START_QUERY);
		request.setField(Constants.FIELDNAME_MESASGE_ID, messageId);
		request.setField(Constants.FIELDNAME_SERVICE_ID, serviceId);
		request.setField(Constants.FIELDNAME_DATABASE_ID, Long.valueOf(query.getDatabaseId()));
		request.setField(Constants.FIELDNAME_QUERY, query.getQueryString() == null ? "" : query.getQueryString());
		request.setField(Constants.FIELDNAME_NAMED_QUERY, Boolean.valueOf(query.isNamedQuery()));
		request.setField(Constants.FIELDNAME_NAMED_QUERY_PARAMETERS, stringMap(query.getNamedQueryParameters()));
		request.setField(Constants.FIELDNAME_RETURN_TYPE, query.getReturnType().toString());
		request.setField(Constants.FIELDNAME_EVENT_TYPE, query.getEventType());
		request.setField(Constants.FIELDNAME_BACKTEST, Boolean.valueOf(query.isBacktest()));
		request.setField(Constants.FIELDNAME_TIME_COLUMN, query.getTimeColumn());
		// The prepared query id is always -1, and the input parameters always an empty list.
		request.setField(Constants.FIELDNAME_PREPARED_QUERY_ID, Long.valueOf(-1));
		request.setField(Constants.FIELDNAME_INPUT_PARAMETERS, new ArrayList<String>());
		request.setField(Constants.FIELDNAME_EXTRA_PARAMS, stringMap(query.getExtraParams()));
		setPlaybackFields(request);
		if (!dataService.sendEvent(request)) {
			// A failed send removes the listeners before the exception, so nothing is left
			// listening for a query that never started.
			finish();
			throw new QueryException("Failed to send the StartQuery request for query " + query.getName());
		}
	}

	/** Sets the fields StartQuery and GetNextBatch share. */
	private void setPlaybackFields(Event event) {
		long rowLimit = query.getRowLimit();
		event.setField(Constants.FIELDNAME_STATUS_FREQUENCY, Double.valueOf(DEFAULT_STATUS_FREQUENCY));
		// A row limit of 0 means unset and sends the default batch size, for example 1000. A row
		// limit of -1 is sent as is.
		event.setField(Constants.FIELDNAME_BATCH_SIZE, Long.valueOf(rowLimit == 0 ? getDefaultBatchSize() : rowLimit));
		event.setField(Constants.FIELDNAME_BATCH_SIZE_INCLUDES_TIME_EVENTS, Boolean.FALSE);
		event.setField(Constants.FIELDNAME_BACKTEST_SPEED, Double.valueOf(query.getPlaySpeed()));
		event.setField(Constants.FIELDNAME_RUN_UNTIL_TIME, Double.valueOf(0));
	}

	private void handleReply(Event event) {
		// Replies of every query share the channel. Those with another message id, or none, are
		// ignored.
		Object id = dataService.getField(Constants.FIELDNAME_MESASGE_ID, event, Long.class);
		if (!messageId.equals(id)) return;
		String type = event.getName();
		if (type.equals(Constants.EVENTTYPE_QUERY_STATUS.getName())) {
			Map<String, String> xp = dictionary(event, Constants.FIELDNAME_EXTRA_PARAMS);
			// lastEvent is updated only when QueryStatus carries it.
			if (xp.containsKey(EXTRA_PARAM_LAST_EVENT)) lastEvent = xp.get(EXTRA_PARAM_LAST_EVENT);
			query.statusChanged(new QueryStatus(count(event), lastEvent, time(event)));
		} else if (type.equals(Constants.EVENTTYPE_BATCH_DONE.getName())) {
			// BatchDone carries the last event in a field of its own.
			lastEvent = string(event, Constants.FIELDNAME_LAST_EVENT);
			query.statusChanged(new QueryStatus(count(event), lastEvent, time(event)));
			// GetNextBatch sends the same playback fields again, so batch size and speed apply to
			// every batch. It sends no extra parameters.
			Event next = new Event(Constants.EVENTTYPE_GET_NEXT_BATCH);
			next.setField(Constants.FIELDNAME_MESASGE_ID, messageId);
			next.setField(Constants.FIELDNAME_SERVICE_ID, serviceId);
			next.setField(Constants.FIELDNAME_EXTRA_PARAMS, stringMap(null));
			setPlaybackFields(next);
			if (!dataService.sendEvent(next)) {
				// A failed send ends the query with that message and the count reached so far.
				finish();
				query.done(new QueryDone("Failed to request the next batch of query " + query.getName(), count(event)));
			}
		} else if (type.equals(Constants.EVENTTYPE_QUERY_DONE.getName())) {
			String error = string(event, Constants.FIELDNAME_ERROR_MESSAGE);
			// finish is true only the first time, so a QueryDone after the query has already ended
			// does not report done again.
			if (finish()) query.done(new QueryDone(error, count(event)));
		}
	}

	/**
	 * Stops listening for replies.
	 * @return true the first time
	 */
	private synchronized boolean finish() {
		// Second and later calls return false and remove nothing.
		if (finished) return false;
		finished = true;
		for (EventType type : REPLY_TYPES) channel.removeEventListener(replyListener, type);
		return true;
	}

	private static long count(Event event) {
		Object value = event.getField(Constants.FIELDNAME_EVENT_COUNT);
		// A missing count, or one that is not a Long, reports 0.
		return value instanceof Long ? ((Long) value).longValue() : 0;
	}

	private static double time(Event event) {
		Object value = event.getField(Constants.FIELDNAME_LAST_EVENT_TIME);
		// The value is multiplied by 1000, so 12.5 becomes 12500.0. A missing or non-numeric value
		// reports 0.
		return value instanceof Number ? ((Number) value).doubleValue() * 1000.0 : 0;
	}
}
