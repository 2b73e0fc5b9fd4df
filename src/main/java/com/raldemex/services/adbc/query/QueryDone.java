package com.raldemex.services.adbc.query;

/**
 * The end of a query, the new value of {@link com.raldemex.services.adbc.IQuery#PROPERTY_QUERY_DONE}.
 */
public class QueryDone {

	private final String errorMessage;
	private final long totalEventCount;

	/**
	 * @param errorMessage the error the query ended with, "" (or null) if it succeeded
	 * @param totalEventCount the number of events played back
	 */
	public QueryDone(String errorMessage, long totalEventCount) {
		// Null is stored as "", so getErrorMessage never returns null and success can be tested
		// with isEmpty().
		this.errorMessage = errorMessage == null ? "" : errorMessage;
		this.totalEventCount = totalEventCount;
	}

	/**
	 * @return the error the query ended with; "" if it succeeded, never null
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @return the number of events played back
	 */
	public long getTotalEventCount() {
		return totalEventCount;
	}
}
