/*
 * Turns each GenericComponentManagement call into one HTTP request through the connector and
 * parses the XML reply into Stax maps and lists. Most getters fetch GET /info and pick out a
 * single property, so every getter is its own round trip. Actions such as shutdown, setting the
 * log level, disconnecting and custom requests PUT a small XML request document. Transport errors,
 * unparsable replies, and missing or non-numeric values all surface as
 * GenericComponentManagementException. The connector is the only state, and ping() serves both
 * GenericComponentManagement and PingableClient.
 */
package com.raldemex.net.internal;

import com.raldemex.message.ComponentIDTuple;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.interfaces.PingableClient;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxProperty;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Client of the generic component management service of a remote component, over HTTP.
 * Each method is one request; see the management request handlers for the paths and documents.
 */
public class GenericComponentManagementClient implements GenericComponentManagement, PingableClient
{
	/**
	 * The only state of the client; every request goes through it.
	 */
	private final HTTPClientConnector connector;

	public GenericComponentManagementClient(HTTPClientConnector connector)
	{
		this.connector = connector;
	}

	/** The result of one request: the parsed root element, or null for a reply without a body. */
	private interface ResponseReader<T>
	{
		T read(RaldemexResponse response) throws XMLStreamException;
	}

	/**
	 * Sends one request and hands the open response to the reader. The finally block closes the
	 * response whether parsing succeeds or throws. A TransportException keeps its own message,
	 * while an XMLStreamException is prefixed with "what", e.g. "Get connections failed: invalid
	 * response: ...". Runtime exceptions thrown by the reader are not wrapped here.
	 */
	private <T> T request(String what, String path, HTTPClientConnector.Method method, byte[] body, ResponseReader<T> reader) throws GenericComponentManagementException
	{
		try {
			RaldemexResponse response = connector.requestResponse(path, method, body, HTTPClientConnector.TIMEOUT_DEFAULT);
			try {
				// The reader runs before the close in the finally block, so it can still read the
				// body.
				return reader.read(response);
			} finally {
				response.close();
			}
		} catch (TransportException e) {
			throw new GenericComponentManagementException(e.getMessage(), e);
		} catch (XMLStreamException e) {
			throw new GenericComponentManagementException(what+" failed: invalid response: "+e.getMessage(), e);
		}
	}

	private StaxMap getMap(String what, String path) throws GenericComponentManagementException
	{
		// A reply without a body has no reader and gives an empty map named "". On that map every
		// getPropValue returns null instead of the call throwing.
		return request(what, path, HTTPClientConnector.Method.GET, null, r -> r.getReader() == null ? new StaxMap("") : StaxReaderHelper.parseMap(r.getReader()));
	}

	private StaxMap putMap(String what, String path, byte[] body) throws GenericComponentManagementException
	{
		return request(what, path, HTTPClientConnector.Method.PUT, body, r -> r.getReader() == null ? new StaxMap("") : StaxReaderHelper.parseMap(r.getReader()));
	}

	/** Reads one property of GET /info. */
	private String getInfoProperty(String name) throws GenericComponentManagementException
	{
		// Each call sends its own GET /info, so reading pid and then name costs two requests, and
		// the two values can come from different moments.
		String value = getMap("Get "+name, "/info").getPropValue(name);
		// A missing property, including the empty-body case, becomes an exception rather than a
		// null result.
		if (value == null) throw new GenericComponentManagementException("Get "+name+" failed: the component did not return it");
		return value;
	}

	private long getInfoLong(String name) throws GenericComponentManagementException
	{
		String value = getInfoProperty(name);
		try {
			// trim lets the value carry surrounding whitespace, e.g. " 4242\n" parses to 4242.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throw new GenericComponentManagementException("Get "+name+" failed: not a number: '"+value+"'", e);
		}
	}

