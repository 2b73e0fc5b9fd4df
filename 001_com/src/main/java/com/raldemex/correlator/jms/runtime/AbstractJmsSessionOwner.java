package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.jms.runtime.interfaces.AcknowledgementModeDecider;
import com.raldemex.correlator.jms.runtime.interfaces.SessionCreator;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.Stopwatch;

import javax.jms.JMSException;
import javax.jms.Session;

/** Shared base class for components that use a single JMS session. */
public abstract class AbstractJmsSessionOwner extends AbstractJmsShutdownHelper
{
	private static final Logger LOGGER = Logger.getLogger(AbstractJmsSessionOwner.class);
	
	/* constant, no need to sync */
	private final SessionCreator sessionCreator;
	
	public AbstractJmsSessionOwner(SessionCreator sessionCreator)
	{
		this.sessionCreator = sessionCreator;
	}
		
	/** The subclass should clean up itself, but must not close the session.
	 * 
	 * closeSession() has already been called when this method is called. 
	 *  
	 * It should be quick, and free of any I/O calls (wherever possible). It is not required to synchronize. */
	protected abstract void cleanupSessionOwner(); 

	@Override
	protected final void cleanup()
	{
		LOGGER.debug("Closing JMS session due to shutdown request");
		// Session close errors are logged, not thrown, so cleanupSessionOwner always runs
		// afterwards.
		closeSession();

		// even if session close throws, we should always call the sub-class to perform any cleanup
		cleanupSessionOwner();
	}

private JmsSessionHolder sessionHolder = null;
private long /*guarded-by fieldsLock*/ currentCreatorGeneration = -1;
private boolean  /*guarded-by fieldsLock*/ currentIsUp = false;
	
	/** Call when the connection's state changes, or become newly valid, invalid, etc.
	 * 
	 * @param newCreatorGeneration will be compared to the session's creator generation. 
	 */
	public void requestReconnection(long newCreatorGeneration, boolean newIsUp)
	{
		synchronized (fieldsLock)
		{
			LOGGER.debug("requestReconnection called with new creator generation = "+newCreatorGeneration+", newIsUp="+newIsUp+", currentCreatorGeneration="+currentCreatorGeneration+", currentIsUp="+currentIsUp);

			// Only a strictly newer generation is accepted, so late or reordered notifications for
			// an older generation are ignored.
			if (newCreatorGeneration > currentCreatorGeneration) {
				currentCreatorGeneration = newCreatorGeneration;
				currentIsUp = newIsUp;

			// Wakes getValidSession threads waiting to retry session creation.
			fieldsLock.notifyAll();
			}
		}
	}
	
	/** Checks if this session is still valid based on the generation counter, and also the shutdown flag. 
	 * Internal use only, for others use {@link #getValidSession} */
	protected boolean isSessionValid() {
		return isSessionValid(sessionHolder);
	}
	
	/** Tests if a particular session holder is still valid based on its generation counter, and also the shutdown flag. Internal use only. */
	protected boolean isSessionValid(JmsSessionHolder sessionHolder) {
		synchronized (fieldsLock)
		{
			return !isShuttingDown()
					&& sessionHolder != null
					&& sessionHolder.getCreatorGeneration() == currentCreatorGeneration;
		}
	}

	/** Tests current creator generation is newer than or equal to the specified session holder. Internal use only. */
	protected boolean isSessionValidOrNewer(JmsSessionHolder sessionHolder) 
	{
		synchronized (fieldsLock)
		{
			return !isShuttingDown()
					&& sessionHolder != null
					&& sessionHolder.getCreatorGeneration() >= currentCreatorGeneration;
		}
	}
		
