package com.raldemex.message;

import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.rpc.Connection;
import com.raldemex.transport.rpc.ConnectionCloseCallback;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.MessageConnection;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.Mutex;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The class is the proxy class for the actual MessageSender, implemented by the
 * sender.
 *
 * Implements an ACK and NAK protocol for reliability.
 */
public class MessageSender_Proxy implements MessageSenderRemoteInterface
{
	/**
	 * Factory method for opening a connection to a sender over a pre-existing
	 * pair of channels. If no message connection is given, one is obtained
	 * for the control connection's server.
	 */
	public static MessageSender_Proxy connect(
		ControlConnection con,
		MessageConnection msg_con,
		MessageReceiverInterface callback,
		String[] channels,
		boolean disconnectSlowReceiver,
		boolean faultTolerantReceiver,
		boolean needsReplay,
		long     newerThan,
		Messaging.ConnectSenderStatus status)
	throws MessagingException
	{
        // Read before any remote call; the same IDs identify this side both for the message
        // connection and for connectReceiver.
        ComponentIDTuple localcompids = con.getLocalComponentIDs();
		try
		{
		    status.senderIDs = con.getComponentIDs(); // Do this to verify DNS now
		}
		catch(Exception e)
		{
			String msg = "Unable to contact remote sender.  This may be because this machine does not recognise the hostname of the machine the sender is running on";
			logger.debug("MessageSender_Proxy.connect() - " + msg);
			throw new MessagingException(msg, e);
		}

		MessageConnection localMsgConn = null;
		if(msg_con == null)
		{
		    try
	        {
                localMsgConn = MessageConnection.getMessageConnection(con.getServerHost(), con.getServerPort(), localcompids, "MessageSender_Proxy::connect");
		        msg_con = localMsgConn;
	        }
		    catch(Exception e)
	        {
	            throw new MessagingException(
            		"MessageSender_Proxy:connect: Error getting singleton message connection: " + ExceptionUtil.getMessageFromException(e), e);
	        }
		}
	    try
	    {
	        // Both connections are marked pending for the whole set-up. The finally block always
	        // clears them, even when connecting fails.
	        msg_con.setSenderPending(true); // make sure no one else can use this connection
	        con.setSenderPending(true); // paranoia - make sure that a concurrent disconnectSender on the control con will not wait
	    	
	        try
	        {
	            // make sure the other side haven't already connected us
	            if (con.isStillConnectedReceiver())
	            {
	                logger.debug("MessageSender_Proxy e_con.isStillConnectedReceiver is true - disconnecting");
	                // A stale receiver link on the same control connection is dropped first, so
	                // the new connection does not clash with it.
	                con.disconnectReceiver(false, "Inconsistent connection state when about to connect");
	            }
	        }
	        catch (Exception ex)
	        {
	            logger.debug("MessageSender_Proxy.connect() - " + ex.getMessage());
	            throw new MessagingException("Unable to contact remote receiver when verifying we are not already connected", ex);
	        }

	        ComponentIDTuple sender_ids;
	        try
	        {
	        	// This one-element array carries the fault-tolerant flag in and receives the
	        	// remote sender's value back.
	        	boolean[] remoteFaultTolerantSender = new boolean[]{status.faultTolerant};
	            sender_ids = msg_con.connectReceiver(localcompids, null, channels,
	                                                 disconnectSlowReceiver, faultTolerantReceiver, remoteFaultTolerantSender,
	                                                 needsReplay, newerThan);
	            
	            status.faultTolerant = remoteFaultTolerantSender[0];
	        }
	        catch(Exception e)
	        {
	            logger.debug("MessageSender_Proxy: error connecting receiver: ", e);
	            throw new MessagingException(e.getMessage(), e);
	        }
	        
	        status.senderIDs = sender_ids;
	        MessageSender_Proxy localSender = 
	            new MessageSender_Proxy(con, msg_con, callback, sender_ids);
	        
	        if (needsReplay)
	        {
	            // With replay, delivery resumes just after newerThan; a message must start at
	            // newerThan+1 before it is passed on.
	            localSender.lastSent = newerThan;
	        }

	        MessageReceiverImpl.registerConnection(sender_ids, localSender);
	        logger.debug("MessageSender_Proxy.Successfully connected to the sender.");
	        // Clearing this marks success: only a message connection obtained here, on a failed
	        // connect, is closed in the finally block.
	        localMsgConn = null;               // to stop it being closed once we go successfully
	        return localSender;
	    }
	    finally
	    {
	        try
	        {
	            msg_con.setSenderPending(false);
	            con.setSenderPending(false);
	        }
	        catch (Exception e) { }

	        if(localMsgConn != null)
	        {
	            localMsgConn.close();
	        }
	    }
	}

	/**
	 * Used internally
	 */
	MessageSender_Proxy(
		ControlConnection c_con,
		MessageConnection m_con,
		MessageReceiverInterface _receiverCallback,
		ComponentIDTuple _senderProxyIds)
	throws MessagingException
	{
		// TIMEOUT_DEFAULT_VALUE is in milliseconds; dividing by 1000f gives seconds, so 60000
		// becomes 60.0.
		this(c_con, m_con, _receiverCallback, _senderProxyIds, TIMEOUT_DEFAULT_VALUE/1000f);
	}

