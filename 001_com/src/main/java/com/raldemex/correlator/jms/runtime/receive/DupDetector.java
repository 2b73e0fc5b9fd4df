package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.jms.runtime.interfaces.db.ReceivedEventInfo;
import com.raldemex.util.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Instantiate one of these for a given receiver. Encapsulates all the logic required to do
 * duplicate detection for incoming messages and manages the expiry of old messages.
 *
 */
class DupDetector {
	/**
	 * Tracks uniqueMessageIds with a reference count, because the same id can sit in several
	 * expiry queues at once.
	 */
	private static final Logger LOGGER = Logger.getLogger(DupDetector.class);
	
	private final long dupDetectionExpiryTimeMillis;
	private final int dupDetectionPerSourceExpiryWindowSize;
	private final DupDetectorStats stats = new DupDetectorStats();

	public DupDetector(final int dupDetectionPerSourceExpiryWindowSize, final long dupDetectionExpiryTimeSecs)
	{
		assert dupDetectionExpiryTimeSecs*1000 >= -1 : "Duplicate detection expiry time is too big or too small: "+ dupDetectionExpiryTimeSecs;
		// Converted to milliseconds once; zero or negative disables time-based retention, so
		// entries leaving per-source windows are deleted at once.
		this.dupDetectionExpiryTimeMillis = dupDetectionExpiryTimeSecs*1000;
		this.dupDetectionPerSourceExpiryWindowSize = dupDetectionPerSourceExpiryWindowSize;
	}

	public DupDetectorStats getStats() {
		return stats;
	}
	
	// can be overridden by a system property; limits the size of a single database removal operation
	int MAX_REMOVALS_BEFORE_COMMIT = Integer.getInteger(DupDetectionEventInfo.class.getName()+".MAX_REMOVALS_BEFORE_COMMIT", 100000);

	/** Records the event for duplicate detection and returns true if it is a duplicate. */
	public boolean performDupDetection(final ReceivedEventInfo e) {
		// Events without a uniqueMessageId are never duplicates, and their database rows are
		// queued for removal straight away.
		final boolean isDup = e.uniqueMessageId != null && dupDetectionIds.containsKey(e.uniqueMessageId);
		if (isDup) stats.duplicatesDetected++;
		if (e.uniqueMessageId != null) {
			addToDupDetector(new DupDetectionEventInfo(e));
		} else {
			pendingRemovals.add(e.eventOrdinal);
		}
		
		return isDup;
	}

	protected final Map<String, Integer> dupDetectionIds = new HashMap<String, Integer>(5000);
	protected final Map<String, Queue<DupDetectionEventInfo>> expiryByFixedSizeSourceQueue = new HashMap<String, Queue<DupDetectionEventInfo>>();
	protected final LinkedList<DupDetectionEventInfo> expiryByTime = new LinkedList<DupDetectionEventInfo>();
	
	// there is no need to keep these in memory at present
	final protected List<Long> pendingRemovals = new ArrayList<Long>();

	/**
	 * Tries to delete all expired duplicate detection events from the database.
	 * <p>
	 * No attempt is made to delete entries which are currently in the buffer, to
	 * reduce the number of notifications required and because it's not an 
	 * exceptional issue to have a few extra obsolete (i.e. non-expired) entries
	 * in the database.
	 * 
	 * @param db
	 * @param eventOrdinalsNotToRemove	The ordinals of events currently in the buffer not to be deleted
	 */
	public void removeExpiredDatabaseEntries(final ReliableReceiveDatabaseController db, final Set<Long> eventOrdinalsNotToRemove) {
		// Ordinals still in the buffer are kept pending and retried on a later call.
		if (pendingRemovals.isEmpty()) return;
		
		if (LOGGER.debugEnabled()) LOGGER.debug("removeExpiredDatabaseEntries: pendingRemovals size="+pendingRemovals.size()+", "
				+ "eventOrdinalsNotToRemove size="+eventOrdinalsNotToRemove.size());
		
		final long[] eventsToDelete = new long[pendingRemovals.size()];
		
		int i = 0;
		List<Long> eventsToBeRemovedLater = null;
		
		for (Long eventOrdinal : pendingRemovals) {
			if (eventOrdinalsNotToRemove.contains(eventOrdinal)) {
				if (eventsToBeRemovedLater == null) eventsToBeRemovedLater = new ArrayList<Long>();
				eventsToBeRemovedLater.add(eventOrdinal);
			} else {
				if (LOGGER.debugEnabled()) LOGGER.debug("removeExpiredDatabaseEntries will delete: "+eventOrdinal);
				eventsToDelete[i++] = eventOrdinal;
			}
		}
	
		// nothing can be removed yet
		if (eventsToBeRemovedLater != null && eventsToBeRemovedLater.size() >= pendingRemovals.size()) return;
			
		db.remove(eventsToDelete);
		
		pendingRemovals.clear();
		if (eventsToBeRemovedLater != null) pendingRemovals.addAll(eventsToBeRemovedLater);
	}
	
