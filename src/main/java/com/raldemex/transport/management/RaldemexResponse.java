package com.raldemex.transport.management;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A response received by {@link HTTPClientConnector}: the body stream, an XML reader positioned
 * on its root element and the HTTP status. Stream and reader are null when there is no body (204).
 * The caller must close it.
 */
public class RaldemexResponse implements AutoCloseable
{
	private final InputStream body;
	private final XMLStreamReader reader;
	private final int responseCode;

	/**
	 * Takes ownership of body and reader; both are null for a 204 response without a body.
	 */
	public RaldemexResponse(InputStream body, XMLStreamReader reader, int responseCode)
	{
		this.body = body;
		this.reader = reader;
		this.responseCode = responseCode;
	}

	/** @return the reader, positioned on the root element of the body, or null if there is no body */
	public XMLStreamReader getReader()
	{
		return reader;
	}

	/** @return the HTTP status code */
	public int getResponseCode()
	{
		return responseCode;
	}

	/** Closes the reader and the body stream; failures are ignored. */
	@Override
	public void close()
	{
		// XMLStreamReader.close does not close the stream it reads, so the body is closed
		// separately below.
		if (reader != null) {
			try {
				reader.close();
			} catch (XMLStreamException e) {
				// nothing more can be done
			}
		}
		// Still reached when closing the reader failed, since each failure is caught on its own.
		if (body != null) {
			try {
				body.close();
			} catch (IOException e) {
				// nothing more can be done
			}
		}
	}
}
