package com.raldemex.net.httpserver;

import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** 
 * A lightweight HTTP server. Path parsing very simplistic. 
 * Thread safe. 
 */
public class RaldemexHttpServer {
	private static final Logger LOGGER = Logger.getLogger(RaldemexHttpServer.class);
	/**
	 * Read once when the class loads; it is applied to each accepted socket as its read timeout,
	 * and it also bounds how long the server thread waits for a free request slot.
	 */
	private static final int SOCKET_TIMEOUT = Integer.getInteger(RaldemexHttpServer.class.getName() + ".socketTimeoutMillis", HTTPClientConnector.TIMEOUT_DEFAULT);
	/** maximum size in bytes of a single http request (or zero if there is no limit) */ 
	private int maxRequestSize = Integer.getInteger(RaldemexHttpServer.class.getName() + ".maxRequestSize", 0);

	/** Sets the maximum allowed request size. */ 
	public void setMaxRequestSize(final int value) {
		this.maxRequestSize = value;
	}

	/**
	 * Guards server, shutdownRequested and threads, and is the monitor that finished request
	 * threads and shutdown() signal on.
	 */
	private final Object lock = new Object() {};
	private ServerSocket server;
	
	private final String serverDisplayName;
	private final int port;
	/** has shutdown() been called */
	private boolean shutdownRequested=false;
	private final List<RaldemexThread> threads = new ArrayList<>();
	/**
	 * Insertion order matters: when several wildcard paths match a request, the handler registered
	 * first wins.
	 */
	private final Map<String, HttpRequestHandler> handlers = new LinkedHashMap<>();

	/** 
	 * Construct an HTTP server on the specified TCP port, with the specified friendly name 
	 * and request handlers. 
	 */
	public RaldemexHttpServer(int port, String serverDisplayName, HttpRequestHandler ...handlers) throws IOException {
		this.serverDisplayName = serverDisplayName;
		this.port = port;
		doRegisterHandlers(handlers);
	}

	private void doRegisterHandlers(HttpRequestHandler ...handlers) {
		for (HttpRequestHandler h: handlers) {
			this.handlers.put(h.getPath(), h);
		}
	}
	
	/** 
	 * Registers additional handlers in addition to those passed into the constructor.
	 * The server must not have started when this method is called. 
	 */
	public void registerHandlers(HttpRequestHandler... handlers) {
		// Only the started check holds the lock; the map itself is written afterwards without it,
		// so handlers must all be registered before start() is called.
		synchronized (lock) {
			if (server!=null) throw new IllegalStateException("Cannot register handlers after server has started");
		}
		doRegisterHandlers(handlers);
	}
	
	public void start() throws IOException {
		synchronized(lock) {
			// Checked before the single-start rule, so a second start() on a busy port reports an
			// IOException, not IllegalStateException.
			if (isPortInUse(port)) {
				throw new IOException("Cannot start "+serverDisplayName+" as port is already in use: "+port);
			}
			if (server!=null || shutdownRequested) throw new IllegalStateException("Can only start server once");
			// A backlog of 0 (the default) leaves the queue length to the ServerSocket default.
			server = new ServerSocket(port, Integer.getInteger(RaldemexHttpServer.class.getName() + ".backlog", 0));
			server.setReuseAddress(true);
			threads.add(new ServerThread().startThread());
			LOGGER.info("Started "+serverDisplayName+" on port "+port);
		}
	}
	
	public void shutdown() {
		LOGGER.info("Shutting down "+serverDisplayName);

		RaldemexThread[] threads;
		synchronized(lock) {
			if (shutdownRequested) return;
			shutdownRequested = true;
			// Copied while locked because request threads remove themselves from the list as they
			// finish.
			threads = this.threads.toArray(new RaldemexThread[0]);
			lock.notifyAll(); // to wake up anyone blocked so they can die
		}

		try {
			// Closing the socket unblocks accept() in the server thread, which then exits once it
			// sees the closed socket.
			server.close();
		} catch (IOException e) {
			LOGGER.debug("Failed to close server socket: ",e);
		}
		// Property name has no dot separator, unlike the other properties; the timeout is given in
		// seconds and passed on in milliseconds.
		RaldemexThread.cancelAndJoin(Integer.getInteger(RaldemexHttpServer.class.getName() + "shutdownTimeoutSecs", 60)*1000, true, threads);
		LOGGER.debug("Done shutting down "+serverDisplayName);
	}
	
	/** Change the handler used to create HTTP error responses. */
	public RaldemexHttpServer setErrorHandler(HttpErrorHandler handler) {
		this.errorHandler = handler;
		return this;
	}
	private HttpErrorHandler errorHandler = new HttpErrorHandler();
	