	/**
	 * Used internally
	 */
	MessageSender_Proxy(
		ControlConnection c_con,
		MessageConnection m_con,
		MessageReceiverInterface _receiverCallback,
		ComponentIDTuple _senderProxyIds, float timeoutSecs)
	throws MessagingException
	{
		this.controlConnection = c_con;
		this.messageConnection = m_con;

		this.senderPhysicalId = _senderProxyIds.getPhysicalID();
		this.senderLogicalId  =  _senderProxyIds.getLogicalID();
		this.myPhysicalId = c_con.getLocalComponentIDs().getPhysicalID();
		this.myLogicalId  = c_con.getLocalComponentIDs().getLogicalID();

		this.receiverCallback = _receiverCallback;

        this.m_timeout = timeoutSecs;

        try
		{
        	this.m_remoteProcessName = this.controlConnection.getProcessName();
		}
		catch (Exception e)
		{
		    logger.debug("MessageSender_Proxy:init: Error getting processName", e);
	    	throw new MessagingException(e.getMessage());
		}

		// set up callbacks to delete proxy when underlying connection goes down
        this.controlConnection.addCallback(cntrlConn_closeCallback);
        this.messageConnection.addCallback(msgConn_closeCallback);
	} /* end of constructor */

	/**
	 * Used internally
	 */
	public ControlConnection getControlConnection(String serverHost)
	{
	    // no support for multiple servers here; serverHost is not checked
		return controlConnection;
	}

	/**
	 * Used internally
	 */
	public MessageConnection getMessageConnection(String serverHost)
	{
        // no support for multiple servers here; serverHost is not checked
		return messageConnection;
	}

    /**
     * Get the remote process name, determined on connection.
     */
	public String getRemoteProcessName()
	{
	    return m_remoteProcessName;
	}

	/**
	 * Get the heartbeat timeout for this connection, in seconds.
	 */
	public float getTimeout()
	{
		return m_timeout;
	}

	/**
	 * Set the heartbeat timeout for this connection, in seconds.
	 */
	public void setTimeout(float timeoutSecs)
	{
	    logger.debug("MessageSender_Proxy.setTimeout() - new timeout: " + timeoutSecs);

        m_mutex.lock();
        m_timeout = timeoutSecs;
        m_mutex.unlock();
	}

    public MessageReceiverInterface getReceiverCallback()
    {
        return receiverCallback;
    }

	public String getRemoteAddress()
	{
        return controlConnection.getRemoteAddress();
	}

	/**
	 * Disconnect the receiver from its sender, via the receiver
	 * implementation.
	 */
    public void disconnectFromRemote(boolean clean, String message)
        throws MessagingException
    {
        MessageReceiverImpl.disconnectSender(new ComponentIDTuple(senderPhysicalId, senderLogicalId), connectionId, clean, message, false);
	}

	/**
	 * Disconnect the receiver from its sender, and the sender from the
	 * receiver.
	 * 
	 * It is not an error for the disconnectReceiver() method to fail.
	 */
	public void disconnect()
	throws MessagingException
	{
		disconnect(true, "Other party requested disconnection");
	}

	public void disconnect(boolean clean, String message)
	throws MessagingException
	{
		disconnect(clean, message, true);
	}

	/**
	 * Disconnect the receiver from its sender, and the sender from the
	 * receiver.
	 * 
	 * It is not an error for the disconnectReceiver() method to fail; a
	 * failure is only logged.
	 *
	 * @param notifyRemote whether the remote receiver is told to disconnect too; false when the
	 *        remote end asked for the disconnection or has gone
	 */
	public void disconnect(boolean clean, String message, boolean notifyRemote)
	throws MessagingException
	{
		logger.debug("MessageSender_Proxy.disconnect()");

		// Set before the callbacks are removed, so that acks and remote calls started from now on
		// are refused.
		m_pendingDisconnect = true;
        try
        {
            // Removing the close callbacks first stops this disconnect from being re-entered
            // through connectionClosed() when the connections go down.
            controlConnection.removeCallback(cntrlConn_closeCallback);
            messageConnection.removeCallback(msgConn_closeCallback);
            if (notifyRemote) controlConnection.disconnectReceiver(clean, message);
        }
        catch (Exception e)
        {
            logger.debug("MessageSender_Proxy.disconnect() - " +
                         "Caught exception in MessageSender.disconnectReceiver() : " + e.getMessage(), e);
        }

        if (System.getProperty("com.raldemex.AP_DEFECT8395") != null)
		{
	        // debugging delay before quiescing
			try
			{
				System.out.println("Sleeping for 6 sec for AP_DEFECT8395");
				Thread.sleep(6000);
				System.out.println("Slept for 6 sec for AP_DEFECT8395");
			}
			catch (Exception ex) { }
		}


		// Must come after disconnectReceiver, because quiesce closes the message connection and
		// waits for all active calls to end.
		quiesce(); // interrupts client and clears queued and waiting messages
        
        ComponentIDTuple senderComponentId = new ComponentIDTuple(senderPhysicalId, senderLogicalId);

        if (MessageReceiverImpl.removeSenderProxy(senderComponentId, connectionId))
        {
            logger.debug("MessageSenderProxy:disconnect: removed component ID = " + senderComponentId);
        }
	}

	/* Implementations of API from MessageSender */

	/**
	 * Simple send ack without nak-based re-replay request.
	 */
   public void sendAck(long lastSequenceNumber)
   throws MessagingException
   {
       sendAck(lastSequenceNumber, false, 0L);
   }

