package com.raldemex.correlator.jms.runtime;

import com.raldemex.correlator.jms.runtime.interfaces.ShutdownListener;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;

import java.util.ArrayList;
import java.util.List;

/** Helper methods for components (receivers, senders, connection managers, etc) that need to shutdown asynchronously.
 */
public abstract class AbstractJmsShutdownHelper
{
	private static final Logger LOGGER = Logger.getLogger(AbstractJmsShutdownHelper.class);
	
	/**
	 * Shared lock for this class and subclasses; it is both the mutex for guarded fields and the
	 * monitor used for wait/notifyAll.
	 */
	protected final Object fieldsLock = new Object() {};
	
	private boolean shuttingDown = false;
	private List<ShutdownListener> /*guarded-by fieldsLock*/ shutdownListeners = new ArrayList<ShutdownListener>(); 
	private RaldemexThread /*guarded-by fieldsLock*/ shutdownThread = null;

	/** A human-readable identifier, for use in logging output and generating thread names. */
	protected abstract String getId();


	protected abstract void init();
	
	/**
	 * Called after shutdown has been requested, but just before calling any shutdown listener.
	 * 
	 * Free of any I/O calls (wherever possible). Should block (i.e. not synchronize) if the thread is interrupted. 
	 */
	protected abstract void cleanup();
	
	public final void requestShutdown(ShutdownListener onShutdownCompleteListener)
	{
		assert !Thread.holdsLock(fieldsLock);
		
		boolean alreadyShutdown = false;
		
		synchronized (fieldsLock)
		{
			// A null listener list means the shutdown thread has already run its listeners, so
			// this caller's listener is invoked directly below instead.
			if (shutdownListeners==null) alreadyShutdown = true;
			else if (onShutdownCompleteListener!=null) shutdownListeners.add(onShutdownCompleteListener);
			
			// Only the first request starts the shutdown thread; later requests just add listeners
			// or call them directly.
			if (shutdownThread==null)
			{
				assert shuttingDown == false;
				shuttingDown = true;
				shutdownThread = new RaldemexThread(getId()+".shutdownThread", true, true) {
					@Override
					public void call() throws Exception {
						// cleanup runs before listeners are taken, so listeners only hear of
						// completion after subclass cleanup.
						cleanup();

						ShutdownListener [] listenersToInvoke = new ShutdownListener[0];
						
						synchronized (fieldsLock)
						{			
							listenersToInvoke = shutdownListeners.toArray(listenersToInvoke);
							// Nulling the list under the lock ensures every listener is called
							// exactly once: either by this thread or by the requesting caller.
							shutdownListeners = null; // make sure nobody else can add to it
						}
						
						LOGGER.debug("Calling "+listenersToInvoke.length+" shutdown listener(s)");
						
						for (ShutdownListener l: listenersToInvoke)
						{
							if (l!=null)
							{
								try
								{
									assert !Thread.holdsLock(fieldsLock);
									// Listeners are called without the lock so they may call back
									// into this object; a failing listener is logged and the rest
									// still run.
									l.onShutdownComplete(AbstractJmsShutdownHelper.this);
								} catch (Exception e)
								{
									LOGGER.error("Unexpected error invoking shutdown completion listener "+l+": ", e);
								}
							}
						}
					}
				}.startThread();
			}
			
			fieldsLock.notifyAll(); // wake anyone who's interruptibly waiting for the connection to come up, etc
		
		} // end sync
		
		if (alreadyShutdown && onShutdownCompleteListener!=null)
		{
			assert !Thread.holdsLock(fieldsLock);
			// Called outside the lock for the same reason the shutdown thread calls listeners
			// unlocked.
			onShutdownCompleteListener.onShutdownComplete(this);
		}
		
	}
	
	@Override
	public String toString() {
		return getId();
	}
	
	/** Tests whether shutdown has been requested. */
	protected boolean isShuttingDown()
	{
		synchronized (fieldsLock)
		{
			return shuttingDown;
		}
	}

	/** Throws InterruptedException if shutting down. */
	protected void checkShuttingDown() throws InterruptedException
	{
		if (isShuttingDown()) throw new InterruptedException("Shutting down");
	}

}
