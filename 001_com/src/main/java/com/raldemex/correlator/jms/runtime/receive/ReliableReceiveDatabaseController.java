package com.raldemex.correlator.jms.runtime.receive;

import com.raldemex.correlator.generictransport.InputBridgeInfo;
import com.raldemex.correlator.jms.config.JmsReceiver;
import com.raldemex.correlator.jms.config.ReceiverReliability;
import com.raldemex.correlator.jms.runtime.AbstractJmsShutdownHelper;
import com.raldemex.correlator.jms.runtime.JmsEvents;
import com.raldemex.correlator.jms.runtime.RuntimeUtils;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReceivedEventInfo;
import com.raldemex.correlator.jms.runtime.interfaces.db.ReliableReceiveDatabase;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;
import com.raldemex.util.ObjectPair;
import com.raldemex.util.Stopwatch;
import com.raldemex.util.StringUtil;
import com.raldemex.util.TimeHelper;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.UncheckedUtils;
import com.raldemex.util.concurrent.WaitableFieldValue;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A single threaded wrapper around the underlying database used to store the state of the JMS reliable receive.<br>
 */
public class ReliableReceiveDatabaseController extends AbstractJmsShutdownHelper implements PropertyChangeListener
{
	private static final Logger LOGGER = Logger.getLogger(ReliableReceiveDatabaseController.class);

	/** null once the database has been closed */
	private ReliableReceiveDatabase db;
	private ExecutorService jobQueue; // locked by fieldsLock

	private final List<ObjectPair<InputBridgeInfo, JmsReceiver>> recoveredInputBridges; // null means no recovery needed

	/** recovered receivers that have not yet had a brand new receiver constructed for them. 
	 * null if recovery is still in progress */
	private Map<String, ReliableReceiveProcessingContext> recoveredContexts = null; // locked by fieldsLock

	private final Map<String, ReliableReceiveProcessingContext> receiveContexts = new HashMap<String, ReliableReceiveProcessingContext>(); // locked by fieldsLock 

	private final Map<String, ReliableReceiveProcessorHolder> receiveProcessors = new HashMap<String, ReliableReceiveProcessorHolder>(); // locked by fieldsLock

	/** maintains a ref count of the number of jms receivers using each processorId, or 
	 * null if a particular processorId has not been used before; 0 means its removal is in progress (locked by fieldsLock) */
	private final Map<String, Integer> dupDetectionDomainRefCount = new HashMap<String, Integer>(); // locked by fieldsLock

	private boolean isDatabaseFailed = false;

	private final int thisInstance;
	private static volatile int controllerInstance = 0;

	private final TimeHelper time = TimeHelper.getInstance();

	public ReliableReceiveDatabaseController(ReliableReceiveDatabase db, List<ObjectPair<InputBridgeInfo, JmsReceiver>> recoveredInputBridges)
	{
		this.db = db;
		thisInstance=++controllerInstance;
		this.recoveredInputBridges = recoveredInputBridges;
		LOGGER.debug("Database controller instantiated: "+thisInstance);
	}

	@Override
	protected String getId()
	{
		// Only the first controller uses the plain name; later ones add their instance number so
		// thread names stay distinct. Instance numbers come from an unsynchronized increment.
		if (thisInstance!=1) return "JMSReliableReceiveDatabase:"+thisInstance;
		return "JMSReliableReceiveDatabase";
	}

	@Override
	public void init()
	{
		synchronized (fieldsLock)
		{
			if (isShuttingDown()) return;

			assert jobQueue==null;

			jobQueue = Executors.newSingleThreadExecutor(new ThreadFactory()
			{
				public Thread newThread(final Runnable r)
				{
					return new RaldemexThread(getId())
					{
						@Override
						public void call() throws Exception
						{
							r.run();
						}
					};
				}
			});

			jobQueue.submit(new PerformRecoveryJob());
		}
	}

	@Override
	protected void cleanup()
	{
		LOGGER.debug("Database controller cleanup(): "+thisInstance);

		try
		{
			// shut down the processors first
			for (ReliableReceiveProcessorHolder p: getProcessors())
			{
				p.processor.shutdown();
			}
			synchronized (fieldsLock)
			{
				// should already have been removed
				if (receiveContexts.size()>0) LOGGER.warn("One or more receivers did not shutdown when expected: "+receiveContexts.values());
			}
		}
		finally
		{
			// null if init() did not create the job queue
			if (jobQueue!=null)
			{
				// The close is queued behind all pending jobs, so those jobs still see an open
				// database; the db field is set to null only after it has closed.
				jobQueue.submit(new CloseDatabaseJob());
				try
				{
					jobQueue.shutdown();
					jobQueue.awaitTermination(RuntimeUtils.THREAD_JOIN_TIMEOUT, TimeUnit.MILLISECONDS);
				} 
				catch (InterruptedException e) {}
				if (!jobQueue.isTerminated())
					LOGGER.error(getId()+" did not shutdown within the required time");
			}
			else
			{
				new CloseDatabaseJob().run(); // just to close the file
			}
		}
	}

	public void forceCleanup()
	{
		cleanup();
	}