   /**
    * Records an ACK or NAK request.
    * ACK/NAK passes its sequence number as meaning the highest, inclusive.
    * For a NAK, lowestToReplay is recorded as the lower end of the range to replay.
    */
   public void sendAck(long lastSequenceNumber, boolean isNak, long lowestToReplay)
   throws MessagingException
	{
		m_mutex.lock();
   	    try
   	    {
			if (m_pendingDisconnect)
				throw new DisconnectionInProgressException("Disconnection in progress");

            if (logger.debugEnabled())
                logger.debug("MessageSender_Proxy.sendAck() - Requesting "+(isNak?"NAK":"ACK")+" for seqno " + lastSequenceNumber);

            if (isNak)
            {
                // A NAK only records the requested range here; it is sent on a later ack.
                lastNakRequest = lastSequenceNumber;
                lastLowestReplayRequest = lowestToReplay;
            }
            else
            {
                lastAckRequest = lastSequenceNumber;
            }
        } finally
        {
            m_mutex.unlock();
        }
    }

	public void sendError(long sequenceNumber, int errorLevel, String errorMessage)
	throws MessagingException
	{
		m_mutex.lock();
   	    boolean locked = true;
   	    boolean calledFinished = false;
   	    try
		{
   	        if(!startRemoteLocked())
			{
				calledFinished = true;
				throw new DisconnectionInProgressException("Disconnection in progress");
			}

	        if (errorLevel >= 3)
			    logger.info("MessageSender_Proxy.sendError() - " + errorMessage);
			else
			    logger.debug("MessageSender_Proxy.sendError() - " + errorMessage);

			try
			{
				// Only checks that the message can be encoded as UTF-8; the bytes themselves are
				// not used.
				errorMessage.getBytes(UTF8CHARSET);

			    // Releasing the lock lets acks and deliveries continue while a possibly slow
			    // remote call is in progress. The locked flag tells the finally block whether to
			    // retake the lock.
			    m_mutex.unlock(); // unlocked during the remote call
		        locked = false;

		        controlConnection.sendError(sequenceNumber, errorLevel, errorMessage);

		        m_mutex.lock();
		        locked = true;
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new MessagingException(uee.getMessage());
			}
			catch(InterruptedMessagingException ime)
			{
				// An interrupt is passed through unchanged and does not trigger a disconnect. The
				// finally block still relocks and balances the remote count.
				throw ime;
			}
			catch (Exception e)
			{
                // The mutex was released before the remote call, so it must be retaken here before
                // the counter is touched. calledFinished stops the finally block from decrementing
                // twice.
                m_mutex.lock();
                finishRemoteLocked();
                calledFinished = true;
                locked = true;

                String msg = "Error sending error";
                logger.debug("MessageSender_Proxy.sendError() - " + msg);
                // The disconnect runs on its own thread, because disconnect() quiesces and waits
                // for m_activeCorba to reach zero while this thread still holds the mutex.
                asyncDisconnect(false, "Caught unknown exception from sendError() on remote sender");
                throw new MessagingException(msg, e);
			}
	    } finally
	    {
            // This path is reached when an interrupt escapes while the call was unlocked. The
            // mutex must be held before finishRemoteLocked() runs.
            if (!locked)
            {
                m_mutex.lock();
                locked = true;
            }
            if (!calledFinished)
                finishRemoteLocked();
	        if (locked)
	            m_mutex.unlock();
	    }
	}

	public void addChannels(String[] channels)
	throws MessagingException
	{
		m_mutex.lock();
   	    boolean locked = true;
   	    boolean calledFinished = false;
   	    try
		{
   	        if(!startRemoteLocked())
			{
				calledFinished = true;
				throw new DisconnectionInProgressException("Disconnection in progress");
			}
	        try
			{
			    m_mutex.unlock(); // unlocked during the remote call
		        locked = false;

                controlConnection.addChannels(channels, null);

		        m_mutex.lock();
		        locked = true;
			}
			catch(InterruptedMessagingException ime)
			{
				throw ime;
			}
			catch(Exception ex)
			{
                m_mutex.lock();
                finishRemoteLocked();
                calledFinished = true;
                locked = true;

                logger.debug("MessageSender_Proxy.addChannels() - " + "Caught raldemex exception in MessageSender.addChannels() : " + ex.getMessage());
	            asyncDisconnect(false, "Caught raldemex exception from addChannels() on remote sender");
                throw new MessagingException(ex.getMessage(), ex);
			}
	    } finally
	    {
            if (!locked)
            {
                m_mutex.lock();
                locked = true;
            }
            if (!calledFinished)
                finishRemoteLocked();
	        if (locked)
	            m_mutex.unlock();
	    }
	}
	
	public void removeChannels(String[] channels)
	throws MessagingException
	{
		m_mutex.lock();
   	    boolean locked = true;
   	    boolean calledFinished = false;
   	    try
		{
   	        if(!startRemoteLocked())
			{
				calledFinished = true;
				throw new DisconnectionInProgressException("Disconnection in progress");
			}
	        try
			{
			    m_mutex.unlock(); // unlocked during the remote call
		        locked = false;

                controlConnection.removeChannels(channels, null);

		        m_mutex.lock();
		        locked = true;
			}
			catch(InterruptedMessagingException ime)
			{
				throw ime;
			}
			catch(Exception ex)
			{
                m_mutex.lock();
                finishRemoteLocked();
                calledFinished = true;
                locked = true;

                logger.debug("MessageSender_Proxy.removeChannels() - " + "Caught exception in MessageSender.removeChannels() : "
                             + ex.getMessage());
	            asyncDisconnect(false, "Caught exception from removeChannels() on remote sender");
                throw new MessagingException(ex.getMessage(), ex);
			}
	    } finally
	    {
            if (!locked)
            {
                m_mutex.lock();
                locked = true;
            }
            if (!calledFinished)
                finishRemoteLocked();
	        if (locked)
	            m_mutex.unlock();
	    }
	}