	/**
	 * Removes ALL entries in the database needed for duplicate detection, then calls
	 * the commitCallback when complete.
	 * @param db
	 * @param commitCallback
	 */
	public void removeAllDatabaseEntries(final ReliableReceiveDatabaseController db, final Runnable commitCallback) {
		LOGGER.debug("removeAllDatabaseEntries called");
		
		dupDetectionIds.clear();
		// Flushes ordinary pending removals first, before the queues are drained into chunks.
		removeExpiredDatabaseEntries(db, Collections.<Long>emptySet());

		final @SuppressWarnings("unchecked")
		List<Queue<DupDetectionEventInfo>> queues = new ArrayList<Queue<DupDetectionEventInfo>>(expiryByFixedSizeSourceQueue.values());
		queues.add(expiryByTime);
				
		expiryByFixedSizeSourceQueue.clear();
	
		int totalSize = 0;
		for (Queue<DupDetectionEventInfo> q : queues) {
			totalSize += q.size();
		}

		// Instead of putting the entire set into one big array, chunk it into arrays of
		// at most MAX_REMOVALS_BEFORE_COMMIT entries.

		LOGGER.debug("removeAllDatabaseEntries: total duplicate detection rows to be removed: "+totalSize+
				" of which "+expiryByTime.size()+" are from the by-time expiry queue");
		
		final List<long[]> chunks = new ArrayList<long[]>();
		long[] current = null;
		int i = 0;
		
		for (Queue<DupDetectionEventInfo> q : queues) {
			for (DupDetectionEventInfo entry: q) {
				if (current == null || i == current.length) {
					// create a chunk to hold either how many are remaining in total or MAX, whichever is smaller 
					current = new long[ Math.min(totalSize-MAX_REMOVALS_BEFORE_COMMIT*chunks.size(), MAX_REMOVALS_BEFORE_COMMIT)];
					chunks.add(current);
					i = 0;
				}
				current[i++] = entry.eventOrdinal;
			}
			// Each queue is emptied once its ordinals have been copied into the chunks.
			q.clear();
		}
		
		// current may be null if totalSize is 0, but that's ok
		assert totalSize==0 && chunks.size()==0 || (totalSize == (chunks.size()-1)*MAX_REMOVALS_BEFORE_COMMIT + chunks.get(chunks.size()-1).length);
		
		removeDatabaseEntries(db, commitCallback, chunks);
	}
	
	/**
	 * Removes one chunk, flushes, and continues with the remaining chunks after each flush.
	 * @param db
	 * @param remainingChunks
	 * @param commitCallback
	 */
	private static void removeDatabaseEntries(final ReliableReceiveDatabaseController db, final Runnable commitCallback, 
			final List<long[]> remainingChunks) {
		LOGGER.debug("removeDatabaseEntries: remainingChunks="+remainingChunks.size());
				
		if (remainingChunks.size()>0) {
			db.remove(remainingChunks.remove(0));
		}

		if (remainingChunks.size()==0) {
			db.flush(true, commitCallback);
		}
		else {
			db.flush(true, new Runnable() {
				public void run() {
					removeDatabaseEntries(db, commitCallback, remainingChunks);
				}
			});
		}
	}
	
	/** To detect duplicates all clients of this class must add events here as they arrive.
	 * <p>
	 * This method must not be called until after the database is recovered.
	 */
	void addToDupDetector(final DupDetectionEventInfo e) {
		assert e.uniqueMessageId != null; // only allow this method to be called when dup detection has been requested by the user at all (because there is an id)
	
		// A window size of zero or less disables per-source windows, so every id goes to the time
		// queue.
		if (dupDetectionPerSourceExpiryWindowSize <= 0) {
			addDupDetectionEntryToTimeExpiryQueue(e);
		} else {
			addDupDetectionEntryToSenderExpiryQueue(e);
		}
	}

	void removeFromDupDetectorDatabase(final DupDetectionEventInfo e) {
		pendingRemovals.add(e.eventOrdinal);
	}
	
