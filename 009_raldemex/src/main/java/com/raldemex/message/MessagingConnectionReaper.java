/*
 * Pings every registered message receiver and sender on a fixed schedule and disconnects the ones
 * that fail. One daemon thread, started by the first getInstance call, does the work. The
 * add/remove methods fill two synchronized maps, and the thread copies these at each tick. Each
 * proxy is pinged while its own lock is held. Proxies that fail with a general messaging error are
 * collected and disconnected by connection id once the locks are released: receivers through
 * MessageSenderImpl, senders through MessageReceiverImpl. shutdown clears the running flag and
 * wakes the thread so the loop ends.
 */
package com.raldemex.message;

import com.raldemex.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reaps old receiver and sender connections
 */
public class MessagingConnectionReaper implements Runnable
{
	protected static final Logger logger = Logger.getLogger(MessagingConnectionReaper.class);

	public static final long DEFAULT_PING_PERIOD = 5000; //ms
	/**
	 * Ticks are scheduled as multiples of this from the loop's start time, so they don't drift
	 * with how long a check takes.
	 */
	private final long period = DEFAULT_PING_PERIOD; //ms

	/**
	 * Keyed by component IDs, so adding a second proxy under the same tuple replaces the first and
	 * only the latest is pinged.
	 */
	private Map<ComponentIDTuple, MessageReceiver_Proxy> receiverMap = Collections.synchronizedMap(new HashMap<ComponentIDTuple, MessageReceiver_Proxy>());
	private Map<ComponentIDTuple, MessageSender_Proxy> senderMap = Collections.synchronizedMap(new HashMap<ComponentIDTuple, MessageSender_Proxy>());

	/**
	 * Checked at the top of each loop and again after the wait; volatile so a shutdown from
	 * another thread is seen.
	 */
	private volatile boolean running = true;

	private static MessagingConnectionReaper INSTANCE = null;

	/**
	 * Only the first call creates the instance and starts its thread, under the class lock, so
	 * concurrent first calls start a single thread; as a daemon it does not keep the JVM alive.
	 */
	public static MessagingConnectionReaper getInstance()
	{
		synchronized(MessagingConnectionReaper.class) {
			if(INSTANCE == null) {
				INSTANCE = new MessagingConnectionReaper();
				Thread reaperThread = new Thread(INSTANCE, "Raldemex messaging library connection reaper thread");
				reaperThread.setDaemon(true);
				reaperThread.start();
			}
			return INSTANCE;
		}
	}

	/**
	 * Reads the instance under the class lock, then sets running and calls notifyAll under the
	 * instance's monitor, the one run waits on, so a waiting reaper wakes at once. Does nothing if
	 * getInstance was never called.
	 */
	public static void shutdown() {
		MessagingConnectionReaper instanceSnapshot = null;
		synchronized(MessagingConnectionReaper.class) {
			instanceSnapshot = INSTANCE;
		}
		if (instanceSnapshot != null) {
			synchronized(instanceSnapshot) {
				instanceSnapshot.running = false;
				instanceSnapshot.notifyAll();
			}
		}
	}

	public void addSender(ComponentIDTuple id, MessageSender_Proxy sender)
	{
		senderMap.put(id, sender);
	}
	public void removeSender(ComponentIDTuple id)
	{
		senderMap.remove(id);
	}
	public void addReceiver(ComponentIDTuple id, MessageReceiver_Proxy receiver)
	{
		receiverMap.put(id, receiver);
	}
	public void removeReceiver(ComponentIDTuple id)
	{
		receiverMap.remove(id);
	}