	/** Blocks getting a valid session. This method deals with recovering from broken connections/sessions, and creating new session objects. 
	 * Only one thread should call this method at a time, because it uses a single sessionHolder and a single currentCreatorGeneration field. 
	 * 
	 * It should not be called from any of the special threads or callbacks handling onConnectionUp/onConnectionDown.
	 * 
	 * Logs warnings non-fatal errors, and throws InterruptedException if shutting down or if interrupted
	 *  
	 * @param ackModeDecider If a new session must be created, it will use this ack mode decider. If there was already a 
	 * valid session, this will be ignored. 
	 */
	protected JmsSessionHolder getValidSession(AcknowledgementModeDecider ackModeDecider) throws InterruptedException
	{
		// We never hold this sync for session creation since that will interfere with concurrent shutdown (which is more important) 
		assert !Thread.holdsLock(fieldsLock);
		
		// Clearing the interrupt flag first stops a stale interrupt from making the wait below
		// throw straight away; shutdown is detected through checkShuttingDown instead.
		Thread.interrupted(); // clear any interruption so we're in a known state RE the methods below which won't work if flag is set
		
		Session sessionToClose = null;
		synchronized (fieldsLock)
		{
			checkShuttingDown();
			
			// Fast path: a session of the current generation is reused, and the ackModeDecider is
			// ignored.
			if (isSessionValid()) return sessionHolder;
			
			// Our session is not valid.
			
			// if we have an old one then we need to close it
			if (sessionHolder!=null) {
				LOGGER.debug("Closing existing session because it is invalid.");
				// The invalid session is detached under the lock but closed outside it, because
				// close may block and must not hold up shutdown or requestReconnection.
				sessionToClose = sessionHolder.getSession();
				sessionHolder = null;
			}
		}
		if (sessionToClose!=null) {
			LOGGER.debug("Closing session");
			closeSession(sessionToClose); // outside sync
		}
		
		Stopwatch createSessionStopwatch = new Stopwatch(); // used for logging purposes only
		
		while (true)
		{
			final long generationAtCreate;
			final boolean wasUp;
			synchronized (fieldsLock)
			{
				// The generation and up-state are sampled before creating the session so a later
				// error can be judged stale if the generation moved on meanwhile.
				generationAtCreate = currentCreatorGeneration;
				wasUp = currentIsUp;
			}
			
			try
			{
				JmsSessionHolder newSessionHolder = sessionCreator.createSession(ackModeDecider);
				
				synchronized(fieldsLock)
				{
					assert sessionHolder == null;
					// A generation newer than the one seen is accepted as well, since the creator
					// may have advanced before requestReconnection reached this object.
					if (isSessionValidOrNewer(newSessionHolder))
					{
						if (LOGGER.debugEnabled()) LOGGER.debug("Created new JMS session after "+createSessionStopwatch.formatElapsedSeconds());
						sessionHolder = newSessionHolder;

						// we couldn't call requestReconnection from here because newSessionHolder didn't exist, so we update the generation counter 
						this.currentCreatorGeneration = newSessionHolder.getCreatorGeneration(); 
						this.currentIsUp = true;

						return sessionHolder;
					}
					else
					{
						LOGGER.debug("Closing newly created session (shuttingDown="+isShuttingDown()+", newSessionHolder.getCreatorGeneration()="+newSessionHolder.getCreatorGeneration()+", currentCreatorGeneration="+currentCreatorGeneration+")");
					}
				}
				// outside sync, since shutdown/creator thread may be waiting...
				closeSession(newSessionHolder.getSession());

			} catch (IllegalStateException illegalStateException) {
				// it is just not the right time to be creating a session yet
				onConnectionDown();
			} catch (Exception jmsE) {
				// Any other failure is logged and reported, then retried after the wait below
				// rather than propagated.
				Exception canonicalError = JMSUtils.transformJMSException(jmsE);
				synchronized (fieldsLock)
				{
					// ignore any already-stale errors
					if (!isShuttingDown() || (currentCreatorGeneration==generationAtCreate && wasUp))
					{
						LOGGER.warn("Unexpected error occurred creating session (will retry later): ",canonicalError);
						onSessionCreateError("Failed to create JMS session: "+ExceptionUtil.getMessageFromException(canonicalError));
					}
				}
			}
			synchronized (fieldsLock)
			{
				checkShuttingDown();
				
				// Wait only if no newer generation arrived while outside the lock; otherwise retry
				// at once, since the notifyAll may already have fired.
				if (currentCreatorGeneration==generationAtCreate)
				{
					// The timed wait bounds retry frequency even if no reconnection or shutdown
					// notification arrives.
					fieldsLock.wait(RuntimeUtils.DEFAULT_WAIT_TIMEOUT); // wait before retrying; bearing in mind that it may have been already completed while we were outside sync
				}
				// Rechecked after waking because requestShutdown notifies this same lock.
				checkShuttingDown();
			}
		}
		
	}
	
	/** Called when connection is not up. */
	protected void onConnectionDown() {
	}

	/** Called when a session was attempted but failed. */
	protected void onSessionCreateError(String messageForHuman) {
	}
	
	protected void closeSession()
	{
		Session sessionToClose = null;
		synchronized (fieldsLock)
		{
			// The holder is cleared even when it has no session, so the next getValidSession
			// starts fresh.
			if (sessionHolder!=null) sessionToClose = sessionHolder.getSession();
			sessionHolder = null;
		}
		closeSession(sessionToClose);
	}
	
	/** Closes a session, gracefully, and logs any unexpected errors. */
	private void closeSession(Session sessionToClose)
	{
		if (sessionToClose==null) return;
		try
		{
			assert !Thread.holdsLock(fieldsLock);
			// Closing happens without fieldsLock because a blocking close would otherwise stall
			// shutdown and reconnection.
			sessionToClose.close();
		} catch (javax.jms.IllegalStateException alreadyClosed)
		{
			// An already-closed session is treated as success, so closing twice is harmless.
			LOGGER.debug("Ignoring Session state exception - assuming already closed: "+ JMSUtils.getMessageFromJMSException(alreadyClosed));
			return;
		} catch (JMSException jmsE)
		{
			JMSException canonicalError = JMSUtils.transformJMSException(jmsE);
			LOGGER.warn("Could not close JMS Session: "+ExceptionUtil.getMessageFromException(canonicalError),canonicalError);
			return;
		} catch (Exception e)
		{ // probably wouldn't get here, but just in case
			LOGGER.warn("Unexpected exception on closing JMS Session: ",e);
			return;
		}		
	}
}