	public void removeAllChannels()
	throws MessagingException
	{
		m_mutex.lock();
   	    boolean locked = true;
   	    boolean calledFinished = false;
   	    try
		{
   	        if(!startRemoteLocked())
			{
				calledFinished = true;
				throw new DisconnectionInProgressException("Disconnection in progress");
			}
	        try
			{
			    m_mutex.unlock(); // unlocked during the remote call
		        locked = false;

                controlConnection.removeAllChannels(null);

		        m_mutex.lock();
		        locked = true;
		    }
			catch(InterruptedMessagingException ime)
			{
				throw ime;
			}
			catch(Exception ex)
			{
                m_mutex.lock();
                finishRemoteLocked();
                calledFinished = true;
                locked = true;

                String msg = "Caught exception in MessageSender.removeAllChannels()";
                logger.debug("MessageSender_Proxy.removeAllChannels() - " + msg);
	            asyncDisconnect(false, "Caught unknown exception from removeAllChannels() on remote sender");
                throw new MessagingException(msg, ex);
			}
	    } finally
	    {
            if (!locked)
            {
                m_mutex.lock();
                locked = true;
            }
            if (!calledFinished)
                finishRemoteLocked();
	        if (locked)
	            m_mutex.unlock();
	    }
	}


	public ComponentIDTuple getComponentIDs()
	{
		return new ComponentIDTuple(senderPhysicalId, senderLogicalId);
	}

	/**
	 * For internal use
	 * Queue a message, and send any complete sequence we have to the client.
	 */
	protected void sendMessageLocked(Message message)
	throws MessagingException
	{
        sendMessageImpl(message, false);
    }

