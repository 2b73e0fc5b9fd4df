package com.raldemex.transport.rpc;

import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** 
 * Encapsulates a communication connection between two applications on the network.
 */
public abstract class Connection implements Runnable 
{

	public static final int MaximumMessageSizeInBytes = (128 * 1024 * 1024); //128MB. 
	public static final ThreadFactory defaultThreadFactory = Executors.defaultThreadFactory();
    // this pool means that all additional new threads will have a better name for purposes of debugging:
    
    public static final Executor threadPool = Executors.newCachedThreadPool(new ThreadFactory()
            {
                public Thread newThread(Runnable r) 
                {
                    Thread t = defaultThreadFactory.newThread(r);
                    // Daemon threads let the JVM exit with connections still open.
                    t.setDaemon(true); // allows JVM to exit without having to close all sockets/connections
                    t.setName("Raldemex messaging connection "+t.getName());
                    return t;
                }
            });
    
	
	private static final Logger logger = Logger.getLogger(Connection.class);
	protected Socket socket = null;
	protected java.util.HashMap<Long, Exchange<Response, ResponseException>>exchangeMap;
	private long nextRequest;
	protected java.io.InputStream socketInputStream;
	protected java.io.OutputStream socketOutputStream;
	protected InputStream connectionInputStream;
	protected String rcName;
	private Endpoint endpoint;
	protected final java.util.List<ConnectionCloseCallback> closeCallBacks;
	/**
	 * Read from the com.raldemex.net.TIMEOUT_DEFAULT system property, falling back to
	 * HTTPClientConnector.TIMEOUT_DEFAULT when it is unset or not a number.
	 */
	protected long timeout = Long.getLong("com.raldemex.net.TIMEOUT_DEFAULT", HTTPClientConnector.TIMEOUT_DEFAULT);
	
	protected boolean closed = false;

	public static class ClosedException extends ResponseException 
	{
		public ClosedException()
		{
			super("Connection Closed");
		}
		
	}
		