	private class TcpRequestHandlerThread extends RaldemexThread {
		private final Socket socket;

		TcpRequestHandlerThread(int threadId, Socket socket) {
			super("HttpRequestHandler."+threadId, true, true);
			
			this.socket = socket;
		}
		
		/** Decide which handler, if any, should be used to service a request with the specified request headers. */
		HttpRequestHandler selectHandler(Map<String, String> headers) {
			String path = headers.get("path");
			// An exact match takes priority over any wildcard handler.
			HttpRequestHandler handler = handlers.get(path);
			if (handler!=null) return handler;
			
			for (HttpRequestHandler h: handlers.values()) {
				// A handler path ending in "*" matches any request path with the same prefix, so
				// "/valid*" serves "/valid", "/validate" and "/valid/x".
				if (h.getPath().endsWith("*") && path.startsWith(h.getPath().substring(0, h.getPath().length()-1))) return h;
			}
			return null;
		}
		
		/** Handle a parsed request using the registered handlers, and writes the response to os. */
		void handleHttpRequest(Map<String, String> headers, InputStream is, OutputStream os) throws Exception {
			if (LOGGER.debugEnabled()) LOGGER.debug("Got HTTP request: "+headers);
			
			HttpRequestHandler handler = selectHandler(headers);

			HttpResponse result;
			try {
				if (handler == null) {
					result = errorHandler.createErrorResponse(headers, 404, "Not Found", null);
				} else if (!handler.getMethods().contains(headers.get("method"))) {
					result = errorHandler.createErrorResponse(headers, 405, "Method Not Allowed", null)
							.setResponseHeader("Allow", String.join(",", handler.getMethods()));
				} else {
					result = handler.serviceRequest(headers, new BufferedInputStream(is));
				}
			} catch (InvalidRequestException e) {
				LOGGER.debug("Error servicing "+serverDisplayName+" request: ", e);
				// An expected client error keeps its own code and status; anything else becomes
				// 500.
				result = errorHandler.createErrorResponse(headers, e.getErrorCode(), e.getHttpStatus(), e);
			} catch (Exception e) {
				LOGGER.debug("Error servicing "+serverDisplayName+" request: ", e);
				result = errorHandler.createErrorResponse(headers, 500, "Internal Server Error", e);
			}

			BufferedOutputStream bos = new BufferedOutputStream(os);
			result.writeResponse(bos);
			bos.flush();
		}
		
		/** 
		 * Parses the specified first line (which looks like "GET /foo HTTP/1.1")
		 * and populates request headers for "method"/"uri"/"http-version"/"path". 
		 */
		void parseRequestLine(String line, Map<String, String> headers) throws InvalidRequestException {
			if (!line.contains("HTTP/")) throw new InvalidRequestException("Non-HTTP client has connected: '"+line+"'");
			line = line.trim();
			int firstSpace = line.indexOf(' ');
			int lastSpace = line.lastIndexOf(' ');
			// Needs at least two separate spaces; "GET /foo" alone, with one space, is rejected.
			if (firstSpace==lastSpace || lastSpace<=0) throw new InvalidRequestException("Invalid HTTP request line expecting 'method uri http-version' but got '"+line+"'");

			headers.put("method", line.substring(0, firstSpace));
			// Everything between the first and last space is taken as the URI, so a URI with
			// spaces inside it stays whole here and is then rejected by the URI parser.
			String uristring = line.substring(firstSpace+1, lastSpace).trim();
			headers.put("uri", uristring);
			headers.put("http-version", line.substring(lastSpace+1));
			try {
				URI uri = new URI(uristring);
				headers.put("path", uri.getPath());
			} catch (URISyntaxException e) {
				throw new InvalidRequestException("Invalid URI '"+uristring+"'");
			}
		}
		
		/** gradually collect bytes to a string, until exception or line end */
		String readLine(InputStream is) throws IOException {
			ByteArrayOutputStream o = new ByteArrayOutputStream(1024); // most lines will be very short
			int c;
			while (true) {
				c = is.read();
				// A bare "\n" or end of stream also ends a line; at end of stream the line may be
				// empty, which the caller treats as end of connection.
				if (c==-1 || c=='\r' || c=='\n') break;
				o.write(c);
				
				// Counts toward the total header bytes of the request, so a long header block is
				// rejected even if every line is short.
				if (maxRequestSize > 0 && ++bytesSoFar > maxRequestSize) {
					throw new InvalidRequestException("Rejecting invalid request whose headers exceed maxRequestSize of "+maxRequestSize);
				}
			}
			if (c=='\r') {
				bytesSoFar++;
				// A "\r" not followed by "\n" is treated as a broken connection rather than a bad
				// request, so it is logged as an I/O failure.
				if (is.read()!='\n') throw new IOException("Expecting \\r\\n sequence");
			}
			return o.toString(StandardCharsets.UTF_8.name());
		}
		
