package com.raldemex.net.httpserver;

import com.raldemex.util.ExceptionUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HttpResponse {
	private int code = 200;
	private String statusMessage = "OK";
	private final Map<String, String> responseHeaders = new LinkedHashMap<>(); 
	private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	private BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

	private Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

	/** Set the HTTP status (default is 200 OK). */
	public HttpResponse setStatus(int code, String statusMessage) {
		// Rejecting CR and LF stops a status message from breaking the status line or adding lines
		// to the response.
		if (statusMessage.contains("\r") || statusMessage.contains("\n")) throw new IllegalArgumentException("HTTP status message cannot contain newlines");
		this.code = code;
		this.statusMessage = statusMessage;
		return this;
	}

	/** Returns the HTTP status error code. */
	public int getStatusCode() {
		return this.code;
	}

	/** Returns the HTTP status message. */
	public String getStatusMessage() {
		return this.statusMessage;
	}

	public static final String CONTENT_TYPE_JSON = "application/json", CONTENT_TYPE_XML = "text/xml", CONTENT_TYPE_TEXT = "text/plain", CONTENT_TYPE_HTML = "text/html";

	/** Shortcut for setResponseHeader("Content-type", contentType). The charset defaults to utf8. */
	public HttpResponse setContentType(String contentType) {
		return setContentType(contentType, "utf-8");
	}
	
	/** 
	 * Shortcut for setResponseHeader("Content-type", contentType+"; charset="+charset). 
	 * @param contentType The MIME type, e.g. one of the constants in this class such as CONTENT_TYPE_JSON.
	 * @param charset if non-null will be appended to the content-type header like so: "foo/bar; charset=utf-8". If null does not append any such string. 
	 * For textual content types, charset is highly recommended to ensure interoperability; for binary content types it is unnecessary. 
	 * Pass in null to set an HTTP content type without specifying any charset or anything after the semicolon.
	 * */
	public HttpResponse setContentType(String contentType, String charset) {
		// The charset is lowercased, e.g. "UTF-8" becomes "charset=utf-8".
		if (charset!=null) contentType += "; charset="+charset.toLowerCase(Locale.US); 
		return setResponseHeader("Content-type", contentType);
	}

	/** Set a response header, or remove it if the value is null. */
	public HttpResponse setResponseHeader(String key, String value) {
		if (value==null) {
			responseHeaders.remove(key);
		} else {
			String result = key+value;
			// Key and value are checked together, since a CR or LF in either would split the
			// header block.
			if (result.contains("\r") || result.contains("\n")) throw new IllegalArgumentException("HTTP response cannot contain newlines");
			responseHeaders.put(key, value);
		}
		return this;
	}
	
	/** Write a UTF-8 string to the response body. */
	public HttpResponse writeOutputString(String s) {
		try {
			getOutputWriter().write(s);
		} catch (IOException e) {
			ExceptionUtil.propagateException(e);
		}
		return this;
	}

	/** A stream for the response body that can be used to write arbitrary (e.g. binary data) instead of writeOutputString or getOutputWriter. */
	public BufferedOutputStream getOutputStream() {
		return this.bufferedOutputStream;
	}
	
	/** Stream to the utf-8 response body. */
	public Writer getOutputWriter() {
		return this.writer;
	}

	public final void writeResponse(BufferedOutputStream os) throws IOException {
		// response to the client that is composed from buffered data in memory
		writer.flush();
		bufferedOutputStream.flush();
		// Always set from the buffered body, replacing any Content-Length the handler set itself.
		setResponseHeader("Content-Length", String.valueOf(outputStream.size()));

		ByteArrayOutputStream headersStream = new ByteArrayOutputStream();
		OutputStreamWriter w = new OutputStreamWriter(headersStream, StandardCharsets.US_ASCII);
		w.write("HTTP/1.1 "+code+" "+statusMessage+"\r\n"); // response line
		for (Map.Entry<String, String> e: responseHeaders.entrySet()) {
			w.write(e.getKey()+":"+e.getValue()+"\r\n");
		}
		w.write("\r\n"); // final line
		w.flush();
		headersStream.writeTo(os);
		outputStream.writeTo(os);
		os.flush();
	}
	
	/** Clear the output accumulated by this response so it will not be read by the writeResponse method. */
	public void clearOutputStream() throws IOException {
		writer.flush();
		bufferedOutputStream.flush();
		// Flushing first ensures data still held in the writer or buffered stream is discarded
		// too, not written after the reset.
		outputStream.reset();
	}
}
