package com.raldemex.message;

import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ConnectionCloseCallback;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;
import com.raldemex.util.concurrent.AutoMutex;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class MessageReceiver_Proxy implements MessageReceiverRemoteInterface
{
	public static final String UTF8CHARSET = "UTF-8";

	class MessageReceiver_Proxy_Callback implements ConnectionCloseCallback
	{
		public MessageReceiver_Proxy_Callback() {}

		public void connectionClosed(Connection c)
			throws java.io.IOException
		{
			// Only control connection closure drives the disconnect. Message connection closure is
			// only logged through the same callback type.
			if(c instanceof ControlConnection ) 
			{
				ControlConnection cc = (ControlConnection)c;
				try {
					MessageReceiver_Proxy component = cc.getReceiver();
					if(component != null) {
						try {
							// The disconnect is reported as abnormal, because the connection
							// dropped rather than being closed on request.
							component.disconnectFromRemote(false, "Connection closed");
						}
						catch(MessagingException me)
						{
							MessageReceiver_Proxy.logger.debug("Callback received exception disconnecting: ", me);
						}
					}
				}catch(InterruptedException ie){
					MessageReceiver_Proxy.logger.debug("Callback could not get receiver: ", ie);
				}
			}
		}
	}

	protected static Logger logger = Logger.getLogger(MessageReceiver_Proxy.class);
 	public static final long TIMEOUT_DEFAULT_VALUE = Long.getLong("com.raldemex.net.TIMEOUT_DEFAULT", HTTPClientConnector.TIMEOUT_DEFAULT);
	public static final int EVENTS_PER_BATCH = 10000;
	long myPhysicalId;
	long myLogicalId;
	long receiverPhysicalId;
	long receiverLogicalId;
	long connectionId;
	static long nextConnectionId = 1;
   	float m_timeout;

	private final MessageReceiver_Proxy_Callback cntlConnCallback = new MessageReceiver_Proxy_Callback();
	private final MessageReceiver_Proxy_Callback msgConnCallback = new MessageReceiver_Proxy_Callback();
	

	MessageSenderInterface senderCallback;
	public MessageSenderInterface getSenderCallback(){return senderCallback;}
	// Ring buffer of the highest sequence numbers sent, used to detect slow receivers.
	final static int RINGBUF_SIZE = 3;
	long [] m_ringBuffer = new long[RINGBUF_SIZE];
	int m_ringBufferPtr;
	long m_delta;
	long m_lastEvtSentTime;
	long m_highestAckError;
	long m_highestAck;
	long m_highestMsgSent;
	int m_blockedWaitingForAck;
	Semaphore m_slowBlockSemaphore = new Semaphore(0);
	Object m_quiesceClientCondition = new Object();
	Object m_quiesceCorbaCondition = new Object();
	boolean m_disconnectSlow;
	boolean m_nakUnacked;
	boolean m_pendingDisconnect;
	int m_activeClient; // no. threads inside sendAck, sendError (used to drain before disconnect).
	int m_activeCorba; // no. threads inside a remote call (so we can drain before handling disconnect).
	boolean m_activeClientCallbacks;
	int m_numSendNakUpcalls=0; // Prevent multiple threads sending Nacks, as we don't need duplicate Nacks
	Mutex m_mutex = new Mutex();
	AsynchronousDisconnectorThread m_disconnector;

	ControlConnection controlConnection;
	ControlConnection getControlConnection(String refname){
		return controlConnection;
	}
	MessageConnection messageConnection;
	MessageConnection getMessageConnection(String endpointRef){
		return messageConnection;
	}
	String m_remoteProcessName = null;
    
    public String getRemoteAddress() {
        return controlConnection.getRemoteAddress();
    }

	public void disconnectFromRemote(boolean normalExit,String reason) throws MessagingException
	{    	
		MessageSenderImpl.disconnectReceiver( new ComponentIDTuple(receiverPhysicalId,receiverLogicalId), connectionId, normalExit, reason, false);
	}

	public void disconnect()
		throws MessagingException
	{
		disconnect( true, "Other party requested disconnection" );
	}


	public void disconnect( boolean graceful, String reason )
		throws MessagingException
	{
		disconnect( graceful, reason, true );
	}

	/**
	 * @param notifyRemote whether the remote sender is told to disconnect too; false when the
	 *        remote end asked for the disconnection or has gone
	 */
	public void disconnect( boolean graceful, String reason, boolean notifyRemote )
		throws MessagingException
	{
		logger.debug("MessageReceiver_Proxy.disconnect()" );
		// This is set before the remote disconnect so that new sends and callbacks are refused at
		// once.
		m_pendingDisconnect = true;
		try {
			// Optional short delay before disconnecting, enabled by a system property for testing.
			if (System.getProperty("com.raldemex.AP_DEFECT8668") != null) {
				try {
					Thread.sleep(80);
				} catch (InterruptedException e) {
				}
			}

			try { 
				// A failure at the remote end does not stop local teardown.
				if (notifyRemote) controlConnection.disconnectSender(graceful, reason ); 
			} 
			catch(Exception e) {
				logger.debug("MessageReceiver_Proxy.disconnect() - caught exception from disconnectSender, but continuing disconnecting locally anyway", e);
				// Continue with quiesce, disconnect
			}
			// Optional long delay, enabled by a system property for testing.
			if (System.getProperty("com.raldemex.AP_DEFECT8395") != null) {
				try {
					System.out.println("Sleeping for 6 sec for AP_DEFECT8395");
					Thread.sleep(6000);
					System.out.println("Slept for 6 sec for AP_DEFECT8395");
				} catch (Exception ignore)
				{ }
			}

			// Draining comes before closing and deregistering, so no active call uses the
			// connection after it is removed.
			quiesce();
			messageConnection.close();
			MessageSenderImpl.removeReceiverProxy( new ComponentIDTuple(receiverPhysicalId,receiverLogicalId), connectionId);
			controlConnection.setReceiverProxy(null);
			controlConnection.removeCallback(cntlConnCallback);
			messageConnection.removeCallback(msgConnCallback);

		}catch(Exception e) {
			logger.debug("MessageReceiver_Proxy.disconnect(" + this + "): couldn't disconnect - may already be",e);
			// Even when teardown fails part way, the proxy is still drained.
			quiesce();
		}
		finally {
			logger.debug("MessageReceiver_Proxy.disconnect() - Done");
		}
	}
	
	MessageReceiver_Proxy( ControlConnection c_con, MessageConnection m_con, MessageSenderInterface _senderCallback, ComponentIDTuple _receiverIDs )
		throws MessagingException
	{
		// The default timeout is in milliseconds and is converted to seconds here.
		this( c_con, m_con, _senderCallback, _receiverIDs, TIMEOUT_DEFAULT_VALUE / 1000.0f );
	}
	


	MessageReceiver_Proxy( ControlConnection c_con, MessageConnection m_con, MessageSenderInterface _senderCallback, ComponentIDTuple _receiverIDs, float timeoutSecs )
		throws MessagingException
	{
		receiverPhysicalId = _receiverIDs.getPhysicalID();
		receiverLogicalId = _receiverIDs.getLogicalID();
		myPhysicalId = c_con.getLocalComponentIDs().getPhysicalID();
		myLogicalId = c_con.getLocalComponentIDs().getLogicalID();
		controlConnection = c_con;
		messageConnection = m_con;
		senderCallback = _senderCallback;
		m_timeout = timeoutSecs;
		
		try{
			m_remoteProcessName = controlConnection.getProcessName();	
		}catch(Exception e){
			logger.debug("MessageReceiver_Proxy:init: Error getting processName", e);
			throw new MessagingException( e.getMessage() );
		}

		controlConnection.addCallback(cntlConnCallback);
		messageConnection.addCallback(msgConnCallback);
		// By default slow receivers are not disconnected, with a maximum outstanding time of 10
		// seconds.
		setMaximumOutstanding( false, 10.0 );  // defaults for setMaximumOutstanding

		logger.debug("MessageReceiver_Proxy.<init>() - finished constructor.");
		if (logger.debugEnabled()) {
			logger.debug("MessageReceiver_Proxy.<init>() - Member variables for debugging:");
			logger.debug("MessageReceiver_Proxy.<init>() - receiverPhysicalId: " + receiverPhysicalId);
			logger.debug("MessageReceiver_Proxy.<init>() - receiverLogicalId: " + receiverLogicalId);
			logger.debug("MessageReceiver_Proxy.<init>() - senderCallback: " + senderCallback);
			logger.debug("MessageReceiver_Proxy.<init>() - m_timeout: " + m_timeout);
		}
	}

    public float getTimeout() {
        return m_timeout;
    }

    public String getRemoteProcessName(){
    	return m_remoteProcessName;
    }

    public void sendMessage(Message m)
        throws MessagingException
    {
        sendMessage(m, false );
    }

    public void sendMessage(Message localMessage,boolean requestAck) throws MessagingException {
        final boolean debugEnabled = logger.debugEnabled();

        if (debugEnabled)
            logger.debug(
                    "MessageReceiver_Proxy.sendMessage() - Sending message "
                    + localMessage + " to receiver " + receiverPhysicalId
                    + "/" + receiverLogicalId
                               );

        AutoMutex am = new AutoMutex(m_mutex);
        try {
            am.lock();

            if (debugEnabled) logger.debug(
                    "MessageReceiver_Proxy.sendMessage() - pending disconnect = "
                    + m_pendingDisconnect
                                          );

            if (!startRemoteLocked())
                return;
            // Wait while the receiver is too slow, then send the message
            if (!checkSlowLocked()) {
                // Each pass re-checks after waking. An ack may move the receiver on without
                // clearing slowness, and messages that could not block leave the loop at once.
                while (true) {
                    if (!couldBlockLocked(localMessage)
                            || !isSlowLocked()) {
                        break;
                    }
                    // Register as blocked before dropping the lock, so an ack arriving while this
                    // thread is unlocked still sees the count and releases a permit.
                    m_blockedWaitingForAck++;
                    // The remote-call count is dropped while blocked, so quiesce does not wait on
                    // a thread that is parked on the semaphore. It is taken again by
                    // startRemoteLocked after waking.
                    finishRemoteLocked();
                    am.unlock();
                    try {
                        m_slowBlockSemaphore.acquire();
                    } catch (InterruptedException e) {
                        logger.warn(
                             "MessageReceiver_Proxy.sendMessage() - Caught InterruptedException while waiting to send events");
                        // Relock before throwing, because the enclosing finally releases the
                        // AutoMutex.
                        am.lock();
                        throw new InterruptedMessagingException(e);
                    }
                    am.lock();
                    // A disconnect may have started while this thread was blocked. In that case
                    // return without sending; the count was already released.
                    if (!startRemoteLocked())
                        return;
                }

                // Only a message that raises the highest sequence sent is recorded. Resends of
                // older sequence numbers do not change the ring buffer.
                if ((localMessage.getLastSequenceNumber() > m_highestMsgSent)) {
                    m_highestMsgSent = localMessage.getLastSequenceNumber();
                    // The first recorded send starts the timing window. Later sends first let
                    // isSlowLocked advance the buckets, so the new value lands in the current one.
                    if (m_lastEvtSentTime == 0) {
                        m_lastEvtSentTime = System.currentTimeMillis();
                        m_ringBuffer[m_ringBufferPtr] = m_highestMsgSent;
                    } else {
                        // we just call this to push the (old) last sent event into the right bucket
                        isSlowLocked();
                        m_ringBuffer[m_ringBufferPtr] = m_highestMsgSent;
                    }
                }

                try {
                    if (debugEnabled)
                        logger.debug(
                             "MessageReceiver_Proxy.sendMessage() - message type="
                             + localMessage.getType() + " (send events is "
                             + 0 + ")");

                    try {
                        // The lock is not held across the network send, so acks and other
                        // callbacks can proceed meanwhile.
                        am.unlock();
                        messageConnection.sendMessage(localMessage, requestAck);
                        am.lock();
                        if (debugEnabled)
                            logger.debug(
                                    "MessageReceiver_Proxy.sendMessage() - finishing up");
                    } finally {
                        // This second lock follows the one above. It relies on AutoMutex
                        // tolerating a repeat lock, and it makes sure finishRemoteLocked runs
                        // under the lock even when the send throws.
                        am.lock();
                        finishRemoteLocked();
                    }
                } catch (IOException e) {
                    logger.warn(
                            "MessageReceiver_Proxy.sendMessage() - Caught IOException from remote receiver",
                            e
                               );
                    // Disconnecting is done on a separate thread. disconnect quiesces and waits
                    // for active remote calls, which may include this one.
                    asyncDisconnect(
                            false,
                            "Caught IOException exception from sendMessage()/ sendEvents() on remote receiver"
                                   );
                }
            } else {
                // checkSlowLocked has already queued a disconnect, so the message is dropped and
                // only the count is released.
                finishRemoteLocked();
            }
        } finally {
            am.release();
        }
    }

	private boolean couldBlockLocked(Message msg) {
		switch (msg.getType()) {
		// Message types 1, 2 and 6 never block. Other messages block only when they carry sequence
		// numbers above the highest already sent, so resends of older data pass.
		case 1:
		case 2:
		case 6:
			return false;
		default:
            // For example, if m_highestMsgSent is 100, a message whose first sequence is 101 may
            // block but one starting at 90 will not.
            return msg.getFirstSequenceNumber() > m_highestMsgSent;
		}
	}


	public static MessageReceiver_Proxy connect( ControlConnection c_con, MessageConnection msg_con, MessageSenderInterface callbacks, String[] channels,
												 boolean faultTolerantSender,
												 Messaging.ConnectReceiverStatus status)
		throws MessagingException
	{
		logger.debug( "MessageReceiver_Proxy.connect()" );
		ComponentIDTuple localIds =	c_con.getLocalComponentIDs();
		try
		{
			status.receiverIDs = c_con.getComponentIDs();
		}
		catch ( Exception e )
		{
			throw new MessagingException( "Unable to contact remote receiver.  This may be because this machine does not recognise the hostname of the machine the receiver is running on" );				
		}

		MessageConnection localMsgConn = null;
		if ( msg_con == null )
		{
			try
			{
				msg_con = localMsgConn = MessageConnection.getMessageConnection( c_con.getServerHost(), c_con.getServerPort(),localIds, "MessageReceiver_Proxy::connect" );
			}
			catch ( Exception e )
			{
				throw new MessagingException( "Unable to get message connection: " + e, e );
			}
		}

		try
		{
			try
			{
				// Disconnect if we're in an inconsistent state
				if ( c_con.isStillConnectedSender() )
				{
					c_con.disconnectSender( false, "Inconsistent connection state when about to connect" );
				}
			}
			catch ( InterruptedMessagingException e )
			{
				throw e;
			}
			catch ( Exception e )
			{
				logger.debug( "Caught exception when disconnecting due to inconsistent state, will persevere anyway", e );
			}

			// Both connections are marked pending for the duration of the handshake. The finally
			// clears the marks whether or not the connection succeeds.
			msg_con.setReceiverPending( true );
			c_con.setReceiverPending( true );


			MessageReceiver_Proxy localReceiver;
			try
			{
				// These single-element arrays act as in/out parameters. connectSender may update
				// them, and the results are copied back into status.
				boolean[] disconnectSlowReceiver = {status.disconnectIfSlow};
				boolean[] faultTolerantReceiver = {status.faultTolerant};
				boolean[] needsReplay = {status.needsReplay};
				long[] newerThan = {status.newerThan};
				status.receiverIDs = msg_con.connectSender( localIds, null, channels, disconnectSlowReceiver,
						faultTolerantReceiver, faultTolerantSender, needsReplay, newerThan);
				status.disconnectIfSlow = disconnectSlowReceiver[0];
				status.faultTolerant = faultTolerantReceiver[0];
				status.needsReplay = needsReplay[0];
				status.newerThan = newerThan[0];
			}
			catch ( Exception se )
			{
				throw new MessagingException( "Caught exception while connecting to remote receiver", se );
			}
			localReceiver = new MessageReceiver_Proxy( c_con, msg_con, callbacks, status.receiverIDs );
			MessageSenderImpl.registerConnection( status.receiverIDs, localReceiver );
			logger.debug( "MessageReceiver_Proxy.connect() - Successfully connected to the receiver" );
			// Ownership passes to the proxy here. The finally must not close a connection created
			// inside this method once it has been handed over.
			localMsgConn = null; // prevent later code from closing it!
			return localReceiver;
		}
		finally
		{
			try
			{
				msg_con.setReceiverPending( false );
				c_con.setReceiverPending( false );
			}
			catch ( Exception de ) { } // Don't care
			if ( localMsgConn != null )
			{
				localMsgConn.close();
			}
		}
	}


	public ComponentIDTuple getComponentIDs()
	{	return new ComponentIDTuple( receiverPhysicalId, receiverLogicalId ); }


	// Try and drain all the local activity associated with the proxy so we can get rid of it
	void quiesce()
	{
		logger.debug("MessageReceiver_Proxy.quiesce() - starting");

		try{

			// Setting this first makes new startClient/startRemote calls fail, so the counters
			// below can only fall.
			m_pendingDisconnect = true;
			if( null != messageConnection )
			{
				// The message connection is closed before draining, which should release threads
				// blocked on sends.
				messageConnection.close();
				messageConnection.waitForClose();
			}

			m_mutex.lock();
			// Wait for client callbacks to finish
			while( m_activeClient > 0 )
			{
				m_mutex.unlock();
				synchronized(m_quiesceClientCondition){
					try{
						m_quiesceClientCondition.wait(500); // Check every 0.5 sec.
					}catch(InterruptedException ie){}
				}
				m_mutex.lock();
			}
			// Wait for remote calls to finish
			while( m_activeCorba > 0)
			{
				m_mutex.unlock();
				synchronized(m_quiesceCorbaCondition){
					try{
						m_quiesceCorbaCondition.wait(500); // Check every 0.5 sec.
					}catch(InterruptedException ie){}
				}
				m_mutex.lock();
			}
		}finally{
			// Each loop exits with the mutex held, so it is released exactly once here.
			m_mutex.unlock();
		}
	}


	public void sendAckImpl( long lastSequenceNumber, boolean isNak, long lowestToReplay )
		throws MessagingException
	{
		try{
			m_mutex.lock();
			sendAckLocked( lastSequenceNumber, isNak, lowestToReplay );
		}finally{
			m_mutex.unlock();
		}
	}
		
	public void sendAckLocked( long lastSequenceNumber, boolean isNak, long lowestToReplay )
		throws MessagingException
	{
		final boolean debugEnabled = logger.debugEnabled();
		if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAck(" + lastSequenceNumber + ", " + isNak + ")" );
       boolean send = true;

       if( !startClientLocked() ) {
           // If in the process of quiescing , we cant call back to client
           return;
       }

       if( ! isNak ) {
           // m_highestAckError tracks progress from both acks and errors, and it drives slow
           // detection. m_highestAck below only gates forwarding acks to the client.
           if( m_highestAckError < lastSequenceNumber ) {
               m_highestAckError = lastSequenceNumber;
               // If we're blocked sending events the ack can move us on.
               if( m_blockedWaitingForAck > 0 && !isSlowLocked() ) {
                   while( m_blockedWaitingForAck > 0 ) {
                       m_slowBlockSemaphore.release();
                       m_blockedWaitingForAck--;
                   }
               }
           }

           if( m_highestAck < lastSequenceNumber ) {
               // only call if it moves us forward
               m_highestAck = lastSequenceNumber;
           } else {
               if( debugEnabled ) logger.debug("MessageReceiver_Proxy.sendAckLocked("+lastSequenceNumber+", "+isNak+"), suppressing because " + m_highestAck + " >= "+lastSequenceNumber);
               // Suppress as we already have the same or higher ack
               send = false;
           }
       }else{
           // A nak is forwarded only when it is beyond the highest ack. It never moves
           // m_highestAck itself.
           if( m_highestAck < lastSequenceNumber ) {
               // only call if it moves us forward
           }else{
               if( debugEnabled ) logger.debug("MessageReceiver_Proxy.sendAckLocked("+lastSequenceNumber+", "+isNak+"), suppressing because " + m_highestAck + " >= "+lastSequenceNumber);
               // Suppress as we already have the same or higher ack
               send = false;
           }


           // Only one upcall to the client is allowed at a time. A concurrent ack or nak throws
           // instead of being queued, and the receiver is expected to re-send the nak.
           if( m_numSendNakUpcalls > 0 ) {
               if( debugEnabled ) logger.debug("MessageReceiver_Proxy.sendAckLocked("+lastSequenceNumber+", "+isNak+"), discarding (and throwing an exception) because there are "  +m_numSendNakUpcalls+" threads already doing Naking, and there's no benefit to multiple Naks. The receiver will re-send the nak if necessary.");
               finishClientLocked();
               throw new MessagingException( "Discarding Nack as there is already a Nack being processed" );
           }
       }

       boolean incremented=false;
       try{
           try{
               if (send ) {
                   // The counter covers acks as well as naks. It is raised before unlocking, so
                   // the check above sees upcalls that are in flight.
                   m_numSendNakUpcalls++;
                   incremented = true;
                   // Call while not holding the lock!
                   m_mutex.unlock();

                   try{
                       if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAckLocked() - calling callback " + senderCallback );
                       senderCallback.sendAck( lastSequenceNumber, isNak, lowestToReplay );
                   } finally{
                       m_mutex.lock();
                   }
                   m_numSendNakUpcalls--;
                   incremented = false;
               }
           } finally {
               finishClientLocked();
               // Only reduce if this is second time through in finally for exception.
               if( incremented ) { m_numSendNakUpcalls--; }
           }
       } catch ( MessagingException e ) {
           String msg = "Caught unexpected exception from sendAck() callback " + e.getMessage();
           logger.debug( "MessageReceiver_Proxy.sendAckLocked() - " + msg, e );
           throw new MessagingException( msg );
       }

		if(debugEnabled) logger.debug("MessageReceiver_Proxy.sendAckLocked() - Done" );
	}

	public void sendErrorImpl( long sequenceNumber, int level, String message )
		throws MessagingException
	{
		try{
			m_mutex.lock();
			if( !startClientLocked() ) {
				// If in the process of quiescing , we cant call back to client
				return;
			}
	
			if( m_highestAckError < sequenceNumber ) {
				m_highestAckError = sequenceNumber;
				// If we're blocked sending events the ack can move us on.
				if( m_blockedWaitingForAck > 0 && !isSlowLocked() ) {
					while( m_blockedWaitingForAck > 0 ) {
						m_slowBlockSemaphore.release();
						m_blockedWaitingForAck--;
					}
				}
			}
	
	
			try {
				// Call while not holding lock, to avoid deadlock!
				m_mutex.unlock();
				senderCallback.sendError( sequenceNumber, level, message );
				m_mutex.lock();
				finishClientLocked();
			} catch ( MessagingException e ) {
				m_mutex.lock();
				finishClientLocked();
				String msg = "Caught unexpected exception from sendError() callback";
				logger.debug( "MessageReceiver_Proxy.sendErrorLocked() - " + msg );
				throw new MessagingException( msg );
			}
		}finally {
			m_mutex.unlock();
		}
	}
	
	public void addChannelsImpl( String[] channels )
		throws MessagingException
	{
		try{
			m_mutex.lock();
			if ( !startClientLocked() )
			{
				// If in the process of quiescing , we cant call back to client
				return;
			}
			try {
				// Call while not holding lock, to avoid deadlock!
				m_mutex.unlock();
				senderCallback.addChannels( channels );
				m_mutex.lock();
				finishClientLocked();
			} catch ( MessagingException e ) {
				m_mutex.lock();
				finishClientLocked();
				String msg = "Caught unexpected exception from addChannels() callback";
				logger.debug( "MessageReceiver_Proxy.addChannelsLocked() - " + msg );
				throw e;
			}
		}finally{
			m_mutex.unlock();
		}
	}
	
	public void removeChannelsImpl( String[] channels )
		throws MessagingException
	{
		try{
			m_mutex.lock();
	
			if ( !startClientLocked() )
			{
				// If in the process of quiescing , we cant call back to client
				return;
			}
			try {
				// Call while not holding lock, to avoid deadlock!
				m_mutex.unlock();
				senderCallback.removeChannels( channels );
				m_mutex.lock();
				finishClientLocked();
			} catch ( MessagingException e ) {
				m_mutex.lock();
				finishClientLocked();
				String msg = "Caught unexpected exception from removeChannels() callback";
				logger.debug( "MessageReceiver_Proxy.removeChannelsLocked() - " + msg );
				throw e;
			}
		}finally{
			m_mutex.unlock();
		}
	}
	
	public void removeAllChannelsImpl()
		throws MessagingException
	{
		try{

			m_mutex.lock();
	
			if ( !startClientLocked() )
			{
				// If in the process of quiescing , we cant call back to client
				return;
			}
			try {
				// Call while not holding lock, to avoid deadlock!
				m_mutex.unlock();
				senderCallback.removeAllChannels();
				m_mutex.lock();
	
				finishClientLocked();
			} catch ( MessagingException e ) {
				m_mutex.lock();
				finishClientLocked();
				String msg = "Caught unexpected exception from removeAllChannels() callback";
				logger.debug( "MessageReceiver_Proxy.removeAllChannelsLocked() - " + msg );
				throw e;
			}
		}finally{
			m_mutex.unlock();
		}
	}
	
	// Checks whether we are still connected, blocking until the remote
	// confirms/denies it is connected. Throws if not connected.
	/* package private */
	void pingLocked()
		throws MessagingException
	{
		// Pinging counts as a remote call, so quiesce waits for it. The lock is released during
		// the network round trip.
		if( !startRemoteLocked() )
		{
			/* If we are locally disconnected then this will fail,
			since we know we are disconnected without knowing about the remote.
			*/
			throw new DisconnectionInProgressException( "Cannot ping, disconnection in progress" );
		}

		boolean connected = false;
		try
		{
			try
			{
				m_mutex.unlock();
				controlConnection.ping();
				connected = controlConnection.isStillConnectedSender();
			} finally{
				m_mutex.lock();
				finishRemoteLocked();
			}
		} catch (InterruptedMessagingException ime) {
			throw ime;
		} catch (Exception e)
		{
			logger.debug( "MessageReceiver_Proxy.ping() - " + e.getMessage() );
			throw new MessagingException( "Ping failed: " + e.getMessage(), e );
		}
		if( !connected )
		{
			throw new MessagingException( "Not connected any more" );
		}

	}


	/*
		sets or replaces our callback object
	*/

	void setSenderCallback( MessageSenderInterface callback )
	{
		senderCallback = callback;
	}


	void lock()
	{	m_mutex.lock(); }

	void unlock()
	{	m_mutex.unlock(); }

	/*
		If we can process callbacks from this component then return true, otherwise
		indicate failure by returning false.

		Increment the count of client callbacks executing.  Note that a count of client callbacks is retained
		so that we can determine when we are quiesced.

	*/
	boolean startClientLocked()
	{
		logger.debug("MessageReceiver_Proxy.startClientLocked() - starting");
		if( m_pendingDisconnect )
		{	return false; }

		++m_activeClient;
		return true;
	}

	/*
		Decrement the count of client callbacks executing and call notify
	*/
	void finishClientLocked()
	{
		logger.debug("MessageReceiver_Proxy.finishClientLocked()");
		--m_activeClient;
		if( 0 == m_activeClient && m_pendingDisconnect )
		{
			synchronized( m_quiesceClientCondition )
			{
				m_quiesceClientCondition.notifyAll();
			}
		}
	}

	/*
		If we can make a remote call from this component then return true (must hold the lock), otherwise
		indicate failure by returning false.
	*/
	boolean startRemoteLocked()
	{
		logger.debug("MessageReceiver_Proxy.startRemoteLocked() - starting");
		if( m_pendingDisconnect )
		{	return false; }

		++m_activeCorba;
		return true;
	}

	/*
		Decrement the count of remote calls executing and call notify
	*/
	void finishRemote()
	{
		logger.debug("MessageReceiver_Proxy.finishRemote()" );
		m_mutex.lock();
		finishRemoteLocked();
		m_mutex.unlock();
	}

	void finishRemoteLocked()
	{
		logger.debug("MessageReceiver_Proxy.finishRemoteLocked()" );

		--m_activeCorba;
		if( 0 == m_activeCorba && m_pendingDisconnect )
		{
			synchronized( m_quiesceCorbaCondition )
			{
				m_quiesceCorbaCondition.notifyAll();
			}
		}
	}

	/*
		Disconnect the receiver asynchronously.
		If a disconnector thread already exists then nothing more is done,
		otherwise we create and start a new thread.
	*/
	void asyncDisconnect( boolean immediate, String reason )
	{
		asyncDisconnect( immediate, reason, true );
	}

	void asyncDisconnect( boolean immediate, String reason, boolean notifyCorba )
	{
		logger.debug( "MessageReceiver_Proxy.asyncDisconnect " + reason );

		// Only one disconnector thread is created per proxy, so repeated triggers such as several
		// failed sends start no more than one.
		if(m_disconnector == null) {
				m_disconnector = new AsynchronousDisconnectorThread( this, new ComponentIDTuple(receiverPhysicalId, receiverLogicalId), connectionId, immediate,  reason, notifyCorba );
				m_disconnector.start();
		}
	}
	
	/*
	 * This method returns true if it has purposely disconnected a slow receiver
	 */
	boolean checkSlowLocked() {
		// Slow receivers are only disconnected when this was enabled through
		// setMaximumOutstanding. Otherwise senders block in sendMessage instead.
		if( ! m_disconnectSlow)
			return false;

		if( isSlowLocked() && m_disconnectSlow ) {
			// This reports delta times (RINGBUF_SIZE + 1) as the allowed interval. With the
			// default delta of 5000 and size 3, that is 20 seconds.
			String errmes = "The receiver has been disconnected as it is too slow (no acknowledgement for a message within "+(m_delta * (RINGBUF_SIZE + 1.0 )/1000.0)+" seconds";
			asyncDisconnect( false, errmes );
			return true;
		}
		return false;
	}

	/*
		Important to understand the ringbuffer.. it exists such that we
		can report when all sends have been delivered *up to* that point in time.
		(ie except for the latest block of events, which we haven't finished sending yet.)
		That way we avoid getting ack errors for things we havent even sent yet.
	*/
	boolean isSlowLocked() {
		// A zero delta turns slow detection off, and a zero start time means nothing has been sent
		// since the last reset. Either way the receiver is never reported slow.
		if( (m_delta == 0) || m_lastEvtSentTime==0 ) {return false;}

		long now   = System.currentTimeMillis();
		long tdelta = now - m_lastEvtSentTime;

		if( (tdelta) > m_delta ) {
			// we're in a new delta - find the right bucket to put the oldest seq num in.
			long n = tdelta/m_delta;

			// reset the start time so that next time we get a valid position.
			m_lastEvtSentTime += n*m_delta;
			// Every skipped bucket gets the same value, because no newer sequence number was
			// recorded during those periods.
			long prevEntry = m_ringBuffer[m_ringBufferPtr];
			// Capping n at the buffer size stops a long idle gap from looping many times. After
			// RINGBUF_SIZE steps every slot already holds prevEntry.
			if( n > RINGBUF_SIZE ) { n = RINGBUF_SIZE; }
			while( n > 0 ) {
				m_ringBufferPtr = (m_ringBufferPtr+1) % RINGBUF_SIZE;
				m_ringBuffer[m_ringBufferPtr]  = prevEntry;
				n--;
			}
		}

		// The slot after the current pointer is the oldest bucket: the highest sequence sent
		// roughly RINGBUF_SIZE deltas ago. The receiver counts as slow if even that has not been
		// acked or errored.
		long oldestSequenceNum = m_ringBuffer[(m_ringBufferPtr + 1)%RINGBUF_SIZE];
		if( logger.debugEnabled() ) logger.debug( "MessageReceiver_Proxy.isSlowLocked() - Check for slow receiver. rx=" + this + ", rbptr=" + m_ringBufferPtr + ", oldestSeqnum=" + oldestSequenceNum + ", highestAck=" + m_highestAckError + ", lastSent=" + m_lastEvtSentTime + ", tdelta=" + tdelta );
		return ( oldestSequenceNum > m_highestAckError );
	}


 	public void setMaximumOutstanding(boolean disconnectSlowReceivers, double maxOutstandingTime )
	{
		setMaximumOutstanding(disconnectSlowReceivers, maxOutstandingTime, true);
	}

	public void setMaximumOutstanding(boolean disconnectSlowReceivers, double maxOutstandingTime, boolean nackUnacked )
	{
		// Resetting the buffer and the start time restarts slow tracking. The next send then sets
		// a fresh start time in sendMessage.
		for( int i = 0; i < RINGBUF_SIZE; i++ ) {
			m_ringBuffer[ i ] = 0;
		}
		m_ringBufferPtr = 0;
		m_lastEvtSentTime = 0;
		m_disconnectSlow = disconnectSlowReceivers;
		m_nakUnacked = nackUnacked;
		// The delta is half the allowed outstanding time in milliseconds. For example, 10.0
		// seconds gives 5000 ms, so the default window from the constructor is 5 s per bucket.
		m_delta = (long)(maxOutstandingTime * 1000) / 2;
	}

}
