package com.raldemex.net.httpserver;

import com.raldemex.util.Logger;

import java.util.Map;

/** 
 * An HTTP method handler that generates HTTP error responses based on whether 
 * an unexpected (error) exception was thrown and/or an error response code was 
 * passed to createErrorResponse. 
 */
public class HttpErrorHandler {
	private static final Logger LOGGER = Logger.getLogger(HttpErrorHandler.class);

	/**
	 * Create an HTTP error response. 
	 * 
	 * @param requestHeaders
	 *            The HTTP headers of the request that caused the error
	 * @param errorCode
	 *            The HTTP response code to set.
	 * @param status
	 *            The text to include in the response status line.
	 * @param e The unexpected exception that caused the error (if applicable) 
	 * @return A non-null response object.
	 * @throws Exception
	 *             If any error occurs building the response
	 */
	public HttpResponse createErrorResponse(Map<String, String> requestHeaders, int errorCode, String status, Exception e) throws Exception {
		if (e!=null) {
			LOGGER.debug("Returning error response: "+errorCode+" ("+status+"): ", e);
		} else {
			LOGGER.debug("Returning error response: "+errorCode+" ("+status+")");
		}
		// The body is plain text naming the code and status; the exception is only logged, never
		// sent to the client.
		return new HttpResponse().setStatus(errorCode, status).setContentType(HttpResponse.CONTENT_TYPE_TEXT).writeOutputString("HTTP error "+errorCode+": "+status+"\n");
	}
}
