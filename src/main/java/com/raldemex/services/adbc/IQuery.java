package com.raldemex.services.adbc;

import com.raldemex.services.adbc.query.QueryException;

import java.beans.PropertyChangeListener;

/**
 * A query run by the database adapter and played back into the engine.
 */
public interface IQuery {

	/**
	 * How the adapter plays the rows back.
	 */
	public enum RETURN_TYPE {
		/** One event of the query's event type per row. */
		Native,
		/** Like Native. */
		Historical,
		/** A ResultSchema, then one ResultEvent per row. */
		ResultEvent,
		/** Like ResultEvent. */
		ResultEventHetero
	}

	/**
	 * Named play-back speeds.
	 */
	public enum SPEED_TYPE {
		/** Real time. */
		NORMAL(1.0);

		/**
		 * The multiple of real time that StartQuery sends as the playback speed; NORMAL is 1.0, so
		 * one second of recorded time plays in one second.
		 */
		private final double playSpeed;

		private SPEED_TYPE(double playSpeed) {
			this.playSpeed = playSpeed;
		}

		/**
		 * @return the speed as a multiple of real time
		 */
		public double getPlaySpeed() {
			return playSpeed;
		}
	}

	/**
	 * Property fired with a {@link com.raldemex.services.adbc.query.QueryStatus} as the new value
	 * when the adapter reports progress.
	 */
	public static final String PROPERTY_QUERY_STATUS_CHANGED = "com.raldemex.services.adbc.IQuery.QueryStatusChanged";

	/**
	 * Property fired with a {@link com.raldemex.services.adbc.query.QueryDone} as the new value
	 * when the query has finished.
	 */
	public static final String PROPERTY_QUERY_DONE = "com.raldemex.services.adbc.IQuery.QueryDone";

	/**
	 * @param backtest true to have time events generated from the query's time column
	 */
	public void setBacktest(boolean backtest);

	/**
	 * @param rowLimit the number of events per batch; -1 for no batching
	 */
	public void setRowLimit(long rowLimit);

	/**
	 * @param returnType how the rows are played back
	 */
	public void setReturnType(RETURN_TYPE returnType);

	/**
	 * @param speed the play-back speed as a multiple of real time; <= 0 as fast as possible
	 */
	public void setPlaySpeed(double speed);

	/**
	 * The query reports under two property names, PROPERTY_QUERY_STATUS_CHANGED and
	 * PROPERTY_QUERY_DONE, so a listener should be added under one of them.
	 */
	public void addQueryListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Give the same property name the listener was added with, or it stays registered.
	 */
	public void removeQueryListener(String propertyName, PropertyChangeListener listener);

	/**
	 * Starts the query.
	 * 
	 * @throws QueryException if the query cannot be started
	 */
	public void start() throws QueryException;

	/**
	 * @return the service id the query runs on
	 */
	public String getServiceId();

	/**
	 * @return the id of the database the query runs on
	 */
	public long getDatabaseId();
}
