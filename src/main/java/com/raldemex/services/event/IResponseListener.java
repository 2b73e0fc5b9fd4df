package com.raldemex.services.event;

import com.raldemex.event.Event;

/**
 * Receives the outcome of an asynchronous request sent with
 * {@link IEventServiceChannel#asyncRequestResponse(IResponseListener, Event, com.raldemex.event.parser.EventType)}.
 */
public interface IResponseListener {

	/**
	 * Called with the response to a request.
	 * 
	 * @param request the request event that was sent
	 * @param response the response event received for it
	 */
	public void handleResponse(Event request, Event response);

	/**
	 * Called instead of {@link #handleResponse(Event, Event)} when no response could be obtained,
	 * for example because the request timed out.
	 * 
	 * @param exception the reason
	 */
	public void handleException(Exception exception);
}