		void parseHeader(String line, Map<String, String> headers) throws IOException, InvalidRequestException {
			int colon = line.indexOf(':');
			if (colon<0) throw new InvalidRequestException("Invalid HTTP header: '"+line+"'");
			String key = line.substring(0, colon).trim().toLowerCase(Locale.US);
			if (headers.containsKey(key)) {
				// The first value wins; a later repeat of the same header, case-insensitively, is
				// dropped.
				return; // ignore duplicate header values
			}
			headers.put(key, line.substring(colon+1).trim());
		}
		
		/** Overall byte count of the current request headers. */
		private int bytesSoFar = 0; 
		
		private String remoteAddress;
		public void call() throws Exception {
			try {
				this.remoteAddress = socket.getRemoteSocketAddress().toString();
				socket.setTcpNoDelay(true);
				
				Map<String, String> headers;
				do {
					// Reset per request so that the size limit applies to each request on a
					// persistent connection separately.
					bytesSoFar = 0;
					
					headers = new LinkedHashMap<>();
					String line = readLine(socket.getInputStream());
					// An empty first line, or a closed connection, ends the connection without an
					// error.
					if (line.isEmpty()) break;
					parseRequestLine(line, headers);
					
					while (!(line = readLine(socket.getInputStream())).isEmpty()) {
						parseHeader(line, headers);
					}
					headers.put("remote-address", remoteAddress);
					
					// each iteration of the loop handles one request
					// on a persistent connection
					
					int length;
					try {
						length = Integer.valueOf(headers.getOrDefault("content-length", "0"));
					} catch (NumberFormatException e) {
						throw new InvalidRequestException("Invalid content-length in "+headers.get("path")+" request: '"+headers.get("content-length")+"'");
					}
					if (length < 0) {
						throw new InvalidRequestException("Invalid content-length in "+headers.get("path")+" request: '"+headers.get("content-length")+"'");
					}
					
					// Written as a subtraction so that a large content-length cannot overflow the
					// sum; e.g. limit 1000, headers 300, body 701 is rejected.
					if (maxRequestSize > 0 && length > maxRequestSize - bytesSoFar) {
						throw new InvalidRequestException("Rejecting invalid "+headers.get("path")+" request that exceeds maxRequestSize of "+maxRequestSize);
					}

					// the body buffer grows only as bytes actually arrive
					ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, 8192));
					byte[] chunk = new byte[8192];
					// a single read may return only part of the body
					int bodyRead = 0;
					while (bodyRead < length) {
						int n = socket.getInputStream().read(chunk, 0, Math.min(chunk.length, length-bodyRead));
						// If the client closes early the handler receives a body shorter than
						// content-length.
						if (n < 0) break;
						body.write(chunk, 0, n);
						bodyRead += n;
					}
					
					handleHttpRequest(headers, new ByteArrayInputStream(body.toByteArray()), socket.getOutputStream());
					socket.getOutputStream().flush();
				} while (!shutdownRequested && !"close".equals(headers.getOrDefault("connection",""))
						&& !socket.isInputShutdown()
						&& !socket.isClosed());
			} catch (InvalidRequestException e) {
				LOGGER.warnWithDebugStackTrace("Ignoring invalid HTTP request from "+remoteAddress+": ", e);
			} catch (IOException e){
				// A disconnect or timeout before any byte of a new request is the normal end of an
				// idle persistent connection, so it is only logged at debug.
				if (bytesSoFar==0 && (e instanceof SocketException || e instanceof SocketTimeoutException)) {
					LOGGER.debug("Lost connection to HTTP client: "+ExceptionUtil.getMessageFromException(e));
				} else {
					LOGGER.warnWithDebugStackTrace("Failed to handle HTTP request: ", e);
				}
			} finally {
				synchronized(lock) {
					threads.remove(this);
					// Frees a slot for the server thread, which may be waiting for the request
					// count to drop below the limit.
					lock.notify(); // wake up the server thread waiting for the thread count to change
				}
	
				try {
					socket.close();
				} catch (IOException e) {
					LOGGER.debug("HTTP server had exception closing socket: "+e);
				}
				LOGGER.debug("Completed request and closed socket");
			}
		}
	}
	
	class ServerThread extends RaldemexThread {
		ServerThread() {
			super("HttpServer", true, true);
		}

		public void call() throws Exception {
			int threadid = 0;
			while (true) {
				synchronized(lock) { 
					if (shutdownRequested) break;
				}

				
				try {
					Socket connection = server.accept();
					connection.setSoTimeout(SOCKET_TIMEOUT);
					
					synchronized(lock) { 
						// The connection accepted after shutdown is left to be closed by the
						// server socket; the loop then exits at the top.
						if (shutdownRequested) continue;
						
						// limit the number of concurrent request threads (the server thread is also in the list)
						if (threads.size() >= 1 + Integer.getInteger(RaldemexHttpServer.class.getName() + ".maxRequests", 5)) {
							LOGGER.info("Blocking on "+serverDisplayName+" request as there are too many already in progress ("+threads.size()+")");
							
							// this wait is not only to wait, but to check for shutdown
							lock.wait((long) SOCKET_TIMEOUT);
							
							if (shutdownRequested) break;
							
							if (threads.size() >= 1 + Integer.getInteger(RaldemexHttpServer.class.getName() + ".maxRequests", 5)) {
								LOGGER.warn("Rejecting "+serverDisplayName+" request as there are too many already in progress ("+threads.size()+")");
								connection.close();
								continue;
							}
						}
						
						threads.add(new TcpRequestHandlerThread(++threadid, connection).startThread());
					}
				} catch (SocketTimeoutException ex) {
					// ignore
				} catch (SocketException e) {
					// A closed server socket here means shutdown() was called, so the thread exits
					// instead of logging.
					if (server.isClosed()) break;
					// try to avoid going into a tight loop
					LOGGER.error(serverDisplayName+" socket error: ", e);
					// Pauses so a persistent socket error does not spin the loop.
					UncheckedUtils.sleep(1000L);
				}
			}
			
		}
	}

	/** Does this port already have a server attached? */
	static boolean isPortInUse(int port) {
		// check each localhost address as well as the wildcard address
		try {
			InetAddress[] allInetAddr = InetAddress.getAllByName("localhost");
			for (InetAddress add : allInetAddr) {
				ServerSocket sock = new ServerSocket();
				sock.setReuseAddress(true);
				// Each localhost address is bound in turn, since a server listening only on one of
				// them would not block the wildcard bind below.
				sock.bind(new InetSocketAddress(add.getCanonicalHostName(), port));
				sock.close();
			}
			ServerSocket sock = new ServerSocket(port);
			sock.setReuseAddress(true);
			sock.close();
			return false;
		} catch (IOException e) {
			LOGGER.debug("PortUtil.isPortInUse(): ", e);
			return true;
		}
	}
	
	public static void main(String[] args) throws Exception {
		int port = 15900;
		if (args.length>0) port = Integer.valueOf(args[0]);
		
		RaldemexHttpServer s = new RaldemexHttpServer(port, "Test HTTP server");
		s.registerHandlers(new HttpRequestHandler("/") {
			@Override
			public HttpResponse serviceRequest(Map<String, String> requestHeaders, InputStream is) throws Exception {
				HttpResponse r = new HttpResponse();
				LOGGER.crit("Received request: "+requestHeaders);
				r.setContentType(HttpResponse.CONTENT_TYPE_TEXT);
				r.getOutputWriter().write("Request headers: "+requestHeaders+"\n");
				return r;
			}
		}, new HttpRequestHandler("/valid*") {
			@Override
			public HttpResponse serviceRequest(Map<String, String> requestHeaders, InputStream is) throws Exception {
				HttpResponse r = new HttpResponse();
				LOGGER.crit("Received request: "+requestHeaders);
				r.setContentType(HttpResponse.CONTENT_TYPE_TEXT);
				r.getOutputWriter().write("Request headers: "+requestHeaders+"\n");
				return r;
			}
		}, new HttpRequestHandler("/shutdown") {
			@Override
			public HttpResponse serviceRequest(Map<String, String> requestHeaders, InputStream is) throws Exception {
				final Thread thisThread = Thread.currentThread();
				// The response must be written before shutdown, so this thread first waits for the
				// request thread to finish.
				new Thread(new Runnable() { // do the shutdown in another thread because if we do it now the channel might not have flushed first
					public void run() {
						UncheckedUtils.join(thisThread, 60*1000L);
						s.shutdown();
						System.exit(0);
					}
				}, "HttpServerShutdownThread").start();
				HttpResponse r = new HttpResponse();
				return r;
			}
		});
		
		s.start();
		System.in.read();
		s.shutdown();
	}
}
