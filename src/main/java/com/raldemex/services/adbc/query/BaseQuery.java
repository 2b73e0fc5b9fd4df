package com.raldemex.services.adbc.query;

import com.raldemex.services.adbc.IDataService;
import com.raldemex.services.adbc.IQuery;
import com.raldemex.services.adbc.internal.eventHelper.StartQuery;
import com.raldemex.util.Logger;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What {@link Query} and {@link NamedQuery} share: the settings of a run and its listeners.
 * {@link #start()} hands the query to a {@link StartQuery}, which reports back through
 * {@link #statusChanged(QueryStatus)} and {@link #done(QueryDone)}.
 * <p>
 * Listeners are called on a thread of the query's own, in the order the reports arrived, so that
 * they may make requests to the data service (for example close the database when the query is
 * done) without blocking the delivery of the answers.
 */
public abstract class BaseQuery implements IQuery {

	private static final Logger logger = Logger.getLogger(BaseQuery.class);

	protected final IDataService dataService;
	protected final String serviceId;
	protected final long databaseId;
	protected final String name;
	protected final String description;
	protected final String eventType;
	protected final String timeColumn;
	protected final Map<String, String> extraParams;

	/**
	 * Defaults until the setters are called: Native rows at real-time speed, with backtest on.
	 */
	private RETURN_TYPE returnType = RETURN_TYPE.Native;
	private double playSpeed = SPEED_TYPE.NORMAL.getPlaySpeed();
	private boolean backtest = true;
	/**
	 * 0 means unset, and StartQuery then sends the default batch size.
	 */
	private long rowLimit = 0;

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	/**
	 * Created by start before StartQuery is built, so the reports StartQuery sends after starting
	 * find it set.
	 */
	private ExecutorService notifier;
	private boolean started = false;

	protected BaseQuery(IDataService dataService, String serviceId, long databaseId, String name,
			String description, String eventType, String timeColumn, Map<String, String> extraParams) {
		this.dataService = dataService;
		this.serviceId = serviceId;
		this.databaseId = databaseId;
		this.name = name;
		this.description = description;
		// Null event type and time column become "", since both are sent as StartQuery fields.
		this.eventType = eventType == null ? "" : eventType;
		this.timeColumn = timeColumn == null ? "" : timeColumn;
		// Copied, so later changes to the caller's map do not reach the query. LinkedHashMap keeps
		// the caller's order.
		this.extraParams = extraParams == null ? new LinkedHashMap<String, String>()
				: new LinkedHashMap<String, String>(extraParams);
	}

	/**
	 * @return the text sent as the StartQuery query: the SQL, or the name of a named query
	 */
	public abstract String getQueryString();

	/**
	 * @return true if {@link #getQueryString()} names a query configured in the adapter
	 */
	public abstract boolean isNamedQuery();

	/**
	 * @return the values of the named query's parameters by name (empty for a plain query)
	 */
	public Map<String, String> getNamedQueryParameters() {
		return Collections.emptyMap();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getEventType() {
		return eventType;
	}

	public String getTimeColumn() {
		return timeColumn;
	}

	/**
	 * @return a copy of the extra parameters sent with the query
	 */
	public Map<String, String> getExtraParams() {
		// A copy, so callers cannot change what is sent.
		return new LinkedHashMap<String, String>(extraParams);
	}

	public String getServiceId() {
		return serviceId;
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public IDataService getDataService() {
		return dataService;
	}

	public RETURN_TYPE getReturnType() {
		return returnType;
	}

	public void setReturnType(RETURN_TYPE returnType) {
		// Null falls back to Native, so StartQuery always has a return type to send.
		this.returnType = returnType == null ? RETURN_TYPE.Native : returnType;
	}

	public double getPlaySpeed() {
		return playSpeed;
	}

	public void setPlaySpeed(double speed) {
		this.playSpeed = speed;
	}

	public boolean isBacktest() {
		return backtest;
	}

	public void setBacktest(boolean backtest) {
		this.backtest = backtest;
	}

	/**
	 * @return the number of events per batch; -1 for no batching, 0 if not set
	 */
	public long getRowLimit() {
		return rowLimit;
	}

	public void setRowLimit(long rowLimit) {
		this.rowLimit = rowLimit;
	}

	public void addQueryListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removeQueryListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Sends the query to the adapter.
	 * 
	 * @throws QueryException if it was started before, or the request cannot be sent
	 */
	public void start() throws QueryException {
		// The lock lets only one caller start the query. started stays true even if sending fails,
		// so a query is never started twice.
		synchronized (this) {
			if (started) throw new QueryException("Query " + name + " has already been started");
			started = true;
			// A single thread delivers the reports in arrival order. As a daemon thread, it does
			// not keep the JVM running.
			notifier = Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "Query " + name + " notifier");
				t.setDaemon(true);
				return t;
			});
		}
		try {
			// Sent outside the lock, so the lock is not held while the request goes out.
			new StartQuery(dataService, this).start();
		} catch (QueryException e) {
			// On failure the notifier is shut down, so its thread does not outlive a query that
			// never ran.
			notifier.shutdown();
			throw e;
		}
	}

	/**
	 * Called by {@link StartQuery} when the adapter reports progress.
	 */
	public void statusChanged(final QueryStatus status) {
		notifier.execute(() -> fire(PROPERTY_QUERY_STATUS_CHANGED, status));
	}

	/**
	 * Called by {@link StartQuery} when the query has finished; no report follows.
	 */
	public void done(final QueryDone queryDone) {
		notifier.execute(() -> fire(PROPERTY_QUERY_DONE, queryDone));
		// After shutdown, the queued done report still runs, but any later execute call is
		// rejected.
		notifier.shutdown();
	}

	private void fire(String property, Object value) {
		try {
			// The old value is null, so PropertyChangeSupport fires even if the same value is
			// reported twice.
			propertyChangeSupport.firePropertyChange(property, null, value);
		} catch (RuntimeException e) {
			// A failing listener is logged, and the exception does not reach the notifier thread.
			logger.error("BaseQuery - a listener of " + property + " failed", e);
		}
	}
}