	@Override
	public void run() {
		try{
			long startTime = System.currentTimeMillis();
			int nextTick = 0;

			List<DeadId> deadReceivers = new LinkedList<DeadId>();
			Map<ComponentIDTuple, Long> unackedReceivers = new HashMap<ComponentIDTuple, Long>();
			List<DeadId> deadSenders = new LinkedList<DeadId>();

			while (running) {
				long nextTime;
				long now;
				// Round the delay up so if the check takes longer than period time we will miss ticks, but won't be eating 100% CPU due to the delay being set to 0.
				do
				{
					nextTick ++;
					// Example: period 5000, start 0, a tick at 15000 whose checks run to 21000.
					// 20000 is not after 21000, so nextTick moves on to 25000 and the wait is
					// 4000; the 20000 tick is skipped.
					nextTime = startTime + nextTick * period;
					now = System.currentTimeMillis();
				}
				while(nextTime <= now);

				// An interrupt is swallowed and only starts the tick early; the running check
				// below decides whether to continue.
				try { synchronized(this){this.wait(nextTime - now);} } catch (InterruptedException e) {}
				if (!running) break;

				// take snapshot of receivers
				Collection<MessageReceiver_Proxy> localReceivers;
				// Iterating a synchronized map's values needs the map lock. Pinging works on the
				// copy, so add/remove callers are not blocked behind slow pings.
				synchronized(receiverMap)
				{
					localReceivers = new ArrayList<MessageReceiver_Proxy>(receiverMap.values());
				}

				// try pinging the receivers
				for(final MessageReceiver_Proxy localReceiver : localReceivers)
				{
					// The proxy lock is held across the ping and latency check. It is released in
					// finally, so a runtime error cannot leave the proxy locked.
					localReceiver.lock();
					try
					{
						ComponentIDTuple ids = localReceiver.getComponentIDs();
						try
						{
							localReceiver.pingLocked();
							localReceiver.checkSlowLocked(); // check latency
							logger.debug("MessagingConnectionReaper.run() - good connection to receiver\t"+ids);
						}
						catch (InterruptedMessagingException ie)
						{
							logger.debug("MessagingConnectionReaper.run() - Interrupted (ignoring) - receiver "+ids,ie);
						}
						catch (DisconnectionInProgressException ex) {
							logger.debug("MessagingConnectionReaper.run() - Disconnection in progress exception from receiver "+ids+": "+ex.getMessage());
						}
						catch (MessagingException ex)
						{
							if (localReceiver.m_pendingDisconnect) {
								logger.debug("MessagingConnectionReaper.run() - Unable to contact receiver "+ids+" (disconnection is pending): "+ex.getMessage());
							} else {
								logger.debug("MessagingConnectionReaper.run() - Disconnection in progress, and got an exception: Unable to ping, but receiver is no longer connected; "+ids+": "+ex.getMessage());
							}
							// Only this general failure marks a receiver dead; interruptions and
							// disconnections already in progress are just logged. The connection
							// id is captured now so the later disconnect targets the connection
							// that failed.
							deadReceivers.add(new DeadId(ids, localReceiver.connectionId));
						}
					}finally {
						localReceiver.unlock();
					}
				}
				// Disconnects run only after every receiver lock has been released. A failed
				// disconnect is logged and dropped, not retried next tick.
				for (DeadId id : deadReceivers)
				{
					try
					{
						MessageSenderImpl.disconnectReceiver(id.componentId, id.connectionId, false, "Unable to ping remote receiver");
					}
					catch (MessagingException ex)
					{
						logger.debug("MessagingConnectionReaper.run() - Unable to disconnect failed receiver "+id+": "+ex.getMessage());
					}
				}
				// Cleared each tick so a receiver is disconnected only for a failure seen in this
				// tick.
				deadReceivers.clear();

				// resend pending ACKs
				for (Map.Entry<ComponentIDTuple, Long> e : unackedReceivers.entrySet()) {
					MessageReceiver_Proxy localReceiver = MessageSenderImpl.getLockedReceiverProxy(e.getKey());
					if (localReceiver == null) continue; // no longer exists
					try
					{
						localReceiver.sendAckLocked(e.getValue().longValue(), true, 0L);
					}
					catch (MessagingException me)
					{
						logger.debug("Caught exception while notifying the application that it may need to resend a message as it got lost: "+me.getMessage());
					}
					finally
					{
						localReceiver.unlock();
					}
				}
				unackedReceivers.clear();


				// take snapshot of senders
				Collection<MessageSender_Proxy> localSenders;
				synchronized(senderMap)
				{
					localSenders = new ArrayList<MessageSender_Proxy>(senderMap.values());
				}

				// try pinging the senders
				for(final MessageSender_Proxy localSender : localSenders)
				{
					// Same locking and failure rules as for receivers, but senders get no latency
					// check.
					localSender.lock();
					try
					{

						ComponentIDTuple ids = localSender.getComponentIDs();
						try
						{
							localSender.pingLocked();
							logger.debug("MessagingConnectionReaper.run() - Good connection to sender "+ids);
						}
						catch (InterruptedMessagingException ie)
						{
							logger.debug("MessagingConnectionReaper.run() - Interrupted (ignoring) - sender "+ids,ie);
						}
						catch (DisconnectionInProgressException ex) {
							logger.debug("MessagingConnectionReaper.run() - Disconnection in progress exception from sender "+ids+": "+ex.getMessage());
						}
						catch (MessagingException ex)
						{
							if (localSender.m_pendingDisconnect) {
								logger.debug("MessagingConnectionReaper.run() - Unable to ping, but sender is no longer connected; "+ids+": "+ex.getMessage());
							} else {
								logger.debug("MessagingConnectionReaper.run() - Unable to contact sender "+ids+": "+ex.getMessage());
							}
							deadSenders.add(new DeadId(ids, localSender.connectionId));
						}
					}finally {
						localSender.unlock();
					}
				}
				for (DeadId id : deadSenders)
				{
					try
					{
						// Dead senders are disconnected through the receiver implementation, the
						// mirror of receivers going through MessageSenderImpl.
						MessageReceiverImpl.disconnectSender(id.componentId, id.connectionId, false, "Unable to ping remote sender");
					}
					catch (MessagingException ex)
					{
						logger.debug("MessagingConnectionReaper.run() - Unable to disconnect failed sender "+id+": "+ex.getMessage());
					}
				}
				deadSenders.clear();
			}
			logger.debug("MessagingConnectionReaper.run() - thread exiting");
		} catch (RuntimeException t) {
			logger.fatal("MessagingConnectionReaper thread terminated with an unexpected error: ", t);
			// Rethrown after the fatal log, so the reaper thread ends and no further pings run.
			throw t;
		}
	}

	/**
	 * Pairs the failed proxy's component IDs with the connection id read under its lock; toString
	 * feeds the disconnect-failure log.
	 */
	static class DeadId
	{
		ComponentIDTuple componentId;
		long connectionId;
		DeadId(ComponentIDTuple id, long connectionId) {
			this.componentId = id; this.connectionId = connectionId;
		}
		@Override
		public String toString() {
			return componentId+", "+connectionId;
		}
	}
}