	public void sendMessageImpl(Message message, boolean requestAck)
	throws MessagingException
	{
		m_mutex.lock();
   	    // Refusing here keeps m_activeClient from rising once a disconnect has begun, so quiesce()
   	    // can drain to zero.
   	    if(! startClientLocked()) 
		{
			// pending disconnect
			m_mutex.unlock();
			return;
		}
		try
		{
		    final boolean debugEnabled = logger.debugEnabled();
            long msgStart = message.getFirstSequenceNumber();
            long msgEnd = message.getLastSequenceNumber();

			// merge queue into message queue, and sort
            QueuedMessage qMessage = new QueuedMessage(message);
            qMessage.requestAck = requestAck;
            if (debugEnabled)
                logger.debug("MessageSender_Proxy.sendMessageLocked() - Comparing messages "+msgStart+" - "+msgEnd+" with queue "+queuedMessages+" lastSent="+lastSent);

            if (message.getType() == 0)
            {
                // If it is an event message
                // compare it with all the messages in the sender queue messages
                if (debugEnabled)
                    logger.debug("MessageSender_Proxy.sendMessageLocked() - Adding messages "+msgStart+" - "+msgEnd+" into queue " + queuedMessages);
                Iterator it = queuedMessages.iterator();
                long last = lastSent; // highest seqno already covered
                // Walks the ordered queue, filling only the gaps below the queued blocks that the
                // new message covers. Example: lastSent=4, queue holds 8-10, new message 5-12. The
                // gap 5-7 is queued first, and the tail 11-12 is queued after the loop.
                while(it.hasNext() && last < msgEnd)
                {
                    QueuedMessage itMessage = (QueuedMessage) it.next();
                    long seqNo = itMessage.message.getFirstSequenceNumber();

                    // No gap before this queued block that the new message could fill
                    if (seqNo <= msgStart || seqNo-last <= 1)
                    {
                        // Move forward to its end
                        last = itMessage.message.getLastSequenceNumber();
                        continue;
                    }

                    // Fill the gap before this queued block with the matching part of the new message
                    long myStart = max(msgStart, last+1);
                    long myEnd = min(seqNo-1, msgEnd);

                    // The slice offset is relative to the message's own first seqno. In the
                    // example, myStart=5 and msgStart=5 give offset 0 and length 7-5+1=3. The cast
                    // to int assumes one message holds fewer than 2^31 events.
                    qMessage.message = new Message(myStart, new EventSeq(message.getEventSeq(), (int)(myStart-msgStart), (int)(myEnd-myStart+1)));
                    queuedMessages.add(qMessage);

                    if (debugEnabled) logger.debug("MessageSender_Proxy.sendMessageLocked() - Added seqnos " + myStart + " - " + myEnd + " to queue");
                    
                    // The queue has changed, so restart the iteration
                    it = queuedMessages.iterator();
                    qMessage = new QueuedMessage(requestAck);
                    // last jumps to the end of the block whose gap was just filled, so that block
                    // is not revisited as a gap candidate.
                    last = itMessage.message.getLastSequenceNumber();
                }

                // Anything past the last queued block, or the whole message when nothing overlaps,
                // is queued here. A message wholly at or below last adds nothing.
                if (last < msgEnd)
                {
                    // If received portion is only a partial reception, add that as well
                    long myStart = msgStart;
                    if (msgStart < last+1)
                    {
                        myStart = last+1;
                        qMessage.message = new Message(myStart,
                                                       new EventSeq(message.getEventSeq(),
                        							                (int)(myStart-msgStart),
                        							                (int)(msgEnd-myStart+1)));
                    }
                    else
                    {
                        // If whole block is unseen before
                        qMessage.message = message;
                    }
                	queuedMessages.add(qMessage);
                	if (debugEnabled)
                	    logger.debug("MessageSender_Proxy.sendMessageLocked() - Added seqnos " + myStart + " - " + msgEnd + " to queue");
                }
            }
            else
            {
                // If it is not an event, just check seqnos are equal and add (at most once)
                if (msgStart != msgEnd)
                {
                    // Non-event messages occupy exactly one seqno. Widening the range would make
                    // the comparator swallow neighbouring seqnos.
                    message.setLastSequenceNumber(msgStart); //collapse into singleton
                    logger.warn("MessageSender_Proxy.sendMessageLocked() - Got non-event message with seqnos "+msgStart+"-"+msgEnd+": Collapsed this to "+msgStart);
                    msgEnd = msgStart;
                }
                // For non-event messages the TreeSet decides duplicates: add() fails when a queued
                // range overlaps msgStart, and anything at or below lastSent is dropped without
                // touching the queue.
                if (msgStart > lastSent && queuedMessages.add(qMessage)) // only second part here is calling queuedMessages.add()
                    {}
                else
                {
                    if (logger.infoEnabled()) logger.info("MessageSender_Proxy.sendMessageLocked() - Discarding duplicate message with seqno " + msgStart);
                }
           }

           // Now send any complete message sequences we have...
           if(!m_activeClientCallbacks)
           {
               m_activeClientCallbacks = true;

               try
               {
                   {
                       // send every queued message that directly follows the last one sent
                       Iterator it = queuedMessages.iterator();
                       QueuedMessage itMessage;
                       // Delivery is strictly in order: only a block starting exactly at
                       // lastSent+1 is handed on. If receiverCallback is null, nothing is
                       // delivered and the messages stay queued.
                       while(null != receiverCallback && it.hasNext() && (itMessage = (QueuedMessage) it.next()).message.getFirstSequenceNumber() == lastSent+1)
                       {
                           if (null != receiverCallback)
                           {
                               // remove from queue and keep ID of last message sent...
                               it.remove();
                               long previousSent = lastSent;
                               lastSent=itMessage.message.getLastSequenceNumber();

                               if (debugEnabled)
                                   logger.debug("MessageSender_Proxy.sendMessageLocked() - Sending up to "+lastSent+" from "+queuedMessages);

                               // send to the client with the mutex released
                               m_mutex.unlock();
                               boolean locked = false;

                               try
                               {
                                   transferMessageProxy(itMessage.message, itMessage.requestAck);
                               }
                               catch(RuntimeException e)
                               {
                                   m_mutex.lock();
                                   locked = true;

                                   // On a runtime failure the message goes back into the queue,
                                   // and lastSent is moved back so it can be delivered again.
                                   lastSent = previousSent;
                                   queuedMessages.add(itMessage); // add to queue again
                                   throw e; // rethrow exception
                               }
                               finally
                               {
                                   if(!locked)
                                   {
                                       m_mutex.lock();
                                   }
                               }
                           }

                           if (debugEnabled)
                               logger.debug("MessageSender_Proxy.sendMessageLocked() - Removed " + itMessage + " from " + queuedMessages);

                           // the queue may have changed while unlocked, so start again from its front
                           it = queuedMessages.iterator();
                       }

                       // a message is out of sequence: request a NAK for the gap
                       if (it.hasNext())
                       {
                           QueuedMessage itMessage1 = (QueuedMessage) it.next();
                           if (debugEnabled)
                               logger.debug("MessageSender_Proxy.sendMessageLocked() - " + "Requesting NAK for seqnos "
                                            + (lastAckSent) + " - " + (itMessage1.message.getFirstSequenceNumber() - 1)
                                            + " from sender " + senderPhysicalId);

                           lastNakRequest = itMessage1.message.getFirstSequenceNumber() - 1;
                       }
                   }
                   
                   if(requestAck)
                   {
                        // send the ACK asynchronously if more than 2ms have passed since the last automatic ACK
                        long lastSend = m_lastAutoAckSentTime;
                        m_lastAutoAckSentTime = System.currentTimeMillis();
                        
                        // If consecutive automatic acks come within 2 ms of each other, the ack is
                        // sent synchronously. A longer gap lets it go asynchronously.
                        boolean asyncMode = (m_lastAutoAckSentTime - lastSend) > 2;
                       
                       sendAckLocked(lastAckRequest, false, 0, asyncMode);
                   }
               } finally
               {
                   m_activeClientCallbacks = false;
               }
           }

       } finally
       {
           // Always paired with the successful startClientLocked() above; skipping it would leave
           // quiesce() waiting forever.
           finishClientLocked();
           m_mutex.unlock();
       }

    }

    /**
     * Request and send a cumulative ack for lastAckRequest -
     * this allows endpoints to get acks when requestAck is not set.
     */
    public void requestAckImpl() throws MessagingException
    {
        m_mutex.lock();
        try
        {
            sendAckLocked(lastAckRequest, false, 0);
        }
        finally
        {
            m_mutex.unlock();
        }
    }

    /**
     * Helper method to find maximum of two longs.
     * 
     * Check casting rules before duplicating elsewhere!
     */
    static long max(long a, long b)
    {
        return a>b ? a : b;
    }

    /**
     * Helper method to find minimum of two longs.
     * 
     * Check casting rules before duplicating elsewhere!
     */
    static long min(long a, long b)
    {
        return a>b ? b : a;
    }


