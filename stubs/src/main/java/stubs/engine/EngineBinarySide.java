/*
 * Stand-in for the engine server's binary side (the engine is an outside product): control and
 * message connections on the project's own com.raldemex.transport.rpc codec and
 * com.raldemex.message classes. It keeps the names injected, the receivers and their channels,
 * routes each event sent in to the receivers of its channel and runs no EPL.
 */
package stubs.engine;

import com.raldemex.correlator.corba.CorrelatorManagement_TCP;
import com.raldemex.engine.ConnectMode;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventMessage;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InjectFragment;
import com.raldemex.message.Message;
import com.raldemex.net.httpserver.HttpRequestHandler;
import com.raldemex.net.httpserver.HttpResponse;
import com.raldemex.net.httpserver.InvalidRequestException;
import com.raldemex.net.httpserver.management.AbstractManagementRequestHandler;
import com.raldemex.net.httpserver.management.OutputFormatter;
import com.raldemex.net.httpserver.management.impl.GenericComponentManagementServerImpl;
import com.raldemex.net.httpserver.management.impl.ManagementRequestImpl;
import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.transport.rpc.Request;
import com.raldemex.transport.rpc.Response;
import com.raldemex.transport.rpc.ResponseException;
import com.raldemex.transport.rpc.Value;
import com.raldemex.transport.rpc.ValueType;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The binary side of {@link EngineStandIn}, with the engine state it works on and the HTTP
 * {@code /correlator/status}, {@code /correlator/info} and {@code /correlator/killMonitor}
 * answers and receive-connection requests that read that state.
 * <p>
 * Event types given at start: the system property {@value #EVENT_TYPES_PROPERTY} (comma separated)
 * and {@link #addEventTypes(String...)}.
 */
public class EngineBinarySide
{
	/** System property listing event types known from the start, comma separated. */
	public static final String EVENT_TYPES_PROPERTY = "stubs.engine.eventTypes";

	/** What an injected name is. */
	enum Kind { MONITOR, EVENT, CDP, JAVA }

	private final long physicalId = ComponentIDTuple.generatePhysicalID();
	/** Each control connection gets a logical ID of its own, so that the clients of one process tell them apart. */
	private final AtomicLong nextLogicalId = new AtomicLong(1);
	private final long startTime = System.currentTimeMillis();

	/** Names injected, in order of injection. */
	private final Map<String, Kind> names = Collections.synchronizedMap(new LinkedHashMap<String, Kind>());
	private final Set<String> startEventTypes = Collections.synchronizedSet(new LinkedHashSet<String>());
	private final AtomicLong numReceived = new AtomicLong();
	private final AtomicLong numSent = new AtomicLong();
	private int numJavaApplications = 0;

	/** Control connections by the IDs the client registered them under. */
	private final Map<ComponentIDTuple, ControlSession> sessions = new ConcurrentHashMap<>();
	private final List<Receiver> receiversList = new CopyOnWriteArrayList<>();
	private final List<BiConsumer<String, String>> eventListeners = new CopyOnWriteArrayList<>();
	private final Set<RpcPeer> peers = ConcurrentHashMap.newKeySet();

	/** Receive connections asked for through management, and the consumers serving them. */
	private final List<EngineConnection> receiveConnections = new ArrayList<>();
	private final Map<EngineConnection, Upstream> upstreams = new LinkedHashMap<>();

	/** Generic management's views of the connections (GET /connections), kept up to date here. */
	private final List<GenericComponentManagement.GenericComponentSender> senderView;
	private final List<GenericComponentManagement.GenericComponentReceiver> receiverView;

	/**
	 * @param senderView list shown as the senders of GET /connections
	 * @param receiverView list shown as the receivers of GET /connections
	 */
	public EngineBinarySide(List<GenericComponentManagement.GenericComponentSender> senderView,
			List<GenericComponentManagement.GenericComponentReceiver> receiverView)
	{
		this.senderView = senderView;
		this.receiverView = receiverView;
		String types = System.getProperty(EVENT_TYPES_PROPERTY);
		if (types != null) addEventTypes(types.split(","));
	}

	/** Adds event types listed by /correlator/info whatever is injected. */
	public void addEventTypes(String... types)
	{
		for (String t : types) if (!t.trim().isEmpty()) startEventTypes.add(t.trim());
	}

	/** Calls the listener with the text and channel of each event sent in. */
	public void addEventListener(BiConsumer<String, String> listener)
	{
		eventListeners.add(listener);
	}

	/** @return the names injected and not deleted, in order of injection */
	public List<String> getNames()
	{
		synchronized (names) {
			return new ArrayList<>(names.keySet());
		}
	}

	/** @return the event types known: those given at start, then those injected */
	public List<String> getEventTypes()
	{
		Set<String> all = new LinkedHashSet<>(startEventTypes);
		synchronized (names) {
			for (Map.Entry<String, Kind> e : names.entrySet()) if (e.getValue() == Kind.EVENT) all.add(e.getKey());
		}
		return new ArrayList<>(all);
	}

	/** @return the number of events sent in */
	public long getNumReceived()
	{
		return numReceived.get();
	}

	// ------------------------------------------------------------------ connections

	/**
	 * Serves one accepted binary connection until it ends; the preamble has been read.
	 *
	 * @param control true for a control connection, false for a message connection
	 */
	public void serve(Socket socket, boolean control) throws IOException
	{
		RpcPeer peer = new RpcPeer(socket);
		peers.add(peer);
		try {
			if (control) {
				ControlSession session = new ControlSession(peer);
				try {
					peer.readRpc(session);
				} finally {
					session.closed();
				}
			} else {
				new MessageSession(peer).run();
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			peer.close();
			peers.remove(peer);
		}
	}

	private Response ids(long logicalId) throws IOException
	{
		return new Response(Arrays.asList(new Value(physicalId, true), new Value(logicalId, true)));
	}

	/** Answers the requests every connection answers the same way, or null for others. */
	private Response common(RpcPeer peer, Request req, long logicalId) throws IOException
	{
		switch (req.getName()) {
		case "getComponentIDs":
			return ids(logicalId);
		case "getPhysicalID":
		case "ping":
			return new Response(Collections.singletonList(new Value(physicalId, true)));
		case "getProcessName":
			return new Response(Collections.singletonList(new Value("EngineStandIn")));
		case "isReceiver":
		case "isSender":
			return new Response(Collections.singletonList(new Value(true)));
		case "close":
			peer.close();
			return null;
		default:
			return null;
		}
	}

	private static String[] channels(Value list) throws IOException
	{
		List<String> result = new ArrayList<>();
		for (Value v : list.getValueList()) result.add(v.getString());
		return result.toArray(new String[0]);
	}

	/** A client's control connection: its IDs, and its sending and receiving message connections. */
	private class ControlSession implements RpcPeer.RequestHandler
	{
		final RpcPeer peer;
		final long logicalId = nextLogicalId.getAndIncrement();
		ComponentIDTuple clientIds;
		volatile MessageSession sender;
		volatile Receiver receiver;

		ControlSession(RpcPeer peer)
		{
			this.peer = peer;
		}

		public Response handle(RpcPeer p, Request req) throws ResponseException, IOException
		{
			List<Value> v = req.getValues();
			switch (req.getName()) {
			case "setSingletonControlConnection":
				clientIds = new ComponentIDTuple(v.get(0).getInteger64(), v.size() > 2 ? v.get(2).getInteger64() : v.get(0).getInteger64());
				sessions.put(clientIds, this);
				return new Response(null);
			case "isStillConnectedSender":
				return new Response(Collections.singletonList(new Value(sender != null)));
			case "isStillConnectedReceiver":
				return new Response(Collections.singletonList(new Value(receiver != null)));
			case "disconnectSender":
				if (sender != null) sender.disconnected();
				return new Response(null);
			case "disconnectReceiver":
				if (receiver != null) receiver.remove();
				return new Response(null);
			case "sendAck":
			case "requestAck":
			case "sendError":
				return new Response(null);
			case "addChannels":
			case "removeChannels":
			case "removeAllChannels":
				Receiver r = receiver;
				boolean removeAll = req.getName().equals("removeAllChannels");
				if (r == null || !v.get(removeAll ? 0 : 1).getBoolean()) throw new ResponseException("Not connected");
				r.changeChannels(req.getName(), removeAll ? new String[0] : channels(v.get(0)));
				return new Response(null);
			default:
				Response common = common(p, req, logicalId);
				if (common == null && !peer.isClosed()) throw new ResponseException("Request not recognised");
				return common;
			}
		}

		void sendAck(long seq) throws IOException
		{
			peer.call(new Request("sendAck", Arrays.asList(new Value(seq, true), new Value(false), new Value(0, true))), false);
		}

		/** Waits for the reply, so that the error is stored before the acknowledgement arrives. */
		void sendError(long seq, int level, String text) throws IOException
		{
			peer.call(new Request("sendError", Arrays.asList(new Value(seq, true), new Value(level, false), new Value(text))), true);
		}

		void closed()
		{
			if (clientIds != null) sessions.remove(clientIds, this);
		}
	}

	/** A message connection: before its switch it answers requests; after, it carries messages. */
	private class MessageSession implements RpcPeer.RequestHandler
	{
		final RpcPeer peer;
		ControlSession session;
		Receiver receiver;
		GenericComponentManagement.GenericComponentSender view;
		long highestSeen = 0, highestAcked = 0;
		volatile boolean disconnected = false;

		MessageSession(RpcPeer peer)
		{
			this.peer = peer;
		}

		void run() throws IOException
		{
			try {
				if (peer.readRpc(this)) readMessages();
			} finally {
				disconnected();
				if (receiver != null) receiver.remove();
			}
		}

		public Response handle(RpcPeer p, Request req) throws ResponseException, IOException
		{
			List<Value> v = req.getValues();
			switch (req.getName()) {
			case "setSingletonMessageConnection":
				return new Response(null);
			case "connectSender": {
				// phys, log, isThisConnection, host, port, channels, faultTolerantSender
				ComponentIDTuple client = new ComponentIDTuple(v.get(0).getInteger64(), v.get(1).getInteger64());
				session = sessions.get(client);
				if (session == null) throw new ResponseException("No control connection from " + client);
				session.sender = this;
				view = new ConnectionView(client, p.socket);
				senderView.add(view);
				p.afterReply = p::sendSwitch;
				return new Response(Arrays.asList(new Value(physicalId, true), new Value(session.logicalId, true),
						new Value(false), new Value(false), new Value(false), new Value(0, true)));
			}
			case "connectReceiver": {
				// phys, log, isThisConnection, host, port, channels, disconnectSlow, faultTolerantReceiver, needsReplay, newerThan
				ComponentIDTuple client = new ComponentIDTuple(v.get(0).getInteger64(), v.get(1).getInteger64());
				session = sessions.get(client);
				if (session == null) throw new ResponseException("No control connection from " + client);
				// registered at once, so that no event sent after the reply is missed; events wait for the switch
				Receiver r = new Receiver(p, client, channels(v.get(5)));
				receiver = r;
				session.receiver = r;
				receiversList.add(r);
				receiverView.add(r);
				p.afterReply = () -> {
					p.sendSwitch();
					r.switched();
				};
				return new Response(Arrays.asList(new Value(physicalId, true), new Value(session.logicalId, true), new Value(false)));
			}
			default:
				Response common = common(p, req, session == null ? 0 : session.logicalId);
				if (common == null && !peer.isClosed()) throw new ResponseException("Request not recognised");
				return common;
			}
		}

		void disconnected()
		{
			disconnected = true;
			if (session != null && session.sender == this) session.sender = null;
			if (view != null) senderView.remove(view);
		}

		/** Reads message frames until CLOSE_CONNECTION or the end of the connection. */
		void readMessages() throws IOException
		{
			while (!peer.isClosed()) {
				long length = peer.in.getUInt32();
				if (length == 0) continue; // keep-alive
				if (length < 10 || length > com.raldemex.transport.rpc.Connection.MaximumMessageSizeInBytes) {
					throw new IOException("Invalid message length " + length);
				}
				boolean requestAck = peer.in.getBool();
				Message m = new Message(-1);
				m.appendStream(peer.in, (int) length - 1);
				if (m.getType() == Message.MESSAGETYPE_CLOSE_CONNECTION) {
					peer.close();
					return;
				}
				if (!disconnected) handleMessage(m);
				highestSeen = Math.max(highestSeen, m.getLastSequenceNumber());
				if ((requestAck || peer.in.available() == 0) && highestSeen > highestAcked && session != null) {
					session.sendAck(highestSeen);
					highestAcked = highestSeen;
				}
			}
		}

		void handleMessage(Message m) throws IOException
		{
			switch (m.getType()) {
			case Message.MESSAGETYPE_SEND_EVENTS:
				EventSeq seq = m.getEventSeq();
				for (int i = 0; i < seq.getNumber(); i++) {
					EventMessage e = seq.getEventMessages()[i];
					numReceived.incrementAndGet();
					route(e.getText(), e.getChannel());
				}
				break;
			case Message.MESSAGETYPE_INJECT_MONITORSCRIPT:
				inject(m.getInjectFragment(), Kind.MONITOR);
				break;
			case Message.MESSAGETYPE_INJECT_CDP:
				inject(m.getInjectFragment(), Kind.CDP);
				break;
			case Message.MESSAGETYPE_INJECT_JMON:
				inject(m.getInjectFragment(), Kind.JAVA);
				break;
			case Message.MESSAGETYPE_DELETE_NAME:
			case Message.MESSAGETYPE_FORCEDELETE_NAME:
				if (names.remove(m.getStringMessage()) == null && session != null) {
					session.sendError(m.getFirstSequenceNumber(), 3, "Cannot delete \"" + m.getStringMessage() + "\": no such name");
				}
				break;
			case Message.MESSAGETYPE_DELETE_ALL:
				names.clear();
				break;
			default:
				break;
			}
		}
	}

	// ------------------------------------------------------------------ state changes

	private static final Pattern COMMENTS = Pattern.compile("//[^\\n]*|/\\*.*?\\*/|\"(?:\\\\.|[^\"\\\\])*\"", Pattern.DOTALL);
	private static final Pattern PACKAGE = Pattern.compile("\\bpackage\\s+([\\w.]+)\\s*;");
	private static final Pattern DECLARATION = Pattern.compile("\\b(monitor|event)\\s+([A-Za-z_]\\w*)\\s*\\{");

	/**
	 * Records the names of what was injected: for a monitor script the monitors and events it
	 * declares (with its package), otherwise the file name when there is one.
	 */
	private void inject(InjectFragment f, Kind kind)
	{
		if (kind == Kind.JAVA) {
			synchronized (this) {
				numJavaApplications++;
			}
		}
		if (kind != Kind.MONITOR) {
			if (f.getFilename() != null) names.put(f.getFilename(), kind);
			return;
		}
		String text = COMMENTS.matcher(new String(f.getData(), 0, f.getSize(), StandardCharsets.UTF_8)).replaceAll(" ");
		Matcher p = PACKAGE.matcher(text);
		String prefix = p.find() ? p.group(1) + "." : "";
		Matcher d = DECLARATION.matcher(text);
		while (d.find()) {
			names.put(prefix + d.group(2), d.group(1).equals("monitor") ? Kind.MONITOR : Kind.EVENT);
		}
	}

	/**
	 * Sends an event to every receiver subscribed to its channel, and to the event listeners.
	 */
	public void route(String text, String channel)
	{
		for (BiConsumer<String, String> l : eventListeners) l.accept(text, channel);
		for (Receiver r : receiversList) {
			if (r.wants(channel)) r.send(text, channel);
		}
	}

	/** A client's receiving message connection and the channels it subscribes to (none: every channel). */
	private class Receiver implements GenericComponentManagement.GenericComponentReceiver
	{
		final RpcPeer peer;
		final ComponentIDTuple ids;
		final Set<String> channels = new LinkedHashSet<>();
		long nextSeq = 1;
		boolean switched = false;

		Receiver(RpcPeer peer, ComponentIDTuple ids, String[] initial)
		{
			this.peer = peer;
			this.ids = ids;
			channels.addAll(Arrays.asList(initial));
		}

		synchronized boolean wants(String channel)
		{
			return channels.isEmpty() || channels.contains(channel == null ? "" : channel);
		}

		synchronized void changeChannels(String request, String[] list)
		{
			if (request.equals("addChannels")) channels.addAll(Arrays.asList(list));
			else if (request.equals("removeChannels")) channels.removeAll(Arrays.asList(list));
			else channels.clear();
		}

		synchronized void switched()
		{
			switched = true;
			notifyAll();
		}

		synchronized void send(String text, String channel)
		{
			while (!switched && !peer.isClosed()) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			EventSeq seq = new EventSeq(1);
			seq.appendEventMessage(new EventMessage(text, channel));
			try {
				peer.writeMessage(new Message(nextSeq++, seq), false);
				numSent.incrementAndGet();
			} catch (IOException e) {
				remove();
				peer.close();
			}
		}

		void remove()
		{
			receiversList.remove(this);
			receiverView.remove(this);
			for (ControlSession s : sessions.values()) if (s.receiver == this) s.receiver = null;
		}

		public String getName() { return "EngineStandIn receiver " + ids; }
		public String getRemoteHost() { return peer.socket.getInetAddress().getHostAddress(); }
		public int getRemotePort() { return peer.socket.getPort(); }
		public long getPhysicalId() { return ids.getPhysicalID(); }
		public long getLogicalId() { return ids.getLogicalID(); }
		public boolean isSlow() { return false; }
		public boolean disconnectIfSlow() { return false; }
		public synchronized List<String> getChannels() { return new ArrayList<>(channels); }
	}

	/** A sender as generic management shows it. */
	private static class ConnectionView implements GenericComponentManagement.GenericComponentSender
	{
		final ComponentIDTuple ids;
		final Socket socket;

		ConnectionView(ComponentIDTuple ids, Socket socket)
		{
			this.ids = ids;
			this.socket = socket;
		}

		public String getName() { return "EngineStandIn sender " + ids; }
		public String getRemoteHost() { return socket.getInetAddress().getHostAddress(); }
		public int getRemotePort() { return socket.getPort(); }
		public long getPhysicalId() { return ids.getPhysicalID(); }
		public long getLogicalId() { return ids.getLogicalID(); }
	}
	// ------------------------------------------------------------------ HTTP and management

	/**
	 * The {@code /correlator/status}, {@code /correlator/info} and {@code /correlator/killMonitor}
	 * handlers, answering from this state.
	 */
	public HttpRequestHandler[] createHttpHandlers(GenericComponentManagement gcm)
	{
		return new HttpRequestHandler[] {
			new AbstractManagementRequestHandler(gcm, "/correlator/status") {
				@Override
				protected void serviceRequest(Map<String, String> headers, InputStream is, HttpResponse r, OutputFormatter f) throws Exception {
					int monitors = 0, events = 0;
					synchronized (names) {
						for (Kind k : names.values()) {
							if (k == Kind.MONITOR) monitors++;
						}
					}
					events = getEventTypes().size();
					f.startMap("raldemex-response");
					f.appendProperty("uptime", Long.toString(System.currentTimeMillis() - startTime));
					f.appendProperty("numReceived", Long.toString(numReceived.get()));
					f.appendProperty("numProcessed", Long.toString(numReceived.get()));
					f.appendProperty("numOutEventsSent", Long.toString(numSent.get()));
					f.appendProperty("numContexts", "1");
					f.appendProperty("numMonitors", Integer.toString(monitors));
					f.appendProperty("numEventTypes", Integer.toString(events));
					synchronized (EngineBinarySide.this) {
						f.appendProperty("numJavaApplications", Integer.toString(numJavaApplications));
					}
					f.appendProperty("numConsumers", Integer.toString(receiversList.size()));
					f.endMap();
				}
			},
			new AbstractManagementRequestHandler(gcm, "/correlator/info") {
				@Override
				protected void serviceRequest(Map<String, String> headers, InputStream is, HttpResponse r, OutputFormatter f) throws Exception {
					f.startMap("raldemex-response");
					f.startList("eventTypes");
					for (String t : getEventTypes()) f.appendProperty("eventType", t);
					f.endList();
					f.endMap();
				}
			},
			new AbstractManagementRequestHandler(gcm, "/correlator/killMonitor", "PUT") {
				@Override
				protected void serviceRequest(Map<String, String> headers, InputStream is, HttpResponse r, OutputFormatter f) throws Exception {
					String name = StaxReaderHelper.parseMap(createResponseReader(headers, is)).getPropValue("name");
					synchronized (names) {
						if (names.get(name) != Kind.MONITOR) {
							throw new InvalidRequestException("No monitor named \"" + name + "\"", 404, "Not Found");
						}
						names.remove(name);
					}
					f.startMap("raldemex-response");
					f.endMap();
				}
			},
		};
	}

	/**
	 * Registers the receive-connection requests: addReceiveConnection, removeReceiveConnection,
	 * setReceiveConnections and getReceiveConnections. For each connection asked for, this engine
	 * consumes the channels of the other engine through the project's client and handles what
	 * arrives as if it had been sent in.
	 */
	public void registerRequests(GenericComponentManagementServerImpl management)
	{
		management.registerRequestHandler(new ManagementRequestImpl("addReceiveConnection") {
			@Override
			public String doRequest(String[] args) throws GenericComponentManagementException {
				return changeReceiveConnections(parse(args), true, false);
			}
		});
		management.registerRequestHandler(new ManagementRequestImpl("removeReceiveConnection") {
			@Override
			public String doRequest(String[] args) throws GenericComponentManagementException {
				return changeReceiveConnections(parse(args), false, false);
			}
		});
		management.registerRequestHandler(new ManagementRequestImpl("setReceiveConnections") {
			@Override
			public String doRequest(String[] args) throws GenericComponentManagementException {
				return changeReceiveConnections(parse(args), true, true);
			}
		});
		management.registerRequestHandler(new ManagementRequestImpl("getReceiveConnections") {
			@Override
			public String doRequest(String[] args) {
				StringBuilder b = new StringBuilder();
				synchronized (receiveConnections) {
					for (EngineConnection c : receiveConnections) {
						b.append(c.getHost()).append(' ');
						if (c.getDisconnectSlow()) b.append("disconnectSlow ");
						if (c.getConnectMode() == ConnectMode.PARALLEL) b.append("parallel ");
						b.append(c.getPort());
						String[] channels = c.getChannels().length == 0 ? new String[] { "" } : c.getChannels();
						for (String ch : channels) b.append(' ').append(CorrelatorManagement_TCP.escapeChannel(ch));
						b.append('\n');
					}
				}
				return b.toString();
			}
		});
	}

	private static List<EngineConnection> parse(String[] args) throws GenericComponentManagementException
	{
		List<EngineConnection> result = new ArrayList<>();
		String text = (args == null || args.length == 0) ? "" : String.join(" ", args);
		try {
			while (!text.isEmpty()) text = CorrelatorManagement_TCP.parseConnectionParameters(text, result);
		} catch (RuntimeException e) {
			throw new GenericComponentManagementException("Invalid receive connection \"" + String.join(" ", args) + "\": " + e.getMessage());
		}
		return result;
	}

	/**
	 * Adds or removes receive connections (removing without channels removes the connection), or
	 * with replace makes the given ones the only ones; then connects and disconnects consumers to
	 * match.
	 *
	 * @return "" on success, otherwise the error text
	 */
	private String changeReceiveConnections(List<EngineConnection> given, boolean add, boolean replace)
	{
		synchronized (receiveConnections) {
			if (replace) receiveConnections.clear();
			for (EngineConnection g : given) {
				EngineConnection old = find(g.getHost(), g.getPort());
				Set<String> channels = new LinkedHashSet<>();
				if (old != null) {
					channels.addAll(Arrays.asList(old.getChannels()));
					receiveConnections.remove(old);
				}
				List<String> gc = new ArrayList<>(Arrays.asList(g.getChannels()));
				gc.remove("");
				if (add) channels.addAll(gc);
				else if (gc.isEmpty()) continue;
				else channels.removeAll(gc);
				if (!add && channels.isEmpty()) continue;
				receiveConnections.add(new EngineConnection(g.getHost(), g.getPort(), g.getDisconnectSlow(), g.getConnectMode(), channels.toArray(new String[0])));
			}
			return connectUpstreams();
		}
	}

	private EngineConnection find(String host, int port)
	{
		for (EngineConnection c : receiveConnections) if (c.getHost().equals(host) && c.getPort() == port) return c;
		return null;
	}

	/** Makes the consumers match the receive connections; called holding receiveConnections. */
	private String connectUpstreams()
	{
		StringBuilder errors = new StringBuilder();
		for (Map.Entry<EngineConnection, Upstream> e : new ArrayList<>(upstreams.entrySet())) {
			if (!receiveConnections.contains(e.getKey())) {
				upstreams.remove(e.getKey());
				e.getValue().close();
			}
		}
		for (EngineConnection c : receiveConnections) {
			if (upstreams.containsKey(c)) continue;
			try {
				upstreams.put(c, new Upstream(c));
			} catch (Exception ex) {
				errors.append("Cannot connect to ").append(c.getHost()).append(':').append(c.getPort()).append(": ").append(ex.getMessage()).append('\n');
			}
		}
		return errors.toString();
	}

	/** This engine as a consumer of another engine's channels. */
	private class Upstream
	{
		final EngineManagement engine;
		final EventSupplier supplier;

		Upstream(EngineConnection c) throws Exception
		{
			engine = EngineManagementFactory.connectToEngineReceiveOnly(c.getHost(), c.getPort(), "EngineStandIn");
			try {
				supplier = engine.connectEventConsumer(events -> {
					for (com.raldemex.event.Event e : events) {
						numReceived.incrementAndGet();
						route(e.getText(), e.getChannel());
					}
				}, c.getChannels());
			} catch (Exception e) {
				engine.close();
				throw e;
			}
		}

		void close()
		{
			try {
				supplier.disconnect(true);
			} catch (Exception e) {
				// the other engine has gone
			}
			engine.close();
		}
	}

	/** Disconnects from the engines consumed and closes every binary connection. */
	public void shutdown()
	{
		synchronized (receiveConnections) {
			receiveConnections.clear();
			connectUpstreams();
		}
		for (RpcPeer p : peers) p.close();
	}
}
