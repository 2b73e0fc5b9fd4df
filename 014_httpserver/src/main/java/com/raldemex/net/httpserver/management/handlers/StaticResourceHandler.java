/*
 * Serves files packaged on the class path under a fixed resource prefix, for GET requests below
 * the handler's URI. The request path is cleaned, its extension picks the Content-Type from a
 * fixed table, and the resource bytes are copied into the response, which carries a cache header.
 * Unknown extensions and unreadable resources become 404 errors.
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
import java.util.HashMap;
import java.util.Map;

public class StaticResourceHandler extends HttpRequestHandler {
	private static final Logger LOGGER = Logger.getLogger(StaticResourceHandler.class);

	private final GenericComponentManagement gcm;

	public StaticResourceHandler(GenericComponentManagement gcm, String uri) {
		super(uri, "GET");
		this.gcm = gcm;
	}

	static final String RESOURCE_PREFIX = "static-raldemex-http-resources/";

	/**
	 * Maps extensions to Content-Type values. Lookup uses the text after the last dot and is
	 * case-sensitive, so "PNG" is not found. A .gz file is typed as JavaScript.
	 */
	static final Map<String, String> mimeTypes = new HashMap<String, String>() {{
			put("xslt", "application/xml; charset=utf-8");
			put("css", "text/css; charset=utf-8");
			put("gif", "image/gif");
			put("jpg", "image/jpg");
			put("png", "image/png");
			put("html", "text/html; charset=utf-8");
			put("js", "application/javascript; charset=utf-8");
			put("gz", "application/javascript; charset=utf-8");
			put("less", "text/css; charset=utf-8");
			put("scss", "text/css; charset=utf-8");
			put("ttf", "application/x-font-ttf; charset=utf-8");
			put("eot", "application/vnd.ms-fontobject; charset=utf-8");
			put("woff", "application/font-woff; charset=utf-8");
			put("woff2", "font/font-woff; charset=utf-8");
			put("svg", "image/svg+xml");
		}
	};

	@Override
	public HttpResponse serviceRequest(Map<String,String> requestHeaders, InputStream is) throws Exception {
		HttpResponse r = ManagementRequestHandlersFactory.createStandardResponse(gcm);
		r.setResponseHeader("Cache-Control", "max-age=86400"); // 24 hours cache on static resources
		r.setResponseHeader("Allow", String.join(",", getMethods()));

		String path = requestHeaders.get("path").substring(this.getPath().length()-1);
		// prevent any funny business
		path = path.replaceAll("[^a-z0-9A-Z/._-]+", "<stripped>");

		// The replacement name contains no dot, so ext becomes the whole string, the table lookup
		// fails and a 404 follows.
		if (path.contains("..")) path = "<invalid chars removed>";

		LOGGER.debug("Looking up static resource: '"+path+"'");

		// With no dot, lastIndexOf returns -1 and ext is the entire path.
		String ext = path.substring(path.lastIndexOf('.')+1);
		String contentType = mimeTypes.get(ext);
		if (contentType == null) {
			throw new InvalidRequestException("Unsupported resource type: "+ext, 404, "Not Found");
		}
		// The class loader resolves the prefix plus the cleaned path; an IOException while reading
		// becomes a 404.
		try (BufferedInputStream datastream = new BufferedInputStream(getClass().getClassLoader().getResourceAsStream(RESOURCE_PREFIX+path))) {
			byte[] buffer = new byte[2048];
			int n = 0;
			// n starts at 0, so the first write is empty. Each chunk of up to 2048 bytes is
			// written as read, and the loop ends when read returns -1.
			while (n >= 0) {
				r.getOutputStream().write(buffer, 0, n);
				n = datastream.read(buffer);
			}
		} catch (IOException e) {
			LOGGER.debug("Failed to load static resource '"+path+"': ", e);
			throw new InvalidRequestException("Cannot find resource: "+path, 404, "Not Found");
		}
		// Among the table's keys only "gz" passes this check, so a .gz resource is marked
		// gzip-encoded while typed as JavaScript.
		if (ext.endsWith("gz")) r.setResponseHeader("Content-Encoding", "gzip");
		r.setContentType(contentType, null);
		return r;
	}
}
