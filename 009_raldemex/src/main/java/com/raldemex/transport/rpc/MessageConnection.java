/*
 * Carries messages over a socket between two messaging endpoints, built on the RPC Connection
 * base. The constructor connects, writes a handshake, then submits the object to a thread pool,
 * whose run reads a job and loops in readMessages. That loop rebuilds length-prefixed frames into
 * a partial Message that flushMessage passes to the sender proxy. The same object answers peer RPC
 * requests through handleRequest, and sends connectSender or connectReceiver requests before
 * switchToMessaging puts it into message mode. Pending flags guarded by the object's monitor make
 * getRefCountedSender wait until setSenderProxy or setSenderPending(false) releases it.
 */
package com.raldemex.transport.rpc;

import com.raldemex.engine.debugger.RequestTimedOutException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiver_Proxy;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This is a representation of a connection between two messaging endpoints.
 *
 */
public class MessageConnection extends Connection {

	/**
	 * Maps incoming request names to handleRequest's switch cases. Any name valueOf rejects,
	 * including null, becomes UNKNOWN, so the switch reaches its default branch instead of
	 * throwing.
	 */
	public enum RequestName {
		getComponentIDs,
		setSingletonMessageConnection,
		UNKNOWN;
		public static RequestName toRequestName(String requestName) { 
			try { 
				return valueOf(requestName);
			} catch (Exception ex) { 
				return UNKNOWN;
			}
		}
	};
	
	private static final Logger logger = Logger.getLogger(MessageConnection.class);
	
	/**
	 * Written by negotiate at the start of every connection, encoded as UTF-8, so the peer can
	 * recognise a message connection.
	 */
	private final byte[]   messageConnectionMagic = StringUtil.getUTF8("ApamaMessageConnection1");
	/**
	 * Both pending flags are read and written under this object's monitor; while pendingSender is
	 * true, getRefCountedSender blocks.
	 */
	private boolean pendingReceiver = false; 
	private boolean pendingSender = false;
	/**
	 * Receives every message that flushMessage rebuilds; if it is null, flushMessage throws
	 * RPCException "Not connected".
	 */
	MessageSender_Proxy senderProxy = null;
	MessageReceiver_Proxy receiverProxy = null;
	
	// mandatory in order to cut transactions up at 2^27 
	Message partMsg; 
	boolean requestAck; // ORed together over the parts of a transaction
	
	// marginally wrong, but shouldn't widely affect connections
	private static int connectionNumber = 0; 
	/**
	 * Set only after negotiation succeeds, and used in run's termination log.
	 */
	private String name=null; 
	/**
	 * Reported to the peer by getComponentIDsImpl and sent by setSingletonMessageConnection.
	 */
	private ComponentIDTuple connectionIds;
	/**
	 * Set by switchToMessaging; close uses it to choose a message-style or request-style shutdown.
	 */
	private boolean sendingMessages = false;	 

	/**
	 * Uses the control connection's local component IDs and the fixed reference name
	 * "MessageConnection".
	 */
	private MessageConnection (String host, int port, ControlConnection control) throws IOException { 
		this(host, port, control.getLocalComponentIDs(), "MessageConnection"); 
	}
	
	/**
	 * If negotiate or thread submission throws, failed is still true and the finally block closes
	 * the socket. The connection number only advances after a successful handshake.
	 */
	private MessageConnection (String host, int port, ComponentIDTuple ids, String refName) throws IOException { 
		super(host, port, refName); 
		connectionIds = ids;
		boolean failed = true; 
		try { 
			logger.debug("MessageConnection(" + host + ", " + port+ ") - connected");
			negotiate ();
			name="MessageCon#"+(connectionNumber)+" host: "+host+" port: "+port;
			++connectionNumber;
			// Submitting last means run starts reading only after the handshake bytes are written.
			threadPool.execute(this);
			failed = false;
		} finally {
			if (failed) {
				close();
			}	
		}		
	}

	
	/**
	 * Writes the magic bytes and a single space, then flushes, all under the output-stream lock,
	 * so ping and sendMessage cannot interleave bytes with the handshake.
	 */
	void negotiate () throws IOException {
		logger.debug("MessageConnection: negotiate");
		pendingReceiver = false;        // message receive
		pendingSender = false;          // message send
		
		synchronized (socketOutputStream) {
			OutputStream wrappedOutputStream = new OutputStream(socketOutputStream); 
			wrappedOutputStream.putBytes(messageConnectionMagic);
			wrappedOutputStream.putChar8(' '); // symmetry with nulls
			wrappedOutputStream.flush();
		}
	}
	
