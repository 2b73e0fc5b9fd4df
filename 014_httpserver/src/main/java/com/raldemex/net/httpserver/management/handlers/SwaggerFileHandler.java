/*
 * Serves the API description at /swagger.json for GET. The configured class-path file under the
 * resource prefix is read whole into a buffer. The @VERSION@ placeholder is replaced with a fixed
 * version string and each @HOST@ with the request's Host header, and the text is written as
 * application/json. A read failure becomes a 404.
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
	private static final Logger LOGGER = Logger.getLogger(SwaggerFileHandler.class);

	private final GenericComponentManagement gcm;
	/**
	 * Resource name relative to RESOURCE_PREFIX, fixed at construction.
	 */
	private final String swaggerFile;

	public SwaggerFileHandler(GenericComponentManagement gcm, String swaggerFile) {
		super("/swagger.json", "GET");
		this.swaggerFile = swaggerFile;
		this.gcm = gcm;
	}

	static final String RESOURCE_PREFIX = "static-raldemex-http-resources/";

	@Override
	public HttpResponse serviceRequest(Map<String,String> requestHeaders, InputStream is) throws Exception {
		HttpResponse r = ManagementRequestHandlersFactory.createStandardResponse(gcm);
		r.setResponseHeader("Cache-Control", "max-age=86400"); // 24 hours cache on static resources
		r.setResponseHeader("Allow", String.join(",", getMethods()));

		try {
			int n;
			StringBuffer sb = new StringBuffer();
			try (BufferedInputStream datastream = new BufferedInputStream(getClass().getClassLoader().getResourceAsStream(RESOURCE_PREFIX+ swaggerFile))) {
				byte[] buffer = new byte[2048];
				n = 0;
				while (n >= 0) {
					// Each chunk is decoded on its own with the platform default charset; on the
					// first pass n is 0, so nothing is appended.
					sb.append(new String(buffer, 0, n));
					n = datastream.read(buffer);
				}
			}

			int index = 0;
			// This scan restarts from the beginning each time, and it ends because the replacement
			// text contains no placeholder.
			while(-1 != (index = sb.indexOf("@VERSION@"))) {
				sb.replace(index, index+"@VERSION@".length(), "10.7");
			}
			// The Host header is used so clients reach the API at the same address they requested.
			// The search resumes after each inserted value, so the Host text is never rescanned.
			String host = requestHeaders.get("host");
			index = 0;
			while(-1 != (index = sb.indexOf("@HOST@", index))) {
				// Use the Host header value of the request
				sb.replace(index, index+"@HOST@".length(), host);
				index += host.length();
			}
			// The writer uses the platform default charset and is flushed so all buffered text
			// reaches the response output stream.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(r.getOutputStream()));
			pw.write(sb.toString());
			pw.flush();
		} catch (IOException e) {
			// Only an IOException is mapped to a 404; other failures propagate unchanged.
			LOGGER.debug("Failed to load static resource '"+ swaggerFile +"': ", e);
			throw new InvalidRequestException("Cannot find resource: "+ swaggerFile, 404, "Not Found");
		}
		r.setContentType("application/json", null);
		return r;
	}
}