	/**
	 * Register a new receiver.<p>
	* 
	* @throws InterruptedException If is shutting down or if it was waiting for recovery to complete 
	*  @return A context that should be used to pass events to this object through {@link #add(ReliableReceiveProcessingContext, String, String, String, long)}
	* and as the acknowledgement listener of the input bridge
	*/
	public ReliableReceiveProcessingContext registerReceiver(final JmsReceiver receiverConfig, final InputBridgeInfo inputBridgeInfo) throws InterruptedException, IOException
	{
		ReliableReceiveProcessingContext context;
		final String receiverId = receiverConfig.getReceiverId();
		synchronized (fieldsLock)
		{
			if (recoveredContexts == null)
			{
				LOGGER.debug("Waiting for recovery to complete");
				// This can wait for as long as recovery takes. Shutdown or a database failure also
				// ends the wait, and both are turned into exceptions below.
				while (!isShuttingDown() && recoveredContexts==null && !isDatabaseFailed)
				{
					UncheckedUtils.wait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
				}
			}
			if (isShuttingDown())
				throw new InterruptedException("Receiver context not registered due to shutdown in progress");
			if (isDatabaseFailed)
				throw new IOException("Cannot create receiver '"+receiverId+"' due to an error in the reliable receive database");
			if (receiveContexts.containsKey(inputBridgeInfo.bridgeId))
				throw new RuntimeException("Cannot create receiver with duplicate bridgeId: "+inputBridgeInfo.bridgeId);
			
			// Each recovered context can be claimed only once; removing it leaves
			// recoveredContexts holding the bridges that have not re-registered yet.
			context = recoveredContexts.remove(inputBridgeInfo.bridgeId);
			
			if (context!=null) // this is a recovered bridge
			{
				// Recovered contexts were built from the same InputBridgeInfo objects passed in at
				// construction, so their acknowledged ordinal should match what the bridge reports
				// now.
				assert context.getLastAcknowledgedEventOrdinal()==inputBridgeInfo.getLastAcknowledgedSequenceNumber()
					: inputBridgeInfo.bridgeId+", "+context.getLastAcknowledgedEventOrdinal();
				// use the existing restored context; its dupDetectionDomainId must match the configured one
				if (!StringUtil.equals(context.getDupDetectionDomainId(), receiverConfig.getDupDetectionDomainId()))
					throw new RuntimeException("Cannot create reliable receiver with different dupDetectionDomainId to recovered receiver: "
						+receiverConfig.getDupDetectionDomainId()+", "+context.getDupDetectionDomainId());
			}
			else
			{
				context = createContext(receiverConfig, inputBridgeInfo.bridgeId, inputBridgeInfo);
			}
			
			receiveContexts.put(inputBridgeInfo.bridgeId, context);
			
			final int receiversInDupDetectionDomain = context.getProcessorHolder().getReceiversInDupDetectionDomain();
			if (receiversInDupDetectionDomain>1) LOGGER.info("JMS receiver '"+receiverId+"' will join duplicate detection domain '"+receiverConfig.getDupDetectionDomainId()+"' with "+(receiversInDupDetectionDomain-1)+" existing receiver(s)");
		}
		
		// The listener is set outside fieldsLock, after the context is fully registered.
		inputBridgeInfo.inputBridge.setAcknowledgementListener(context);
		
		return context;
	}