	@Override
	public void run() {
		logger.debug("MessageConnection:Starting to do job");
		try
		{
			// readMessages runs only when the base class's readJob returns true; otherwise run
			// logs and ends.
			if (super.readJob())
			{
				readMessages();
			}	
		} catch (IOException e) {
			logger.error("MessageConnection:Error - occured reading messages or job", e);
		}
		logger.debug("Name: "+name + " Terminating");
		logger.debug("MessageConnection - should die now");
	}
	
	void readMessages() throws IOException {
		// Each frame is a 4-byte unsigned length, then a one-byte ack flag, then length-1 bytes of
		// message data. Zero-length frames, as written by ping, are read and skipped. The loop
		// ends only through an exception, whose handler delivers leftovers, fails waiting requests
		// and runs close callbacks.
		logger.debug("MessageConnection: readMessages");

		/**
		 * This thread blocks, so is free to allocate memory
		 * knowing exactly how much to allocate	 
		 */
		try 
		{
			for (;;) 
			{
				// Check if a the stream has at least 4 bytes available
				if (connectionInputStream.available() < 4) 
					flushMessage();
				
				long length = connectionInputStream.getUInt32(); 
				if (length > 0) {
					// Large messages don't happen so let's drop the connection rather than risking an OOM
					if (length > 134217728) {
						logger.fatal("Got unexpectedly large message size "+length+", will drop connection");
						throw new Exception ("Message size too large: "+length);
					}	
					// Check if the stream has the whole message available
					if (connectionInputStream.available() < length) 
						flushMessage();
					// The cast cannot overflow because length is at most 2^27.
					sendMessageImpl(connectionInputStream, (int)length); 
				}
			}
		} catch (Exception e){
			/**
			 * Don't return until all transactions are complete
			 * 
			 * This thread terminates when there is an exception (eg. 
			 * EOF, socket closed etc.)
			 */
			try {
				// Delivers any partly built message before teardown; a failure here is ignored so
				// cleanup continues.
				flushMessage();
			}
			catch (Exception innere){
				// can't do much - but
				// not getting this message would be bad
				// no point kicking off if they might be there
			}
			
			logger.debug("Caught an exception whilst attempting to read messages. Likely socket closed: ", e);
			
			// Notify other threads that the socket has died
			close(true);
			
			// Notify blocking calls that the socket has died
			synchronized(exchangeMap)
			{
				// Each pending exchange gets a ResponseException, so blocked request callers wake
				// instead of waiting for a reply that cannot arrive.
				for(long key: exchangeMap.keySet())
				{
					exchangeMap.get(key).postResponse(new ResponseException("Connection Closed"));
				}
			}		
			try {
				// The endpoint's close callback runs before the registered callbacks, and its
				// IOException is ignored.
				new EndpointConnectionCloseCallback().connectionClosed(this);
			} catch (IOException ee) {
			}

			hasClosed();

			// Callbacks are copied and cleared under the lock, then called outside it, so none
			// runs with this object's monitor held and a later pass finds the list empty.
			List<ConnectionCloseCallback> callbackLocalCopy;
			synchronized(this){
				// could have been non-null but we synchronise as paranoid user might
				// be updating it
				callbackLocalCopy = new ArrayList<ConnectionCloseCallback>(closeCallBacks);
				closeCallBacks.clear();
			}
			for(ConnectionCloseCallback cb: callbackLocalCopy){
				try {
					// An IOException from one callback does not stop the remaining callbacks.
					cb.connectionClosed(this);
				} catch (IOException ee){ }
			}
		} finally {
			hasClosed(); /* must be called */
		}
	}
	