	/**
	 * For internal use
	 * Runs in any thread (lock must be held)
	 * 
	 * @see com.raldemex.message.MessageSender_Proxy#sendAckLocked(long, boolean, long, boolean)
	 */
	protected void sendAckLocked(long lastSequenceNumber, boolean isNak, long lowestToReplay)
	throws MessagingException
	{
	    sendAckLocked(lastSequenceNumber, isNak, lowestToReplay, false);
	}
	
	protected void sendAckLocked(long lastSequenceNumber, boolean isNak, long lowestToReplay, boolean asyncMode)
	throws MessagingException
	{
   	    // A remote call counted here is always matched by finishRemoteLocked() in the finally
   	    // block below.
   	    if(!startRemoteLocked())
		{
			throw new DisconnectionInProgressException("Disconnection in progress");
		}

	    // The caller holds the mutex; it is released only for the remote call and is always
	    // retaken before returning, even on exceptions.
	    m_mutex.unlock(); // relocked in "finally" below
		try
		{
	    	controlConnection.sendAck(lastSequenceNumber, isNak, lowestToReplay, asyncMode);
		}
		catch(InterruptedMessagingException ime)
		{
			throw ime;
		}
	    catch(Exception e)
		{
	    	String msg = "Caught unknown exception in MessageSender.sendAckLocked(): " + e.getMessage();
		    logger.debug("MessageSender_Proxy.sendAckLocked() - " + msg);
		    throw new MessagingException(msg, e);
		}
	    finally
	    {
            m_mutex.lock();
            finishRemoteLocked();
	    }
	}

	/**
	 * For internal use.
	 * Runs in any thread (lock must be held)
	 */
	protected void pingLocked()
	throws MessagingException
	{
   	    if(!startRemoteLocked())
		{
			return;
		}

		boolean connected = false;
   	    try
   	    {
   	    	// After a successful startRemoteLocked(), the unlock/lock pair and
   	    	// finishRemoteLocked() always run together, whatever the pings throw.
   	    	m_mutex.unlock(); // relocked in "finally" below
   	    	try
   	    	{
   	    		controlConnection.ping();
   	    		messageConnection.ping();
   	    		connected = controlConnection.isStillConnectedReceiver();
   	    	}
   	    	finally
   	    	{
   	    		m_mutex.lock();
   	    		finishRemoteLocked();
   	    	}
		}
		catch(InterruptedMessagingException ime)
		{
			throw ime;
		}
	    catch(Exception e)
		{
	    	String msg = "Caught unknown exception in MessageSender.pingLocked() " + e.getMessage();
	    	logger.debug("MessageSender_Proxy.pingLocked() - " + msg);
	    	throw new MessagingException(msg, e);
		}
   	    // A failed connection check is raised only after the lock is retaken and the count
   	    // dropped, so the caller still holds the mutex when it catches this.
   	    if (!connected)
   	        throw new MessagingException("Not connected any more");
	}

	/**
	 * Allows the receiver callback to be replaced.
	 */
	protected void setReceiverCallback(MessageReceiverInterface callback, boolean needsReplay, long newerThan)
	{
		logger.debug("MessageSender_Proxy.setReceiverCallback("+callback+", "+needsReplay+", "+newerThan+")");
		receiverCallback = callback;
		
		// If replay was requested, continue delivering after newerThan
        if (needsReplay)
        {
            // Moving lastSent back or forward changes what counts as a duplicate: only seqnos
            // above newerThan are delivered afterwards.
            lastSent = newerThan;
        }
	}

	protected void lock()
	{
		m_mutex.lock();
	}

	protected void unlock()
	{
		m_mutex.unlock();
	}

	private boolean startClientLocked()
	{
		if (logger.debugEnabled())
		    logger.debug("MessageSender_Proxy.waitForClientLocked() "+ senderPhysicalId);
		if (m_pendingDisconnect)
		    return false;
		m_activeClient++;
		if (logger.debugEnabled())
		    logger.debug("MessageSender_Proxy.waitForClientLocked() Done "+ senderPhysicalId);
		return true;
	}

	private void finishClientLocked()
	{
		if (logger.debugEnabled())
		    logger.debug("MessageSender_Proxy.finishClientLocked() "+ senderPhysicalId);
		m_activeClient--;
		if (m_activeClient == 0 && m_pendingDisconnect)
		{
			synchronized(m_quiesceClientCondition)
			{
			    m_quiesceClientCondition.notifyAll();
			}
		}
	}

	boolean startRemoteLocked()
	{
		if (logger.debugEnabled())
		    logger.debug("MessageSender_Proxy.startRemoteLocked() "+ senderPhysicalId);
		if (m_pendingDisconnect)
		    return false;
		m_activeCorba++;
		if (logger.debugEnabled())
		    logger.debug("MessageSender_Proxy.startRemoteLocked() Done "+ senderPhysicalId);
		return true;
	}

	void finishRemote()
	{
		m_mutex.lock();
		finishRemoteLocked();
		m_mutex.unlock();
	}

	void finishRemoteLocked()
	{
		m_activeCorba--;
		if (m_activeCorba == 0 && m_pendingDisconnect)
		{
			synchronized(m_quiesceCorbaCondition)
			{
			    m_quiesceCorbaCondition.notifyAll();
			}
		}
		if (logger.debugEnabled())
		    logger.debug("MessageSender_Proxy.finishRemoteLocked() "+ senderPhysicalId);
	}

