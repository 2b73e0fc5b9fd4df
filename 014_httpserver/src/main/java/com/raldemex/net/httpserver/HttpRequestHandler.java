package com.raldemex.net.httpserver;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/** Simple base class for handlers of requests for particular paths. */
public abstract class HttpRequestHandler {
	private final String path;
	private final Collection<String> methods;
	
	/** 
	 * Specifies the request paths and methods that this handler can serve. 
	 * 
	 * @param path The URI path to service (e.g. "/foo"), optionally ending in 
	 * "*" for a wildcard. Must always start with "/".
	 * @param methods The HTTP request methods to handle (e.g. "GET"). If not specified defaults to just "GET".
	 */
	protected HttpRequestHandler(String path, String... methods) {
		// Paths must start with "/" so that they can be compared with the path taken from the
		// request URI.
		if (!path.startsWith("/")) throw new IllegalArgumentException("HTTP paths must always start with /");
		this.path = path;
		// With no methods given only GET is accepted; method names are matched exactly and
		// case-sensitively.
		this.methods = methods.length==0? Collections.singletonList("GET") : Arrays.asList(methods);
	}
	
	/** Returns the path being serviced by this handler. */
	public final String getPath() {
		return path;
	}

	/** Returns a collection of all the HTTP request methods supported by this path. */
	public final Collection<String> getMethods() {
		return methods;			
	}

	/**
	 * Service the passed-in HTTP request.
	 * 
	 * @param requestHeaders
	 *            Details of the HTTP request
	 * @param is Byte stream for reading the request body for methods like POST (content-length is in requestHeaders) 
	 * @return A non-null response object.
	 * @throws Exception
	 *             If any error occurs building the response. If this is an
	 *             expected type of error, an InvalidRequestException can be
	 *             thrown.
	 */
	public abstract HttpResponse serviceRequest(Map<String, String> requestHeaders, InputStream is) throws Exception;
}