	/**
	 * len counts the ack byte, so after reading it len-1 data bytes remain; a frame of length 101
	 * appends 100 bytes. When appendStream refuses the chunk, the current message is flushed and
	 * the chunk starts a fresh one.
	 */
	void sendMessageImpl(InputStream in, int len) throws InterruptedException, MessagingException, RPCException, IOException { 
		if (partMsg == null)
			partMsg = new Message(-1);
		
		// ORed, so if any frame in a transaction asks for an ack, the whole flushed message does.
		requestAck |= in.getBool(); 
		len--; 
		if (partMsg.appendStream(in, len))  {
			// data is good
		} else {
			// data is split
			flushMessage(); 
			// flushMessage sets partMsg to null after a normal return, so a new message must be
			// created before the retry append.
			if (partMsg==null)
				partMsg = new Message(-1);
			boolean canAppend = partMsg.appendStream(in, len);
			assert(canAppend);
		}
	}
	
	/**
	 * Blocks in getRefCountedSender while a sender is pending. On a normal return partMsg and
	 * requestAck are always reset, even when there was nothing to send. If the proxy call throws,
	 * both keep their values.
	 */
	void flushMessage() throws InterruptedException, MessagingException, RPCException {
		if (partMsg != null) {
			MessageSender_Proxy proxy = getRefCountedSender("sendMessageImpl");
			try {
				if (proxy == null) {
					logger.debug("MessageConnect(%p) has received sendMessage, but proxy is null");
					throw new RPCException("Not connected");
				}
					// could potentially take a long time 
				proxy.sendMessageImpl(partMsg, requestAck);
			} finally {
				// Optional pause, enabled by the com.raldemex.AP_DEFECT8763 system property
				if (Boolean.getBoolean("com.raldemex.AP_DEFECT8763") && partMsg.getFirstSequenceNumber() > 97) 
					Thread.sleep(1000);
			}
		}
		requestAck = false;
		partMsg=null;
	}
	
	public Response setSingletonMessageConnectionImpl(Request req) 
			throws IOException 
	{
		logger.debug("MessageConnection: setSingletonMessageConnectionImpl - processing");
		
		// Values arrive as the receive flag, physical ID and an optional logical ID that defaults
		// to the physical one. The flag is sent from the requesting side's view, so it is inverted
		// before registration: (true, 5) registers (false, (5,5), this). The response is empty.
		boolean isReceive = req.getValues().get(0).getBoolean();
		long physicalId = req.getValues().get(1).getInteger64();
		long logicalId = physicalId;
		if (req.getValues().size() > 2)
			logicalId = req.getValues().get(2).getInteger64();

		logger.debug("MessageConnection: "+this+" set singleton "+(!isReceive)+", "+physicalId+", "+logicalId);

		Endpoint.setMessageConnection(!isReceive, new ComponentIDTuple(physicalId, logicalId), this);

		List<Value> vals = new ArrayList<Value>();
		return new Response(vals);
	}

	/**
	 * Converts a caught exception by throwing a messaging API exception. SocketException is tested
	 * before IOException, because it is a subclass and would otherwise become RPCException.
	 * Exceptions matching no branch are only logged, and the method returns normally.
	 */
	@Override
	/**
	 * Transform IO exceptions to APIExceptions 
	 */
	void transformException(Exception exception) throws MessagingException, TimeoutException, RPCException {
		logger.debug("Transforming exception: "+exception.getMessage());
		if (exception instanceof SocketException) {
			logger.debug("Transforming exception:Socket to Messaging: "+exception.getMessage());
			throw new MessagingException(exception.getMessage(), exception);
		} else if (exception instanceof RequestTimedOutException) {
			logger.debug("Transforming exception: RequestTimedOutException to Messaging timeout "+exception.getMessage());
			throw new TimeoutException(exception.getMessage());
		} else if (exception instanceof java.util.concurrent.TimeoutException) {
			logger.debug("Transforming exception: Timeout to Messaging timeout "+exception.getMessage());
			throw new TimeoutException(exception.getMessage());
		} else if (exception instanceof ResponseException) {
			throw new MessagingException(exception.getMessage(), exception);
		} else if (exception instanceof InterruptedException) {
			throw new InterruptedMessagingException(exception);
		} else if (exception instanceof IOException) {
			throw new RPCException(exception);
		} else {
			// TO DO: 
			// this needs to be audited, one exception per method, etc.
			logger.debug("Transforming exception: No translation for "+exception.getMessage());
		}
	}
	
