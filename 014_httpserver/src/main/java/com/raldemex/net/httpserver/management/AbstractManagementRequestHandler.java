package com.raldemex.net.httpserver.management;

import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.InvalidRequestException;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.util.Logger;
import com.ctc.wstx.stax.WstxInputFactory;

import java.io.InputStream;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Management request handler which handles the formatting of response messages
 * by initially creating a response using subclass specific query/tokens and then passing that response through contextual 
 * formatting to adjust content (based on the HTTP accept head) before returning the response.
 */
public abstract class AbstractManagementRequestHandler extends HttpRequestHandler
{
	private static final Logger LOGGER = Logger.getLogger(AbstractManagementRequestHandler.class);

	protected final GenericComponentManagement gcm;
	
	protected AbstractManagementRequestHandler(
			GenericComponentManagement gcm, String path, String ... methods)
	{
		super(path, methods);
		this.gcm = gcm;
	}

	/** Creates an OutputFormatter appropriate to the HTTP accept header of the specified request. */
	public static OutputFormatter createOutputFormatter(Map<String, String> requestHeaders, HttpResponse r, String xsltName) throws Exception
	{
		// Header keys are looked up in lower case; a missing accept header yields POX, and any
		// value containing "json" (even alongside XML types) selects JSON.
		String ct = requestHeaders.getOrDefault("accept", "");
		if (ct.contains("json")) return new JSONFormatter(r.getOutputStream());
		else return new POXFormatter(r.getOutputStream(), xsltName);
	}
	
	/** Returns the name of the XSLT stylesheet used to transform this handler’s XML response, for use in an xml-stylesheet processing instruction when using POX formatted responses. */
	protected String getXsltName() { return "transform.xslt"; }

	@Override
	public final HttpResponse serviceRequest(Map<String,String> requestHeaders, InputStream is) throws Exception 
	{
		// Built outside the try, so a failure in createStandardResponse (e.g. from gcm.getType())
		// propagates to the caller rather than producing an error body.
		HttpResponse r = ManagementRequestHandlersFactory.createStandardResponse(gcm);
		// this header is set on all responses (even error/success) for this path
		r.setResponseHeader("Allow", String.join(",", this.getMethods()));
		// Stays null if createOutputFormatter throws; the catch block builds a fresh response and
		// never touches fmt.
		OutputFormatter fmt = null;
		try
		{			
			fmt = createOutputFormatter(requestHeaders, r, getXsltName());
			serviceRequest(requestHeaders, is, r, fmt);
			// Only reached when the delegate returns normally; a formatter abandoned mid-document
			// by an exception is discarded along with its response.
			fmt.done();
		}
		catch (Exception e)
		{
			LOGGER.debug("Returning error to HTTP client: ", e);
			// A NullPointerException is logged at error level as well as debug, since it points at
			// a server-side bug rather than a bad request.
			if (e instanceof NullPointerException) LOGGER.error("Error servicing management request: ", e);
			
			if (r.getStatusCode() == 200) // because we don’t want to squash a 404, 400 or 405 set by the delegate
				if (e instanceof GenericComponentManagementException) r.setStatus(400, "Bad Request");
				else r.setStatus(500, "Error Processing Request");
			// Applied after the 200 check, so an InvalidRequestException's own code always wins,
			// even over a status the delegate already set.
			if (e instanceof InvalidRequestException)
			{
				InvalidRequestException e2 = (InvalidRequestException)e;
				r.setStatus(e2.getErrorCode(), e2.getHttpStatus());
			}
			// Replaces r entirely, discarding any partial output the delegate wrote, and keeps
			// only the chosen status code and message.
			r = ManagementRequestHandlersFactory.createErrorHandler(gcm)
					.createErrorResponse(requestHeaders, r.getStatusCode(), r.getStatusMessage(), e);
			r.setResponseHeader("Allow", String.join(",", this.getMethods())); // consistent with sunccessful requests
		}
		return r;
	}
	
	/**
	 * Service an HTTP request and format the response using the output formatter f.
	 *
	 * @param requestHeaders All headers supplied by the request.
	 * @param is HTTP request body.
	 * @param r The HTTP response that will be returned.
	 * @param f Output formatter appropriate for the client
	 */
	protected abstract void serviceRequest(Map<String,String> requestHeaders, InputStream is, HttpResponse r, OutputFormatter f) throws Exception;

	/**
	 * Creates and initializes an XML StreamReader ready to read from the requests InputStream
	 * 
	 * @param requestHeaders All headers supplied by the request.
	 * @param is HTTP request body.
	 * @return a reader positioned at the root element of the request
	 */
	protected static XMLStreamReader createResponseReader(Map<String, String> requestHeaders,
			InputStream is) 
	{
		try {
			// The system id is only a label for parser error messages; with no "path" header it
			// reads "null request body".
			XMLStreamReader reader = getXMLInputFactory().createXMLStreamReader(requestHeaders.get("path") + " request body", is);
	        
			while(reader.hasNext() && reader.getEventType() != -1 && !reader.isStartElement()) reader.next(); // skip any comments

			// this path expects to start with a <map name="raldemex-request">

			reader.require(XMLStreamConstants.START_ELEMENT, null, "map");
			// getAttributeValue returns null when the attribute is absent, so a bare <map> is
			// rejected here too.
			if (!"raldemex-request".equals(reader.getAttributeValue(null, "name")))
				throw new XMLStreamException("Invalid request, expecting a <map name=\"raldemex-request\"> root element");
			return reader;
		} catch (XMLStreamException e)
		{
			// Converted so serviceRequest maps every malformed body to 400 rather than the default
			// 500.
			InvalidRequestException e2 = new InvalidRequestException("Invalid XML request body: "+e.getMessage(), 400, "Bad Request");
			e2.initCause(e);
			throw e2;
		}
	}

	/**
	 * Get an XMLInputFactory (creating if necessary/required) for the
	 * ManagementRequestHandler. Note that XMLInputFactory is not thread safe so
	 * this method should be used instead of XMLInputFactory.newInstance() to obtain
	 * an XMLInputFactory instance
	 * 
	 * @return the {@link XMLInputFactory}
	 */
	protected synchronized static XMLInputFactory getXMLInputFactory()
	{
		// Lazily created once and shared; the synchronized static method guards creation, but
		// callers still share the one instance afterwards.
		if (xmlInputFactory == null)
		{
			WstxInputFactory factory = new WstxInputFactory();
			// Namespaces off, so the root check matches the literal local name "map" with a null
			// namespace.
			factory.setProperty(WstxInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
			factory.setProperty(WstxInputFactory.IS_VALIDATING, Boolean.FALSE);
			// request bodies come from HTTP clients, so do not resolve DTDs or external entities
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory = factory;
		}
		return xmlInputFactory;
	}

	private static XMLInputFactory xmlInputFactory = null;
}