	/**
	 * Un-register a receiver. 
	 */
	public void unregisterReceiver(ReliableReceiveProcessingContext context)
	{
		boolean shutdownProcessor = false;
		synchronized (fieldsLock)
		{
			receiveContexts.remove(context.getBridgeId());
			
			// Only the thread ref count is dropped here. The dup detection ref count is reduced
			// only through requestDestroyReceiver, so unregistering alone keeps the domain's rows
			// in the database.
			final int refCount = context.getProcessorHolder().updateProcessorThreadRefCount(-1);
			assert refCount >= 0;
			if (refCount <= 0) 
			{
				if (context.isDupDetectionEnabled()) LOGGER.info("Shutting down received event processor for JMS receiver '"+context.getReceiverId()+"'");
				LOGGER.debug("Removing processor for "+context+" with processor thread refCount "+refCount);
				// remove processor from the map only if it hasn't already been replaced by another one
				if (receiveProcessors.get(context.getProcessorHolder().processorId)==context.getProcessorHolder()) // check pointer equality
					receiveProcessors.remove(context.getProcessorHolder().processorId);
				if (context.isDupDetectionEnabled()) fieldsLock.notifyAll(); // notify any threads that are waiting until there are no existing receivers
				// The processor's shutdown may block, so it runs after fieldsLock is released;
				// shutting it down under the lock could stall every other thread that needs
				// fieldsLock.
				shutdownProcessor = true; // shutdown the processor after releasing the lock
			}
			else
			{
				LOGGER.debug("Not shutting down processor associated with "+context+" as it is still in use by "+refCount+" other receiver(s)");
			}
		}
		// call shutdown after releasing the lock
		if (shutdownProcessor) 
		{
			context.getProcessorHolder().processor.shutdown();
			LOGGER.debug("Processor shutdown complete for "+context);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void requestDestroyReceiver(ReliableReceiveProcessingContext context, final Runnable onCompleteCallback)
	{
		// Destroying a receiver before events can be sent would run before the processor has
		// handled its earlier events.
		if (!enableSendingEventsToCorrelator.get()) throw new RuntimeException("Internal error - it would be unsafe to destroy a receiver while until onApplicationInitialized has happened");
		
		// add a job onto the processor thread that will run after all prior events of this processor have been processed, and 
		// (if applicable) schedule removal of the duplicate detection information from the database
		context.getProcessorHolder().processor.requestDestroyReceiver(context, new Runnable() { public void run() {
			if (context.isDupDetectionEnabled())
			{
				synchronized (fieldsLock)
				{
					final String processorId = context.getProcessorHolder().processorId;
					Integer dupDetectionRefCount = dupDetectionDomainRefCount.get(processorId);
					assert dupDetectionRefCount!=null && dupDetectionRefCount>0 : processorId+" = "+dupDetectionRefCount;
					// The count is lowered to 0 but the entry is not removed; 0 marks the removal
					// in progress that createContext() waits on.
					dupDetectionDomainRefCount.put(processorId, (dupDetectionRefCount=dupDetectionRefCount-1));
					LOGGER.debug("requestDestroyReceiver: setting dupDetectionDomainRefCount for "+context+" to "+dupDetectionRefCount);
					if (dupDetectionRefCount!=0)
					{
						LOGGER.debug("Not removing duplicate detection information from database because other JMS receivers are still using '"+processorId+"'");
						// leave receiveProcessors map unchanged in this case - any future receiver using this processorId will use the existing processor
					}
					else
					{
						LOGGER.debug("Scheduling removal of duplicate detection information from database for "+context);
						context.getProcessorHolder().processor.requestDestroyDupDetectionDomain(new Runnable() { public void run() {
							synchronized (fieldsLock)
							{
								assert new Integer(0).equals(dupDetectionDomainRefCount.get(processorId));
								dupDetectionDomainRefCount.remove(processorId);
								LOGGER.debug("requestDestroyReceiver completion callback: setting dupDetectionDomainRefCount for "+context+" to null");
								// remove the processor from the map now, rather than in unregisterReceiver()
								receiveProcessors.remove(context.getProcessorHolder().processorId);
								
								fieldsLock.notifyAll(); // in case there are threads waiting in createContext()
							}
							onCompleteCallback.run();
						}});
						// The return skips the final callback; it runs only once the domain
						// removal has completed.
						return;
					}
				}
			}
			// no dup detection, or the dupDetectionDomainId is still in use, so no processor-level work to be done for tidy up
			onCompleteCallback.run();
		}});
	}
	
	private String getProcessorId(final String dupDetectionDomainId, final String bridgeId)
	{
		assert !StringUtil.isEmptyString(dupDetectionDomainId) || !StringUtil.isEmptyString(bridgeId); 
		// The D:/B: prefix keeps a dup detection domain and a bridge with the same name from
		// sharing one processor. Domain "x" maps to "D:x"; with no domain, bridge "x" maps to
		// "B:x".
		return !StringUtil.isEmptyString(dupDetectionDomainId) ? "D:"+dupDetectionDomainId : "B:"+bridgeId;
	}
	
	/** Create a receive context object - called in registerReceiver for new receivers or in PerformRecoveryJob for recovered receivers. 
	 * Remember to delete the processor afterwards using unregisterReceiver(). 
	 * @param inputBridgeInfo inputBridgeInfo to associate with this context
	 */
	private ReliableReceiveProcessingContext createContext(final JmsReceiver receiverConfig, final String bridgeId, final InputBridgeInfo inputBridgeInfo) throws InterruptedException, IllegalArgumentException
	{
		assert Thread.holdsLock(fieldsLock);
		assert inputBridgeInfo != null;

		if (isShuttingDown()) throw new InterruptedException("Not creating receive context because shutdown was requested");

		final String dupDetectionDomainId = receiverConfig.getDupDetectionDomainId();
		final String processorId = getProcessorId(dupDetectionDomainId, bridgeId);
		
		// A ref count of 0 in dupDetectionDomainRefCount means the domain's rows are being
		// deleted; a new receiver must not join until the entry is removed, or its duplicate
		// detection data could be deleted along with them.
		final Integer DUP_DETECTION_DOMAIN_DESTROY_IN_PROGRESS = new Integer(0);

		if (DUP_DETECTION_DOMAIN_DESTROY_IN_PROGRESS.equals(dupDetectionDomainRefCount.get(processorId)))
		{
			LOGGER.info("Waiting until the removal of existing '"+dupDetectionDomainId+"' JMS receivers has completed before adding receiver '"+receiverConfig.getReceiverId()+"'");
			// The loop also stops if the processor disappears from receiveProcessors; the check
			// below tells an abandoned removal, where the count is still 0 with no processor,
			// apart from a completed one, where the count entry is gone.
			while (DUP_DETECTION_DOMAIN_DESTROY_IN_PROGRESS.equals(dupDetectionDomainRefCount.get(processorId)) && !isShuttingDown()
				&& receiveProcessors.get(processorId) != null)
			{
				fieldsLock.wait(RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
			}
			
			checkShuttingDown();
			if (DUP_DETECTION_DOMAIN_DESTROY_IN_PROGRESS.equals(dupDetectionDomainRefCount.get(processorId)) && receiveProcessors.get(processorId) == null)
			{
				throw new InterruptedException("Cannot create receive context because destruction of the dupDetectionDomain was in progress but got aborted (presumably due to shutdown)");
			}
			LOGGER.debug("Finished waiting for old processor to terminate, continuing with creation of new receiver: "+bridgeId);
		}
		
		// if the processor already exists then use it
		ReliableReceiveProcessorHolder processorHolder = receiveProcessors.get(processorId);
		
		assert processorHolder==null || processorHolder.processor.getReceiverReliability()==receiverConfig.getReceiverReliability();

		// Only EXACTLY_ONCE receivers count towards dupDetectionDomainRefCount, so
		// requestDestroyReceiver only touches that count when dup detection is enabled.
		if (receiverConfig.getReceiverReliability()==ReceiverReliability.EXACTLY_ONCE)
		{
			Integer refcount = dupDetectionDomainRefCount.get(processorId);
			
			refcount = refcount == null ? 1 : refcount+1;
			dupDetectionDomainRefCount.put(processorId, refcount);
			LOGGER.debug("Setting dupDetectionDomainRefCount to "+refcount+" for "+processorId);
		}

		if (processorHolder==null)
		{
			processorHolder = new ReliableReceiveProcessorHolder(
				processorId, 
				new ReliableReceiveProcessor(
					StringUtil.isEmptyString(dupDetectionDomainId) ? receiverConfig.getReceiverId() : "D:"+dupDetectionDomainId, 
					this,
					receiverConfig.getReceiverReliability(),
					receiverConfig.getReceiverSettings()));
			
			// register the new processor before updating its thread ref count
			receiveProcessors.put(processorId, processorHolder);
			// A processor created after the enable flag has already become true never receives
			// that change event, so it is started here directly.
			if (enableSendingEventsToCorrelator.get()) 
			{
				processorHolder.processor.onReadyToReceiveEvents();
			}
		}
		
		final int newThreadRefCount = processorHolder.updateProcessorThreadRefCount(1);
		LOGGER.debug("Created receiver context "+bridgeId+" with reference "+newThreadRefCount+" to processor with object hashcode "+processorHolder.hashCode());
		final ReliableReceiveProcessingContext context = new ReliableReceiveProcessingContext(processorHolder, receiverConfig, inputBridgeInfo);
		
		return context;
	}
	
	private long lastEventOrdinalAllocated = -1; // locked by lastEventOrdinalAllocatedLock
	private Object lastEventOrdinalAllocatedLock = new Object(){}; // guards the allocation of ordinals in add()

	private long lastEventOrdinalWritten = 0; // locked by fieldsLock
	private long lastEventOrdinalCommitted = 0; // locked by fieldsLock

	/**
	 * Add an event to the receive database (but don't commit it to the DB yet).<p>
	 * Event ordinals may be handed out above lastEventOrdinalCommitted, so that receivers can allocate event ordinals
	 * without waiting for a slow commit to take place. Once the commit has completed lastEventOrdinalCommitted will be updated.<p>   
	 * 
	 * @throws RejectedExecutionException if the database is being shutdown
	 * @return A unique sequence number for this event
	 */
	public long add(ReliableReceiveProcessingContext context, final String eventString, String uniqueMessageId, 
		String messageSourceId, final long receiveTime)
	{
		String dupDetectionDomainId = context.getDupDetectionDomainId();
		if (StringUtil.isEmptyString(uniqueMessageId) || !context.isDupDetectionEnabled())
		{
			messageSourceId = null;
			dupDetectionDomainId = null;
			uniqueMessageId = null;
		}
		else if ("".equals(messageSourceId)) messageSourceId = null; // let's always use null to avoid filling the message table with pointless empty strings
		
		final long result;
		synchronized (lastEventOrdinalAllocatedLock)
		{
			assert lastEventOrdinalAllocated>=0;
			// Ordinals start one above the last ordinal found at recovery, so
			// lastEventOrdinalAllocated is still -1 until PerformRecoveryJob has run; the assert
			// catches an add() that arrives before recovery has completed.
			result = ++lastEventOrdinalAllocated;
			final ReceivedEventInfo info = new ReceivedEventInfo(result, eventString, context.getBridgeId(), uniqueMessageId, dupDetectionDomainId, messageSourceId, receiveTime);
		
			// The job is submitted while the allocation lock is still held, so AddJobs reach the
			// single-threaded queue in ordinal order; AddJob asserts each ordinal is above
			// lastEventOrdinalWritten and would fail if two callers interleaved here.
			jobQueue.submit(new AddJob(context, info));
		}
		return result;
	}

	/** Schedules a disk flush and waits until the specified event ordinal has been committed.
	 * @return Elapsed time of the commit in nanoseconds, or zero if the event has already been committed.
	 */
	public long forceCommit(long eventOrdinal)
	{
		LOGGER.debug("forceCommit "+eventOrdinal);
		AtomicLong commitTimeNanos;
		synchronized (fieldsLock)
		{
			// already flushed, so no need to queue another job
			if (lastEventOrdinalCommitted >= eventOrdinal) return 0;

			assert eventOrdinal <= lastEventOrdinalAllocated;
			jobQueue.submit(new CommitJob(commitTimeNanos = new AtomicLong()));
		}
		waitForCommit(eventOrdinal);
		return commitTimeNanos.get();
	}
	
	protected void waitForCommit(long eventOrdinal)
    {
	    synchronized (fieldsLock)
	    {
		    while (!isDatabaseFailed && lastEventOrdinalCommitted < eventOrdinal)
			    UncheckedUtils.wait(fieldsLock, RuntimeUtils.DEFAULT_WAIT_TIMEOUT);
		    if (isDatabaseFailed) throw new RuntimeException("Failed due to a previous database error, while waiting for commit of eventOrdinal "+eventOrdinal);
	    }
    }
	
	/** Enables efficiently checking whether a specific ordinal has been committed to disk. */
	public boolean isCommitted(long eventOrdinal)
	{
		synchronized (fieldsLock)
		{
			return eventOrdinal <= lastEventOrdinalCommitted;
		}
	}

	/** Schedules a callback (optionally preceded by a disk flush), not waiting for it to complete. The callback runs on the 
	 * database controller thread.
	 */
	public void flush(boolean commitFirst, Runnable callbackJob)
	{
		jobQueue.submit(new CallbackJob(commitFirst, callbackJob));
	}

	/** 
	 * Schedules removal of specified event ordinals. 
	 */
	public void remove(long[] eventOrdinals)
	{
		if (eventOrdinals.length==0) 
		{
			return;
		}
		else if (eventOrdinals.length>=100000)
			LOGGER.info("Scheduling removal of "+eventOrdinals.length+" rows of event data from the JMS reliable receive database");
		else if (LOGGER.debugEnabled())
			LOGGER.debug("Scheduling removal of "+eventOrdinals.length+" rows from database"+(eventOrdinals.length>100 ? "" : ": "+Arrays.toString(eventOrdinals))); 
		jobQueue.submit(new RemoveEventsJob(eventOrdinals));
	}

	public void removeEventStringData(long[] eventOrdinals)
	{
		if (LOGGER.debugEnabled()) LOGGER.debug("Scheduling removal of event strings from database: "+Arrays.toString(eventOrdinals)); 
		jobQueue.submit(new RemoveEventStringDataJob(eventOrdinals));
	}

	abstract class DatabaseJob implements Runnable
	{
		/**
		 * @param db The database (the same object is passed into each job on this thread). This parameter should be used 
		 * 			in preference to the field db, which is set to null once the database has been closed. 
		 * @throws IOException Any error thrown by a job marks the database as failed. 
		 */
		abstract void execute(ReliableReceiveDatabase db) throws IOException, InterruptedException;

		public final void run()
		{
			// Every job takes db at its start; after CloseDatabaseJob has set the field to null,
			// later jobs log an error instead of running.
			final ReliableReceiveDatabase db = ReliableReceiveDatabaseController.this.db;
			
			if (db==null)
			{
				LOGGER.error("Database already closed error (in "+getClass().getSimpleName()+")");
			}
			else
			{
				try
				{
					execute(db);
				}
				catch (Throwable e)
				{
					synchronized (fieldsLock)
					{
						if (isDatabaseFailed) 
						{
							LOGGER.debug(getClass().getSimpleName()+" failed due to a previous error");
						}
						else if (e instanceof RejectedExecutionException || e instanceof InterruptedException)
						{
							LOGGER.warnWithDebugStackTrace("Database error (in "+getClass().getSimpleName()+"), probably caused by shutdown: ", e);
						}
						else
						{
							LOGGER.error("Fatal database error (in "+getClass().getSimpleName()+"): ", e);
						}

						// Any job failure is permanent: isDatabaseFailed is never cleared, so
						// waiting commits and later registrations fail rather than block.
						isDatabaseFailed = true;
						fieldsLock.notifyAll(); // in case any threads are waiting for things to commit
					}
				}
			}
		}
	}
	
	// returns a snapshot of the current processors
	private ReliableReceiveProcessorHolder[] getProcessors()
	{
		synchronized (fieldsLock)
		{
			return receiveProcessors.values().toArray(new ReliableReceiveProcessorHolder[receiveProcessors.size()]);
		}
	}

	class CallbackJob extends DatabaseJob
	{
		private final boolean commitFirst;
		private final Runnable callback;

		public CallbackJob(boolean commitFirst, Runnable callback)
		{
			this.commitFirst = commitFirst;
			this.callback = callback;
		}

		@Override
		public void execute(ReliableReceiveDatabase db) throws IOException
		{
			LOGGER.debug("Executing callback job; commitFirst="+commitFirst);
			if (commitFirst) new CommitJob(null).execute(db);

			try
			{
				// avoid running any more callbacks if shutting down
				if (isShuttingDown()) LOGGER.debug("Not running dbController callback because dbController is shutting down: "+callback);
				else callback.run();
			}
			catch (Exception e)
			{
				if (isShuttingDown()) LOGGER.debug("Unexpected error executing callback job on JMS database controller thread: ", e);
				else LOGGER.error("Unexpected error executing callback job on JMS database controller thread: ", e);
			}
		}
	}

	/** This commit happens in a separate dbController job, so basically waits for any pending AddJobs to run before committing */
	class CommitJob extends DatabaseJob
	{
		private final AtomicLong commitTimeNanos;

		public CommitJob(AtomicLong commitTimeNanos)
		{
			this.commitTimeNanos = commitTimeNanos;
		}

		@Override
		public void execute(ReliableReceiveDatabase db) throws IOException
		{
			// detects existing database failures
			synchronized (fieldsLock) { if (isDatabaseFailed) throw new RuntimeException("Cannot perform commit when database has failed"); }

			long commitTime = time.nanoTime();
			db.commit();
			
			commitTime = time.nanoTime() - commitTime;
			if (LOGGER.debugEnabled())
				LOGGER.debug("Database commit() done: lastEventOrdinalCommitted="
						+lastEventOrdinalWritten+" (was "+lastEventOrdinalCommitted+"); time taken = "+(commitTime/1e9)+" secs");
			if (commitTimeNanos!=null) 
				commitTimeNanos.set(commitTime);

			final ReliableReceiveProcessorHolder[] processors;
			
			synchronized (fieldsLock)
			{
				// Only ordinals written before db.commit() was called are marked committed; that
				// covers every AddJob queued ahead of this job, because the queue runs one job at
				// a time.
				lastEventOrdinalCommitted = lastEventOrdinalWritten;
				processors = getProcessors();
				fieldsLock.notifyAll();
			}

			// notify the processors only after releasing fieldsLock
			for (ReliableReceiveProcessorHolder p: processors)
			{
				// lastEventOrdinalCommitted is read after fieldsLock is released; this is only
				// consistent because CommitJob is the only job that changes it, and all jobs run
				// on this one thread.
				p.getPreCommitQueue().onCommitComplete(lastEventOrdinalCommitted);
			}

		}
	}
	class AddJob extends DatabaseJob
	{
		ReliableReceiveProcessingContext context;
		ReceivedEventInfo event;
		
		public AddJob(ReliableReceiveProcessingContext context, ReceivedEventInfo event)
		{
			this.context = context;
			this.event = event;
		}

		@Override
		public void execute(ReliableReceiveDatabase db) throws IOException, RejectedExecutionException
		{
			assert event.eventOrdinal > lastEventOrdinalWritten;
			assert event.eventOrdinal > lastEventOrdinalCommitted;

			db.add(event);
			
			context.getProcessorHolder().getPreCommitQueue().addWaitingToBeCommitted(context, event);
			
			lastEventOrdinalWritten=event.eventOrdinal;
		}
	}

	class RemoveEventsJob extends DatabaseJob
	{
		final long[] eventOrdinals;

		public RemoveEventsJob(long[] eventOrdinals)
		{
			this.eventOrdinals = eventOrdinals;
		}

		@Override
		public void execute(ReliableReceiveDatabase db) throws IOException
		{
			db.remove(eventOrdinals);
		}
	}

	class RemoveEventStringDataJob extends DatabaseJob
	{
		final long[] eventOrdinals;

		public RemoveEventStringDataJob(long[] eventOrdinals)
		{
			this.eventOrdinals = eventOrdinals;
		}

		@Override
		public void execute(ReliableReceiveDatabase db) throws IOException
		{
			db.removeEventStringData(eventOrdinals);
		}
	}

	class CloseDatabaseJob extends DatabaseJob
	{
		@Override
		void execute(ReliableReceiveDatabase db) throws IOException
		{
			LOGGER.debug("Closing database");
			if (db!=null)
			{
				try
				{
					final boolean shouldCommit;
					synchronized (fieldsLock)
					{
						// Committing before recovery has finished could persist partial state, so
						// the commit is skipped and the database is only closed.
						shouldCommit = !isDatabaseFailed && recoveredContexts!=null; // if recovery hasn't finished then can't commit
					}
					if (shouldCommit) db.commit();
				}
				finally
				{
					db.close();
				}
			}
			synchronized (fieldsLock)
			{
				ReliableReceiveDatabaseController.this.db=null;
			}
		}
	}

	// called as first job on the dbController thread
	class PerformRecoveryJob extends DatabaseJob
	{
		@Override
		public void execute(ReliableReceiveDatabase db) throws IOException, RejectedExecutionException, InterruptedException
		{
			final Stopwatch stopwatch = new Stopwatch();
			LOGGER.debug(getId()+" is starting recovery");

			final Map<String, ReliableReceiveProcessingContext> recoveredContexts = new HashMap<String, ReliableReceiveProcessingContext>();
			long largestRecoveredAcknowledgedOrdinal=0; // largest ordinal acknowledged by any recovered bridge
			final Map<String, ReliableReceiveProcessorHolder> processors;
			synchronized (fieldsLock)
			{
				// if there are no receivers, then can't restore anything
				if (recoveredInputBridges != null)
				{
					// recover the receivers; registerReceiver() will later pick up these contexts
					for (ObjectPair<InputBridgeInfo, JmsReceiver> r: recoveredInputBridges)
					{
						LOGGER.debug("Creating receive context for recovered input bridge: "+r.object2.getId()+", bridgeId="+r.object1.bridgeId+
								", ackd="+r.object1.getLastAcknowledgedSequenceNumber()+", dupDomainId="+r.object2.getDupDetectionDomainId());
						final ReliableReceiveProcessingContext context = createContext(r.object2, r.object1.bridgeId, r.object1);
						recoveredContexts.put(r.object1.bridgeId, context);
						final long ackdOrdinal = r.object1.getLastAcknowledgedSequenceNumber(); 
						if (ackdOrdinal>largestRecoveredAcknowledgedOrdinal) largestRecoveredAcknowledgedOrdinal=ackdOrdinal;
					}
				}

				processors = Collections.unmodifiableMap(receiveProcessors); // read-only view of the processors
			}
			
			ReceivedEventInfo e = new ReceivedEventInfo();
			
			// these variables are only used for the recovery summary message
			long totalItems = 0;
			long totalEventStrings = 0;
			long totalUnacknowledged = 0;
			long totalFromDeadBridges = 0;
			long firstOrdinal = 0;
			long lastOrdinal = 0;
			long earliestTime = 0;
			long latestTime = 0;
			
			boolean succeeded=false;
			try
			{
				while (db.recoverReceivedEvent(e))
				{
					// Checking only every 100 items keeps the cost of the shutdown check small
					// while still letting a shutdown cancel recovery promptly.
					if (totalItems%100==0) checkShuttingDown(); // need to be able to cancel recovery
					
					if (firstOrdinal==0) firstOrdinal = e.eventOrdinal;
					assert e.eventOrdinal>lastOrdinal;
					lastOrdinal = e.eventOrdinal;
					
					if (e.eventString != null)
					{
						// Flow control marker rows are skipped and not counted; their ordinal
						// still moves lastOrdinal forward.
						if (e.eventString.startsWith(JmsEvents.EVENT_RECEIVER_FLOW_CONTROL_MARKER.getName())) continue;
						totalEventStrings++;
					}
					
					totalItems++;
					
					if (totalItems%10000==0 && totalItems>0) LOGGER.debug("Recovered "+totalItems+" so far...");
					
					ReliableReceiveProcessingContext context = recoveredContexts.get(e.bridgeId);
					
					final boolean isDupDetectionOnly;
					final ReliableReceiveProcessorHolder processorHolder;
					if (context != null) 
					{
						// Only rows with a message id carry dup detection data. A row whose domain
						// does not match the recovered receiver is skipped rather than given to
						// the wrong processor.
						if (e.uniqueMessageId!=null && !StringUtil.equals(context.getDupDetectionDomainId(), e.dupDetectionDomainId)) // null means dup detection disabled for this entry
						{
							LOGGER.error("Receive database contains an entry with a duplicate detection domain that does not match the "
									+ "recovered receiver ("+context.getDupDetectionDomainId()+"): "+e.toString());
							continue;
						}

						// Rows at or below the bridge's acknowledged ordinal have already been
						// delivered, so only their message ids are kept, for duplicate detection.
						isDupDetectionOnly = e.eventOrdinal<=context.getLastAcknowledgedEventOrdinal(); // already been acknowledged, so just retain this info for duplicate detection
						processorHolder = context.getProcessorHolder();
					}
					else
					{
						/* if no bridge found then can't proceed unless this database entry was just being used to 
						 * store duplicate detection information for a dupDetectionDomain that no longer exists; in 
						 * which case can continue, just with an isDupDetectionOnly entry. 
						 */
						isDupDetectionOnly = true;

						if (e.dupDetectionDomainId==null)
						{
							LOGGER.error("Receive database contains an entry for a receiver that does not exist: "+e.toString());
							continue;
						}
						else
						{
							// null bridgeId because want the dupDetectionDomain processor
							processorHolder = processors.get(getProcessorId(e.dupDetectionDomainId, null));
							if (processorHolder==null)
							{
								LOGGER.error("Receive database contains an entry for a duplicate detection domain that does not exist: "+e.toString());
								continue;
							}
							totalFromDeadBridges++;
						}
					}

					if (isDupDetectionOnly)
					{
						e.eventString = null; // only retained for duplicate detection
					}
					else
					{
						totalUnacknowledged++;						
					}

					if (e.receiveTime>latestTime) latestTime=e.receiveTime;
					// A receive time of 0 is ignored so it cannot become the earliest time.
					if ((e.receiveTime<earliestTime || earliestTime==0) && e.receiveTime!=0) earliestTime=e.receiveTime;
					
					if (processorHolder.getPreCommitQueue().addRecovered(context, e))
					{
						// The processor's queue is bounded. fieldsLock is released while waiting
						// so the processor and other threads can make progress, and shutdown is
						// checked on each pass.
						while (processorHolder.processor.isProcessorQueueFull())
						{
							checkShuttingDown(); // need to be able to cancel recovery
							
							// wait (releasing the lock) until the processor has made room in its queue
							synchronized (fieldsLock)
							{ 
								time.wait(fieldsLock, 500, "blockWhileProcessorQueueFull.dbControllerRecovery"); 
							}
						}
					}
					
					// A fresh object is needed for each row, because addRecovered may keep a
					// reference to the previous one.
					e=new ReceivedEventInfo();
				}
				succeeded = true;
			} 
			catch (InterruptedException ex)
			{
				// Shutdown is not a failure, so the finally block does not log the item.
				// recoveredContexts is never published, and registerReceiver() ends through its
				// shutdown check.
				succeeded = true;
				LOGGER.warn("Aborting recovery due to shutdown request (items processed so far: "+totalItems+")");
				return; // abandon recovery
			}
			finally
			{
				// log the item being processed if the loop failed
				if (!succeeded) 
				{
					LOGGER.warn("Error while processing recovered item "+totalItems+": "+e.toString());
				}
			}
			// Locale.US keeps the digit grouping in the summary the same on every host.
			if (totalItems==0) recoveryCompleteMessage = String.format(Locale.US, "Completed recovery in %s, no entries in database", stopwatch.formatElapsedSeconds());
			else recoveryCompleteMessage = String.format(Locale.US, "Completed recovery of %d receivers in %s, retrieved %,d database entries (events %,d to %,d, of which %,d are waiting to be acknowledged, %,d have eventStrings still on disk, %,d are duplicate detection entries from previously deleted receivers; earliest item is %s, latest is %,d seconds later)",
							recoveredContexts.size(), stopwatch.formatElapsedSeconds(), totalItems, firstOrdinal, lastOrdinal, totalUnacknowledged, totalEventStrings, totalFromDeadBridges, I18N.formatDateUsingISO(new Date(earliestTime)), (latestTime-earliestTime)/1000);
			LOGGER.info(recoveryCompleteMessage);
			
			// make sure lastEventOrdinal is not below the largest ordinal acknowledged by any recovered bridge
			if (largestRecoveredAcknowledgedOrdinal>lastOrdinal) lastOrdinal=largestRecoveredAcknowledgedOrdinal;

			synchronized (fieldsLock)
			{
				// All three counters are set to the same value, so the first add() returns
				// lastOrdinal+1. For example, if the last recovered entry was 500 and a recovered
				// bridge had acknowledged up to 520, the next ordinal is 521.
				lastEventOrdinalAllocated = lastEventOrdinalCommitted = lastEventOrdinalWritten = lastOrdinal;
			}
			
			// everything recovered is already on disk, so treat it as committed
			for (final ReliableReceiveProcessorHolder p: getProcessors())
			{
				p.getPreCommitQueue().onCommitComplete(lastOrdinal);
			}
			
			// this must go last, since registerReceiver() uses it as a way to know that recovery has completed
			synchronized (fieldsLock) 
			{ 
				ReliableReceiveDatabaseController.this.recoveredContexts=recoveredContexts;
				fieldsLock.notifyAll(); 
			}
		}
	}

	// handles changes to enableSendingEventsToCorrelator
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		boolean handled = WaitableFieldValue.handlePropertyChange(evt, enableSendingEventsToCorrelator);
		assert handled;
	}
	
	/** Processor allocated to the currently running receivers of the specified dupDetectionDomainId (or bridgeId for non-dup detecting receivers),
	 * which processes the corresponding ReliableReceivePreCommit queue. */
	public class ReliableReceiveProcessorHolder implements PropertyChangeListener
	{
		public final ReliableReceiveProcessor processor;
		private final String processorId;
		
		private final ReliableReceivePreCommitQueue preCommitQueue;
		
		public ReliableReceiveProcessorHolder(String processorId, ReliableReceiveProcessor processor)
		{
			this.processor = processor;
			this.processorId=processorId;
			preCommitQueue = new ReliableReceivePreCommitQueue(processor);
		}
		
		private ReliableReceivePreCommitQueue getPreCommitQueue()
		{
			// The pre-commit queue has no lock of its own; it is only touched on the controller
			// thread, whose name comes from getId() and so always contains this text.
			assert Thread.currentThread().getName().contains("JMSReliableReceiveDatabase"); // should only be accessed on {@link ReliableReceiveDatabaseController} thread
			return preCommitQueue;
		}

		/** Must be called while holding fieldsLock
		 * @param increment must be 1 for a registeredReceiver or -1 for unregisterReceiver */
		private int updateProcessorThreadRefCount(int increment)
		{
			assert Thread.holdsLock(fieldsLock);
	
			processorThreadRefCount +=increment;
			assert processorThreadRefCount>=0;
			return processorThreadRefCount;
		}
		
		private int processorThreadRefCount = 0; // locked by fieldsLock. Number of receivers using this processor
		
		/** Number of receivers currently using this processor. */ 
		private int getReceiversInDupDetectionDomain() { synchronized (fieldsLock) { return processorThreadRefCount; } }
		
		public void propertyChange(PropertyChangeEvent evt)
		{
			// forward it to the processor's property listener
			processor.propertyChange(evt);
		}
		
		// advanced functions only for test purposes
		
		/** For detecting if the thread got blocked. */ 
		public ExecutorService test_getJobQueue() { return processor.test_getJobQueue(); }
		
		public String test_getId() { return processorId; }
		
	}
	
	/** For detecting if the thread got blocked. */ 
	public ExecutorService test_getJobQueue() { synchronized (fieldsLock) { return jobQueue; } }
	
	public ReliableReceiveProcessorHolder[] test_getReceiveProcessors() { return getProcessors(); }
	
	void test_commitNow() throws Exception
	{
		jobQueue.submit(new CommitJob(null)).get();
	}

	long test_getLastEventOrdinalCommitted()
	{
		return lastEventOrdinalCommitted;
	}

	Collection<ReliableReceiveProcessingContext> test_getContexts()
	{
		synchronized (fieldsLock)
		{
			return new ArrayList<ReliableReceiveProcessingContext>(receiveContexts.values());
		}
	}
	
	public void test_onReadyToReceiveEvents() { enableSendingEventsToCorrelator.set(true); }
	
	/** Returns true if a database job has failed */
	public boolean test_isDatabaseFailed() 
	{ 
		synchronized (fieldsLock) 
		{ 
			return isDatabaseFailed; 
		}
	}
	
	/** recovered receivers that have not yet had a brand new receiver constructed for them. null if recovery is still in progress */
	public Map<String, ReliableReceiveProcessingContext> test_getRecoveredContexts() { synchronized (fieldsLock) { return recoveredContexts; } }
	public String test_getRecoveryCompleteMessage() { return recoveryCompleteMessage; }
	private String recoveryCompleteMessage = null;
	
	/** Indicates when this object is allowed to send events to the correlator; changes are forwarded to all processors */
	private final WaitableFieldValue<Boolean> enableSendingEventsToCorrelator = new WaitableFieldValue<Boolean>("ENABLE_SENDING_EVENTS_TO_CORRELATOR", false, fieldsLock)
	{
		@Override
		protected void preparePropertyChangeListenerList(List<PropertyChangeListener> listenersToNotify)
		{
			// This is called under fieldsLock, so the processor set it sees is consistent.
			listenersToNotify.addAll(receiveProcessors.values());
		}
	};
	
}