	/**
	 * Used as final resort when we receive a badly formed message. Starts
	 * an asynchronous disconnection thread, at most once.
	 */
	void asyncDisconnect(boolean clean, String message)
	{
		logger.debug("MessageSender_Proxy.asyncDisconnect");
		// Guarded so that repeated failures start at most one disconnector thread for this proxy.
		// The check is not atomic by itself.
		if (m_disconnector == null)
		{
			m_disconnector = new AsynchronousDisconnectorThread(this, new ComponentIDTuple(senderPhysicalId,senderLogicalId), connectionId, clean, message, true);
			m_disconnector.start();
		}
	}

	/**
	 * Internal API. Used when sending messages up the line to the client.
	 */
	private void transferMessageProxy(Message message, boolean requestAck)
	throws MessagingException
	{
	    final boolean debugEnabled = logger.debugEnabled();
	    int messageType = message.getType();
	    // Types 1, 2 and 6 are inject fragments. A multi-fragment inject must arrive with one id
	    // and one type until its last fragment arrives, and no other message may arrive in
	    // between.
	    boolean isInject = (messageType == 1 || messageType == 2 || messageType == 6);

	    if (!isInject) {
	        // A non-inject message in the middle of an inject breaks the sequence, so the
	        // connection is dropped instead of delivering it.
	        if (!m_activeInject) {
	            if (debugEnabled)
                    logger.debug("MessageSender_Proxy.transferMessageProxy() - showing message to receiver " + receiverCallback);
	            receiverCallback.sendMessage(message, requestAck);
	        } else {
	            StringBuilder os = new StringBuilder();
	            os.append("Got unexpected message type; expecting ");
	            if (m_injectType == 1) os.append("Monitorscript");
                else if (m_injectType == 2) os.append("JMon");
                else os.append("CDP");
	            os.append(" inject fragment");
	            if (debugEnabled)
	                logger.debug("MessageSender_Proxy.transferMessageProxy() - " + os.toString());
	            asyncDisconnect(false, os.toString());
	        }
	    } else {
	        // Got inject message
	        if (m_activeInject) {
	            // ... and we are in the middle of an inject
	            if (m_injectId != message.getInjectFragment().getInjectId()) {
	                StringBuilder os = new StringBuilder();
	                os.append("Got inject fragment with wrong id; got ");
	                os.append(message.getInjectFragment().getInjectId());
	                os.append(", expecting ");
	                os.append(m_injectId);
	                if (debugEnabled)
	                    logger.debug("MessageSender_Proxy.transferMessageProxy() - " + os.toString());
	                asyncDisconnect(false, os.toString());
	            } else if (m_injectType != messageType) {
	                StringBuilder os = new StringBuilder();
	                os.append("Got inject fragment with wrong type; got ");
	                if (messageType == 1) os.append("Monitorscript");
	                else if (messageType == 2) os.append("JMon");
	                else os.append("CDP");
	                os.append(", expecting ");
	                if (m_injectType == 1) os.append("Monitorscript");
	                else if (m_injectType == 2) os.append("JMon");
	                else os.append("CDP");
	                if (debugEnabled)
	                    logger.debug("MessageSender_Proxy.transferMessageProxy() - " + os.toString());
	                asyncDisconnect(false, os.toString());
	            } else {
	                if (message.getInjectFragment().isLastFragment())
	                    m_activeInject = false;
	                receiverCallback.sendMessage(message, requestAck);
	            }
	        } else if (message.getInjectFragment().isLastFragment())
                receiverCallback.sendMessage(message, requestAck);
	        else {
	            m_activeInject = true;
	            m_injectId = message.getInjectFragment().getInjectId();
	            m_injectType = messageType;
	            receiverCallback.sendMessage(message, requestAck);
	        }
	    }
	}

	/**
	 * Stops message delivery and waits until no client or remote calls are active.
	 */
    protected void quiesce()
    {
		if (logger.debugEnabled())
			logger.debug("MessageSender_Proxy.quiesce()");
		// Set before the connection is closed, so new deliveries and remote calls are refused
		// while the active counts drain.
		m_pendingDisconnect = true;
		messageConnection.close();
		messageConnection.waitForClose();
		try
		{
			m_mutex.lock();
			{
				if (logger.debugEnabled())
					logger.debug("MessageSender_Proxy.quiesce() - got Lock");
				// Queued out-of-order messages are dropped rather than delivered; after a
				// disconnect their gaps can never be filled.
				queuedMessages.clear(); // discard all waiting messages.

				while(m_activeClient > 0)
				{
					// The mutex is released while waiting so that active calls can retake it to
					// finish. The 500 ms timeout recovers from a notify that came before this wait
					// started.
					m_mutex.unlock();
					synchronized(m_quiesceClientCondition)
					{
					    try{m_quiesceClientCondition.wait(500);}catch(InterruptedException e){}
					}
					m_mutex.lock();
				}

				while(m_activeCorba > 0)
				{
					m_mutex.unlock();
					synchronized(m_quiesceCorbaCondition)
					{
					    try{m_quiesceCorbaCondition.wait(500);}catch(InterruptedException e){}
					}
					m_mutex.lock();
				}

				if (logger.debugEnabled())
					logger.debug("MessageSender_Proxy.quiesce() - done");
			}
		} finally
		{
			m_mutex.unlock();
		}
	}

    /* ****************************************************
     * Local classes
     * ************************************************** */

    /**
     * Used for queued messages
     */
    static class QueuedMessage
    {
        QueuedMessage(Message m)
        {
            message = m;
        }
        QueuedMessage(boolean r)
        {
            requestAck = r;
        }
        /** The message or portion of the message */
        Message message;
        /** Set if the client asked us to ACK after this message */
        boolean requestAck;