	/** Includes clearing the messageSourceId in e
	 */
	void addDupDetectionEntryToSenderExpiryQueue(final DupDetectionEventInfo e) {
		assert dupDetectionPerSourceExpiryWindowSize > 0 : "if per-source window is disabled this method should not be called";

		Queue<DupDetectionEventInfo> perSourceQueue = expiryByFixedSizeSourceQueue.get(e.messageSourceId);
		
		if (perSourceQueue == null) {
			// A null messageSourceId gets its own shared queue. The initial capacity is capped at
			// 10000 so that large windows do not preallocate.
			expiryByFixedSizeSourceQueue.put(e.messageSourceId, perSourceQueue = new ArrayDeque<DupDetectionEventInfo>(Math.min(dupDetectionPerSourceExpiryWindowSize, 10000)));
			if (e.messageSourceId != null) { // don't log this for the null queue
				LOGGER.info("Adding a duplicate detection expiry window for JMS messages with messageSourceId '"+e.messageSourceId+"'");
			}
		}
		// The source is nulled to save memory, since it is not needed after queue selection.
		e.messageSourceId=null;
		changeDupDetectionIdsRefCount(e.uniqueMessageId, +1);
		perSourceQueue.add(e);
		stats.perSourceDupIds++;
		
		// The oldest entries overflow into the time queue, which decides whether they are retained
		// or deleted.
		while (perSourceQueue.size() > dupDetectionPerSourceExpiryWindowSize) {
			DupDetectionEventInfo expired = perSourceQueue.remove();
			changeDupDetectionIdsRefCount(expired.uniqueMessageId, -1);
			stats.perSourceDupIds--;
			addDupDetectionEntryToTimeExpiryQueue(expired);
		}
	}

	/**
	 * Update the reference count of the uniqueMessageId in {@link #dupDetectionIds}, removing
	 * it if the reference count goes to zero
	 * @param delta		+1 if a new queue entry has been added, or -1 if one has been removed
	 * 
	 *   
	 * @return	The new reference count
	 */
	int changeDupDetectionIdsRefCount(final String uniqueMessageId, int delta) {
		// A count reaching zero removes the key, so containsKey means at least one live reference.
		Integer current = dupDetectionIds.get(uniqueMessageId);
		if (current==null) current = 0;
		current += delta;
		if (current==0) {
			dupDetectionIds.remove(uniqueMessageId);
		} else {
			dupDetectionIds.put(uniqueMessageId, current);
		}
		return current;
	}

	/**
	 * Does not actually check that the incoming event is newer than the latest things in the 
	 * queue, but if (e.receiveTime < newestReceiveTime) it is assumed that e.receiveTime
	 * is therefore older than the oldest thing in the queue.
	 * 
	 * @param e The event being added
	 * @return
	 */
	boolean shouldExpireFromTimeBasedExpiryQueue(final DupDetectionEventInfo e) {
		if (dupDetectionExpiryTimeMillis<=0) return true;
		
		final DupDetectionEventInfo newest = (expiryByTime.isEmpty()?null:expiryByTime.getLast());

		// Events at or after the newest entry are never expired, so the queue can stay empty only
		// when expiry is disabled.
		if (newest == null || e.receiveTime >= newest.receiveTime) return false;

		// Example: with newest at 10000 and expiry 3000, receive time 6999 expires and 7000 is
		// kept.
		return e.receiveTime < newest.receiveTime-dupDetectionExpiryTimeMillis;
	}

	/** Inserts in time order into the time-based expiry queue, removing any events which have
	 * expired.
	 */
	void addDupDetectionEntryToTimeExpiryQueue(final DupDetectionEventInfo e) {
		if (shouldExpireFromTimeBasedExpiryQueue(e) || dupDetectionExpiryTimeMillis<=0) {
			removeFromDupDetectorDatabase(e);
			return;
		}
		
		// The scan runs backward from the tail because most arrivals are the newest.
		final ListIterator<DupDetectionEventInfo>it = expiryByTime.listIterator(expiryByTime.size());
		
		while (it.hasPrevious()) {
			if (e.receiveTime >= it.previous().receiveTime) {
				it.next(); // undo the previous() to indicate insertion point
				break;
			}
		}
		changeDupDetectionIdsRefCount(e.uniqueMessageId, +1);
		it.add(e);
		
		/* Remove from front of queue all older messages */
		while (shouldExpireFromTimeBasedExpiryQueue(expiryByTime.getFirst())) {
			DupDetectionEventInfo expired = expiryByTime.removeFirst();
			changeDupDetectionIdsRefCount(expired.uniqueMessageId, -1);
			
			removeFromDupDetectorDatabase(expired);
		}
		
		stats.timeExpiryDupIds = expiryByTime.size();
	}
	
	static class DupDetectionEventInfo {
		public final long eventOrdinal;
		public final String uniqueMessageId;
		public final long receiveTime;
		public String messageSourceId;
		
		DupDetectionEventInfo(ReceivedEventInfo e)
		{
			this.eventOrdinal = e.eventOrdinal;
			this.uniqueMessageId = e.uniqueMessageId;
			this.messageSourceId = e.messageSourceId;
			this.receiveTime = e.receiveTime;
		}

		@Override
		public String toString() {
			return eventOrdinal+" (uniqueMessageId="+uniqueMessageId+"; messageSourceId="+messageSourceId+"; receiveTime="+receiveTime+")";
		}
	}
}
