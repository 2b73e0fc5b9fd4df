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

/**
 * A helper class for making HTTP connections (implemented using the standard
 * Java HttpURLConnection objects) and reading their XML responses.
 * 
 * 
 */
public class HTTPClientConnector {
	private static final Logger logger = Logger.getLogger(HTTPClientConnector.class);

	/**
	 * The timeout (in ms) used for most operations. The timeout can be
	 * overridden using the system property "com.raldemex.transport.management.TIMEOUT_DEFAULT"
	 */
	public static final int TIMEOUT_DEFAULT = Integer.getInteger("com.raldemex.transport.management.TIMEOUT_DEFAULT", 30000);

	/**
	 * The timeout (in ms) used for operations which are expected to take longer
	 * (e.g. operations that stop an agent). The timeout can be overridden using
	 * the system property
	 * "com.raldemex.transport.management.TIMEOUT_LONG_OPERATIONS"
	 */
	public static final int TIMEOUT_LONG_OPERATIONS = Integer.getInteger("com.raldemex.transport.management.TIMEOUT_LONG_OPERATIONS", 300000);

	/**
	 * The timeout (in ms) used for establishing connections. The timeout can be
	 * overridden using the system property
	 * "com.raldemex.transport.management.TIMEOUT_CONNECT"
	 */
	public static final int TIMEOUT_CONNECT = Integer.getInteger(
			"com.raldemex.transport.management.TIMEOUT_CONNECT", TIMEOUT_DEFAULT);

	/** Indicates whether all requests made by this connector will be logged */
	protected static final boolean LOG_REQUESTS = Boolean
			.getBoolean("com.raldemex.transport.management.LOG_REQUESTS");

	/** Indicates whether all responses made by this connector will be logged */
	protected static final boolean LOG_RESPONSES = Boolean
			.getBoolean("com.raldemex.transport.management.LOG_RESPONSES");

	protected static final String USER_AGENT_STRING = "Raldemex/10.7.2.2.394180 (rel/10.7.2.x@394180; Java/" + System.getProperty("java.version") +")";
	
	/** The hostname to connect to. */
	protected final String host;

	/** The port to connect to. */
	protected final int port;

	/** The User-Agent HTTP header to send with each request. */
	protected final String userAgent;

	/**
	 * The possible methods of making a HTTP connection.
	 * 
	 */
	public enum Method {
		GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE
	}

	/**
	 * Read once at class load; only the two-argument constructor checks it, so the constructor
	 * that takes a user agent still builds a connector.
	 */
	private static boolean DISABLE_CONNECTIONS = Boolean.getBoolean("AP_DISABLE_CONNECTIONS");

	/**
	 * Class constructor. Saves details of the host to connect to.
	 * 
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port to connect to
	 */
	public HTTPClientConnector(String host, int port) {
		this.host = host;
		this.port = port;
		this.userAgent = USER_AGENT_STRING;
		// The fields are assigned before the check, but the object is never returned when
		// connections are disabled.
		if (DISABLE_CONNECTIONS) 
			throw new UnsupportedOperationException("Connections have been disabled by " +
																"system property AP_DISABLE_CONNECTIONS");
	}

	/**
	 * Class constructor. Saves details of the host to connect to.
	 * 
	 * @param host
	 *            the host to connect to
	 * @param port
	 *            the port to connect to
	 * @param userAgent
	 *            The User-Agent HTTP header to send with each request.
	 */
	public HTTPClientConnector(String host, int port, String userAgent) {
		this.host = host;
		this.port = port;
		this.userAgent = userAgent;
	}

	/**
	 * Creates a connection to the remote host to the specified relative URL,
	 * using GET. 
	 * 
	 * @param path
	 *            the relative URL path (e.g. "blah.txt" to send a request to
	 *            http://host:port/blah.txt). Should not start with a slash.
	 * @return the response
	 * @throws TransportException
	 */
	public RaldemexResponse requestResponse(String path)
			throws TransportException, RemoteTransportException {
		return requestResponse(path, Method.GET, null, TIMEOUT_DEFAULT);
	}

	/**
	 * Creates a connection to the remote host to the specified relative URL,
	 * using the specified method, with the default timeout, and returning the
	 * result.
	 * 
	 * @param path
	 *            the relative URL path (e.g. "blah.txt" to send a request to
	 *            http://host:port/blah.txt). Should not start with a slash.
	 * @param httpMethod
	 *            the HTTP method to use
	 * @return the response
	 * @throws TransportException
	 */
	public RaldemexResponse requestResponse(String path, Method httpMethod)
			throws TransportException, RemoteTransportException {
		return requestResponse(path, httpMethod, null, TIMEOUT_DEFAULT);
	}


