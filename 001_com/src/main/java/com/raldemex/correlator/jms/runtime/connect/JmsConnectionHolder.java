package com.raldemex.correlator.jms.runtime.connect;

import com.raldemex.correlator.jms.config.api.JmsProviderQuirksPlugin;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;
import com.raldemex.jms.utils.JMSUtils;
import com.raldemex.jms.utils.SessionProxy;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

/** Decoration/wrapper around a JMS {@link javax.jms.Connection} that has friendlier semantics.
 */
public class JmsConnectionHolder {
	
	private final Connection connection;
	private final String providerType;
	private final Logger LOGGER;
	
	private final long generation;

	private final JmsProviderQuirksPlugin providerQuirks; 
	
	/** A single lock that must be held before accessing or updating any
	 *  of the fields in this object, so it must be small and non-blocking (!) */
	private final Object fieldsLock = new Object() {};
	private boolean closingConnection = false;
	private int closingSessions = 0;
	private int creatingSessions = 0;
	
	public JmsConnectionHolder(final Connection connection, long generation, JmsProviderQuirksPlugin providerQuirks, Logger logger) {
		assert connection!=null;
		this.connection = connection;
		this.generation = generation;
		
		// determine the provider type once, up front
		String pi; 
		try {
			pi = providerQuirks.getProviderType(connection);
		} catch (Exception e) {
			logger.debug("Failed to get providerId from connection "+connection+": ", e);
			pi = "UNKNOWN";
		}
		
		this.providerType = pi;
		this.providerQuirks = providerQuirks;
		this.LOGGER = logger;
	}
	
	public String getProviderType() {
		return providerType;
	}
	
	public long getGeneration() {
		return generation;
	}

	/** Create a JMS Session using this connection.
	 * 
	 * Typically used by JMS senders and receivers. But does not perform 
	 * rate limiting.
	 * 
	 * @param acknowledgeMode one of the 
	 * 		{Session#AUTO_ACKNOWLEDGE AUTO_ACKNOWLEDGE},
	 * 		{Session#DUPS_OK_ACKNOWLEDGE DUPS_OK_ACKNOWLEDGE}, 
	 * 		{Session#CLIENT_ACKNOWLEDGE CLIENT_ACKNOWLEDGE} constants
	 * 	      or 0 to request a transacted session.
	 * 
	 * @return the new session
	 * @throws JMSException if an error occurs
	 * @throws IllegalStateException if the connection is closing, and hence 
	 * 		this method should be called again after it is replaced
	 */
	public Session createSession(int acknowledgeMode) throws IllegalStateException, JMSException {
		
		synchronized (fieldsLock) {
			if (providerQuirks.isConcurrentSessionCreationUnsafe(providerType)) {
				// Only providers whose quirks forbid concurrent creation are serialized; the wait
				// also ends as soon as a close begins, so the check below can throw instead of
				// waiting forever.
				while (creatingSessions>0 && !closingConnection) {
					UncheckedUtils.wait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
				}
			}
			if (closingConnection) throw new IllegalStateException("Connection is no longer available, session will not be created");
			// While this count is above zero, closeConnection blocks, so the connection cannot be
			// closed under a session being created.
			creatingSessions++; // prevent shutdown and allow concurrent session creation where safe
		}
		try {
			assert !Thread.holdsLock(fieldsLock);
			
			try {
				final Session jmsSession;
				// An acknowledgeMode equal to Session.SESSION_TRANSACTED (0) requests a transacted
				// session; any other value is passed through as the acknowledge mode.
				if (acknowledgeMode==Session.SESSION_TRANSACTED) {
					jmsSession = connection.createSession(true, 0);
				} else {
					jmsSession = connection.createSession(false, acknowledgeMode);
				}
				
				return new ThreadSafeClosableSession(jmsSession);
			} catch (final javax.jms.JMSException je) {
				// if this fails assume the connection also failed and since we are thread safe here we can notify the related connection
				connection.getExceptionListener().onException(je);
				
				throw je;
			}
		} finally {
			// The decrement and notify run on success and failure alike, waking both
			// closeConnection and any creator held back by the concurrency quirk.
			synchronized (fieldsLock) {
				// even if session creation fails, close should still be allowed, hence the finally
				creatingSessions--;
				fieldsLock.notifyAll();
			}
		}
	}
	
	/** A session wrapper whose close may be called more than once and does 
	 *  nothing once the parent connection is closing. 
	 */
	private class ThreadSafeClosableSession extends SessionProxy {
		private final AtomicBoolean alreadyClosing = new AtomicBoolean(false);
		
		public ThreadSafeClosableSession(Session session) {
			super(session);
		}

		@Override
		public void close() throws JMSException {
			// closing twice is allowed; only the first call does anything
			if (alreadyClosing.compareAndSet(false, true) == false) return;
			
			synchronized (JmsConnectionHolder.this.fieldsLock) {
				// Once the connection is closing, closing the connection closes its sessions, so
				// the session is left alone and closeConnection is not held up.
				if (JmsConnectionHolder.this.closingConnection) {
					LOGGER.debug("Not closing session because the parent connection is already closed (or scheduled to be closed)");
					return;
				}
				
				// must be careful not to block in JMS code while holding this lock... 
				closingSessions++;
			}
			
			try {
				assert !Thread.holdsLock(fieldsLock);
				session.close();
			} finally {
				synchronized (JmsConnectionHolder.this.fieldsLock) {
					closingSessions--;
					fieldsLock.notifyAll();
				}
			}
		
		}
	}
	
	/** Closes the JMS connection represented by this object, and prevents any 
	 * new sessions from being created.
	 * 
	 * If it has already been closed, does nothing.
	 */
	public void closeConnection() {
		synchronized (fieldsLock) {
			if (closingConnection) return; // already closing so nothing else to do
			// will prevent creation of sessions in other threads
			closingConnection = true;
			// Wakes creators waiting on the concurrency quirk so they see closingConnection and
			// throw.
			fieldsLock.notifyAll();
			
			// Waits for in-flight session creations and closes to drain before the connection
			// itself is closed.
			while (closingSessions>0||creatingSessions>0) {
				UncheckedUtils.wait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
			}
		}
		assert !Thread.holdsLock(fieldsLock);
		JMSUtils.closeConnection(connection, LOGGER);
	}	
	
	public boolean holdsConnection(Connection other) {
		assert !Thread.holdsLock(fieldsLock);
		// Identity comparison: only the exact Connection instance wrapped here matches.
		return connection==other;
	}

}
