package com.raldemex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the errors and warnings reported for each message sequence number until the sender of
 * that message has read and cleared them. Thread-safe.
 */
public class MessageErrorStore {
	/**
	 * A plain HashMap; every access goes through the synchronized methods, which lock this.
	 */
	private final Map<Long, List<ErrorEntry>> errors = new HashMap<Long, List<ErrorEntry>>();

	/**
	 * One error or warning.
	 */
	public static class ErrorEntry {
		private final int errorLevel;
		private final String message;

		ErrorEntry(int errorLevel, String message) {
			this.errorLevel = errorLevel;
			this.message = message;
		}

		/**
		 * @return 2 for a warning, 3 or more for an error
		 */
		public int getErrorLevel() {
			return errorLevel;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * Record an error or warning for a sequence number.
	 * @param level 2 for a warning, 3 or more for an error
	 */
	public synchronized void addError(long seq, int level, String message) {
		List<ErrorEntry> list = errors.get(seq);
		// A list is created only when an entry is added, so stored lists are never empty.
		if (list == null) errors.put(seq, list = new ArrayList<ErrorEntry>());
		list.add(new ErrorEntry(level, message));
	}

	/**
	 * @return the number of errors and warnings recorded for the sequence number
	 */
	public synchronized int numErrors(long seq) {
		List<ErrorEntry> list = errors.get(seq);
		return list == null ? 0 : list.size();
	}

	/**
	 * @return the i'th error or warning recorded for the sequence number, in the order added
	 * @throws IndexOutOfBoundsException if there is no such entry
	 */
	public synchronized ErrorEntry getError(long seq, int i) {
		List<ErrorEntry> list = errors.get(seq);
		if (list == null) throw new IndexOutOfBoundsException("No errors for sequence number "+seq);
		// An index outside 0..numErrors(seq)-1 throws IndexOutOfBoundsException from the list.
		return list.get(i);
	}

	/**
	 * Forget the errors and warnings of the sequence number.
	 */
	public synchronized void clearErrors(long seq) {
		// Entries stay until this is called for their sequence number.
		errors.remove(seq);
	}
}