	/**
	 * Four zero bytes form a frame of length 0, which the peer's readMessages reads and skips.
	 */
	public void ping() throws IOException {
		synchronized (socketOutputStream) {
			// empty message
			byte[] zerolength = new byte[4];
			socketOutputStream.write(zerolength);
			socketOutputStream.flush();
		}
	}
	
	/**
	 * Writes the message to the connection's socket
	 * @param msg
	 * @param requestAck
	 * @throws IOException
	 */
	public void sendMessage(Message msg, boolean requestAck)
	throws IOException 
	{
		logger.debug("MessageConnection: sendMessage - processing");

		synchronized (socketOutputStream)
		{
			// Holding the socket stream lock keeps the whole message contiguous against ping,
			// negotiate and other sends.
			msg.writeToOutputStream(new OutputStream(socketOutputStream), requestAck); 
			socketOutputStream.flush();
		}
	}

	public ComponentIDTuple getComponentIDs ()
	throws TimeoutException, MessagingException, RPCException, IOException
	{
		// The peer's getComponentIDsImpl replies with the physical ID at index 0 and the logical
		// ID at index 1.
		logger.debug("MessageConnection: getComponentIDs - sending req");
		Request req = new Request("getComponentIDs", (List<Value>)null);
		Response resp = sendRequest(req, timeout);
		
		long physicalId = resp.getValues().get(0).getInteger64();
		long logicalId = resp.getValues().get(1).getInteger64();
		return new ComponentIDTuple(physicalId, logicalId);
	}
	
	Response getComponentIDsImpl(Request req) throws IOException {
		// Answers with connectionIds, physical then logical, matching the order getComponentIDs
		// reads.
		logger.debug("MessageConnection: getComponentIDsImpl - handling req");
		List<Value> vals = new ArrayList<Value>();
		ComponentIDTuple ids = connectionIds;		
			vals.add(new Value(ids.getPhysicalID(), true));
			vals.add(new Value(ids.getLogicalID(), true));
		return new Response(vals);
	}

	public ComponentIDTuple connectSender (ComponentIDTuple senderId, ControlConnection receiverCon, String[] channels, boolean[] disconnectSlowReceiver, boolean[] faultTolerantReceiver, boolean faultTolerantSender, boolean needsReplay[], long[] newerThan)
	throws IOException, RPCException, MessagingException, TimeoutException
	{
		// Sends sender IDs, three connection parameters, the channel list and faultTolerantSender.
		// The reply fills element 0 of each out array from response indices 2 to 5, so every array
		// needs at least one element. It then switches to messaging.
		logger.debug("MessageConnection: connectSender - sending req");
		List<Value> vals = new ArrayList<Value>();
			vals.add(new Value(senderId.getPhysicalID(), true));
			vals.add(new Value(senderId.getLogicalID(), true));
			addConnectionParameters(receiverCon, vals);
			vals.add(ControlConnection.convertFromChannelList(channels));
			vals.add(new Value(faultTolerantSender));
		Request req = new Request("connectSender", vals);

		Response resp = sendRequest(req, timeout);

		List<Value> respValues = resp.getValues();
		ComponentIDTuple retTuple = new ComponentIDTuple(respValues.get(0).getInteger64(), respValues.get(1).getInteger64());
		disconnectSlowReceiver[0] = respValues.get(2).getBoolean();
		faultTolerantReceiver[0] = respValues.get(3).getBoolean();
		needsReplay[0] = respValues.get(4).getBoolean();
		newerThan[0] = respValues.get(5).getInteger64();
		
		switchToMessaging();
		return retTuple;
	}
	
