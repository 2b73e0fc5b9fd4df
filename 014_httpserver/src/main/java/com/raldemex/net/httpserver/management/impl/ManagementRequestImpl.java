package com.raldemex.net.httpserver.management.impl;

import com.raldemex.net.interfaces.GenericComponentManagementException;

/** Used for custom request types for {@link com.raldemex.net.interfaces.GenericComponentManagement#doRequest(String, String[])}.
 */
public abstract class ManagementRequestImpl
{

	/**
	 * Serves as the lookup key when registered; it is fixed by the constructor and cannot change
	 * later.
	 */
	private final String requestType;
	/** Implement the requested operation here.
	 * @param args any arguments passed to the request, or an empty array if none were passed
	 * @return the output from the request, or null if no output
	 * @throws GenericComponentManagementException if there was a problem with the request
	 */
	public abstract String doRequest(String[] args) throws GenericComponentManagementException;

	/**
	 * @param requestType the request type, normally a lower-case string (but isn't enforced)
	 */
	public ManagementRequestImpl(String requestType) {
		// No null or case check is made here, so the lookup in doRequest is case-sensitive.
		this.requestType = requestType;
	}
	/** Returns the request type, that was passed to the 
	 * constructor. */
	public String getRequestType() {
		return requestType;
	}
}