	private float getInfoFloat(String name) throws GenericComponentManagementException
	{
		String value = getInfoProperty(name);
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			throw new GenericComponentManagementException("Get "+name+" failed: not a number: '"+value+"'", e);
		}
	}

	private static byte[] requestDocument(String prop, String value) throws GenericComponentManagementException
	{
		try {
			// Shared by shutdown, setLogLevel and disconnect, each of which sends a document
			// holding one property.
			return StaxWriterHelper.writeProperty("raldemex-request", prop, value);
		} catch (XMLStreamException e) {
			throw new GenericComponentManagementException("Cannot write request: "+e.getMessage(), e);
		}
	}

	private static String encodePath(String path) throws GenericComponentManagementException
	{
		try {
			// The multi-argument URI constructor percent-encodes characters that are illegal in a
			// path, and getRawPath keeps them encoded, e.g. "/info/my stats" becomes
			// "/info/my%20stats". A slash is left as is, so a category containing "/" adds path
			// segments.
			return new URI(null, null, path, null).getRawPath();
		} catch (URISyntaxException e) {
			throw new GenericComponentManagementException("Invalid request path '"+path+"'", e);
		}
	}

	@Override
	public void ping() throws GenericComponentManagementException
	{
		// Success means no exception was thrown; the body of the reply is ignored.
		getMap("Ping", "/ping");
	}

	@Override
	public boolean deepPing() throws GenericComponentManagementException
	{
		// Always returns true: a failed deep ping can only show up as an exception, never as
		// false.
		getMap("Deep ping", "/deepPing");
		return true;
	}

	@Override
	public long getPID() throws GenericComponentManagementException
	{
		return getInfoLong("pid");
	}

	@Override
	public void shutdown(String why) throws GenericComponentManagementException
	{
		putMap("Shutdown", "/shutdown", requestDocument("reason", why));
	}

	@Override
	public String getName() throws GenericComponentManagementException
	{
		return getInfoProperty("name");
	}

	@Override
	public String getType() throws GenericComponentManagementException
	{
		return getInfoProperty("type");
	}

	@Override
	public int getUptime() throws GenericComponentManagementException
	{
		// Read as a long and narrowed to int to match the interface.
		return (int) getInfoLong("uptime");
	}

	@Override
	public float getVMemory() throws GenericComponentManagementException
	{
		return getInfoFloat("vmemory");
	}

	@Override
	public float getPMemory() throws GenericComponentManagementException
	{
		return getInfoFloat("pmemory");
	}

	@Override
	public long getPhysicalId() throws GenericComponentManagementException
	{
		return getInfoLong("physicalId");
	}

	@Override
	public long getLogicalId() throws GenericComponentManagementException
	{
		return getInfoLong("logicalId");
	}

	/** Maps a level name sent by a component to the enum; an unknown name gives LOGLEVEL_UNKNOWN. */
	private static GenericComponentLogLevel toLogLevel(String name)
	{
		try {
			// Accepts any case and surrounding spaces, e.g. " debug " gives LOGLEVEL_DEBUG, while
			// "verbose" falls through to LOGLEVEL_UNKNOWN.
			return GenericComponentLogLevel.valueOf("LOGLEVEL_"+name.trim().toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			return GenericComponentLogLevel.LOGLEVEL_UNKNOWN;
		}
	}

	@Override
	public GenericComponentLogLevel getLogLevel() throws GenericComponentManagementException
	{
		String level = getMap("Get log level", "/logLevel").getPropValue("logLevel");
		// Unlike getInfoProperty, a missing logLevel property does not throw; it maps to
		// LOGLEVEL_UNKNOWN.
		return level == null ? GenericComponentLogLevel.LOGLEVEL_UNKNOWN : toLogLevel(level);
	}

	@Override
	public void setLogLevel(GenericComponentLogLevel level) throws GenericComponentManagementException
	{
		// Sends the bare name, e.g. "DEBUG", which is the form toLogLevel reads back.
		putMap("Set log level", "/logLevel", requestDocument("logLevel", level.getLogLevel()));
	}

	@Override
	public String getComponentVersion() throws GenericComponentManagementException
	{
		return getInfoProperty("componentVersion");
	}

	@Override
	public String getProductVersion() throws GenericComponentManagementException
	{
		return getInfoProperty("productVersion");
	}

	@Override
	public String getBuildNumber() throws GenericComponentManagementException
	{
		return getInfoProperty("buildNumber");
	}

	@Override
	public String getBuildPlatform() throws GenericComponentManagementException
	{
		return getInfoProperty("buildPlatform");
	}

	@Override
	public String getHostname() throws GenericComponentManagementException
	{
		return getInfoProperty("hostname");
	}

	@Override
	public String getUsername() throws GenericComponentManagementException
	{
		return getInfoProperty("username");
	}

	@Override
	public String getCurrentDirectory() throws GenericComponentManagementException
	{
		return getInfoProperty("currentDirectory");
	}

	@Override
	public int getRemotePort() throws GenericComponentManagementException
	{
		return (int) getInfoLong("port");
	}

	@Override
	public String doRequest(String type, String[] args) throws GenericComponentManagementException
	{
		// The body is a map named raldemex-request wrapping a list named request. The list holds
		// one "type" property and then one "arg" property per argument, in order. With null args
		// only the type is sent.
		byte[] body;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			XMLStreamWriter w = StaxWriterHelper.getXMLOutputFactory().createXMLStreamWriter(bytes, "UTF-8");
			w.writeStartDocument("UTF-8", "1.0");
			w.writeStartElement("map");
			w.writeAttribute("name", "raldemex-request");
			w.writeStartElement("list");
			w.writeAttribute("name", "request");
			writeProp(w, "type", type);
			if (args != null) for (String arg: args) writeProp(w, "arg", arg);
			w.writeEndElement();
			w.writeEndElement();
			w.writeEndDocument();
			w.close();
			body = bytes.toByteArray();
		} catch (XMLStreamException e) {
			throw new GenericComponentManagementException("Cannot write request: "+e.getMessage(), e);
		}
		// A reply without a response property, including an empty body, is returned as "".
		String response = putMap("Request "+type, "/request", body).getPropValue("response");
		return response == null ? "" : response;
	}

	private static void writeProp(XMLStreamWriter w, String name, String value) throws XMLStreamException
	{
		w.writeStartElement("prop");
		w.writeAttribute("name", name);
		// A null value is written as empty text, so a null argument arrives the same as "".
		w.writeCharacters(value == null ? "" : value);
		w.writeEndElement();
	}

	@Override
	public GenericComponentInfo getInfo(String category) throws GenericComponentManagementException
	{
		// The category is path-encoded, and the reply is read as a list. Only property entries
		// become tuples; nested maps or lists are skipped. An empty body gives a category with no
		// entries.
		return request("Get info", encodePath("/info/"+category), HTTPClientConnector.Method.GET, null, r -> {
			List<GenericComponentInfoTupleImpl> data = new ArrayList<>();
			if (r.getReader() != null) {
				for (StaxNamedObject o: StaxReaderHelper.parseList(r.getReader())) {
					if (o instanceof StaxProperty) data.add(new GenericComponentInfoTupleImpl(o.getName(), ((StaxProperty) o).getValue()));
				}
			}
			// Keeps the category as the caller passed it, not its encoded form.
			return new GenericComponentInfoImpl(category, data);
		});
	}

	@Override
	public GenericComponentConnectionSet getConnections() throws GenericComponentManagementException
	{
		StaxMap map = getMap("Get connections", "/connections");
		final List<GenericComponentSender> senders = new ArrayList<>();
		final List<GenericComponentReceiver> receivers = new ArrayList<>();
		try {
			// Entries that are not maps are skipped. Parse failures inside ConnectionImpl, such as
			// NumberFormatException, are caught below and wrapped.
			for (StaxNamedObject o: map.getList("senders", false)) {
				if (o instanceof StaxMap) senders.add(new ConnectionImpl((StaxMap) o));
			}
			for (StaxNamedObject o: map.getList("receivers", false)) {
				if (o instanceof StaxMap) receivers.add(new ConnectionImpl((StaxMap) o));
			}
		} catch (XMLStreamException | NumberFormatException e) {
			throw new GenericComponentManagementException("Get connections failed: invalid response: "+e.getMessage(), e);
		}
		// The lists are filled once here; later changes on the component are not reflected until
		// getConnections is called again.
		return new GenericComponentConnectionSet() {
			@Override public List<GenericComponentSender> getSenders() { return senders; }
			@Override public List<GenericComponentReceiver> getReceivers() { return receivers; }
		};
	}

	private boolean disconnect(String kind, ComponentIDTuple id, String why) throws GenericComponentManagementException
	{
		// The physical ID comes before the logical ID in the path, e.g. physical 7 and logical 3
		// give /connections/receivers/7/3. The method returns true whenever the PUT succeeds.
		putMap("Disconnect "+kind, "/connections/"+kind+"/"+id.getPhysicalID()+"/"+id.getLogicalID(), requestDocument("reason", why));
		return true;
	}

	@Override
	public boolean disconnectReceiverByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException
	{
		return disconnect("receivers", id, why);
	}

	@Override
	public boolean disconnectSenderByComponentId(ComponentIDTuple id, String why) throws GenericComponentManagementException
	{
		return disconnect("senders", id, why);
	}

	/** A sender or receiver read from GET /connections. */
	private static class ConnectionImpl implements GenericComponentSender, GenericComponentReceiver
	{
		private final String name, remoteHost;
		private final int remotePort;
		private final long physicalId, logicalId;
		private final boolean slow, disconnectIfSlow;
		private final List<String> channels = new ArrayList<>();

		ConnectionImpl(StaxMap m) throws XMLStreamException
		{
			name = m.getName();
			remoteHost = m.getPropValue("remoteHost");
			// String.valueOf turns a missing property into "null", so parseInt throws a
			// NumberFormatException that getConnections wraps.
			remotePort = Integer.parseInt(String.valueOf(m.getPropValue("remotePort")));
			physicalId = Long.parseLong(String.valueOf(m.getPropValue("physicalId")));
			logicalId = Long.parseLong(String.valueOf(m.getPropValue("logicalId")));
			// Boolean.parseBoolean gives false for null or for anything other than "true",
			// ignoring case, so a missing flag reads as false.
			slow = Boolean.parseBoolean(m.getPropValue("slow"));
			disconnectIfSlow = Boolean.parseBoolean(m.getPropValue("disconnectIfSlow"));
			// Only property entries count as channels; an empty list stands for all channels, as
			// the interface describes.
			for (StaxNamedObject o: m.getList("channels", false)) {
				if (o instanceof StaxProperty) channels.add(((StaxProperty) o).getValue());
			}
		}

		@Override public String getName() { return name; }
		@Override public String getRemoteHost() { return remoteHost; }
		@Override public int getRemotePort() { return remotePort; }
		@Override public long getPhysicalId() { return physicalId; }
		@Override public long getLogicalId() { return logicalId; }
		@Override public boolean isSlow() { return slow; }
		@Override public boolean disconnectIfSlow() { return disconnectIfSlow; }
		@Override public List<String> getChannels() { return channels; }
	}

	/** The entries of one information category. */
	public static class GenericComponentInfoImpl implements GenericComponentInfo
	{
		private final String category;
		private final List<GenericComponentInfoTupleImpl> data;

		public GenericComponentInfoImpl(String category, List<GenericComponentInfoTupleImpl> data)
		{
			this.category = category;
			// A null list is replaced by an empty one, so getData and toString never see null.
			this.data = data == null ? Collections.<GenericComponentInfoTupleImpl>emptyList() : data;
		}

		/** @return the category name */
		public String getCategory()
		{
			return category;
		}

		@Override
		public GenericComponentInfoTuple[] getData()
		{
			// Builds a new array on every call, so callers can change it without affecting this
			// object.
			return data.toArray(new GenericComponentInfoTuple[data.size()]);
		}

		/** One line naming the category, then one line per entry ("name = value", or the value alone when unnamed). */
		@Override
		public String toString()
		{
			StringBuilder b = new StringBuilder("Info category: ").append(category);
			for (GenericComponentInfoTupleImpl t: data) {
				b.append("\n    ").append(t);
			}
			return b.toString();
		}
	}

	/** One name/value entry of an information category. */
	public static class GenericComponentInfoTupleImpl implements GenericComponentInfoTuple
	{
		private final String name;
		private final String value;

		public GenericComponentInfoTupleImpl(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getValue()
		{
			return value;
		}

		@Override
		public String toString()
		{
			// An unnamed entry prints its value alone, and a null value prints as "null".
			return name == null || name.isEmpty() ? String.valueOf(value) : name+" = "+value;
		}
	}
}