	public ComponentIDTuple connectReceiver(ComponentIDTuple receiverId, ControlConnection senderCon, String[] channels, boolean disconnectSlowReceiver, 
											boolean faultTolerantReceiver, boolean[] faultTolerantSender, boolean needsReplay, long newerThan)
	throws IOException, RPCException, MessagingException, TimeoutException
	{
		logger.debug("MessageConnection: connectReceiver - sending req");
		// Marks the sender pending before the request, so flushMessage blocks in
		// getRefCountedSender until setSenderProxy supplies a proxy or the flag is cleared.
		setSenderPending(true);
		List<Value> vals = new ArrayList<Value>();
			vals.add(new Value(receiverId.getPhysicalID(), true));
			vals.add(new Value(receiverId.getLogicalID(), true));
			addConnectionParameters(senderCon, vals);
			vals.add(ControlConnection.convertFromChannelList(channels));
			vals.add(new Value(disconnectSlowReceiver));
			vals.add(new Value(faultTolerantReceiver));
			vals.add(new Value(needsReplay));
			vals.add(new Value(newerThan, true));
		Request req = new Request("connectReceiver", vals);

		Response resp = sendRequest(req, timeout);

		List<Value> responseValues = resp.getValues();
		ComponentIDTuple retTuple = new ComponentIDTuple(responseValues.get(0).getInteger64(), responseValues.get(1).getInteger64());
		faultTolerantSender[0] = responseValues.get(2).getBoolean();
		
		switchToMessaging();
		return retTuple;
	}
	
	@Override
	public Response handleRequest(Request req, boolean[] sendSwitch) throws ResponseException {
		// Empty names are rejected at once, and unknown names reach the default branch through
		// UNKNOWN. An IOException from a handler becomes a generic ResponseException.
		logger.debug("MessageConnection: handleRequest : name = "+req.getName());
		try {
			List<Value> vals = new ArrayList<Value>();
			String name = req.getName();
	
			if (name.length() < 1) {
				logger.debug("MessageConnection: handleRequest : Request not recognised");
				throw new ResponseException("Request not recognised", vals);
			}
	
			switch (MessageConnection.RequestName.toRequestName(name)) { 
				case getComponentIDs:
					return getComponentIDsImpl(req);
				case setSingletonMessageConnection:
					return setSingletonMessageConnectionImpl(req);
			default:
				throw new ResponseException("Request not recognised", vals);
			}
		} catch (ResponseException re) {
			logger.debug("MessageConnection: handleRequest : Caught response exception", re);
			throw re;
		} catch (IOException e) {
			logger.debug("MessageConnection: handleRequest : Caught IO exception",e);
			throw new ResponseException("Something Bad happened");
		}
	}
	
	MessageSender_Proxy getRefCountedSender(String name) throws InterruptedException {
		// Waits on this monitor while pendingSender is set, and is woken by notify in
		// setSenderProxy or setSenderPending. It returns the current senderProxy, which may be
		// null. An interrupt propagates as InterruptedException.
		logger.debug("MessageConnection:getRefCountedSender :  name = "+name);
		synchronized (this) {
			while (pendingSender) {
				wait();
			}
		}
		return senderProxy;
	}
		
	public void setReceiverProxy(MessageReceiver_Proxy proxy) {
		logger.debug("MessageConnection:setReceiverProxy");
		synchronized (this) {
			receiverProxy = proxy;
			// Only a non-null proxy clears pendingReceiver; notify wakes a single waiter.
			if (proxy != null && pendingReceiver) {
				pendingReceiver = false;
				notify();
			}
		}
	}

	public void setSenderProxy(MessageSender_Proxy proxy) {
		logger.debug("MessageConnection:setSenderProxy");
		synchronized (this) {
			if (senderProxy != null) 
				logger.debug("MessageConnect "+this+":setSenderProxy + "+proxy);
			senderProxy = proxy;
			// Only a non-null proxy releases threads waiting in getRefCountedSender.
			if (proxy != null && pendingSender) {
				pendingSender = false;
				notify();
			}
		}
	}
	
	public synchronized void setReceiverPending(boolean isPending) {
		logger.debug("MessageConnection:setReceiverPending");
		// Clearing the flag wakes one waiter; setting it wakes none.
		pendingReceiver = isPending;
		if (!isPending)
			notify();
	}
	
	public synchronized void setSenderPending(boolean isPending) {
		logger.debug("MessageConnection:setSenderPending");
		pendingSender = isPending;
		if (!isPending)
			notify();
	}

	public static MessageConnection getMessageConnection(String host, int port, ComponentIDTuple ids, String refName) throws IOException {
		// Uses explicit IDs and skips singleton registration.
		MessageConnection msg_con = new MessageConnection(host, port, ids, refName);
		return msg_con;
	}
	
