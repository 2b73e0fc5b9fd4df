package com.raldemex.services.event.internal;

import com.raldemex.event.Event;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Matches the responses received on a channel with the requests sent through it, by message id.
 * <p>
 * A request is registered before it is sent; the requester then waits in
 * {@link #getResponse(Long, long)} while the channel's receiver thread hands responses in through
 * {@link #putResponse(Long, Event, boolean)}. With sequencing enforced the receiver thread waits
 * until the requester has released the response, so that the requester sees the response before
 * the channel processes any later event.
 * 
 * The RequestResponseHandler class should NOT be included in the public API JavaDoc.
 */
class RequestResponseHandler {

	private static final Logger LOGGER = Logger.getLogger(RequestResponseHandler.class);

	/** A request waiting for its response. */
	private static class PendingRequest {
		ResponseWrapper response;
	}

	/** The response handed to a requester; holds the receiver thread while sequencing is enforced. */
	private class ResponseWrapper implements IResponseWrapper {
		private final Event event;
		private boolean released = false;

		ResponseWrapper(Event event) {
			this.event = event;
		}

		public Event getEvent() {
			return event;
		}

		public void releaseLock() {
			synchronized (this) {
				// Set under the wrapper's lock before notifyAll, so awaitRelease cannot miss the
				// release.
				released = true;
				notifyAll();
			}
			// The unreleased set has its own lock. It is taken after the wrapper's lock is let go,
			// never while holding it.
			synchronized (unreleased) {
				unreleased.remove(this);
			}
		}

		/** Waits until the requester releases the response. */
		synchronized void awaitRelease() {
			while (!released) {
				try {
					wait();
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting; the receiver thread goes on
					// without the release.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private final long defaultTimeout;
	private final Map<Long, PendingRequest> pending = new HashMap<Long, PendingRequest>();
	/** Responses handed out with sequencing and not yet released; released on destroy. */
	private final Set<ResponseWrapper> unreleased = new HashSet<ResponseWrapper>();
	private long lastId = 0;
	private boolean destroyed = false;

	/**
	 * @param defaultTimeout the time in milliseconds to wait for a response when no positive
	 * timeout is given
	 */
	RequestResponseHandler(long defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}

	/**
	 * Registers a request.
	 * 
	 * @param messageId the id to use, or null to allocate one
	 * @return the id given, or a newly allocated one if none was given or the given one is in use
	 */
	synchronized Long registerRequest(Long messageId) {
		// Reusing an id already pending would overwrite that request, so a fresh id is allocated
		// instead.
		if (messageId == null || pending.containsKey(messageId)) {
			do {
				// Wraps from Long.MAX_VALUE back to 1, so 0 and negative ids are never allocated;
				// ids still pending are skipped.
				lastId = lastId == Long.MAX_VALUE ? 1 : lastId + 1;
			} while (pending.containsKey(lastId));
			messageId = lastId;
		}
		pending.put(messageId, new PendingRequest());
		return messageId;
	}

	/**
	 * Forgets a request; a response to it arriving later is not taken.
	 */
	synchronized void cancelRequest(Long messageId) {
		pending.remove(messageId);
	}

	/**
	 * Waits for the response to a registered request; the request is forgotten afterwards.
	 * 
	 * @param timeout the time to wait in milliseconds; the default timeout if not positive
	 * @return the response, whose lock the caller must release
	 * @throws ResponseTimeoutException if no response arrived in time, the request is not
	 * registered, or the handler was destroyed while waiting
	 */
	synchronized IResponseWrapper getResponse(Long messageId, long timeout) throws ResponseTimeoutException {
		PendingRequest request = pending.get(messageId);
		if (request == null) throw new ResponseTimeoutException("No request with message id " + messageId + " is waiting for a response");
		// Example: a timeout of 0 with a defaultTimeout of 3000 waits up to 3000 ms.
		if (timeout <= 0) timeout = defaultTimeout;
		long deadline = System.currentTimeMillis() + timeout;
		try {
			long remaining = timeout;
			while (request.response == null && !destroyed && remaining > 0) {
				try {
					// wait() gives up the handler lock, so putResponse can set the response in the
					// meantime.
					wait(remaining);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
				// Recomputed from the deadline, so spurious wakeups do not extend the total wait.
				remaining = deadline - System.currentTimeMillis();
			}
		} finally {
			// The request is forgotten whatever the outcome, so a late response makes putResponse
			// return false.
			pending.remove(messageId);
		}
		// A response that arrived is returned even if the handler was destroyed or the thread was
		// interrupted.
		if (request.response != null) return request.response;
		if (destroyed) throw new ResponseTimeoutException("The channel was destroyed while waiting for the response to message id " + messageId);
		throw new ResponseTimeoutException("No response to the request with message id " + messageId + " within " + timeout + " ms");
	}

	/**
	 * Hands a response to the request waiting for it. With sequencing enforced, this waits until
	 * the requester releases the response.
	 * 
	 * @return true if a waiting request took the response, false if none did (unknown, timed out
	 * or already answered)
	 */
	boolean putResponse(Long messageId, Event response, boolean enforceSequencing) {
		ResponseWrapper wrapper;
		synchronized (this) {
			PendingRequest request = messageId == null ? null : pending.get(messageId);
			// A second response with the same id is refused, because the first has already been
			// stored.
			if (destroyed || request == null || request.response != null) {
				if (LOGGER.debugEnabled()) LOGGER.debug("RequestResponseHandler.putResponse() - no request waiting for message id " + messageId);
				return false;
			}
			wrapper = new ResponseWrapper(response);
			request.response = wrapper;
			if (enforceSequencing) {
				synchronized (unreleased) {
					unreleased.add(wrapper);
				}
			} else {
				// Marked released at once, so releaseLock has nothing left to hold.
				wrapper.released = true;
			}
			notifyAll();
		}
		// Waits outside the handler lock, so the requester in getResponse can take the lock and
		// return.
		if (enforceSequencing) wrapper.awaitRelease();
		return true;
	}

	/**
	 * Wakes every waiting requester (with a ResponseTimeoutException) and releases every
	 * response still held.
	 */
	void destroy() {
		synchronized (this) {
			// Requesters waiting in getResponse wake up and throw; later putResponse calls return
			// false.
			destroyed = true;
			notifyAll();
		}
		ResponseWrapper[] held;
		synchronized (unreleased) {
			// Copied first, because releaseLock removes the wrapper from the set and would change
			// it during iteration.
			held = unreleased.toArray(new ResponseWrapper[0]);
		}
		for (ResponseWrapper w : held) w.releaseLock();
	}
}
