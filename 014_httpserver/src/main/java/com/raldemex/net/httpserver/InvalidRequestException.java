package com.raldemex.net.httpserver;

/** 
 * Exception raised when a request from a client is in error or invalid. 
 */
public class InvalidRequestException extends RuntimeException {
	private final int code;
	private final String httpStatus;
	
	public InvalidRequestException(String msg) {
		// A plain message means a client error, sent as 400 Bad Request.
		this(msg, 400, "Bad Request");
	}
	
	public InvalidRequestException(String msg, int errorCode, String httpStatus) {
		super(msg);
		this.code = errorCode;
		this.httpStatus = httpStatus;
	}
	
	/** Get the HTTP error response code to send to the client, which should not be zero. e.g. 404 for not found requests. */
	public int getErrorCode() {
		return code;
	}
	
	/** Get the HTTP status message to send to accompany the HTTP response code (e.g. "Not Found"). */
	public String getHttpStatus() {
		return httpStatus;
	}
	
	@Override public String toString() {
		// The HTTP status text is not included; only the message and code appear.
		return getMessage()+" ("+code+")";
	}
}
