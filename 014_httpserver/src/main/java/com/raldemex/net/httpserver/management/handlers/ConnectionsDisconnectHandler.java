/*
 * Handles PUT requests on any path under /connections/ by refusing them: it marks the response 404
 * Not Found and throws, so no connection is ever disconnected through this handler.
 */
package com.raldemex.net.httpserver.management.handlers;

import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.interfaces.GenericComponentManagement;

import java.io.InputStream;
import java.util.Map;

public class ConnectionsDisconnectHandler extends AbstractManagementRequestHandler {

	public ConnectionsDisconnectHandler(GenericComponentManagement gcm) {
		super(gcm, "/connections/*", "PUT");
	}

	@Override
	protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception {
		// The status is set before the throw, because nothing after the throw runs.
		r.setStatus(404, "Not Found");
		throw new Exception("No connections found for this component type");
	}

}