	/**
	 * Creates a connection to the remote host to the specified relative URL,
	 * using the specified method, with the specified timeout, and returning the
	 * result.
	 * 
	 * @param path
	 *            the relative URL path (e.g. "blah.txt" to send a request to
	 *            http://host:port/blah.txt). Should not start with a slash.
	 * @param httpMethod
	 *            the HTTP method to use
	 * @param requestContent
	 *            an array of UTF-8 encoded data to send in the body of the
	 *            request, or null if none
	 * @param timeout
	 *            the timeout to apply (in milliseconds)
	 * @return the response
	 * @throws TransportException
	 */
	public RaldemexResponse requestResponse(String path, Method httpMethod,
			byte[] requestContent, int timeout) throws TransportException,
			RemoteTransportException {

		HttpURLConnection connection = sendRequest(path, httpMethod, requestContent, timeout);
		return handleResponse(connection);
	}

	/**
	 * Creates a connection to the remote host to the specified relative URL,
	 * using the specified method, with the specified timeout, but does not
	 * handle the response.
	 * 
	 * @param path
	 *            the relative URL path (e.g. "blah.txt" to send a request to
	 *            http://host:port/blah.txt). Should not start with a slash.
	 * @param httpMethod
	 *            the HTTP method to use
	 * @param requestContent
	 *            an array of UTF-8 encoded data to send in the body of the
	 *            request, or null if none
	 * @param timeout
	 *            the timeout to apply (in milliseconds)
	 * @throws TransportException
	 */
	public void sendOnewayRequest(String path,
			Method httpMethod, byte[] requestContent, int timeout)
			throws TransportException, RemoteTransportException {
		HttpURLConnection connection = sendRequest(path, httpMethod, requestContent, timeout);
		try {
			// call to make sure that HttpURLConnection is able to actually connect
			connection.getResponseCode();
		} catch (IOException e) {
			
		} finally {
			// Runs whether or not the call failed, so the connection is released in every case.
			connection.disconnect();	
		}
	}

