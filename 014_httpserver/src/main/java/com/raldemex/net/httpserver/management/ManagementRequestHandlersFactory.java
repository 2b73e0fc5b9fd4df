/*
 * Builds the management HTTP server's request handlers and the shared pieces they depend on: a
 * response pre-filled with common headers, and an error handler that renders failures through the
 * same content-negotiated formatter as normal replies. createHandlers returns a fixed array made
 * of a root handler, two ping handlers built on AbstractManagementRequestHandler, and the
 * dedicated handler classes. Success and error paths both start from createStandardResponse, so
 * every reply carries the same Server, Cache-Control and Date headers.
 * AbstractManagementRequestHandler calls createErrorHandler whenever its delegate throws, and uses
 * the result to replace the response.
 */
package com.raldemex.net.httpserver.management;

import com.raldemex.net.httpserver.HttpErrorHandler;
import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.management.handlers.ConnectionsDisconnectHandler;
import com.raldemex.net.httpserver.management.handlers.ConnectionsHandler;
import com.raldemex.net.httpserver.management.handlers.DoRequestHandler;
import com.raldemex.net.httpserver.management.handlers.InfoCategoriesHandler;
import com.raldemex.net.httpserver.management.handlers.InfoHandler;
import com.raldemex.net.httpserver.management.handlers.LogLevelHandler;
import com.raldemex.net.httpserver.management.handlers.ShutdownHandler;
import com.raldemex.net.httpserver.management.handlers.StaticResourceHandler;
import com.raldemex.net.httpserver.management.handlers.SwaggerFileHandler;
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

/**
 * Creates the HTTP request handlers which support GenericComponentManagement. 
 */
public class ManagementRequestHandlersFactory 
{
	private static final Logger LOGGER = Logger.getLogger(ManagementRequestHandlersFactory.class);
	
	/**
	 * SimpleDateFormat is not thread safe, so every createStandardResponse call synchronizes on
	 * this shared instance.
	 */
	static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	static {
		 // The pattern prints a literal 'GMT' suffix, so the formatter must run in UTC for the
		 // Date header to be truthful.
		 DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Creates a HttpResponse with a common set of headers set
	 * and an empty body.
	 * 
	 * @param gcm the component whose type is reported in the Server header
	 * @return the new response
	 * @throws GenericComponentManagementException
	 */
	public static HttpResponse createStandardResponse(GenericComponentManagement gcm) throws GenericComponentManagementException
	{
		HttpResponse r = new HttpResponse();
		// The component type comes from gcm, so a failing getType surfaces as a
		// GenericComponentManagementException before any other header is set.
		r.setResponseHeader("Server", "Raldemex "+gcm.getType()+ "/"+"10.7.2.2.394180"+ " (" + "rel/10.7.2.x@394180" + ") (Java)");
		r.setResponseHeader("Cache-Control", "no-cache, must-revalidate");
		synchronized (DATE_FORMAT) { r.setResponseHeader("Date", DATE_FORMAT.format(new Date())); }
		r.setResponseHeader("Content-Length", "0");
		// XML is the default because POXFormatter writes UTF-8 XML; the root handler replaces this
		// with text/html for its page.
		r.setContentType("text/xml", "UTF-8");
		return r;
	}
	
	public static HttpErrorHandler createErrorHandler(GenericComponentManagement gcm)
	{
		return new HttpErrorHandler() {
			
			@Override
			public HttpResponse createErrorResponse(Map<String, String> requestHeaders, int errorCode, String status, Exception e) throws Exception
			{
				if (e == null)
					LOGGER.debug("Returning error response: "+errorCode+" ("+status+")");
				else LOGGER.debug("Returning error response: "+errorCode+" ("+status+"): ", e);
				
				HttpResponse r = createStandardResponse(gcm);
				// The status is fixed before any body is written, and the caller's status and
				// message are kept as given.
				r.setStatus(errorCode, status);
				//need to use a formatter even for the error case (though we may fall back all the way to POX if content negotiation fails)
				OutputFormatter fmt= AbstractManagementRequestHandler.createOutputFormatter(requestHeaders, r, null);
				// Every error body is a single map named raldemex-exception holding one message
				// property; when no exception is supplied, the status text serves as the message.
				fmt.startMap("raldemex-exception");
				// The key differs by format: POX clients read "message", JSON clients read
				// "raldemexErrorMessage".
				fmt.appendProperty(fmt instanceof POXFormatter ? "message" : "raldemexErrorMessage",
						e == null ? status : ExceptionUtil.getMessageFromException(e));
				fmt.endMap();
				// done ends the document and flushes the writer; without it, POX output could stay
				// buffered and the client would get a truncated body.
				fmt.done();
				
				return r;
			}
		};
	}

	public static HttpRequestHandler[] createHandlers(final GenericComponentManagement gcm, String swaggerTemplateFile)
	{
		// The root handler extends HttpRequestHandler directly, so it gets no Allow header, no
		// formatter and no error-response wrapping.
		return new HttpRequestHandler[] 
				{ 
					new HttpRequestHandler("/") {

						@Override
						public HttpResponse serviceRequest(Map<String,String> requestHeaders, InputStream is) throws Exception 
						{
							// Requests that send a Host header are redirected to /info; requests
							// without one get a small HTML page with a relative link instead.
							if (requestHeaders.containsKey("host"))
								return createStandardResponse(gcm).setStatus(302, "Found")
										.setResponseHeader("Location", "/info");

							return createStandardResponse(gcm)
									.setContentType("text/html")
									.writeOutputString("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">"
											+ "<html><head><title>Raldemex Server</title></head>"
											+ "<body><h1>Raldemex Server</h1>"+
											"You probably want the information page: <a href=\"info\">info</a></body></html>");
						}
					},
					new InfoHandler(gcm),
					new SwaggerFileHandler(gcm, swaggerTemplateFile),
					new AbstractManagementRequestHandler(gcm, "/ping") {

						@Override
						protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, 
								HttpResponse r, OutputFormatter formatter) throws Exception {
							// The empty response map is written before pinging; if ping throws,
							// the base class skips done and returns a fresh error response, 400
							// for GenericComponentManagementException and 500 otherwise.
							formatter.startMap("raldemex-response");
							formatter.endMap();
							gcm.ping();
						}
					},
					new AbstractManagementRequestHandler(gcm, "/deepPing") {
						@Override
						protected void serviceRequest(Map<String,String> requestHeaders, InputStream is, 
								HttpResponse r, OutputFormatter formatter) throws Exception {
							// Works the same way as /ping, but reports failures raised by
							// deepPing.
							formatter.startMap("raldemex-response");
							formatter.endMap();
							gcm.deepPing();
						}
					},
					new ShutdownHandler(gcm),
					new LogLevelHandler(gcm),	
					new InfoCategoriesHandler(gcm),
					new ConnectionsHandler(gcm),
					new ConnectionsDisconnectHandler(gcm),
					new DoRequestHandler(gcm),
					new StaticResourceHandler(gcm, "/resources/*")
				};
	}
}
