package com.raldemex.services.adbc.query;

/**
 * The progress of a running query, the new value of
 * {@link com.raldemex.services.adbc.IQuery#PROPERTY_QUERY_STATUS_CHANGED}.
 */
public class QueryStatus {

	private final long eventCount;
	private final String lastEvent;
	/**
	 * A double, so the time can carry fractions of a millisecond.
	 */
	private final double lastEventTimeMilli;

	/**
	 * @param eventCount the number of events played back so far
	 * @param lastEvent the last event played back ("" if not known)
	 * @param lastEventTimeMilli the time of the last event in milliseconds
	 */
	public QueryStatus(long eventCount, String lastEvent, double lastEventTimeMilli) {
		this.eventCount = eventCount;
		// Null is stored as "", so getLastEvent never returns null.
		this.lastEvent = lastEvent == null ? "" : lastEvent;
		this.lastEventTimeMilli = lastEventTimeMilli;
	}

	/**
	 * @return the number of events played back so far
	 */
	public long getEventCount() {
		return eventCount;
	}

	/**
	 * @return the last event played back, "" if not known
	 */
	public String getLastEvent() {
		return lastEvent;
	}

	/**
	 * @return the time of the last event in milliseconds
	 */
	public double getLastEventTimeMilli() {
		return lastEventTimeMilli;
	}
}
