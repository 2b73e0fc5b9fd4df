package com.raldemex.transport.management;

import com.raldemex.transport.RemoteTransportException;
import com.raldemex.transport.TransportException;
import com.raldemex.util.CollectionUtil;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.ctc.wstx.stax.WstxInputFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * <p>
 * A connector that can send HTTP requests to a host and port over a
 * connection-per-request basis, and return an input stream positioned ready to
 * read the content of the response.
 */
public class HTTPClientConnector
{

	private static final Logger logger = Logger.getLogger(HTTPClientConnector.class);
	
	/**
	 * <p>
	 * Supported HTTP methods for sending a request.
	 */
	public enum Method { GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE };

	/**
	 * Default read timeout. This is used for most but not all HTTP
	 * operations in order that they do not hang forever if the
	 * server dies unexpectedly during an operation.
	 * <p>
	 * This timeout represents the <b>maximum</b> gap between two
	 * packets received from the remote component during a single
	 * HTTP operation - not the <b>total</b> amount of time the
	 * operation takes.  See also
	 * {@link #TIMEOUT_CONNECT} and {@link #TIMEOUT_LONG_OPERATIONS}
	 */
	public static final int TIMEOUT_DEFAULT = 
			Integer.getInteger("com.raldemex.transport.management.TIMEOUT_DEFAULT", 30*1000); //30seconds

	/**
	 * Default read timeout for operations that can for example cause the remote
	 * component to start and stop multiple sub-components or restart itself.
	 * These operations often take longer than the standard timeout.
	 */
	public static final int TIMEOUT_LONG_OPERATIONS = 
			Integer.getInteger("com.raldemex.transport.management.TIMEOUT_LONG_OPERATIONS", 300*1000); //5minutes

	/**
	 * Timeout in milliseconds for connecting to the remote component.
	 * @see #TIMEOUT_DEFAULT
	 */
	public static final int TIMEOUT_CONNECT = 
			Integer.getInteger("com.raldemex.transport.management.TIMEOUT_CONNECT", TIMEOUT_DEFAULT);
	
	/** Set to true to have requests logged */
	protected static final boolean LOG_REQUESTS = Boolean.getBoolean("com.raldemex.transport.management.LOG_REQUESTS");
	/**
	 * When set, received responses are logged at info level. Debug logging enables this too.
	 */
	protected static final boolean LOG_RESPONSES= Boolean.getBoolean("com.raldemex.transport.management.LOG_RESPONSES");

	protected static final String USER_AGENT_STRING = "Raldemex/10.5.4.1.386484 (rel/10.5.4.x@386484; Java/"+System.getProperty("java.version")+")";

	/**
	 * <p>
	 * Stores the host to which requests will be sent.
	 */
	protected final String host;
	/**
	 * <p>
	 * Stores the port to which requests will be sent.
	 */
	protected final int port;

	/**
	 * Stores the user-agent string that will be sent in the "User-Agent" header.
	 */
	protected final String userAgent;

	private static boolean DISABLE_CONNECTIONS = Boolean.getBoolean("AP_DISABLE_CONNECTIONS");

	/**
	 * <p>
	 * Constructs a <code>HTTPClientConnector</code> with the
	 * specified host and port.
	 * </p>
	 * 
	 * @param host
	 *            the host
	 * @param port
	 *            the port
	 */
	public HTTPClientConnector(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.userAgent = USER_AGENT_STRING;
		// Setting the system property makes this constructor throw, so no connector can be built
		// through it.
		if (DISABLE_CONNECTIONS) {
			throw new UnsupportedOperationException("Connections have been disabled by " +
					"system property AP_DISABLE_CONNECTIONS");
		}
	}

	/**
	 * Constructor allowing a user-agent string to be set that will be sent in the "User-Agent" header.
	 */
	public HTTPClientConnector(String host, int port, String userAgent)
	{
		this.host = host;
		this.port = port;
		this.userAgent = userAgent;
	}

