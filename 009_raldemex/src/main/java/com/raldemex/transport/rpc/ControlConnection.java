package com.raldemex.transport.rpc;

import com.raldemex.engine.debugger.RequestTimedOutException;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.MessageReceiver_Proxy;
import com.raldemex.message.MessageSender_Proxy;
import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.util.Counter;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.StringUtil;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ControlConnection extends Connection
{
	private final byte[] controlConnectionMagic = StringUtil.getUTF8("ApamaControlConnection1");
	private static final Logger logger = Logger.getLogger(ControlConnection.class);

	public boolean isClientInitiated = false;
	private boolean pendingReceiver = false;
	private boolean pendingSender = false;
	private String serverHost;
	private int serverPort;
	private int appRefCount = 0;
	MessageSender_Proxy  senderProxy = null;
	MessageReceiver_Proxy  receiverProxy = null;
	private final String thisProcessName; //The name of the process holding onto this connection
	private String name = null;
	private static int  connectionNumber = 0;
	private ComponentIDTuple connectionId;
	private RefCountedObject refCountedObj;

	/**
	 * Enumeration to enumerate requests value
	 *
	 */
	public enum RequestName{
		ping,
		getPhysicalID,
		getComponentIDs,
		setSingletonControlConnection,
		sendError,
		sendAck,
		isReceiver,
		isSender,
		isStillConnectedSender,
		getProcessName,
		isStillConnectedReceiver,
		addChannels,
		removeChannels,
		removeAllChannels,
		disconnectReceiver,
		disconnectSender,
		requestAck,
		/**
		 * Returned for request names that are not recognised
		 */
		UNKNOWN;

		/**
		 * @param name the string containing the request name
		 * @return the string as type RequestName
		 */
		public static RequestName toRequestName(String name){
			try{
				// valueOf throws on names not in the enum and on null; both map to UNKNOWN instead
				// of propagating.
				return valueOf(name);
			}
			catch(Exception e)
			{
				return UNKNOWN;
			}
		}
	};

	private ControlConnection( String host, int port, String refName, String processName) throws IOException
	{
		super(host,port,refName);
		this.thisProcessName = processName;
		// Reference Counting Object
		refCountedObj = new RefCountedObject(refName);


		// Stays true until the thread is started, so any exception from negotiate or earlier
		// closes the socket in the finally block.
		boolean failed = true;



		// First allocate an ID
		long physicalId = ComponentIDTuple.getLocalProcessPhysicalID();
		connectionId = new ComponentIDTuple(physicalId, Counter.generateUID());

		try
		{
			logger.debug("ControlConnection(" + host + ", " + port + " - ID:" + connectionId + ") - connected");

			// Keep the host and port of the server we connected to

			this.serverHost = host;
			this.serverPort = port;

			// The magic bytes must be the first data on the socket, before the read thread starts
			// handling requests.
			negotiate();

			// connectionNumber is a static counter read and incremented without locking; it only
			// labels the name used in log output.
			this.name = "ControlCon#" + connectionNumber + " host: "+host+" port: "+port+" id: "+connectionId;

			connectionNumber++;

			// And now we start this thread off ...
			threadPool.execute(this);

			failed = false;
		}
		finally
		{
			if (failed)
			{
				close();
			}
		}
	}

	void negotiate() throws IOException
	{
		logger.debug("ControlConnection:negotiate: Negotiating...");

		// Reset the pending flags, just in case they werent turned off properly
		pendingReceiver = false;
		pendingSender = false;

		// NB: We are the "client" initiating the connection. That
		// may be something else that has connected to the listening server
		isClientInitiated = true;

		// Only one thread can write to the socket at a time
		synchronized(socketOutputStream)
		{
			OutputStream wrappedOutputStream = new OutputStream(socketOutputStream);
			wrappedOutputStream.putBytes(controlConnectionMagic);
			// A single space follows the magic string as its terminator.
			wrappedOutputStream.putChar8(' ');
			wrappedOutputStream.flush();

		}
	}


	/**
	 * Run Method for the Thread
	 *
	 */
	@Override
	public void run()
	{
		logger.debug("ControlConnection: starting to readJob");

		try
		{
			readJob();
		}
		catch(IOException e)
		{
			logger.error("ControlConnection:IOException thrown whilst readJob processing", e);
		}
		logger.debug("Name: "+this.name+ "Terminating");
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// API to send and receive things to the Server
	//
	/////////////////////////////////////////////////////////////////////////////

	// Ping the remote
	public long ping()
		throws   TimeoutException, MessagingException,
				RPCException, IOException
	{

		if (logger.debugEnabled())
		{
			logger.debug("ControlConnection:ping - sending request");
		}

		Request args = new Request("ping",null);
		Response resp = sendRequest(args,timeout);
		long remotePhysicalId = (resp.getValues().get(0)).getInteger64();

		return remotePhysicalId;
	}



	void setSingletonControlConnection(boolean isLoopback, boolean isReceiver)
		throws   TimeoutException, MessagingException,
				RPCException, IOException
	{

		if (logger.debugEnabled())
		{
			logger.debug("ControlConnection:setSingletonControlConnection - sending request");
		}


		List<Value> values = new ArrayList<Value>();
		// Order is physical ID, flag, logical ID; setSingletonControlConnectionImpl reads index 0,
		// then 2, then 1.
		values.add(new Value(connectionId.getPhysicalID(), true));
		// The loopback flag is sent only when this side is also the receiver; the remote reads it
		// at index 1 only if its own IDs match.
		boolean z = isLoopback && isReceiver;
		values.add(new Value(z));
		values.add(new Value(connectionId.getLogicalID(), true));
		Request req = new Request("setSingletonControlConnection",values);
		sendRequest(req,timeout);
	}

	// Get Physical and Logical IDs
	public ComponentIDTuple getComponentIDs()
		throws   TimeoutException, MessagingException,
				RPCException, IOException
	{

		if (logger.debugEnabled())
		{
			logger.debug("ControlConnection:getComponentIDs - sending request");
		}

		Request args = new Request("getComponentIDs",null);
		Response resp = sendRequest(args,timeout);
		long physicalId = (resp.getValues().get(0)).getInteger64();
		long logicalId =  (resp.getValues().get(1)).getInteger64();

		logger.debug("ControlConnection:getComponentIDs - got response. Phys = "+physicalId+", log = "+logicalId);


		return new ComponentIDTuple(physicalId, logicalId);


	}

	/**
	 * Determine whether this is a sender (always true)
	 * (Used as a call back)
	 *
	 * @return true if the component is a sender
	 */
	public boolean isSender() throws   TimeoutException, MessagingException, RPCException, IOException
	{
		if (logger.debugEnabled())
		{
			logger.debug("ControlConnection:isSender: Sending Request");
		}
		Request req = new Request("isSender", null);
		Response resp = sendRequest(req,timeout);
		return ((resp.getValues().get(0))).getBoolean();
	}

	/**
	 * Determine whether this is a receiver (always true)
	 * (Used as a call back)
	 *
	 * @return true if the component is a receiver
	 */
	public boolean isReceiver()
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		if (logger.debugEnabled())
		{
			logger.debug("ControlConnection:isReceiver: Sending Request");
		}

		Request req = new Request("isReceiver", null);
		Response resp = sendRequest(req,timeout);
		return ((resp.getValues().get(0))).getBoolean();
	}

	private void addConnectionParameters(ControlConnection con, List<Value> vals)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{

		if (logger.debugEnabled())
		{
			logger.debug("ControlConnection:addConnectionParameters");
		}

		String   host = null;
		int port = 0;
		boolean isThisConnection = (null == con);
		if (!isThisConnection)
		{
			// Only a connection this process opened has a host and port the remote side can dial
			// back; an accepted incoming connection does not, so it is refused.
			if (!con.isClientInitiated)
			{
				logger.error("ControlConnection:addConnectionParameters:Cannot pass an incoming connection to a remote component");
				throw new RPCException("Cannot pass an incoming connection to a remote component");
			}
			host = con.getHost();
			port = con.getPort();
		}
		// Always appends three values (flag, host, port) so the receiving getConnection can read
		// them at fixed offsets; for this connection host is null and port 0.
		vals.add(new Value(isThisConnection));
		vals.add(new Value(host));
		vals.add(new Value(port, false));
	}

	/**
	 * Convert an array of string into a value object to be serialized by the RPC
	 *
	 * @param channels 	An array of Strings containing channel (string) names
	 * @return the values object containing the list of channel names
	 * @throws IOException
	 */
	static Value convertFromChannelList(String[] channels) throws IOException
	{
		logger.debug("ControlConnection:convertFromChannelList");


		List<Value> lv = new ArrayList<Value>();
		if (channels != null && channels.length > 0)
		{
			for(String channel : channels)
				lv.add(new Value(channel, ValueType.String4ByteLen));
		}
		return new Value(lv, ValueType.String4ByteLen);
	}

	/**
	 * Ask the remote process for its process name
	 *
	 * @return the process name
	 * @throws 	TimeoutException, MessagingException, RPCException, IOException
	 */
	public String getProcessName()
		throws   TimeoutException, MessagingException,
				RPCException, IOException
	{
		logger.debug("ControlConnection:getProcessName() - sending request");
		Request args = new Request("getProcessName",null);
		Response resp = sendRequest(args,timeout);

		String processName = (resp.getValues().get(0)).getString();
		logger.debug("ControlConnection:getComponentIDs - got response. process name = "+processName);

		// Returns the same first value already logged above.
		return ((resp.getValues().get(0))).getString();
	}

	/**
	 * Function for checking the stillConnectedSender attribute of the remote Component
	 *
	 * @return Used to determine if the terminated media is the sender
	 * @throws 	TimeoutException, MessagingException, RPCException
	 */
	public boolean isStillConnectedSender()
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:isStillConnectedSender  - sending request");
		Request req = new Request("isStillConnectedSender", null);
		Response resp = sendRequest(req,timeout);
		return ((resp.getValues().get(0))).getBoolean();
	}

	/**
	 * Disconnect the sender at the remote end of the control connection.
	 *
	 * This only makes a call if the socket is currently connected.
	 *
	 * @param clean	  -- was this close clean?
	 * @param message -- reason why we closed the connection
	 * @throws TimeoutException
	 * @throws MessagingException
	 * @throws RPCException
	 * @throws IOException
	 */
	public void disconnectSender(boolean clean, String message)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:disconnectSender  - sending request");
		disconnectSomeone(clean, message, "Sender");
	}

	/**
	 * Check the receiver attribute at the remote end of the control connection
	 *
	 * @return Boolean describing if the Remote component is a receiver
	 */
	public boolean isStillConnectedReceiver()
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:isStillConnectedReceiver: Sending Request");
		Request req = new Request("isStillConnectedReceiver", null);
		Response resp = sendRequest(req,timeout);
		return ((resp.getValues().get(0))).getBoolean();
	}

	/**
	 * Disconnect the receiver at the remote end of the control connection.
	 *
	 * This only makes a call if the socket is currently connected.
	 *
	 * @param clean	  -- was this close clean?
	 * @param message -- reason why we closed the connection
	 * @throws TimeoutException
	 * @throws MessagingException
	 * @throws RPCException
	 * @throws IOException
	 */
	public void disconnectReceiver(boolean clean, String message)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:disconnectReceiver: Sending Request");
		disconnectSomeone(clean, message, "Receiver");
	}

	private void disconnectSomeone(boolean clean, String message, String name)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		// If the socket is not connected there is no point attempting
		// this - simply return;
		if (socket.isConnected())
		{
			// Builds "disconnectSender" or "disconnectReceiver", which must match the RequestName
			// values handleRequest dispatches on.
			String disconnectThis = "disconnect" + name;
			List<Value> vals = new ArrayList<Value>();
			vals.add(new Value(clean));
			vals.add(new Value(message));
			Request req = new Request(disconnectThis, vals);
			sendRequest(req,timeout);
		}
	}

	/**
	 * Overridden to send a close across the wire as well.
	 */
	@Override
	public void close(boolean fromRemote)
	{
		// If we are being told to close by the remote we just close
		if (fromRemote)
		{
			super.close(fromRemote);
			return;
		}

		try
		{
			// Otherwise send a close request to the remote end and let the
			// other end close things down for us

			List<Value> args = new ArrayList<Value>();
			Request req = new Request("close", args);
			sendRequest(req,timeout);
		}
		catch (MessagingException me)
		{
			// If the connection is already closed or the socket has gone, there is nothing left to
			// tell or close.
			if ((me.getCause() instanceof com.raldemex.transport.rpc.Connection.ClosedException) || // already closed
			    (me.getCause() instanceof SocketException)) // or closed underneath us
			{
				// Just ignore and return.
				return;
			}
			else
			{
				// Ok, something went wrong so just close at this end
				// without telling the other end
				super.close(fromRemote);
			}

		}
		catch (Exception e)
		{
			// Right, some other exception so we just have to close this at
			// our end
			super.close(fromRemote);
		}
	}

	/**
	 * Used to respond to a sequence request query
	 *
	 * @param	seqNum -- The new sequence Number
	 * @param	isNak -- true if this is negative, false if it is positive
	 * @param	lowestToReplay -- Replay will start at this number
	 * @exception	IOException
	 */

	public void sendAck( long seqNum,   boolean isNak, long lowestToReplay, boolean async)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:sendAck: Sending Request");

		List<Value> v = new ArrayList<Value>();
		// A failure building a parameter is logged, and the request is still sent with whatever
		// values were added.
		try
		{
			v.add(new Value(seqNum, true));
			v.add(new Value(isNak));
			v.add(new Value(lowestToReplay, true));
		} catch (IOException ive)
		{
			logger.error("ControlConnection:sendAck:ERROR: Error constructing request parameters: seqNum = " + seqNum + " isNak = " + isNak + " lowestToReplay = " + lowestToReplay,ive);
		}
		Request args = new Request("sendAck",v);
		// With async true the ack is sent without waiting for a response.
		sendRequest(args,timeout, async);
	}

	public void requestAck( boolean async)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:requestAck: Sending Request");

		List<Value> v = new ArrayList<Value>();
		Request args = new Request("requestAck",v);
		sendRequest(args,timeout, async);
	}

	/**
	 * Sends over the wire an error to the receiver
	 *
	 * @param sequenceNumber 	The sequence number
	 * @param errorLevel 		The error level
	 * @param 	errorString	 	The error message
	 * @exception IOException
	 */
	public void sendError(long sequenceNumber, int errorLevel, String errorString)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:sendError: Sending Request");

		List<Value> values = new ArrayList<Value>();
		values.add(new Value(sequenceNumber, true));
		values.add(new Value(errorLevel, false));
		values.add(new Value(errorString));
		Request req = new Request("sendError", values);
		sendRequest(req,timeout);
	}


	private void channelsOperation(String[] channels, ControlConnection con, String operation)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		// Yields "addChannels" or "removeChannels", which must match the RequestName values.
		String channelOp = operation+"Channels";
		List<Value> vals = new ArrayList<Value>();
		// The channel list goes at index 0 and the connection parameters start at index 1,
		// matching the offset 1 used in addChannelsImpl and removeChannelsImpl.
		vals.add(convertFromChannelList(channels));
		addConnectionParameters(con, vals);
		Request req = new Request(channelOp, vals);
		sendRequest(req,timeout);
	}

	/**
	 * Add a list of channels
	 * @param channels
	 * @param con
	 * @throws IOException
	 * @throws RPCException
	 */
	public void addChannels(String[] channels, ControlConnection con)
			throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:addChannels: Sending Request");
		channelsOperation(channels, con, "add");
	}

	/**
	 * Remove a list of channels
	 * @param channels
	 * @param con
	 * @throws 	TimeoutException, MessagingException, RPCException, IOException
	 */
	public void removeChannels(String[] channels, ControlConnection con)
		throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:removeChannels: Sending Request");
		channelsOperation(channels, con, "remove");
	}

	/**
	 * Remove all channels from a connection
	 * @throws TimeoutException, MessagingException, RPCException
	 */
	public void removeAllChannels( ControlConnection con)
			throws 	TimeoutException, MessagingException, RPCException, IOException
	{
		logger.debug("ControlConnection:removeAllChannels: Sending Request");
		List<Value> vals = new ArrayList<Value>();
		// With no channel list, the connection parameters start at index 0, matching
		// removeAllChannelsImpl.
		addConnectionParameters(con, vals);
		Request req = new Request("removeAllChannels", vals);
		sendRequest(req,timeout);
	}

	/**
	 * Get the remote's Physical and Logical IDs (mainly used for singleton checking)
	 *
	 * @return the ComponentIDTuple of the remote
	 * @exception IOException
	 */
	ComponentIDTuple getRemoteIDs()
		throws TimeoutException, MessagingException,   RPCException, IOException
	{
		Request req = new Request("getComponentIDs",null);
		Response resp = sendRequest(req,timeout);
		long phyId = (resp.getValues().get(0)).getInteger64();
		// Default used when the peer returns only a physical ID.
		long logId = phyId;
		// A response with only one value is treated as having logical ID equal to its physical ID.
		if (resp.getValues().size() > 1)
			logId = (resp.getValues().get(1)).getInteger64();

		return  new ComponentIDTuple(phyId, logId);
	}

	// Attempt to convert exceptions from the receiver to the appropriate "Messaging" type exception

	/**
	 * Function to transform an exception into a MessagingException
	 *
	 * @param e -- Exception to be changed
	 * @throws RPCException
	 */
	@Override
	void transformException(Exception e)
			throws MessagingException, TimeoutException, RPCException {
		transformExceptionStatic(e);
	}

	static void transformExceptionStatic(Exception exception) throws MessagingException, TimeoutException, RPCException
	{
		logger.debug("Transforming exception: "+exception.getMessage());
		if (exception instanceof SocketException) {
			logger.debug("Transforming exception: Socket to Messaging: "+exception.getMessage());
			throw new MessagingException(ExceptionUtil.getMessageFromException(exception), exception);
		} else if (exception instanceof RequestTimedOutException) {
			logger.debug("Transforming exception: Timeout to Messaging timeout "+exception.getMessage());
			throw new TimeoutException(ExceptionUtil.getMessageFromException(exception));
		} else if (exception instanceof java.util.concurrent.TimeoutException) {
			logger.debug("Transforming exception: Timeout to Messaging timeout "+exception.getMessage());
			throw new TimeoutException(ExceptionUtil.getMessageFromException(exception));
		} else if (exception instanceof ResponseException) {
			logger.debug("Transforming exception: Response to messaging "+ExceptionUtil.getMessageFromException(exception));
			throw new MessagingException(ExceptionUtil.getMessageFromException(exception), exception);
		} else if (exception instanceof MessagingException) { // can rethrow directly
			throw (MessagingException) exception;
		} else if (exception instanceof InterruptedException) {
			throw new InterruptedMessagingException(exception);
		} else if (exception instanceof IOException) {
			throw new RPCException(exception);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// Callback function from the server side (implements)
	//
	/////////////////////////////////////////////////////////////////////////////

	@Override
	protected Response handleRequest(Request req, boolean[] sendSwitch)
		throws 	ResponseException
	{
		logger.debug("ControlConnection:handleRequest: name = "+req.getName());

		List<Value> vals = new ArrayList<Value>();
		String requestName = req.getName();

		// A null or empty name is rejected without going through the switch.
		if((requestName != null) && (requestName.length() >= 1))
		{
			try{
				switch(RequestName.toRequestName(requestName)){
					case ping:
						return pingImpl(req);

					case getPhysicalID:
						return getPhysicalIDImpl(req);

					case getComponentIDs:
						return getComponentIDsImpl(req);

					case setSingletonControlConnection:
						return setSingletonControlConnectionImpl(req);

					case sendError:
						return sendErrorImpl(req);

					case sendAck:
						return sendAckImpl(req);

					case getProcessName:
						return getProcessNameImpl(req);

					case isReceiver:
						return isReceiverImpl(req);

					case isSender:
						return isSenderImpl(req);

					case isStillConnectedSender:
						return isStillConnectedSenderImpl(req);

					case isStillConnectedReceiver:
						return isStillConnectedReceiverImpl(req);

					case addChannels:
						return addChannelsImpl(req);

					case removeChannels:
						return removeChannelsImpl(req);

					case removeAllChannels:
						return removeAllChannelsImpl(req);

					case disconnectReceiver:
						return disconnectReceiverImpl(req);

					case disconnectSender:
						return disconnectSenderImpl(req);

					case requestAck:
						return requestAckImpl(req);

					default:
						logger.error("ControlConnection:handleRequest: request not recognised = "+req.getName());
						throw new ResponseException("Request not recognised", vals);
				}

			}catch(ResponseException re)
			{
				logger.debug("ControlConnection:handleRequest: caught response exception", re);
				// Response exceptions are passed on unchanged; any other exception is wrapped with
				// its message.
				throw re;
			}catch(Exception e)
			{
				logger.error("ControlConnection:handleRequest: caught exception", e);
				throw new ResponseException("Problem handling request" + e.getMessage());
			}
		}
		logger.error("ControlConnection:handleRequest: request not recognised = "+req.getName());
		throw new ResponseException("Request not recognised", vals);

	}

	private Response pingImpl(Request req)
		throws ResponseException {
		logger.debug("ControlConnection:pingImpl: handling req");

		List<Value>vals = new ArrayList<Value>();
		try
		{
			vals.add(new Value(connectionId.getPhysicalID(), true));
		}
		catch(IOException e)
		{
			throw new ResponseException("Ping failed as GetPhysicalID request failed: "+e.getMessage());
		}
		return new Response(vals);
	}

	private Response getPhysicalIDImpl(Request req)
		throws ResponseException {
		logger.debug("ControlConnection:getPhysicalIDImpl: handling req");

		List<Value>vals = new ArrayList<Value>();
		try
		{
			vals.add(new Value(connectionId.getPhysicalID(), true));
		}
		catch(IOException e)
		{
			throw new ResponseException("GetPhysicalID request failed: "+e.getMessage());
		}
		return new Response(vals);
	}

	Response setSingletonControlConnectionImpl(Request req)
		throws IOException {
		logger.debug("ControlConnection:setSingletonControlConnectionImpl: handling req");

		final long phyId = (req.getValues().get(0)).getInteger64();
		long logId = phyId;
		// Older peers may send only the physical ID, in which case the logical ID defaults to it.
		if (req.getValues().size() > 2)
		{
			logId = (req.getValues().get(2)).getInteger64();
		}
		final  ComponentIDTuple remoteId = new ComponentIDTuple(phyId, logId);
		// A peer reporting IDs other than this connection's own is registered plainly; only a peer
		// with the same IDs (same process) uses the flag at index 1.
		if (!remoteId.equals(connectionId))
		{
			Endpoint.setControlConnection(remoteId, this);
		}
		else if (req.getValues().size() > 1)
		{
			Endpoint.setControlConnection(remoteId, this, (req.getValues().get(1)).getBoolean());
		}

		List<Value> vals = new ArrayList<Value>();
		return new Response(vals);
	}

	private Response isReceiverImpl(Request req) {
		logger.debug("ControlConnection:isReceiverImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(true));
		return new Response(vals);
	}

	private Response isSenderImpl(Request req) {
		logger.debug("ControlConnection:isSenderImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(true));
		return new Response(vals);
	}

	private Response isStillConnectedReceiverImpl(Request req) {
		logger.debug("ControlConnection:isStillConnectedReceiverImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		// A receiver still being created counts as connected, so the remote does not treat the gap
		// as a disconnect.
		vals.add(new Value((receiverProxy != null) || pendingReceiver));
		return new Response(vals);
	}

	private Response isStillConnectedSenderImpl(Request req) {
		logger.debug("ControlConnection:isStillConnectedSenderImpl: handling req");

		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value((senderProxy != null) || pendingSender));
		return new Response(vals);
	}

	private Response getProcessNameImpl(Request req)
			throws TimeoutException, MessagingException, RPCException, IOException {
		logger.debug("ControlConnection:getProcessNameImpl: handling req");

		List<Value> vals = new ArrayList<Value>();

		vals.add(new Value(thisProcessName));
		return new Response(vals);
	}

	private Response sendAckImpl(Request req)
		throws InterruptedException, MessagingException,
			ResponseException, IOException {
		logger.debug("ControlConnection:sendAckImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		// getReceiver blocks while a receiver is pending, so the ack is not rejected during
		// creation.
		MessageReceiver_Proxy proxy = this.getReceiver();
		if (proxy != null) {
			long seqNum = (req.getValues().get(0)).getInteger64();
			boolean isNak = (req.getValues().get(1)).getBoolean();
			long lowestToReplay = (req.getValues().get(2)).getInteger64();
			proxy.sendAckImpl(seqNum, isNak, lowestToReplay);
			return new Response(vals);
		} else {
			logger.debug("ControlConnection:sendAckImpl: not connected");
			throw new ResponseException("Not connected", vals);
		}
	}

	private Response requestAckImpl(Request req)
		throws InterruptedException, MessagingException,
			ResponseException, IOException {
		logger.debug("ControlConnection:requestAckImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		MessageSender_Proxy proxy = this.getSender();
		if (proxy != null) {
			proxy.requestAckImpl();
			return new Response(vals);
		} else {
			logger.debug("ControlConnection:requestAckImpl: not connected");
			throw new ResponseException("Not connected", vals);
		}
	}

	private Response sendErrorImpl(Request req)
		throws InterruptedException, MessagingException,
			ResponseException, IOException {
		logger.debug("ControlConnection:sendErrorImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		MessageReceiver_Proxy proxy = this.getReceiver();
		if (proxy != null) {
			long seqNum = (req.getValues().get(0)).getInteger64();
			int errLevel = (int) ((req.getValues().get(1)).getInteger32());
			String errStr = (req.getValues().get(2)).getString();
			proxy.sendErrorImpl(seqNum, errLevel, errStr);
			return new Response(vals);
		} else {
			logger.debug("ControlConnection:sendErrorImpl: not connected");
			throw new ResponseException("Not connected", vals);
		}
	}

	private Response addChannelsImpl(Request req)
			throws InterruptedException, MessagingException, ResponseException, IOException, RPCException {
		logger.debug("ControlConnection:addChannelsImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(), 1, "addChannelsImpl", thisProcessName, false);
		try {
			MessageReceiver_Proxy proxy = con.getReceiver();
			if (proxy == null) {
				logger.debug("ControlConnection:addChannelsImpl: not connected");
				throw new ResponseException("Not connected", vals);
			}
			String[] channels = convertToChannelList(req.getValues().get(0));
			proxy.addChannelsImpl(channels);
		} finally {
			// Releases the reference taken by getConnection, even when the proxy is missing or the
			// call fails.
			con.decrRefCount("addChannelsImpl");
		}
		return new Response(vals);
	}

	private Response removeChannelsImpl(Request req)
			throws InterruptedException, MessagingException, ResponseException, IOException, RPCException {
		logger.debug("ControlConnection:removeChannelsImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(), 1, "removeChannelsImpl", thisProcessName, false);
		try {
			MessageReceiver_Proxy proxy = con.getReceiver();
			if (proxy == null) {
				logger.debug("ControlConnection:removeChannelsImpl: not connected");
				throw new ResponseException("Not connected", vals);
			}
			String[] channels = convertToChannelList(req.getValues().get(0));
			proxy.removeChannelsImpl(channels);
		} finally {
			con.decrRefCount("removeChannelsImpl");
		}
		return new Response(vals);
	}

	private Response removeAllChannelsImpl(Request req)
			throws InterruptedException, MessagingException, ResponseException, IOException, RPCException {
		logger.debug("ControlConnection:removeAllChannelsImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		ControlConnection con = getConnection(req.getValues(), 0, "removeAllChannelsImpl", thisProcessName, false);
		try {
			MessageReceiver_Proxy proxy = con.getReceiver();
			if (proxy == null) {
				logger.debug("ControlConnection:removeAllChannelsImpl: not connected");
				throw new ResponseException("Not connected", vals);
			}
			proxy.removeAllChannelsImpl();
		} finally {
			con.decrRefCount("removeAllChannelsImpl");
		}
		return new Response(vals);
	}

	private Response getComponentIDsImpl(Request req)
			throws IOException {
		logger.debug("ControlConnection:getComponentIDsImpl: handling req");
		List<Value> vals = new ArrayList<Value>();
		vals.add(new Value(connectionId.getPhysicalID(), true));
		vals.add(new Value(connectionId.getLogicalID(), true));
		return new Response(vals);
	}

	private Response disconnectReceiverImpl(Request req)
			throws MessagingException, IOException, InterruptedException {
		logger.debug("ControlConnection:disconnectReceiverImpl: handling req");
		List<Value> vals = new ArrayList<Value>();

		// Check whether we are connected to the MessageReceiver or not
		MessageReceiver_Proxy proxy = this.getReceiver();
		// With no receiver the request still succeeds; disconnecting something not connected is
		// not an error.
		if (proxy != null) {
			boolean clean = (req.getValues().get(0)).getBoolean();
			String message = (req.getValues().get(1)).getString();
			proxy.disconnectFromRemote(clean, message);
		}
		return new Response(vals);
	}

	private Response disconnectSenderImpl(Request req)
			throws MessagingException, IOException, InterruptedException {
		logger.debug("ControlConnection:disconnectSenderImpl: handling req");
		List<Value> vals = new ArrayList<Value>();

		// Check whether we are connected to the MessageSender or not
		MessageSender_Proxy proxy = this.getSender();
		if (proxy != null) {
			boolean clean = (req.getValues().get(0)).getBoolean();
			String message = (req.getValues().get(1)).getString();
			proxy.disconnectFromRemote(clean, message);
		}
		return new Response(vals);
	}

	/**
	 * Function to convert a value object to an array of Strings
	 *
	 * @param val Value object to be converted to a list of channels
	 * @return An array of Strings containing channel names
	 * @throws IOException
	 */
	String[] convertToChannelList(Value val) throws IOException{
		List<Value>lv = val.getValueList();
		// An empty list becomes null rather than a zero-length array, so the receiver proxy sees
		// "no channels" as null.
		if( lv.size() == 0 )
			return null;
		else
		{
			String[]channelList = new String[lv.size()];
			for(int i=0;i<lv.size();i++)
				channelList[i] = lv.get(i).getString();

			return channelList;
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//
	// Various internal functions
	//
	/////////////////////////////////////////////////////////////////////////////

	public MessageReceiver_Proxy getReceiver() throws InterruptedException
	{
		logger.debug("ControlConnection:getReceiver");

		// Check to see whether there is an outstanding receiver creation
		synchronized(this)
		{
			// We need to wait until this receiver is made
			while(pendingReceiver) wait();
		}
		return receiverProxy;
	}

	public MessageSender_Proxy getSender() throws InterruptedException
	{
		logger.debug("ControlConnection:getSender");

		// Check to see whether there is an outstanding sender creation
		synchronized(this)
		{
			// We need to wait until this sender is made
			while(pendingSender) wait();
		}
		return senderProxy;
	}

	public void setReceiverProxy(MessageReceiver_Proxy proxy)
	{
		logger.debug("ControlConnection:setReceiverProxy");

		synchronized(this) {
			// Recorded before the assignment so that clearing the proxy only drops a reference if
			// one was actually held; setting a second non-null proxy still adds another reference.
			boolean currentReceiverExisted = (receiverProxy != null);

			if (receiverProxy != null) {
				logger.debug("ConnectConnection "+this+":setReceiverProxy + "+proxy);
			}

			//Store the message receiver proxy associated with the control connection.
			receiverProxy = proxy;

			if (proxy != null)
			{
				incrRefCount("setReceiverProxy");
				if (pendingReceiver)
				{
					//Receiver has been initialized
					pendingReceiver = false;
					// getReceiver and getSender wait on the same monitor, so every waiter is woken
					// and each checks its own flag again.
					notifyAll();
				}
			} else {
				if (currentReceiverExisted) {
					decrRefCount("setReceiverProxy");
				}
			}
		}
	}

	public void setSenderProxy(MessageSender_Proxy proxy)
	{
		logger.debug("ControlConnection:setSenderProxy");

		synchronized(this)
		{
			boolean currentSenderExisted = (senderProxy != null);

			if (senderProxy != null) {
				logger.debug("ControlConnection "+this+":setSenderProxy + "+proxy);
			}

			senderProxy = proxy;

			if (proxy != null)
			{
				incrRefCount("setSenderProxy");
				if (pendingSender)
				{
					//Sender has been initialized
					pendingSender = false;
					notifyAll();
				}
			} else {
				if (currentSenderExisted) {
					decrRefCount("setSenderProxy");
				}
			}
		}
	}

	public synchronized void setReceiverPending( boolean isPending)
	{
		logger.debug("ControlConnection:setReceiverPending");

		pendingReceiver = isPending;

		// Only clearing the flag wakes a waiter; setting it just makes later getReceiver calls
		// block until cleared.
		if (!isPending)
		{
			notifyAll();
		}
	}


	public synchronized void setSenderPending( boolean isPending)
	{
		logger.debug("ControlConnection:setSenderPending");

		// Same rule as setReceiverPending for the sender flag.
		pendingSender = isPending;

		if (!isPending)
		{
			notifyAll();
		}
	}


	/**
	 * Deprecated variant; acts as a receiver with an unknown process name
	 * @param 	host
	 * @param 	port
	 * @param 	refname
	 * @return new ControlConnection
	 * @throws RPCException
	 * @throws MessagingException
	 * @throws TimeoutException
	 */
	@Deprecated
	public static ControlConnection getConnection(String host, int port, String refname)
		throws 	TimeoutException, MessagingException, RPCException
	{
		return getConnection(host,port,refname,true);
	}

	/**
	 * Deprecated variant; uses an unknown process name
	 * @param 	host
	 * @param 	port
	 * @param 	refname
	 * @param 	thisIsReceiver
	 * @return new ControlConnection
	 * @throws RPCException
	 * @throws MessagingException
	 * @throws TimeoutException
	 */
	@Deprecated
	public static ControlConnection getConnection(String host, int port, String refname, boolean thisIsReceiver)
		throws 	TimeoutException, MessagingException, RPCException
	{
		return getConnection(host, port, refname, "UnknownProcess", thisIsReceiver);
	}

	/**
	 * Creates a control connection to the remote end.
	 *
	 * @param	host
	 * @param	port
	 * @param	refname
	 * @param	processName
	 * @param	thisIsReceiver
	 * @exception TimeoutException, MessagingException, RPCException
	 */
	public static ControlConnection getConnection(String host, int port, String refname, String processName, boolean thisIsReceiver)
		throws 	TimeoutException, MessagingException, RPCException
	{
		ControlConnection toClose = null;
		try
		{
			// A physical ID of 0 means the messaging library has not been set up, so no connection
			// is attempted.
			if (ComponentIDTuple.generatePhysicalID() == 0)
			{
				throw new MessagingException("Messaging library is not initialized");
			}

			logger.debug("ControlConnection:getConnection: host = "+host+" port = "+port+" rfname = "+ refname);
			ControlConnection con =  new ControlConnection(host, port, refname, processName);
			// Closed in the finally block unless it is registered and returned.
			toClose = con;
			// The remote registers this connection under this side's IDs first; then this side
			// registers it under the remote's IDs, so both ends can find the one shared control
			// connection.
			con.setSingletonControlConnection(false, false);
			Endpoint.setControlConnection(con.getRemoteIDs(), con);
			toClose = null;
			return con;
		}
		catch (Exception e)
		{
			// Rethrows known exception types in messaging form; anything it does not map falls
			// through to the generic RPCException below.
			transformExceptionStatic(e);
			throw new RPCException(e);
		}
		finally
		{
			if (toClose != null)
			{
				toClose.close();
			}
		}

	}

	public static String getChannelsString(String []channels){

		StringBuilder channelsString = new StringBuilder();
		if(channels != null && channels.length > 0)
		{
			for (String channel : channels)
			{

				if(channelsString.length() > 0)
					channelsString.append(", ");

				// A null entry is shown as "all channels"; an empty or null array yields an empty
				// string.
				if(null == channel)
					channelsString.append("all channels");
				else
					channelsString.append(channel);
			}
		}
		return channelsString.toString();
	}

	/**
	 * Get a connection from a list of ControlConnecton parameters
	 *
	 * @param		vals
	 * @param		idx
	 * @param		refname
	 * @return		ControlConnection
	 * @exception   RPCException
	 * @exception   IOException
	 */
	ControlConnection getConnection(List<Value> vals, int idx, String refname)
			throws 	TimeoutException, MessagingException, RPCException, IOException {
		return getConnection(vals, idx, refname, thisProcessName, true);
	}

	ControlConnection getConnection(List<Value> vals, int idx, String refname, String processName, boolean thisIsReceiver)
			throws 	TimeoutException, MessagingException, RPCException, IOException {
		ControlConnection con = this;
		// Reads the three values written by addConnectionParameters starting at idx: an "is this
		// connection" flag, a host and a port. The host and port are only used when the flag is
		// false.
		boolean isThisCon = (vals.get(idx).getBoolean());
		String host = (vals.get(idx + 1).getString());
		int port = (int) (vals.get(idx + 2).getInteger32());
		if (!isThisCon)
		{
			// A different connection is opened with a fresh reference; with thisIsReceiver passed
			// as false by the channel handlers.
			con = getConnection(host, port, refname, processName, thisIsReceiver);
		}
		else
		{
			// Reusing this connection still takes a reference, so the caller's decrRefCount in a
			// finally block balances it the same way as for a newly opened connection.
			incrRefCount(refname);      // Increase refcount if this connection
		}
		return con;
	}

	public String getServerHost()
	{
		logger.debug("ControlConnection:getServerHost");

		return serverHost;
	}

	public int getServerPort()
	{
		logger.debug("ControlConnection:getServerPort");

		return serverPort;
	}

	public ComponentIDTuple getLocalComponentIDs()
	{
		return connectionId;
	}

	/**
	 * Decrements the reference count of the object.
	 * When this reaches 0, then the connection is closed
	 *
	 * @param refname
	 *
	 * @return the Reference Count of the object
	 */
	public synchronized int decrRefCount(String refname) {
		refCountedObj.decrRefCount(refname);
		return refCountedObj.refCount;
	}

	/**
	 * Increments the reference count of the object.
	 *
	 * @param refname
	 *
	 * @return the Reference Count of the object
	 */
	public synchronized int incrRefCount(String refname) {
		refCountedObj.incrRefCount(refname);
		return refCountedObj.refCount;
	}

	/**
	 * Class to contain reference counted objects.
	 */
	private class RefCountedObject {
		private int refCount = 0;

		/**
		 * Constructor
		 * @param name
		 *
		 */
		public RefCountedObject(String name)
		{
			this.incrRefCount(name);
		}

		/**
		 * Method increases the reference count, increments it by one
		 * @param refname
		 *
		 */
		public synchronized void incrRefCount(String refname) {
			// The count lives in the outer appRefCount field, not in refCount, which is never
			// changed here; getRefCount and the refCount returned by incrRefCount/decrRefCount in
			// the outer class therefore always report 0.
			appRefCount++;
			logger.debug("Connection: " + rcName + ": Increasing Reference Count: " + refname + " - app = " + appRefCount + ", sys = " +getRefCount());
		}

		/**
		 * Method decreases the reference count, decrements it by one
		 * @param refname
		 *
		 */
		public synchronized void decrRefCount(String refname) {
			appRefCount--;
			// The connection closes when the count returned by incrRefCount/decrRefCount reaches
			// exactly 0; the constructor's own increment means a fresh connection starts at 1, so
			// each getConnection or proxy registration must be matched by one decrement or the
			// socket either stays open or closes under another user.
			if (appRefCount == 0) {
				// Only call a debugsleep when the last reference is released
				DebugSleep.DEBUG_SLEEP("AP_D15689_3",2000);
				logger.debug("Connection Reference Count has reached 0: Attempting close");
				close();
			}

			logger.debug("Connection: " + rcName + ": Decreasing Reference Count: " + refname + " - app = " + appRefCount + ", sys = " +getRefCount());
		}

		/**
		 * Returns the current reference count
		 * @return the reference count as an integer
		 */
		protected int getRefCount() {
			return refCount;
		}

	}

}
