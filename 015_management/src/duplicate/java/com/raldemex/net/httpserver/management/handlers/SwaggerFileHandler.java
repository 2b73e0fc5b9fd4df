/*
 * Serves GET /swagger.json. It loads a template from the class path under RESOURCE_PREFIX,
 * replaces @VERSION@ with a fixed version and @HOST@ with the request's host header, and writes
 * the result as JSON. The response starts from the shared management headers, so its Date and
 * Server headers match the other management handlers. Any IOException while loading or writing is
 * logged and turned into a 404 Not Found.
 */
package com.raldemex.net.httpserver.management.handlers;

import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.InvalidRequestException;
import com.raldemex.net.httpserver.management.ManagementRequestHandlersFactory;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Map;

public class SwaggerFileHandler extends HttpRequestHandler {
	private static final Logger LOGGER= Logger.getLogger(SwaggerFileHandler.class);
	private final GenericComponentManagement gcm;
	private final String swaggerFile;
	static final String RESOURCE_PREFIX="static-raldemex-http-resources/";
	
	public SwaggerFileHandler(GenericComponentManagement gcm, String swaggerFile) {
		super("/swagger.json","GET");
		this.swaggerFile=swaggerFile;
		this.gcm=gcm;
	}

	/**
	 * @see com.raldemex.net.httpserver.HttpRequestHandler#serviceRequest(java.util.Map, java.io.InputStream)
	 */
	@Override
	public HttpResponse serviceRequest(Map<String, String> requestHeaders, InputStream is) throws Exception {
		HttpResponse r = ManagementRequestHandlersFactory.createStandardResponse(gcm);
		// Tells clients they may cache the document for 86400 seconds, which is one day.
		r.setResponseHeader("Cache-Control", "max-age=86400");
		r.setResponseHeader("Allow", String.join(",",getMethods()));
		try {
			StringBuffer sb;
			// The resource path is the prefix plus the configured file name, e.g. swagger.json
			// resolves to static-raldemex-http-resources/swagger.json.
			try(BufferedInputStream datastream=new BufferedInputStream(getClass().getClassLoader().getResourceAsStream(RESOURCE_PREFIX+swaggerFile));) {
				sb=new StringBuffer();
				byte[] buffer=new byte[2048];
				int n=0;
				// n starts at 0, so the first pass appends an empty string. The loop ends once
				// read returns -1 at end of stream.
				while (n>=0) {
					sb.append(new String(buffer, 0, n ));
					n=datastream.read(buffer);
				}
			}
			int index=0;
			// Replaces every occurrence; the version scan starts again from the start each time.
			while (-1!=(index=sb.indexOf("@VERSION@"))) {
				sb.replace(index, index + "@VERSION@".length(), "10.5");
			}
			String host="http://"+escapeJsonString(String.valueOf(requestHeaders.get("host")));
			index=0;
			while (-1!=(index=sb.indexOf("@HOST@", index))) {
				sb.replace(index, index + "@HOST@".length(), host);
				// Moving past the inserted text means a host value that itself contains @HOST@ is
				// not expanded again.
				index+=host.length();
			}
			PrintWriter pw=new PrintWriter(new OutputStreamWriter(r.getOutputStream()));
			pw.write(sb.toString());
			pw.flush();
		} catch (IOException e) {
			LOGGER.debug("Failed to load static resource '"+swaggerFile+"': ", e);
			throw new InvalidRequestException("Cannot find resource: "+swaggerFile, 404, "Not Found");
		}
		
		r.setContentType("application/json", null);
		return r;
	}

	private static String escapeJsonString(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

}