	/* Sends a request and returns the connection, ready for its response to be handled. */
	private HttpURLConnection sendRequest(String path,
			Method httpMethod, byte[] requestContent, int timeout)
			throws TransportException, RemoteTransportException {
		URL hostURL;
		try {
			hostURL = new URL("http", host, port, "/" + path);
		} catch (MalformedURLException e) {
			throw new TransportException("Invalid URL: \"" + host + ":" + port + "/"+path+"\"",  e);
		}

		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) hostURL.openConnection();
		} catch (IOException e) {
			throw new TransportException("Failed to initiate connection to \""
					+ hostURL.toString() + "\": " + ExceptionUtil
											.getMessageFromException(e), e);
		}

		// The connect timeout is fixed for every request; only the read timeout follows the
		// caller's timeout argument.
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
			throw new IllegalArgumentException(e); // seems like it should be 
														// impossible for this
														// exception to be
														// thrown
		}
		connection.setDoInput(true);
		if (requestContent != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-type", "text/xml");
		} else {
			connection.setDoOutput(false);
		}

		// Because && binds tighter than ||, the request is logged when LOG_REQUESTS is set with
		// info enabled, or whenever debug is enabled even without the property.
		if (LOG_REQUESTS && logger.infoEnabled() || logger.debugEnabled()) {
			try {
				StringBuilder builder = new StringBuilder(128 + (requestContent==null?0:requestContent.length));
				builder.append("HTTPClientConnector.requestResponse(): sending HTTP request: "
						+ connection.getRequestMethod()
						+ " \""
						+ connection.getURL()
						+ "\" (timeouts: "
						+ TIMEOUT_CONNECT + "ms/" + timeout + "ms): ");
				// Headers are sorted so log lines keep a stable order across requests.
				for (Map.Entry<String, List<String>> e : CollectionUtil.sortedMapEntrySet(connection.getRequestProperties().entrySet())) {
					Object value = e.getValue();
					// Single-valued headers are printed as the bare value instead of a one-element
					// list.
					if (value instanceof List &
							((List) value).size() == 1) {
						value = ((List) value).get(0);
					}
					builder.append("\n\t" + e.getKey() + ": " + value);
				}

				if (requestContent != null) {
					BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(requestContent),"UTF-8"));
					String s;
					while (null != (s = r.readLine())) {
						builder.append("\n\tContent: ");
						builder.append(s);
					}
				}

				logger.info(builder.toString());
			} catch (IOException e) {	
				logger.warn("HTTPClientConnector.requestResponse(): failed to log request: " + e.getMessage(), e);
			}
		}

		try {
			// Connecting comes before the body is written; getOutputStream then sends the content
			// over this connection.
			connection.connect();
		} catch (IOException ioe) {
			throw new TransportException("Failed to connect to \""
					+ connection.getURL().toString() + "\" ("
					+ ExceptionUtil.getMessageFromException(ioe) + ")", ioe);
		}

		// Write failures surface as TransportException; the stream is closed in every case so the
		// body is complete before a response is read.
		if (requestContent != null) {
			try {
				OutputStream os = connection.getOutputStream();
				try {
					os.write(requestContent);
					os.flush();
				
				} finally {
					os.close();
				}
			} catch (IOException ioe) {
				throw new TransportException("Failed to send request data to \""
						+ hostURL.toString() + "\": "
						+ ExceptionUtil.getMessageFromException(ioe), ioe);
			}
		}
		return connection;
	}
	
	/* Handles the response from an opened HttpURLConnection and returns the RaldemexResponse. */
	protected RaldemexResponse handleResponse(HttpURLConnection connection) throws TransportException, RemoteTransportException {
		boolean success = false;
		InputStream is = null;
		XMLStreamReader reader = null;
		StringBuilder responseLogMessageBuilder = null;
		try {
			int responseCode;
			String responseMessage, contentType;
			try {
				responseCode = connection.getResponseCode();
				responseMessage = connection.getResponseMessage();
				// A missing, empty or "?"-prefixed reason phrase is replaced by the numeric code,
				// for example "HTTP response 503"; otherwise it reads like "Not Found (404)".
				if (null == responseMessage || responseMessage.length()==0 || responseMessage.startsWith("?")) { 
					responseMessage = "HTTP response "+responseCode;
				} else { 
					responseMessage = responseMessage+" ("+responseCode+")"; 
				}
				contentType = connection.getContentType();
			} catch (IOException ioe) {
				throw new TransportException("Failed to get response from \""
						+ connection.getURL().toString() + "\" ("
						+ ExceptionUtil.getMessageFromException(ioe) + ")", ioe);
			}

			if (LOG_RESPONSES && logger.infoEnabled()
					|| logger.debugEnabled()) {
				responseLogMessageBuilder = new StringBuilder(1024);
				responseLogMessageBuilder.append("HTTPClientConnector.requestResponse(): received HTTP response "
						+ responseCode + " to " + connection.getRequestMethod()
						+ " \"" + connection.getURL() + "\": ");

				int i = 0;
				String s;
				// Header index 0 is the status line, which has no key, so the loop starts at 1 and
				// stops at the first missing key.
				while (null != (s = connection.getHeaderFieldKey(++i))) {
					responseLogMessageBuilder.append("\n\t" + s
							+ ": " + connection.getHeaderField(i));
				}

			}

			// A text/xml error body is parsed first; that call always throws, so the generic
			// TransportException is reached only when there is no XML body to read.
			if (responseCode < 200 || responseCode >= 300) {
				// anything outside 2xx, including redirects, is treated as an error
				InputStream errorStream = connection
						.getErrorStream();
				if (contentType != null
						&& contentType.toLowerCase().startsWith(
								"text/xml")
						&& errorStream != null) {
					handleRaldemexExceptionResponse(errorStream, responseMessage, responseCode);
				}
				throw new TransportException("Error returned from remote component: " 
						+ responseMessage, responseCode);
			}

			// A 204 carries no body, so it returns before the content type check, which would
			// otherwise reject it.
			if (204 == responseCode) {
				// No Content
				return new RaldemexResponse(null, null, responseCode);
			}

			if ((contentType == null || !contentType.toLowerCase().startsWith("text/xml"))) {
				throw new TransportException("Invalid content type returned from remote component: "
								+ contentType);
			}

			try {
				// make sure we close this stream if anything goes wrong
				is = new BufferedInputStream(connection.getInputStream());
				
				// The body is buffered whole so it can be logged and then parsed again from the
				// copy; without logging it is streamed straight to the parser.
				if (responseLogMessageBuilder != null) {
					byte[] buffer = new byte[1024];
					// available() is only a starting size; the buffer grows as more is read.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());

					while (true) {
						int amountRead = is.read(buffer);
						if (amountRead == -1) {
							break;
						}
						baos.write(buffer, 0, amountRead);
					}

					safeCloseStream(is);

					buffer = baos.toByteArray();

					String encoding = connection.getContentEncoding();

					if (encoding == null) {
						// With no content encoding header the logged text is decoded as UTF-8.
						encoding = "utf8";
					}
					is = new ByteArrayInputStream(buffer);
					BufferedReader r = new BufferedReader(new InputStreamReader(is, encoding));
					String s;
					while ((s = r.readLine()) != null) {
						responseLogMessageBuilder.append("\n\tContent: ");
						responseLogMessageBuilder.append(s);
					}
					is = new ByteArrayInputStream(buffer);
				}

				XMLInputFactory factory = getXMLInputFactory();
				reader = factory.createXMLStreamReader(connection.getURL()
						.toString(), is);
				// Advances to the first start element so require sees the root element and not a
				// prolog or comment.
				while (reader.hasNext() && reader.getEventType() != -1
						&& !reader.isStartElement()) {
					// skip any prolog etc from weird web-servers
					reader.next();
				}
				reader.require(javax.xml.stream.XMLStreamConstants.START_ELEMENT,null,null);
				
				// we've successfully pulled out the stream, so return it
				success = true;
				return new RaldemexResponse(is, reader, responseCode);
			} catch (IOException ioe) {
				throw new TransportException("Failed to get response from \""
						+ connection.getURL().toString() + "\" ("
						+ ExceptionUtil.getMessageFromException(ioe) + ")", ioe);
			} catch (XMLStreamException e) {
				safeCloseStream(is);
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (XMLStreamException ex) {
				}
				String message = e.getMessage();
				// Only the first line of the parser message is kept, without a trailing period, so
				// it fits inside the parentheses of the exception text.
				if (message.indexOf('\n') >= 0) {
					message = message.substring(0,message.indexOf('\n')).trim();
				}
				if (message.endsWith(".")) {
					message = message.substring(0,message.length()-1);
				}
				throw new TransportException("Invalid response from \""
						+ connection.getURL().toString() + "\" ("
						+ message + ")", e);
			}
		} finally {
			if (!success) {
				safeCloseStream(is);
				safeCloseReader(reader);
			}
			// Logged in finally so the response is recorded even when handling ends in an
			// exception.
			if (responseLogMessageBuilder != null) logger.info(responseLogMessageBuilder.toString());
		}
	}

	protected void handleRaldemexExceptionResponse(
			InputStream is, String responseMessage, int responseCode) throws TransportException, RemoteTransportException {
		try {
			XMLInputFactory factory = getXMLInputFactory();
			XMLStreamReader reader = factory.createXMLStreamReader(is);
			try {
				while (reader.hasNext() && reader.getEventType() != -1 && !reader.isStartElement()) {
					// skip any prolog etc from weird web-servers
					reader.next();
				}
				// The error body must have a root element named map; anything else becomes a parse
				// error and then a generic TransportException.
				reader.require(javax.xml.stream.XMLStreamConstants.START_ELEMENT,null, "map");
				
				for(int i = 0; i < reader.getAttributeCount(); i++){
					if(reader.getAttributeLocalName(i).equals("name")){
					}
				}
			
				String errorText = StaxReaderHelper.readProperty(reader, "message");
				
				// Hypothetically we could get a map that straightaway goes "</map>"
				if ("".equals(errorText)) { 
					throw new XMLStreamException("Exception message text is blank");  				
				}
								
				throw new RemoteTransportException(errorText, responseCode);

			} finally {
				// The reader and stream are closed here whether a remote error or a parse error is
				// thrown.
				safeCloseReader(reader);
				safeCloseStream(is);
			}
		
		} catch (XMLStreamException xmlError) {
			logger.warn("HTTPClientConnector.handleRaldemexExceptionResponse(): could not parse XML of error message from "+host+":"+port+" - parse error was: "+xmlError.getMessage());
			logger.debug("HTTPClientConnector.handleRaldemexExceptionResponse(): ", xmlError);
			
			throw new TransportException("Unexpected error returned from remote component: "+responseMessage, xmlError, responseCode);
		}
		
	}

	private static void safeCloseStream(InputStream is) {
		if (is == null) return;
		try {
			is.close();
		} catch (IOException e) {
			logger.debug("HTTPClientConnector.safeCloseStream(): error closing stream ", e);
		}
	}

	private static void safeCloseReader(XMLStreamReader r) {
		if (r == null) return;
		try {
			r.close();
		} catch (XMLStreamException e) {
			logger.debug("HTTPClientConnector.safeCloseReader(): error closing reader ", e);
		}
	}
	
	/**
	 * Synchronized so the shared factory is created and configured once even when several threads
	 * ask for it first at the same time.
	 */
	protected synchronized static XMLInputFactory getXMLInputFactory() {
		if (xmlInputFactory == null) {
			xmlInputFactory = new WstxInputFactory();
			xmlInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.FALSE);
			xmlInputFactory.setProperty(XMLInputFactory.IS_VALIDATING, Boolean.FALSE);
			// responses come from remote components, so never resolve external entities
			xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		}
		return xmlInputFactory;
	}

  private static XMLInputFactory xmlInputFactory = null;
}
