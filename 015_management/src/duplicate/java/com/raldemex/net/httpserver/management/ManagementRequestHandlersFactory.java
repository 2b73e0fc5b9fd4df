package com.raldemex.net.httpserver.management;

import com.raldemex.net.httpserver.HttpErrorHandler;
import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** Groups together the standard GCM support as a set of HTTP request handlers for an HTTPServer. 
 * Not for external use.  */
public class ManagementRequestHandlersFactory
{
	/**
	 * Shared by all requests; SimpleDateFormat is not thread-safe, so callers of format synchronize
	 * on this instance.
	 */
	static final SimpleDateFormat DATE_FORMAT;

	private static final Logger LOGGER = Logger.getLogger(ManagementRequestHandlersFactory.class);
	static {
		// Locale.US keeps day and month names in English whatever the JVM default locale is, as
		// the RFC 1123 form of the HTTP Date header requires.
		DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		// The pattern prints a literal 'GMT', so the formatter must really be in UTC or the stated
		// zone would not match the time shown.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** Creates a standard response with the correct management-specific headers. */
	public static HttpResponse createStandardResponse(GenericComponentManagement gcm) throws GenericComponentManagementException
	{
		HttpResponse r = new HttpResponse();
		r.setResponseHeader("Server", "Raldemex "+gcm.getType()+"/"+"10.5.4.1.386484" + " ("+"rel/10.5.4.x@386484"+") (Java)");
		r.setResponseHeader("Cache-Control", "no-cache, must-revalidate");
		synchronized (DATE_FORMAT) { r.setResponseHeader("Date", DATE_FORMAT.format(new Date())); }
		// Starts at zero because nothing has been written yet.
		r.setResponseHeader("Content-Length", "0");
		r.setContentType("text/xml", "UTF-8");
		return r;
	}

	/** Creates an error handler which creates a suitable GCM error response. */
	public static HttpErrorHandler createErrorHandler(final GenericComponentManagement gcm)
	{
		return new HttpErrorHandler() {
			@Override
			public HttpResponse createErrorResponse(Map<String, String> requestHeaders, int errorCode, String status, Exception e) throws Exception
			{
				if (e==null) {
					LOGGER.debug("Returning error response: "+errorCode+" ("+status+")");
				} else {
					LOGGER.debug("Returning error response: "+errorCode+" ("+status+"): ", e);
				}
				HttpResponse r = createStandardResponse(gcm);
				r.setStatus(errorCode, status);
				// The formatter is picked from the request headers, so POX or another format can
				// be chosen per request.
				OutputFormatter fmt = AbstractManagementRequestHandler.createOutputFormatter(requestHeaders, r, null);

				// The message key is lower-cased in POX.
				fmt.startMap("raldemex-exception");
				// Without an exception the HTTP status text becomes the message.
				fmt.appendProperty(fmt instanceof POXFormatter ? "message" : "raldemexErrorMessage", e==null?status:ExceptionUtil.getMessageFromException(e));
				fmt.endMap();
				fmt.done();

				return r;
			}
		};
	}
	
	/** Returns an array of handlers. 
	 */
	public static HttpRequestHandler[] createHandlers(final GenericComponentManagement gcm, String swaggerTemplateFile) 
	{
		return new HttpRequestHandler[] {
				new HttpRequestHandler("/") {// Handle root: redirect to /info, or serve a small page pointing at it
					@Override
					public HttpResponse serviceRequest(Map<String, String> requestHeaders, InputStream is) throws Exception
					{
						// Requests carrying a "host" header get a 302 to /info; without one, the
						// HTML page below is returned with its relative link to info.
						if (requestHeaders.containsKey("host")) {
							// We only try and redirect to /info if this request looks like it came over HTTP
							// (not a very good method)
							return createStandardResponse(gcm).setStatus(302, "Found").setResponseHeader("Location", "/info");
						} else {
							return createStandardResponse(gcm).setContentType("text/html").writeOutputString(
									"<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">"
									+ "<html><head><title>Raldemex Server</title></head>"
									+ "<body><h1>Raldemex Server</h1>"
									+ "You probably want the information page: <a href=\"info\">info</a>"
									+ "</body></html>");
						}
					}
				},
				new com.raldemex.net.httpserver.management.handlers.InfoHandler(gcm),
				new com.raldemex.net.httpserver.management.handlers.SwaggerFileHandler(gcm,swaggerTemplateFile),
				new AbstractManagementRequestHandler(gcm, "/ping") {
					@Override
					protected void serviceRequest(Map<String, String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception
					{
						formatter.startMap("raldemex-response");
						formatter.endMap();
						// The empty response map is written before ping runs; if ping throws, the
						// error handler builds the reply.
						this.gcm.ping();
					}
				},
				new AbstractManagementRequestHandler(gcm, "/deepPing") {
					@Override
					protected void serviceRequest(Map<String, String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter formatter) throws Exception
					{
						formatter.startMap("raldemex-response");
						formatter.endMap();
						// Same as /ping but calls deepPing; its boolean result is ignored and not
						// sent back.
						this.gcm.deepPing();
					}
				},
				new com.raldemex.net.httpserver.management.handlers.ShutdownHandler(gcm),
				new com.raldemex.net.httpserver.management.handlers.LogLevelHandler(gcm),
				new com.raldemex.net.httpserver.management.handlers.InfoCategoriesHandler(gcm),
				new com.raldemex.net.httpserver.management.handlers.ConnectionsHandler(gcm),
				new com.raldemex.net.httpserver.management.handlers.ConnectionsDisconnectHandler(gcm),
				new com.raldemex.net.httpserver.management.handlers.DoRequestHandler(gcm),
				new com.raldemex.net.httpserver.management.handlers.StaticResourceHandler(gcm,"/resources/*")
		};
	}
}