	/**
	 * <p>
	 * Sends a GET request to the remote component and returns a
	 * <code>RaldemexResponse</code> containing the HTTP response, using
	 * {@link #TIMEOUT_DEFAULT}.
	 * </p>
	 * 
	 * @param path
	 *            the path of the resource to request
	 * @return a <code>RaldemexResponse</code> containing the response
	 * @throws TransportException
	 *             if there is some problem communicating with the other
	 *             component
	 * @throws RemoteTransportException
	 *             if the remote component returns a "correct" response which
	 *             contains an error such as the resource not existing
	 */
	public RaldemexResponse requestResponse(String path) throws TransportException, RemoteTransportException {
		// GET with no body and the default read timeout.
		return requestResponse(path, Method.GET, null, TIMEOUT_DEFAULT);
	}

	/**
	 * <p>
	 * Sends a request to the remote component and returns a
	 * <code>RaldemexResponse</code> containing the HTTP response. There is no
	 * request content sent with the specified request.
	 * </p>
	 * <p>
	 * Equivalent to the following call:
	 * 
	 * <pre>
	 * requestResponse(path, httpMethod, null, TIMEOUT_DEFAULT)
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param path      the path of the resource to request
	 * @param httpMethod the HTTP method to send
	 * @return a <code>RaldemexResponse</code> containing the response
	 * @throws TransportException
	 *             if there is some problem communicating with the other
	 *             component
	 * @throws RemoteTransportException
	 *             if the remote component returns a "correct" response which
	 *             contains an error such as the resource not existing
	 */

	public RaldemexResponse requestResponse(String path, Method httpMethod) throws TransportException, RemoteTransportException {
		return requestResponse(path, httpMethod, null, TIMEOUT_DEFAULT);
	}

	/**
	 * <p>
	 * Sends a request to the remote component and returns a
	 * <code>RaldemexResponse</code> containing the HTTP response.
	 * </p>
	 * 
	 * @param path
	 *            the path of the resource to request
	 * @param httpMethod
	 *            the HTTP method to send
	 * @param requestContent
	 *            the content to send with the request, or <code>null</code> for
	 *            none
	 * @param timeout the timeout value to be used when waiting for data <br>
	 * 		  see {@link #TIMEOUT_DEFAULT} for details
	 * @return a <code>RaldemexResponse</code> containing the response
	 * @throws TransportException
	 *             if there is some problem communicating with the other
	 *             component
	 * @throws RemoteTransportException
	 *             if the remote component returns a "correct" response which
	 *             contains an error such as the resource not existing
	 */
	public RaldemexResponse requestResponse(String path, Method httpMethod, byte[] requestContent, int timeout)
		throws TransportException, RemoteTransportException
	{
		// The connection is opened here and its response is consumed and parsed by handleResponse.
		HttpURLConnection connection = sendRequest(path, httpMethod, requestContent, timeout);
		
		return handleResponse(connection);
	}
	/**
	 * <p>
	 * Sends a one-way request to the remote component, ignoring any resulting
	 * response. Throws TransportException only if something goes wrong
	 * connecting or sending the request - it is expected that the other side may 
	 * immediately stop responding, or close the connection. 
	 * </p>
	 */
	public void sendOnewayRequest(String path, Method httpMethod, byte[] requestContent, int timeout)
	throws TransportException, RemoteTransportException 
	{
		HttpURLConnection connection = sendRequest(path, httpMethod, requestContent, timeout);
		try {
			// HttpURLConnection only transmits the request and waits for the reply once a response
			// accessor is called. Without this call a one-way request may never reach the server.
			connection.getResponseCode(); // this call must be done else no request will actually be sent
		} catch (IOException e) {
			// ignore since the server is likely not responding
		} finally {
			connection.disconnect();
		}
	}

