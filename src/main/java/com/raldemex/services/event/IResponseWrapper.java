package com.raldemex.services.event;

import com.raldemex.event.Event;

/**
 * Holds the response to a request sent with
 * {@link IEventServiceChannel#requestResponse(Event, com.raldemex.event.parser.EventType)}.
 * <p>
 * While response sequencing is enforced on the channel, the channel does not process any further
 * events until {@link #releaseLock()} has been called, so callers must always call it once they
 * are done with the response.
 */
public interface IResponseWrapper {

	/**
	 * @return the response event
	 */
	public Event getEvent();

	/**
	 * Lets the channel go on processing events. Calling it more than once has no further effect.
	 */
	public void releaseLock();
}