	public Connection(String host, int port, String rcname)throws IOException
	{
		Socket tmpsocket= null;
		
		try
		{
			tmpsocket = new Socket(host, port);
			if (rcname == null) {rcName = "Connection"; }else {rcName = rcname; }			
			logger.debug("Connection<init>: rcname = " + rcname);
			
			socket = tmpsocket;
			// Nagle is turned off so small request and response frames are sent at once instead of
			// being held back.
			socket.setTcpNoDelay(true /*noDelay*/);
			socketInputStream = new BufferedInputStream(socket.getInputStream());
			socketOutputStream = new BufferedOutputStream(socket.getOutputStream());
			connectionInputStream = new InputStream(socketInputStream);
			closeCallBacks= new java.util.ArrayList<ConnectionCloseCallback>();
			// Clearing tmpsocket stops the finally block closing the socket; any failure before
			// this line leaves it non-null, so the socket is closed before the exception leaves
			// the constructor.
			tmpsocket = null; // setup succeeded, so the socket must stay open
			exchangeMap  = new java.util.HashMap<Long, Exchange<Response, ResponseException>>(); //TODO: surely we dont get called from remote until constructor has finished?
			nextRequest = 0;
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
		finally
		{
			if (tmpsocket != null)	
			{
				tmpsocket.close();
			}
		}		
	}
	
	public synchronized void addCallback(ConnectionCloseCallback callback)
	{
		this.closeCallBacks.add(callback);
	}

	public synchronized void removeCallback(ConnectionCloseCallback callback)
	{
		DebugSleep.DEBUG_SLEEP("AP_PSC96288", 1200);
		closeCallBacks.remove(callback);
		DebugSleep.DEBUG_SLEEP("AP_PSC96288", 201);
	}

	public void close()
	{
		close(false);
	}
	
	/**
	 * This closes only the streams and socket; pending exchanges are failed and callbacks run by
	 * readJob once the blocked read fails. Each close step catches its own IOException so a
	 * failure in one does not skip the next.
	 */
	public void close(boolean fromRemote)
	{		
		if(logger.debugEnabled()){
			logger.debug("Connection:Close: Attempting to close connection..." + this + "; caller: " + Thread.currentThread().getStackTrace()[0].toString());
		}
		try {
			socketInputStream.close();
		} catch (IOException e) 
		{
			logger.debug("Connection.close error: ", e);
		}
		try {
			socketOutputStream.close();
		} catch (IOException e) 
		{
			logger.debug("Connection.close error: ", e);
		}
		try {
			socket.close();
		} catch (IOException e) 
		{
			logger.debug("Connection.close error: ", e);
		}
		logger.debug("Connection:Close: Connection Closed " + this);
	}

	public abstract void run();
	
	volatile Thread readThread;
	
	public boolean readJob() throws IOException
	{
		boolean shouldFinish = false;
		readThread = Thread.currentThread();
		try
		{    			
			boolean complete = false;
			logger.debug("Connection:readjob");
			
			// TODO: consider multithreaded dispatch if it would help - measure against 1 read if possible. would be nice to do buffered async socket io, look at using nio bytebuffers.
			while(!complete)
			{
				// Each message starts with a 32-bit length; anything over
				// MaximumMessageSizeInBytes (128 * 1024 * 1024 = 134217728 bytes) fails the read,
				// which closes the connection in the catch below.
				long length = connectionInputStream.getUInt32();
				if (length > MaximumMessageSizeInBytes) {
				    logger.error("Connection:readJob: Message too big size = " + length);
					throw new java.io.IOException("Message size too large (CR)");
				}
				complete = handleInput(connectionInputStream, length);
				if(complete) { shouldFinish = true; } 
				
			}
			logger.debug("Connection:readJob: Job handled");
			return shouldFinish;
		}
		catch(Exception e)
		{
			// Any failure while reading, including a too-large length, an unknown type or an
			// unmatched reply id, tears the whole connection down rather than skipping the
			// message.
			close(true);			
			// Every request still waiting on a reply gets a ClosedException, so callers blocked in
			// waitForReply return instead of waiting out their timeout.
			synchronized(exchangeMap)
			{				
				for(long l : exchangeMap.keySet())  
				{
					exchangeMap.get(l).postResponse(new ClosedException());		  	
				}
				exchangeMap.clear();
			}
			
			try
			{
				(new EndpointConnectionCloseCallback()).connectionClosed(this);
			}
			catch(java.io.IOException ioe) {}
			
			hasClosed();
			
			// The callbacks are copied and the list cleared under the lock, so each runs once, and
			// runs outside the lock, where it may call addCallback or removeCallback without
			// blocking on this thread.
			java.util.List<ConnectionCloseCallback> callbackLocalCopy = new java.util.ArrayList<ConnectionCloseCallback>();
			synchronized(this) {
				callbackLocalCopy.addAll(closeCallBacks);
				// An EndpointConnectionCloseCallback always runs last in the list, after the
				// registered callbacks.
				callbackLocalCopy.add(new EndpointConnectionCloseCallback()); 
				closeCallBacks.clear();
			}

			for(int i = 0; i < callbackLocalCopy.size(); i++)
				try
				{
					if(callbackLocalCopy.size()-1 == i) DebugSleep.DEBUG_SLEEP("AP_PSC96288", 710+closeCallBacks.size());
					callbackLocalCopy.get(i).connectionClosed(this);
				}
				catch(java.io.IOException ioe) {} // TODO: report these somewhere? 
		}
		finally{
			// A switch message ends reading without calling hasClosed here, so waitForClose keeps
			// blocking after a switch; every other exit marks the connection closed.
			if (!shouldFinish) {
				hasClosed();
			}
		}
		// Reached only after an exception, so a failed read returns false; true comes only from a
		// switch message.
		return false;
	}
	
	
    /**
     * Reads the header of one message and dispatches it by its type.
     *
     * @param in the stream to read the message from
     * @param messageLength the length of the message in bytes
     * @returns true if a switch message was received and reading should stop.
     */
    boolean handleInput(InputStream in, long messageLength)throws IOException
    {
    	// TODO: handle messageLength
		if(messageLength < 6) throw new IOException("Message is too short");
		
		int msgType = in.getUInt16();
		long reqId = in.getUInt64();		
		
		logger.debug("Connection:HandleInput: Message Type = " + msgType + ", reqid: " + reqId);
				
		switch(msgType)
		{
			case 0:
				handleRequestInput(reqId, in);
				break;
			case 1:				
				handleResponseInput(reqId, in);
				break;
			case 2:
				handleExceptionInput(reqId, in);
				break;
			case 3: // switch message
				// Type 3 carries no body, so nothing more is read from the stream.
				return true; // ends the read loop
			default:
				throw new IOException("Unknown message type");
		}	
		return false;
    }
    
    protected abstract Response handleRequest (Request request, boolean[] shouldSwitch) throws ResponseException;
    
    
    /** 
	 * @param e The throwable caught at the point where response can be set as exception. 
	 */
	void transformException(Exception e) throws MessagingException, TimeoutException, RPCException
	{

	}
   
    private void handleRequestInput(long reqId, InputStream in) throws IOException
    {
    	// the request is handled on a pool thread, so as not to choke the socket.
    	logger.debug("Connection:handleRequestInput: ID = " + reqId);
		// The request is fully read on the reading thread, before handing off, so the stream is
		// positioned at the next message when this method returns.
		final Request req = Request.ReadRequest(in);
		
		// Captured as final for the pool task; name is used there too, so it must stay effectively
		// final.
		final long reqIdCopy=reqId;
		String name = "HandleRequest: id="+reqId+", name= "+req.getName();
    	threadPool.execute(new Runnable()
    			{
            		public void run()
            		{
        				String oldName = Thread.currentThread().getName();
    					Thread.currentThread().setName(oldName+" - "+name);
                		try
                		{
                			boolean[] shouldSwitch = new boolean[] {false};
                			Response resp = handleRequest(req, shouldSwitch);		
                			// The response goes out before the switch message, so the peer gets
                			// the reply first.
                			sendResponse(reqIdCopy, resp);
                			if(shouldSwitch[0])
                			{
                				sendSwitch();
                			}
                		}
                		catch(ResponseException e)
                		{
                			try
                			{
                				sendResponse(reqIdCopy, e);
                			}
                			catch(java.io.IOException ioe)
                			{
                				logger.debug("Connection:HandleRequestInput: CRITICAL ERROR IN SENDING RESPONSE", ioe);
                			}
                		} 
                		catch(java.io.IOException ioe)
                		{
                			logger.debug("Connection:HandleRequestInput: CRITICAL ERROR IN SENDING RESPONSE", ioe);
                		}
                		finally {
                			// Pool threads are reused, so the name given for this request is put
                			// back afterwards.
                			Thread.currentThread().setName(oldName);
                		}
            		}
    			});   			
    	
    }
    
    private void handleResponseInput(long reqId, InputStream in) throws IOException
    {
		logger.debug("Connection:handleResponseInput: ID = " + reqId);
		
		Response resp = Response.ReadResponse(in);
    																						 		
		Exchange<Response, ResponseException> ex = null;
		synchronized (exchangeMap)
		{
			// Get and remove happen under one lock, so a reply is posted to its exchange at most
			// once, and the close path cannot post to it as well.
			ex = exchangeMap.get(reqId);
			exchangeMap.remove(reqId);
		}
																				
		if (ex != null)
		{
			ex.postResponse(resp);
		}
		else
		{
			logger.error("Connection:handleResponseInput: Unknown ReponseID = " + reqId);
			// A reply with no waiting exchange, for example a duplicate or late id, is a protocol
			// error and ends the connection.
			throw new IOException("Unknown response ID");
		}		    	
    }
    
    void handleExceptionInput(long reqId, InputStream in) throws IOException
    {
		logger.debug("Connection:handleExceptionInput: ID = " + reqId);
		ResponseException resp = ResponseException.ReadResponseException(in);
		Exchange<Response, ResponseException> ex = null;
		synchronized(exchangeMap)
		{
			ex = exchangeMap.get(reqId);
			exchangeMap.remove(reqId);								
		}
																				
		if (ex != null)
		{
			ex.postResponse(resp);
		}
		else
		{
			logger.error("Connection:handleExceptionInput: Unknown ReponseID = " + reqId);
			throw new IOException("Unknown response ID");
		}
    }
    
    public Response sendRequest (Request request, long timeout) throws com.raldemex.message.TimeoutException, com.raldemex.message.MessagingException, RPCException 
    {
   		 return sendRequest(request,timeout, false);
    }
    
    /**
	 * Method to send a request containing the parameters and the name of the corresponding endpoint
	 * function, to the remote endpoint, with an expectation of a result. The method throws a 
	 * timeout exception, if the request is not completed in the timeout specified.
	 *
	 * @param request The request object including the name of the remote endpoint function, and the
	 * parameters to be passed. All the parameters are wrapped in value objects.
	 * @param timeout If there is no response within this time period, a timeout exception is thrown.
	 * @param async If true, returns null without waiting for the reply.
	 * @returns The response object, which contains the response parameters, returned by the endpoint 
	 * operation. All the parameters have been wrapped in object classes.
	 */ 
    protected Response sendRequest(Request request, long timeout, boolean async) throws TimeoutException, MessagingException, RPCException 
    {
    	try
    	{
    		logger.debug("Connection:sendRequest: " + request.getName());    		
	    	//TODO: serialization of the writelock needs to be done on the byte array basis.
    		
    		Exchange<Response, ResponseException> exchange = new Exchange<Response, ResponseException>(request.getName());
	    	long id;
	    	synchronized(exchangeMap)
	    	{
	    		// Ids come from one counter under the map lock, so concurrent senders never share
	    		// an id; the first id is 0.
	    		id = nextRequest++;
	    	}
	    	
	    	byte[] byteRep= null;	    		    	
    		byteRep = Request.ConvertRequestToByteArray(id, request);
	    		    	
	    	synchronized(exchangeMap)
	    	{
	    		// The exchange is registered before the bytes are written, so a reply arriving
	    		// straight after the write always finds it.
	    		exchangeMap.put(id, exchange);	    	
	    	}
	    	
	    	WriteDataToSocket(byteRep);
	    	if(async) return null; //exchangeMap.put will have been called, so the receiver will get the reply
	    	// If the reader has closed, the exchange is already posted with ClosedException, so
	    	// this returns rather than waiting out the timeout.
	    	return exchange.waitForReply(timeout);
    	}
		catch(Exception e)
		{
			transformException(e);
			// Every failure, timeouts included, reaches the caller wrapped in RPCException unless
			// transformException throws first.
			throw new RPCException(e);
		}
    }
    
    void sendResponse(long reqId, Response response) throws IOException
    {   	
    	logger.debug("Connection:sendResponse: Response to reqId = " + reqId);
    	
    	byte[] byteRep= null;
    	try
    	{
    		byteRep = Response.ConvertResponseToByteArray(reqId, response);
    	}
    	catch(IOException ioe)
    	{
    		logger.error("Connection:SendResponse:Error - could not serialise ResponseException",ioe);
			throw ioe;
    	}
    
    	WriteDataToSocket(byteRep);
    }
    
    void sendResponse(long reqId, ResponseException ex) throws IOException
    {
    	if(logger.debugEnabled()) {
    		logger.debug("Connection:sendResponse: ResponseException to reqId = " + reqId);
    	}
		
		byte[] byteRep= null;
		try
		{
			byteRep = ResponseException.ConvertResponseExceptionToByteArray(reqId, ex);							
		}
		catch(IOException ioe)
		{
			logger.error("Connection:SendResponse:Error - could not serialise ResponseException",ioe);
			throw ioe;
		}
		
		try
		{
			WriteDataToSocket(byteRep);
		}
		catch(IOException ioe)
		{
			throw ioe;
		}
    }
    
    private void WriteDataToSocket(byte[] data) throws IOException
    {
    	if(data != null)
    	{
    		// need to deal with concurrent access when writing to the stream
    		synchronized(socketOutputStream) {
    			long length = data.length;
	    		// TODO: we create a wrapped output stream every time just so we can use putUInt32.
	    		// can optimize more later if find it necessary
	    		OutputStream wrappedOutputStream=new OutputStream(socketOutputStream);
	    		// The length prefix counts only the body, not these four bytes.
	    		wrappedOutputStream.putUInt32(length);
	    		wrappedOutputStream.putBytes(data);
	    		wrappedOutputStream.flush();
    		}
    	}
    }
        
    void sendSwitch() throws IOException
    {
		logger.debug("Connection:sendSwitch: Sending switch message to socket");
		synchronized(socketOutputStream) {
    		// TODO: we create a wrapped output stream every time just so we can use putUInt32.
    		// can optimize more later if find it necessary
    		OutputStream wrappedOutputStream=new OutputStream(socketOutputStream);
    		// 10 is the 2-byte type plus the 8-byte request id that follow.
    		wrappedOutputStream.putUInt32(10); // message length -- always the same for a switch
    		wrappedOutputStream.putUInt16(3); 	//Message Type = 3 (Switch)
			wrappedOutputStream.putUInt64(0);	//UInt64 - request id = 0
    		wrappedOutputStream.flush();
		}
    }
    
    /**
     * Method to return the address of the remote end of this connection. 
     *
	 * @returns The remote host name and port, as "host:port".
	 */
	public String getRemoteAddress()
	{
		logger.debug("Connection:getRemoteAddress: called");
		return socket.getInetAddress().getHostName() + ":" + socket.getPort();
	}

	
	public String getHost()
	{
		logger.debug("Connection:getHost: called");
	return socket.getInetAddress().getHostName();
	}

	public int getPort()
	{
		logger.debug("Connection:getPort: called");
	return socket.getPort();
	}

	/** (internal use)
	 */
	void setEndpoint(Endpoint _endpoint)
	{
		logger.debug("Connection:setEndpoint: called");
		this.endpoint=_endpoint;
	}
	
	Endpoint getEndpoint()
	{
		return endpoint;
	}
	
	protected synchronized void hasClosed() {
		closed=true;
		notifyAll();
	}
	
	/**
	 * Blocks until hasClosed runs; interrupts are swallowed, so only closing ends the wait.
	 */
	public synchronized void waitForClose() {
		while(!closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				// ignore
			}
		}
	}
	
}