	public static MessageConnection getConnection(boolean isReceive, String host, int port, String refname, ControlConnection control) throws TimeoutException, MessagingException, RPCException, IOException  {
		// A new connection is always opened first. Endpoint either registers it or returns an
		// existing one, and only a newly chosen connection tells the peer through
		// setSingletonMessageConnection.
		MessageConnection con = new MessageConnection(host, port, control);
		ComponentIDTuple componentId = control.getLocalComponentIDs();

		// Either returns con, or an existing instance
		MessageConnection existing = Endpoint.getSingletonMessageConnection(isReceive, componentId, con, refname);
		
		logger.debug("MessageConnection::getConnection: ("+isReceive+", "+host+", "+port+", "+refname+"["+componentId+" - created "+con+", returning "+existing);
		if (existing == con) 
			con.setSingletonMessageConnection(isReceive);
		if (existing == null) 
			logger.error("THERE'S NOTHING TO RETURN REALLY");
		
		return existing;
	}

	void setSingletonMessageConnection(boolean isReceive) 
		throws TimeoutException, MessagingException, RPCException, IOException {
		logger.debug("MessageConnection:setSingletonMessageConnection");
		// Sends the receive flag, physical ID and logical ID, the order
		// setSingletonMessageConnectionImpl reads on the peer; the response is not used.
		List<Value> values = new ArrayList<Value>();
		values.add(new Value(isReceive));
		values.add(new Value(connectionIds.getPhysicalID(), true));
		values.add(new Value(connectionIds.getLogicalID(), true));
		Request req = new Request("setSingletonMessageConnection", values);
		sendRequest(req, (int)timeout);
	}

	/**
	 * Considers the "this" side as an alternative to the given con to make
	 * it possible to compare connections and test if it's a loopback or not.
	 * 
	 * Not actually an RPC but created & used exclusively for use within
	 * the RPC endpoint 
	 */
	void addConnectionParameters(ControlConnection con, List<Value> values) throws TimeoutException, MessagingException, RPCException, IOException 
	{
		// Appends three values: the flag, host and port. A null con counts as this connection and
		// sends a null host and port 0. Otherwise the physical IDs are compared, which costs a
		// getComponentIDs round trip on each connection. A remote connection must be
		// client-initiated, or MessagingException is thrown.
		logger.debug("MessageConnection:addConnectionParameters");
		String host = null;
		int port = 0;
		boolean isThisConnection = false;
		if (con != null) {
			// should compare the full component ID --> same process
			long controlId = con.getComponentIDs().getPhysicalID();
			long msgId = getComponentIDs().getPhysicalID(); 
			isThisConnection = controlId == msgId;
			logger.debug("isThisCon= "+isThisConnection+" , "+controlId+", "+msgId);
		} else { 
			isThisConnection = true; 
		}

		if (!isThisConnection) {
			if (!con.isClientInitiated) {
				throw new MessagingException("Cannot pass an incoming connection to a remote component");
			}	
			host = con.getHost();
			port = con.getPort();
		}
		
		values.add(new Value(isThisConnection));
		values.add(new Value(host));
		values.add(new Value(port, false));
	}
	
	void switchToMessaging() throws IOException { 
		logger.debug("MessageConnection:switchToMessaging");
		// The flag is set before sendSwitch, so any later close uses the message-style shutdown.
		sendingMessages = true;
		sendSwitch();
	}

	@Override
	public void close (boolean fromRemote) { 
		// A remote close goes straight to the base class. A local close in message mode sends a
		// Message built with 7 and waits; otherwise it sends a "close" request. A
		// MessagingException caused by ClosedException or SocketException, or any IOException,
		// counts as already closed; other failures fall back to the base close.
		if (fromRemote) { 
			super.close(fromRemote);
			return;
		}
		try { 
			if (sendingMessages) {
				Message msg = new Message(7);
				sendMessage(msg, false);
				waitForClose();
			} else { 
				// falls back to the control connection close. 
				// this is needed in the event that the messageconenction 
				// has been converted into a control connection 
			    sendRequest(new Request("close", new ArrayList<Value>()), timeout);
			}
		} catch (MessagingException me) {
			if (me.getCause() instanceof Connection.ClosedException || me.getCause() instanceof SocketException) { 
				return;
			}
			super.close(fromRemote);
		} catch (IOException ioe) {
			// connection is gone ! 
			return;
		} catch (Exception e) { 
			super.close(fromRemote);
		}
	}
	
}