        /** For debugging */
        public String toString()
        {
            return message.toString();
        }
    }

    /**
     * Sort messages from earliest to latest; messages whose sequence numbers
     * overlap compare as equal.
     */
    static class QueuedMessageComparator implements Comparator<QueuedMessage>
    {
        public int compare(QueuedMessage o1, QueuedMessage o2)
        {
            // Overlapping ranges compare as 0, so the TreeSet treats them as duplicates and add()
            // returns false. Example: queued 5-7 and new 6-9 give 7-6=1 one way and 9-5=4 the
            // other, both nonzero, but 6-6 against 4-8 gives 0. The int cast truncates very large
            // differences.
            return (int)(o1.message.getLastSequenceNumber() - o2.message.getFirstSequenceNumber());
        }
    }


    /* ****************************************************
	 * Private constants
	 * ************************************************** */

    public static final String UTF8CHARSET = "UTF-8";
    
    /**
     * Default timeout for connections to senders, in milliseconds.
     * The value is controlled by the com.raldemex.net.TIMEOUT_DEFAULT property,
     * and defaults to HTTPClientConnector.TIMEOUT_DEFAULT.
     */
	public static final long TIMEOUT_DEFAULT_VALUE = Long.getLong("com.raldemex.net.TIMEOUT_DEFAULT", HTTPClientConnector.TIMEOUT_DEFAULT).longValue();

    /**
     * The logger for this class
     */
    protected static Logger logger = Logger.getLogger(MessageSender_Proxy.class);

	/* ****************************************************
	 * Private members
	 * ************************************************** */

    /* ---- the component physical ID of our sender */
    long senderPhysicalId;
    /* ---- and its logical ID (instance ID) */
    long senderLogicalId;

    long myPhysicalId;
    long myLogicalId;

    /* ---- connectionId passed on when disconnecting */
    long connectionId;

    /* ---- the receiver to hand our message over to */
    MessageReceiverInterface receiverCallback;

    long m_lastAutoAckSentTime = 0;

    boolean m_acking = false;

    /* ---- outstanding messages we have received, waiting for the ordering of the messages to be fixed by the reception of later messages. */
    SortedSet<QueuedMessage> queuedMessages = new TreeSet<QueuedMessage>(new QueuedMessageComparator());
    /**
     * Waiters and notifiers synchronise on this object, separately from m_mutex, so quiesce() can
     * sleep without holding the mutex.
     */
    Object m_quiesceClientCondition = new Object(); // allows us to notify quiesce() that sendMessage() has stopped calling its client
    Object m_quiesceCorbaCondition = new Object(); // allows us to notify quiesce() that the remote calls have finished

    /**
     * The highest seqno handed to the receiver; messages at or below it are duplicates.
     */
    long lastSent;
    long lastAckRequest;
    long lastAckSent;
    long lastNakRequest; // highest seqno asked for in a NAK
    long lastLowestReplayRequest; // the lowest seqno that we are asking to be replayed
    long lastNakSent;
    boolean m_pendingDisconnect = false; // set when we are destroying this class; should lead client thread to finish soon.
    int     m_activeClient; // number of active client deliveries
    int     m_activeCorba;  // number of active remote calls
    
    AsynchronousDisconnectorThread m_disconnector;
    
    // these variables are for dealing with partial message sequences
    boolean m_activeInject = false;
    int     m_injectType; // what type of inject packet we are getting right now
    long    m_injectId; // the injectFragment identifier for the sequence we are getting right now
    
    boolean m_activeClientCallbacks = false; // is used when we are in the middle of client code...

    // heartbeat timeout, in seconds
    float m_timeout; 

    /* ---- mutex to make operations atomic */
    Mutex m_mutex = new Mutex();

    /* ---- controlConnection thru which this instance has been receiving commands */
    ControlConnection controlConnection = null;

    /* ---- messageConnection on which we will receive messages */
    MessageConnection messageConnection = null;
    
    private final MessageSender_Proxy_Callback cntrlConn_closeCallback =
        new MessageSender_Proxy_Callback();

    private final MessageSender_Proxy_Callback msgConn_closeCallback =
        new MessageSender_Proxy_Callback();

    private class MessageSender_Proxy_Callback implements ConnectionCloseCallback
    {
        public MessageSender_Proxy_Callback()
        {
        }
        
        /**
         * Only a control connection close triggers cleanup here. A message connection close is
         * ignored by this callback.
         */
        public void connectionClosed(Connection c) throws IOException
        {
            if(c instanceof ControlConnection)
            {
                ControlConnection controlCon = (ControlConnection)c;

                try
                {
                    MessageSender_Proxy proxy = controlCon.getSender();
                    
                    // optional debugging delay
                    DebugSleep.DEBUG_SLEEP("AP_PSC96288", 1100);
                    
                    if (proxy != null)
                    {
                        try
        	            {
                            proxy.disconnectFromRemote(false, "Connection closed");
        	            }
                        catch (MessagingException me)
                        {
                            logger.debug("Callback received exception disconnecting: ", me);
                        }
                    }
                    else
                    {
                        logger.debug("Message sender proxy was already null");
                    }
                }
                catch (InterruptedException ie)
                {
                    logger.debug("Callback could not get sender: ", ie);
                }
            }
        }
    }

    /** Remote process name, set on connection */
	String m_remoteProcessName = null;


} /* end of MessageSender_Proxy class */