	private HttpURLConnection sendRequest(String path, Method httpMethod, byte[] requestContent, int timeout)
	throws TransportException, RemoteTransportException 
	{
		URL hostURL;
		try
		{
			hostURL = new URL("http", host, port, path);
		}
		catch (MalformedURLException e)
		{
			throw new TransportException("Invalid URL: \"" + host + ":" + port + "/" + path + "\"", e);
		}
		HttpURLConnection connection;
		try
		{
			connection = (HttpURLConnection) hostURL.openConnection();
		}
		catch (IOException e)
		{
			throw new TransportException(
			"Failed to initiate connection to \"" + hostURL.toString() + "\": " + ExceptionUtil.getMessageFromException(e), e);
		}

		// The connect timeout is fixed for every request, while the read timeout below comes from
		// the caller, e.g. TIMEOUT_LONG_OPERATIONS for operations that restart components.
		connection.setConnectTimeout(TIMEOUT_CONNECT);
		connection.setAllowUserInteraction(false);
		connection.setRequestProperty("Accept", "text/xml");
		connection.setRequestProperty("Accept-Charset", "utf-8");
		connection.setRequestProperty("Date", I18N.formatDateUsingISO(new Date()));
		connection.setRequestProperty("User-Agent", userAgent);

		connection.setReadTimeout(timeout);

		try {
			connection.setRequestMethod(httpMethod.name());
		} catch (ProtocolException e) {
			// ProtocolException here would mean an unsupported method name. Every Method constant
			// is a standard HTTP method, so this is treated as a programming error rather than a
			// transport failure.
			throw new IllegalArgumentException(e);
		}
		connection.setDoInput(true);

		// Output is enabled only when there is a body. A null requestContent sends no body and no
		// Content-type header.
		if (requestContent != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-type", "text/xml");
		} else {
			connection.setDoOutput(false);
		}

		// Request logging runs when LOG_REQUESTS is set and info is enabled, or whenever debug is
		// enabled. Either way the text is written at info level.
		if ((LOG_REQUESTS && logger.infoEnabled()) || logger.debugEnabled()) {
			try {
				// Sized for the fixed prefix plus the body length, to limit regrowth of the
				// builder for large bodies.
				StringBuilder builder = new StringBuilder(128+(requestContent==null? 0 : requestContent.length));
				builder.append("HTTPClientConnector.requestResponse(): sending HTTP request: "+connection.getRequestMethod()+" \""+connection.getURL()+"\" (timeouts: "+TIMEOUT_CONNECT+"ms/"+timeout+"ms): ");
				// Headers are sorted so that logged requests list them in a stable order. A header
				// with a single value is printed without list brackets.
				for (Map.Entry<String, List<String>> e: CollectionUtil.sortedMapEntrySet(connection.getRequestProperties().entrySet())) {
					Object value = e.getValue();
					if (value instanceof List & ((List<?>)value).size()==1) value = ((List<?>)value).get(0); 
					builder.append("\n\t"+e.getKey()+": "+value);
				}
				if (requestContent != null) {
					BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(requestContent), "UTF-8"));
					String s;
					while (null != (s=r.readLine())) {
						builder.append("\n\tContent: ");
						builder.append(s);
					}
				}
				logger.info(builder.toString());
			} catch (IOException e) {
				logger.warn("HTTPClientConnector.requestResponse(): failed to log request: "+e.getMessage(), e);
			}
		}


		try
		{
			connection.connect();
		}
		catch (IOException e)
		{
			throw new TransportException("Failed to connect to \"" + connection.getURL().toString() + "\" (" +
					ExceptionUtil.getMessageFromException(e) + ")", e);
		}

		// send the request content, if any
		if (requestContent != null)
		{
			try
			{
				// The output stream is closed even if write fails, so the connection is not left
				// with a half-open request body.
				OutputStream os = connection.getOutputStream();
				try
				{
					os.write(requestContent);
					os.flush();
				}
				finally
				{
					os.close();
				}
			}
			catch (IOException e)
			{
				throw new TransportException("Failed to send request data to \"" + hostURL
						.toString() + "\": " + ExceptionUtil.getMessageFromException(e), e);
			}
		}
		return connection;
	}


	protected RaldemexResponse handleResponse(HttpURLConnection connection)
	throws TransportException, RemoteTransportException {
		boolean success = false;

		InputStream is = null;
		XMLStreamReader reader = null;
		StringBuilder responseLogMessageBuilder = null;
		RaldemexResponse response;
		try {
			int responseCode;
			String responseMessage;
			String contentType;
			try{
				responseCode = connection.getResponseCode();

				responseMessage = connection.getResponseMessage();
				// A blank status text, or one starting with '?', is replaced by the numeric code
				// alone, e.g. "HTTP response 503". Otherwise the code is appended, e.g. "Not Found
				// (404)".
				if (responseMessage == null || responseMessage.length() == 0 || responseMessage.startsWith("?")) {
					responseMessage = "HTTP response " + responseCode;
				} else {
					responseMessage = responseMessage+" ("+responseCode+")";
				}
				contentType = connection.getContentType();

			} catch (IOException e) {
				throw new TransportException("Failed to get response from \""
						+ connection.getURL().toString() +
						"\" (" + ExceptionUtil.getMessageFromException(e) + ")", e);
			}

			if (LOG_RESPONSES && logger.infoEnabled() || logger.debugEnabled()) {
				responseLogMessageBuilder = new StringBuilder(1024);
				responseLogMessageBuilder.append("HTTPClientConnector.requestResponse(): received HTTP response "+responseCode+" to "+connection.getRequestMethod()+" \""+connection.getURL()+"\": ");

				int i = 0;
				String s;
				// Header keys are read from index 1 because index 0 holds the status line, which
				// has no key. The loop stops at the first null key.
				while ((s = connection.getHeaderFieldKey(++i)) != null) {
					responseLogMessageBuilder.append("\n\t"+s+": "+connection.getHeaderField(i));
				}
			}

			// Any status outside 2xx is an error. A text/xml error body is first offered to
			// handleRaldemexExceptionResponse, which always throws; the TransportException below is
			// reached only when the body is absent or not XML.
			if (responseCode < 200 || responseCode >= 300) {
				InputStream errorStream=connection.getErrorStream();
				if(contentType != null && contentType.toLowerCase().startsWith("text/xml") 
						&& errorStream != null) {
					handleRaldemexExceptionResponse(
							errorStream,
							responseMessage,
							responseCode);
				}
						
				// if we get here, the remote platform has sent back 
				// an erroneous response that we can't read, or is not an 
				// Raldemex Component implementation
				throw new TransportException(
						"Error returned from remote component: " + responseMessage , responseCode);
			}
			
			// 204 carries no body, so it is returned before the content-type check, which would
			// otherwise reject the missing type.
			if (HttpURLConnection.HTTP_NO_CONTENT == responseCode) {
				return new RaldemexResponse(null,null,responseCode);
			}

			
			// A 2xx response must be text/xml, matched case-insensitively by prefix, so a charset
			// parameter is allowed.
			if (contentType == null || !contentType.toLowerCase().startsWith("text/xml")) {
				// if we get here, the remote platform has sent back 
				// an invalid text type or it is not an Raldemex Component
				throw new TransportException("Invalid content type returned from remote component: "+contentType);
			}

			try
			{
				try {
					is = new BufferedInputStream(connection.getInputStream());
					// Only when response logging is on is the whole body read into memory, so it
					// can be copied into the log and then parsed again from a fresh
					// ByteArrayInputStream over the same bytes. With logging off, the body streams
					// straight into the parser.
					if (responseLogMessageBuilder != null) {
						byte[] buffer = new byte[1024];
						// The initial capacity is only a hint; the loop reads until end of stream
						// whatever the size.
						ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
						while (true) {
							int amountRead = is.read(buffer);
							if(amountRead==-1) break;
							baos.write(buffer, 0, amountRead);
						}
						safeCloseStream(is);
						
						buffer = baos.toByteArray();
						String encoding = connection.getContentEncoding();
						if (encoding == null) encoding ="utf8";
						is = new ByteArrayInputStream(buffer);
						
						BufferedReader r = new BufferedReader(new InputStreamReader(is, encoding));
						String s;
						while (null != (s=r.readLine())) {
							responseLogMessageBuilder.append("\n\tContent: ");
							responseLogMessageBuilder.append(s);
						}
						
						is = new ByteArrayInputStream(buffer);
					}

					XMLInputFactory factory = getXMLInputFactory();
					reader = factory.createXMLStreamReader(connection.getURL()
							.toString(), is);

					// skip forward to first tag, before any content parsing
					// occurs.  Necessary if we're re-reading
					while(reader.hasNext() && reader.getEventType() != -1 && !reader.isStartElement()) {
						reader.next();
					}
					reader.require(XMLEvent.START_ELEMENT, null, null);

					// From here the stream and reader belong to the returned RaldemexResponse, so the
					// finally block must not close them; every earlier exit leaves success false
					// and they are closed there.
					success = true; //prevent cleanup
					response = new RaldemexResponse(is,reader,responseCode); 
					return response;
				}
				catch (XMLStreamException e) {
					safeCloseStream(is);
					try {
						if (reader!=null) reader.close();
					} catch (XMLStreamException e1) {}

					// XML parse exception
					String message = e.getMessage();
					// Keeps only the first line of the parser message and drops a trailing full
					// stop, so it reads cleanly inside the parentheses of the outer message.
					if (message.indexOf('\n')>=0) message = message.substring(0,message.indexOf('\n')).trim();
					if (message.endsWith(".")) message = message.substring(0,message.length()-1); // trailing . on parse errors

					throw new TransportException("Invalid response from \"" + connection.getURL().toString() + "\" ("+ message +")", e);
				}
			} catch (IOException e) {
				throw new TransportException("Failed to get response from \""
						+ connection.getURL().toString() +
						"\" (" + ExceptionUtil.getMessageFromException(e) + ")", e);
			}
		} finally {
			// Closes the stream and reader on every failure path. The response log is written even
			// when an exception is propagating, so failed calls still show their headers and body.
			if (!success) {
				safeCloseStream(is);
				safeCloseReader(reader);
			}
			if (responseLogMessageBuilder != null) {
				logger.info(responseLogMessageBuilder.toString());
			}
		} 
	}

	protected void handleRaldemexExceptionResponse(
			InputStream is, 
			String responseMessage, 
			int responseCode) 
					throws TransportException, RemoteTransportException 
	{
		//
		// The content is an Raldemex error message, so extract the exception
		// message
		//
		try
		{
			XMLInputFactory factory = getXMLInputFactory();
			XMLStreamReader reader = factory.createXMLStreamReader(is);
			try {
				// skip forward to first tag, before any content parsing occurs. 
				while(reader.hasNext() && reader.getEventType() != -1 && !reader.isStartElement()) {
					reader.next();
				}
				// The error document must have a root element named map; anything else is reported
				// as an XMLStreamException and converted to a TransportException below.
				reader.require(XMLEvent.START_ELEMENT, null, "map");
				
				String errorText = null;
				for (int i = 0; i < reader.getAttributeCount(); i++) {
					if (reader.getAttributeLocalName(i).equals("name")) {
					}
				}
				errorText = StaxReaderHelper.readProperty(reader, "message");

				// An empty message counts as unparseable, so the caller gets the HTTP status text
				// rather than a blank remote error.
				if("".equals(errorText)) throw new XMLStreamException("Exception message text is blank");
				
				// if we get here, an Raldemex exception was sent and we can
				// report it
				throw new RemoteTransportException(errorText, responseCode);
			}
			finally{
				// Closes the error stream whatever the outcome, so every exit from this method
				// releases it.
				safeCloseReader(reader);
				safeCloseStream(is);
			}

		}
		catch (XMLStreamException xmlError)
		{
			// the error content could not be read as an Raldemex exception,
			// so report the HTTP response instead
			logger.warn("HTTPClientConnector.handleRaldemexExceptionResponse(): could not parse XML of error message from "+host+":"+port+" - parse error was: "+xmlError.getMessage());
			logger.debug("HTTPClientConnector.handleRaldemexExceptionResponse(): ", xmlError);
			throw new TransportException("Unexpected error returned from remote component: "
					+ responseMessage, xmlError, responseCode);
		}
	}
	private static void safeCloseStream(InputStream is) {
		if (is == null) return;
		// Close failures are logged at debug level and swallowed, so cleanup never hides the
		// original exception.
		try {is.close();} catch (IOException e) {
			logger.debug("HTTPClientConnector.safeCloseStream(): error closing stream ", e);
		}
	}
	private static void safeCloseReader(XMLStreamReader r) {
		if (r == null) return;
		try {r.close();} catch (XMLStreamException e) {
			logger.debug("HTTPClientConnector.safeCloseReader(): error closing reader ", e);
		}
	}


	// shared non-namespace-aware, non-validating factory without DTD or external entity support
	protected static synchronized XMLInputFactory getXMLInputFactory()  {
		if (xmlInputFactory == null) {
			xmlInputFactory = new WstxInputFactory();
			xmlInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		}
		return xmlInputFactory;
	}
	private static XMLInputFactory xmlInputFactory = null;
}
