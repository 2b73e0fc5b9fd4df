package com.raldemex.services.event.internal;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.interfaces.ConsumerOperationsInterface;
import com.raldemex.event.Event;
import com.raldemex.event.EventListenerAdapter;
import com.raldemex.event.IEventListener;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.services.event.EventServiceException;
import com.raldemex.services.event.IEventServiceChannel;
import com.raldemex.services.event.IResponseListener;
import com.raldemex.services.event.IResponseWrapper;
import com.raldemex.services.event.ResponseTimeoutException;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Logger;
import com.raldemex.util.concurrent.RaldemexThread;
import com.raldemex.util.concurrent.ThreadJoinManager;
import com.raldemex.util.concurrent.UncheckedUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is an implementation of a logical channel. 
 * 
 * <p>
 * The EventServiceChannel class should NOT be included in the public API JavaDoc.
 *  
 */
class EventServiceChannel implements IEventServiceChannel {

    private static final Logger LOGGER = Logger.getLogger( EventServiceChannel.class );

    /** 
     * If true, the channel has been destroyed.  It is not valid to add  
     * any further channel listeners at this point.
     */
    protected volatile boolean destroyed = true;
    
    private final java.util.concurrent.atomic.AtomicInteger asyncRRThreadId = new java.util.concurrent.atomic.AtomicInteger(0);
    /** This is used to run asynchronous listener calls */
    private final ExecutorService asyncResponseService;
    
    /** Owning event service */
    private final EventService eventService;
    
    /** The original specified channel name */
    private final String channelName;
    
    /** The channel names specified as an array */
    private final String[] channelNames;
    
    /** Channel configuration properties */
    private final Map<String, Object> channelConfig;
    
    /** Map of registered event types */
    private final Map<String, EventType> eventTypes;
    private final Map<String, EventType> responseEventTypes;

    /**
     * Collection of listeners
     */
    private final EventListenerManager eventListeners;
    
    /**
     * This listener will get any response events received that cannot be sent to a request with a 
     * listener - eg if they timed out, or this is a response for something in the past causing out
     * of sequence processing. 
     */
    private IEventListener lateResponseListener;
    
    /** If true, response processing will wait untill send has completed */
    private boolean configEnforceResponseSequencing;
    
    /** This map holds the details of request/response events sent and received */
    private final RequestResponseHandler responseHandler;
    
    /** How long to wait for requestResponse responses */
    private long configDefaultRequestResponseTimeout;

    /**
     * A token used as a synchronization lock when requests are being sent.
     */
    protected final Object requestResponseSendLock;
    private class RequestResponseSendLock { }
    
    /**
     * A token used as a synchronization lock when accessing event queue.
     */
    protected final Object inboundEventQueueLock;
    private class InboundEventQueueLock { }
    
    /**
     * The internal inbound queue can contain Event objects, or 
     * SoftReference objects that contain Event objects.
     */
    private final List<Object> inboundEventQueue;
    
    /** The thread which takes events from inboundEventQueue and dispatches them to the listeners. */
    protected final ReceiverThread receiverThread;
    
    /** Internal name of messageId parameter */
    private String configMessageIdFieldName;
    
    /** Event consumer */
    private ConsumerOperationsInterface consumer;
    
    /** Name of the event consumer on the engine */
    private final String consumerName;
    
    /** Map channel instances to ids */
    private static final AtomicInteger channelInstanceLastId = new AtomicInteger(0);
    
    /** Unique instanceId */
    private final long instanceId;
    
    private final ChannelEventListener channelEventListener;

    /**
     * This field contains the configured inbound event queue 
     * soft reference prefixes.
     *
     * If the text of a newly received Event starts with a prefix 
     * within the set, then it will be queued as a soft reference instead 
     * of a hard reference.
     */
    private Set<String> configInboundEventQueueSoftReferencePrefixes;
    
    EventServiceChannel(
        EventService service,
        Set<String> channelNames,
        Map<String,Object> channelConfig,
        boolean disconnectSlow
    ) {            
        assert( null != service ) : "service parameter must be non-null";
        assert( null != channelNames ) : "channelNamesSet parameter must be non-null";
        assert( 0 != channelNames.size() ) : "channelNamesSet parameter must contain at least one item";
        
        if( LOGGER.debugEnabled() ) {
            LOGGER.debug( "EventServiceChannel.<init> - creating new instance..." );
        }
        
        // Anchor to the parent class
        this.eventService = service;
        
        // We keep the channel names in their original format as provided
        // by the caller for use in informational messages.
        this.channelName = service.setToString(channelNames);
        // We obtain a second representation of the channels, in array format,
        // for internal use.
        this.channelNames = new String[ channelNames.size() ];
        channelNames.toArray( this.channelNames );
        
        // It is friendlier to allow null to represntant an empty config
        if (channelConfig == null) channelConfig = new TreeMap<String, Object>();
        // A copy of the caller's map, so that readConfig() can remove an empty prefix set from it.
        this.channelConfig = new TreeMap<String, Object>(channelConfig);
        
        // Assign an instance id
        this.instanceId = channelInstanceLastId.addAndGet(1);
        
        // Let's get the channel created...
        this.destroyed = false;
        
        // Setup the event types and event listeners...
        this.eventTypes = Collections.synchronizedMap(new TreeMap<String, EventType>());
        this.responseEventTypes= Collections.synchronizedMap(new TreeMap<String, EventType>());
        this.eventListeners = new EventListenerManager();
        this.lateResponseListener = null;
        
        
        // Setup the default configuration for the channel... these values may be
        // overwritten within readConfig().  Note: these values must be in place
        // before readConfig() is invoked.
        this.configEnforceResponseSequencing = true;
        // The system-property default applies first; a positive Long in channelConfig replaces it,
        // and PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT in readConfig() replaces both.
        this.configDefaultRequestResponseTimeout = Long.getLong(
            PROP_DEFAULT_REQUEST_RESPONSE_TIMEOUT, 3000
            );

        // Make the other fundamentally required datastructures...  
        this.requestResponseSendLock = new RequestResponseSendLock();  
        this.inboundEventQueue = new LinkedList<Object>();
        this.inboundEventQueueLock = new InboundEventQueueLock();
        this.configInboundEventQueueSoftReferencePrefixes = DEFAULT_INBOUND_EVENT_QUEUE_SOFT_REFERENCE_PREFIXES;
        this.configMessageIdFieldName = "messageId";
        
        // Assign a consumer name which should be unique for this channel.  Our naming scheme 
        // _should_ be unique for most situations, but absolute uniqueness is not guaranteed.
        this.consumerName = service + ".channel" + this.instanceId;

        asyncResponseService = Executors.newCachedThreadPool(RaldemexThread.createThreadFactory(consumerName+".AsyncRequestResponseThread_", asyncRRThreadId));

        try{
            // Attempt to add the consumer...
            if( LOGGER.debugEnabled() ){
                LOGGER.debug( "EventServiceChannel.<init> - adding consumer with name: \"" +
                    this.consumerName + "\", and for channels: \""+
                    this.channelName+"\"..." );
            }
            // If this throws, the constructor throws before the receiver thread starts, but
            // asyncResponseService has already been created and is not shut down here.
            this.consumer = this.eventService.getEngineClient().addConsumer( this.consumerName, this.channelNames, disconnectSlow, false );
        } catch (EngineException ee) {
            if( LOGGER.errorEnabled() ) {
                LOGGER.error( "EventServiceChannel.<init> - FAILED to add consumer. Will rethrow exception "+
                "after ensuring removal of consumer. Detail: " + ee.getMessage() );
            }
            try {
                // Removal is attempted in case the engine client registered the consumer before
                // failing; any error from it is logged and the original failure is rethrown.
                eventService.getEngineClient().removeConsumer(this.consumerName);
            }
            catch (EngineException e) {
                LOGGER.debug("EventServiceChannel.<init> - caught an exception while executing "+
                "EngineClient.removeConsumer("+this.consumerName+"):\n"+e.getMessage());
                // We evidently are not able to destroy the consumer... but
                // since we're going to rethrow the original exception anyway,
                // we don't have to do anything more.
            }
            
            // Finally, rethrow the original exception...
            LOGGER.debug( "EventServiceChannel.<init> - Rethrowing exception (as a RuntimeException)..." );
            // EngineException is checked and the constructor declares none, so it is wrapped in a
            // RuntimeException that keeps the cause.
            throw new RuntimeException( ee.getMessage(), ee );
        }
        
        // Apply configuration details...
        readConfig();
        this.responseHandler = new RequestResponseHandler(this.configDefaultRequestResponseTimeout);
        this.receiverThread = new ReceiverThread(
            this,
            this.inboundEventQueue,
            this.inboundEventQueueLock 
            );
                
        // Now create the ChannelEventListener which callsback from the
        // EngineClient, and add it through the EngineClient.
        this.channelEventListener = new ChannelEventListener(
        		inboundEventQueue,
        		inboundEventQueueLock,
        		configInboundEventQueueSoftReferencePrefixes,
        		channelName,
        		consumerName);
        // The listener is added only once the queue, lock and prefixes exist, and the receiver
        // thread starts after it, so queued events wait briefly until the thread starts.
        this.consumer.addEventListener(channelEventListener);
        
        // Start the ReceiverThread...
        this.receiverThread.start();

        if (MAX_QUEUED_EVENTS > 0) LOGGER.debug("EventServiceChannel.<init> - new channel has maximum queued events set to: " + MAX_QUEUED_EVENTS);
        if( LOGGER.debugEnabled() ) LOGGER.debug( "EventServiceChannel.<init> - new instance created." );
    }

    private void readConfig(){
        Object property = null;

        if( LOGGER.debugEnabled() ){
            LOGGER.debug( "EventServiceChannel.readConfig() - entered. Configuration contains " + this.channelConfig.size() + " entries.");
            if( 0 < this.channelConfig.size() ){
                Set<String> keySet = this.channelConfig.keySet();
                StringBuffer buf = new StringBuffer();
                buf.append("[");
                Iterator<String> keyIter = keySet.iterator();
                String key;
                while( keyIter.hasNext() ){
                    key = keyIter.next();
                    buf.append("\"");
                    buf.append(key);
                    buf.append("\"");
                    if( keyIter.hasNext() ){
                        buf.append( ", ");
                    } 
                }
                buf.append("]");
                LOGGER.debug( "EventServiceChannel.readConfig() - Configuration keys: " + buf.toString());
            }
        }
        
        // Setup the configEnforceResponseSequencing value...
        property = channelConfig.get("enforceResponseSequencing");
        // Values of the wrong type are ignored silently and the default stays; the instanceof
        // check also covers null.
        if(
            (null != property) && 
            (property instanceof Boolean)
        ) {
            this.configEnforceResponseSequencing = ((Boolean)property).booleanValue();
        }
        if( LOGGER.infoEnabled() ){
            LOGGER.info( "EventServiceChannel.readConfig() - configEnforceResponseSequencing: " + this.configEnforceResponseSequencing );
        }
        
    
        // Setup the configDefaultRequestResponseTimeout value...
        property = channelConfig.get("defaultRequestResponseTimeout");
        if( 
            (null != property) && 
            (property instanceof Long)
        ) {
            long configVal = ((Long)property).longValue();
            // Zero or negative timeouts are ignored and the existing default kept.
            if( 0 < configVal) {
                this.configDefaultRequestResponseTimeout = configVal;
            }
        }
        if( LOGGER.infoEnabled() ){
            LOGGER.info( "EventServiceChannel.readConfig() - configDefaultRequestResponseTimeout: " + this.configDefaultRequestResponseTimeout );
        }

        // Setup the messageId field name
        property = channelConfig.get("messageIdFieldName");
        if( 
            (null != property) && 
            (property instanceof String)
        ) {
            String fieldname = (String)property;
            if( 0 < fieldname.length()) {
                this.configMessageIdFieldName = fieldname;
            }
        }
        if( LOGGER.infoEnabled() ){
            LOGGER.info( "EventServiceChannel.readConfig() - configMessageIdFieldName: " + this.configMessageIdFieldName );
        }
        
    
        //
        // Check the validity of configInboundEventQueueSoftReferencePrefixes...
        //
        
        property = channelConfig.get("inboundEventQueueSoftReferencePrefixes");
        if( 
            (null != property) && 
            (property instanceof Set)
        ) {
            // A copy of the caller's Set, so that the blank-entry removal below leaves it alone.
            this.configInboundEventQueueSoftReferencePrefixes = new java.util.LinkedHashSet<String>((Set<String>)property);
            
            java.util.Iterator<String> iter = configInboundEventQueueSoftReferencePrefixes.iterator();
            String element = null;
            while( iter.hasNext() ){
                element = iter.next();
                // A blank prefix would be a prefix of every event text and so soft-reference every
                // event; such entries are removed.
                if( 0 == element.trim().length() ){
                    LOGGER.warn("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes. " +
                    		"Found an invalid String item. Removing this item.");
                    iter.remove();
                }
            }
            if( 0 == configInboundEventQueueSoftReferencePrefixes.size() ){
                LOGGER.warn("EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes. " +
                		"Empty set. Removing this configuration property.");
                configInboundEventQueueSoftReferencePrefixes = null;
                channelConfig.remove("inboundEventQueueSoftReferencePrefixes") ;
            }
        }
        if( LOGGER.infoEnabled() ){
            LOGGER.info( "EventServiceChannel.readConfig() - configInboundEventQueueSoftReferencePrefixes: "+ 
            		          this.configInboundEventQueueSoftReferencePrefixes );
        }

        
        // Allow overridding of the timeout value...
        if( System.getProperty(PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT) != null ){
            this.configDefaultRequestResponseTimeout = Long.getLong(
                PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT, 
                this.configDefaultRequestResponseTimeout
                );
            if( LOGGER.warnEnabled() ){
                LOGGER.warn( "EventServiceChannel.readConfig() - PROP_OVERRIDE_REQUEST_RESPONSE_TIMEOUT defined.  " +
                             "configDefaultRequestResponseTimeout is now set to  : " + 
                             this.configDefaultRequestResponseTimeout + "(ms)" );
            }
        }
    }
    
    /**
     * Return the name of this channel.
     * @return The name of the channel.
     */
    public String getName() { return this.channelName; }

    /**
     * Return the configuration of this channel.
     * @return The configuration of the channel.
     */
    public Map<String,Object> getConfig() { return this.channelConfig;}
    
    /**
     * Clear any pending or queued processing events on this channel
     */
    public void clearProcessingQueue() {
    	synchronized(this.inboundEventQueueLock) {
    		if( LOGGER.infoEnabled() ) LOGGER.info("EventServiceChannel.clearProcessingQueue() - flushing "+this.inboundEventQueue.size()+" events");
    		this.inboundEventQueue.clear();
    		// With a cap set, emptying the queue wakes producers blocked on a full queue.
    		if (MAX_QUEUED_EVENTS>0) inboundEventQueueLock.notifyAll();
    	}
    }


	/**
     * See Javadoc in IEventServiceChannel interface.
     */
    public IResponseWrapper requestResponse(
        Event requestEvent,
        EventType responseEventType
    ) throws ResponseTimeoutException, EngineException,EventServiceException {
        if( LOGGER.debugEnabled() ) { 
            LOGGER.debug( "EventServiceChannel.requestResponse(Event, EventType) - called." ); 
        }

        return requestResponse(
            requestEvent,
            responseEventType,
            this.configDefaultRequestResponseTimeout);
    }


    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public IResponseWrapper requestResponse(
        Event requestEvent,
        EventType responseEventType,
        long timeout
    ) throws ResponseTimeoutException, EngineException,EventServiceException {
        Long messageId = null;
        IResponseWrapper response = null;
            
        messageId = doRequestResponse_send(
            requestEvent,
            responseEventType);
        
        // A null messageId means the channel was destroyed and nothing was sent, so null is
        // returned without waiting.
        if(null != messageId) {
            response = doRequestResponse_get (messageId, timeout);
        }

        // We either return a valid IResponseWrapper here, or deal
        // with an exception if something bad happened.
        return response;
    }


    /**
     * This method sends the request event, and registers the response handling.
     */
    public Long doRequestResponse_send(
            Event requestEvent,
            EventType responseEventType
    ) throws EngineException,EventServiceException{
        if( LOGGER.debugEnabled() ) { 
            LOGGER.debug( "EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - called." ); 
        }
        
        if (destroyed) {
            LOGGER.warn("EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the service is shutdown - returning null");
            return null;
        }

        assert( null != requestEvent ) : "requestEvent parameter must be non-null";
        assert( null != responseEventType ) : "responseEventType parameter must be non-null";

        Long messageId;

        // Make sure the responseEventType is registered...
        this.registerEventType(responseEventType);
        this.responseEventTypes.put(responseEventType.getName(),responseEventType);

        // Make sure we have exclusive access while registering and sending the request.
        synchronized( this.requestResponseSendLock ){
            requestEvent.setEventParser( eventService.getEventParser() ); 
            
            // Create an id for the request, and register it... 
            try {
                // The caller's messageId value, possibly null, is passed to registerRequest, which
                // returns the id actually used.
                messageId = (Long) requestEvent.getField(this.configMessageIdFieldName);
            } catch (ParserRuntimeException pre) {
                LOGGER.warn( "EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the Request event " +
                    "does not contain a messageId field (get). Detail: " + pre.getMessage() );
                throw new EventServiceException( pre.getMessage(), pre );
            }
            messageId = this.responseHandler.registerRequest(messageId);
    
            // Stamp the requestEvent with the messageId...
            try {
                requestEvent.setField( this.configMessageIdFieldName, messageId );
            } catch (ParserRuntimeException pre) {
                // The request is cancelled on every failure after registration so no entry waits
                // for a response that will never come.
                this.responseHandler.cancelRequest (messageId);
                LOGGER.warn( "EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - the Request event " +
                    "does not contain a messageId field (set). Detail: " + pre.getMessage() );
                throw new EventServiceException( pre.getMessage(), pre );
            }

            if( LOGGER.debugEnabled() )
                LOGGER.debug( "EventServiceChannel.doRequestResponse_send(Event, " +
                    "EventType, timeout) - Making request with code " + messageId + 
                    ", for request type " + requestEvent.getName() );
    
            try {
                if( LOGGER.debugEnabled() ) 
                    LOGGER.debug( "EventServiceChannel.doRequestResponse_send(Event, EventType, timeout) - sending event: " + requestEvent );
                this.eventService.sendEvent( requestEvent );
            } catch (EngineException ee){
                // We fix up the stuff we just setup (in order to remain consistent)
                // and then we rethrow the exception...
                this.responseHandler.cancelRequest(messageId);
                throw ee;
            }
             
        }

        return messageId;
    }


    /**
     * This method gets the response for the specified request. 
     * 
     * @throws ResponseTimeoutException
     */
	protected IResponseWrapper doRequestResponse_get (Long messageId, long timeout) throws ResponseTimeoutException {
        IResponseWrapper response = null;
        response = this.responseHandler.getResponse(
            messageId, 
            timeout
            );
            
        if( LOGGER.debugEnabled() ){
            LOGGER.debug( "EventServiceChannel.doRequestResponse_get(" +
                "Long messageId, long timeout) - Received response for code " + messageId + 
                ", for response type " + response.getEvent().getName() );
        }
            
        return response;
    }
    

    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void asyncRequestResponse(
        IResponseListener responseListener,
        Event requestEvent,
        EventType responseEventType
    ) throws EngineException,EventServiceException {
        if( LOGGER.debugEnabled() ) { 
            LOGGER.debug( "EventServiceChannel.asyncRequestResponse(IResponseListener, Event, EventType) - called." ); 
        }
        
        asyncRequestResponse(
            responseListener,
            requestEvent,
            responseEventType,
            this.configDefaultRequestResponseTimeout);
    }



    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void asyncRequestResponse(
        IResponseListener responseListener,
        Event requestEvent,
        EventType responseEventType,
        long timeout
    ) throws EngineException,EventServiceException {
        if( LOGGER.debugEnabled() ) { 
            LOGGER.debug( "EventServiceChannel.asyncRequestResponse(IResponseListener, Event, EventType, timeout) - called." ); 
        }

        Long requestId = null;
        
        // First we send the request...
        requestId = doRequestResponse_send(
                requestEvent,
                responseEventType);
        
        // Then, we get the response asynchronously...
        Runnable runnable = new AsyncRequestResponseRunnable(
            requestId,
            responseListener,
            requestEvent,
            timeout);
        
        // The request is already sent; if the executor has been shut down by destroy(), submit
        // throws RejectedExecutionException and no listener is called.
        asyncResponseService.submit( runnable);
        // Note that the AsyncRequestResponseRunnable.run() method
        // will be invoked asynchronously in a different thread.
    }
    
    
    /**
     * Defines the implementation of the Runnable which will do a response get in an
     * async way, and process the response once received. Note that the run() method 
     * is going to try very hard to ensure that the response is released in case
     * of any exceptions.
     */
    class AsyncRequestResponseRunnable implements Runnable{
        private IResponseListener responseListener;
        private Event requestEvent;
        private long timeout;
        private Long messageId;
        
        /**
         * The constructory.
         * @param requestId the messageId of the request that was sent.
         * @param responseListener the responseListener provided by the caller.
         * @param requestEvent The request event sent to the server
         * @param timeout
         */
        AsyncRequestResponseRunnable(
            Long requestId,
            IResponseListener responseListener,
            Event requestEvent,
            long timeout
        ){
            this.messageId = requestId;
            this.responseListener = responseListener;
            this.requestEvent = requestEvent;
            this.timeout = timeout;
        }

        /** 
         * Called to get the response, and process it asynchronously.
         * In the case of an exception, the user is given notice. 
         */
        public void run(){
            this.run_getResponse();
        }
        
        /** 
         * Called to get the response, and process it asynchronously.
         * In the case of an exception, the user is given notice. 
         */
        public void run_getResponse(){            
            // doRequestResponse_send returns null on a destroyed channel; the listener is told
            // through handleException instead of waiting.
            if( null == this.messageId ) {
                try {
                    String msg = "Missing messageId when attempting to asynchronously get response.";
                    LOGGER.error("EventServiceChannel$AsyncRequestResponseRunnable.run() - " + msg);
                    responseListener.handleException(new EventServiceException(msg));
                } catch (Exception handlerException) {
                    LOGGER.errorWithDebugStackTrace(
                        "EventServiceChannel$AsyncRequestResponseRunnable - Exception " +
                        "while calling the client handleException() method: ",
                        handlerException);
                }
                return;
            }
            
            IResponseWrapper responseWrapper = null;
            
            // Only ResponseTimeoutException is caught; other runtime exceptions from getResponse
            // leave the pool thread after the finally block runs.
            try {
            	                
                // Get the response...
                responseWrapper = doRequestResponse_get (messageId, timeout);
            
                // If the response is null, then by default no client exception
                // will have been called, and no listener will have been called...
                
                // If the response is non-null, then we can
                // go ahead and invoke the listener...
                if (null != responseWrapper) {
                    try{
                        responseListener.handleResponse(
                            requestEvent,
                            responseWrapper.getEvent()
                        );
                    } catch (Exception handlerException){
                        LOGGER.errorWithDebugStackTrace(
                            "EventServiceChannel$AsyncRequestResponseRunnable - Exception " +
                            "while calling the client handleResponse() method: ",
                            handlerException);
                    }
                }

            } catch (ResponseTimeoutException rrException){
                try{
                    this.responseListener.handleException(rrException);
                } catch (Exception handlerException){
                    LOGGER.errorWithDebugStackTrace(
                        "EventServiceChannel$AsyncRequestResponseRunnable - Exception " +
                        "while calling the client handleException() method: ",
                        handlerException);
                }
                
            } finally {
                // The response wrapper holds a lock that must be released once the listener is
                // done, otherwise response processing stays blocked.
                if (null!=responseWrapper) {
                    responseWrapper.releaseLock();
                } else {
                    LOGGER.debug("EventServiceChannel$AsyncRequestResponseRunnable: no response wrapper for "+messageId);
                }
            }
        }
    } // AsyncRequestResponseRunnable


    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void setLateResponseListener(
        IEventListener eventListener
    ) {
        if( LOGGER.debugEnabled() ) { LOGGER.debug( "EventServiceChannel.setLateResponseListener() - called." ); }        
        this.lateResponseListener = eventListener;
    }

    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void addEventListener(
        IEventListener eventListener
    ) {
        if( LOGGER.debugEnabled() ) { LOGGER.debug( "EventServiceChannel.addEventListener() - called." ); }
        
       assert( null != eventListener ) : "eventListener parameter must be non-null";

        this.eventListeners.addEventListener(eventListener);
    }

    

    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void addEventListener(
        IEventListener eventListener,
        EventType eventType 
    ) {
        if( LOGGER.debugEnabled() ) { LOGGER.debug( "EventServiceChannel.addEventListener() - called." ); }
        assert( null != eventListener ) : "eventListener parameter must be non-null";
        assert( null != eventType ) : "eventType parameter must be non-null";

        // The type is registered first so events of it can be parsed and matched by name before
        // this listener is called.
        this.registerEventType(eventType); // Ensure the event type is registered before the listener is added.

        this.eventListeners.addEventListener(
            eventType.getName(),
            eventListener);
    }


    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void removeEventListener(
        IEventListener eventListener
    ) {
        if( LOGGER.debugEnabled() ) { LOGGER.debug( "EventServiceChannel.removeEventListener() - called." ); }
        assert( null != eventListener ) : "eventListener parameter must be non-null";

        this.eventListeners.removeEventListener(eventListener);
    }

    

    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void removeEventListener(
        IEventListener eventListener,
        EventType eventType
    ) {
        if( LOGGER.debugEnabled() ) { LOGGER.debug( "EventServiceChannel.removeEventListener() - called." ); }
        assert( null != eventListener ) : "eventListener parameter must be non-null";
        assert( null != eventType ) : "eventType parameter must be non-null";

        this.eventListeners.removeEventListener(
            eventType.getName(),
            eventListener);
    }

    
    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void registerEventType(
        EventType eventType
    ) {
        if( LOGGER.debugEnabled() ) {
            LOGGER.debug( "EventServiceChannel.registerEventType() [\"" + this.consumerName + "\": \"" + this.channelName + 
                "\"] - called for type: \""+eventType.getName()+"\".");
        }
        assert( null != eventType ) : "eventType parameter must be non-null";
        this.eventService.getEventParser().registerEventType( eventType );
        this.eventTypes.put(eventType.getName(),eventType);
    }

    
    /**
     * See Javadoc in IEventServiceChannel interface.
     */
    public void unregisterEventType(
        EventType eventType
    ) {
        if( LOGGER.debugEnabled() ) { LOGGER.debug( "EventServiceChannel.unregisterEventType() - called." ); }
        assert( null != eventType ) : "eventType parameter must be non-null";

        this.eventService.getEventParser().deregisterEventType( eventType );
        this.eventTypes.remove(eventType.getName());
    }
    
    /**
     * Runs in this order: stop new input, cancel the receiver, drop the engine consumer, stop the
     * async pool, then clear state.
     */
    void destroy(final ThreadJoinManager threadJoinManager) {
        synchronized( this) {
            // A second destroy is rejected with an exception rather than ignored; callers must
            // destroy each channel once.
            if( destroyed ) {
                String msg = "This EventServiceChannel has already been destroyed and cannot be used.";
                LOGGER.warn("EventServiceChannel.destroy() - "+msg);
                throw new CompoundRuntimeException(msg);
            }

            LOGGER.info("Removing EventService channel: "+toString());
            
            // Set the destroyed flag before the listeners are removed.
            this.destroyed = true;
            
            // The first step is to unregister my listener so the engine client stops feeding me new events.
            // There's one consumer per channel so remove all listeners of that consumer.
            consumer.removeAllEventListeners();

            // Instruct the receiverThread to cancel.
            this.receiverThread.cancel();
                        
            try {
                eventService.getEngineClient().removeConsumer(consumerName);
            }
            catch (EngineException e) {
                LOGGER.debug("EventServiceChannel.destroy() - caught an exception while executing "+
                "EngineClient.removeConsumer("+consumerName+"): "+e.getMessage());
                
                // We evidently are not able to destroy the consumer... but
                // this is not something from which we can necessarily recover.
                // This probably indicates a much bigger problem.
            }
            consumer = null;
            
            asyncResponseService.shutdown();
            // The pool is only shut down, not awaited here; the join manager waits for running
            // async requests later.
            threadJoinManager.registerExecutorService(asyncResponseService, toString()+".AsyncRequestResponseThreadPool");

            // Get rid of any pending inbound events within my queue...
            clearProcessingQueue();
            
            // This is the backstop code... these resources should technically already have been
            // freed in the above constructs...
	        this.eventListeners.clear();
	        this.lateResponseListener = null;
	
	        // Clean up the requestResponseHandler...
	        this.responseHandler.destroy();
	
	        // Forget the registered event types...
            eventTypes.clear();
            responseEventTypes.clear();
            inboundEventQueue.clear();
               
            LOGGER.debug("EventServiceChannel.destroy() - done.");
        }
        // destroy may run on the receiver thread itself (from a listener); joining itself would
        // just wait out the timeout, so the join is skipped. The join happens outside the
        // synchronized(this) block so a listener needing the channel monitor cannot deadlock with
        // it.
        if (Thread.currentThread() != receiverThread) {
            // First cancel the receiver, then join it so not exposing queue etc to multiple threads at once.
            UncheckedUtils.join(receiverThread, 1000);
            if (receiverThread.isAlive()) {
                LOGGER.info("EventService timed out waiting for event listeners to complete after 1000ms for removed channel: "+toString());                
            }
        }
        // Register the thread as one to wait for so it will wait for any unfortunately long-running user listeners. 
        threadJoinManager.registerCancelledThread(receiverThread);
    }

    /**
     * Indicates whether this event channel has been destroyed.
     * @return true if the channel has been destroyed.
     */
    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Dispatches a received event to the request/response handler and to the registered listeners.
     */
    protected void processEvent(Event event) {
        // Events whose type is not registered with the parser are dropped without notifying any
        // listener.
        if( null == event){
            return;
        }
        
        event.setEventParser( this.eventService.getEventParser() );
        String eventName = event.getName();
        String eventText = event.getText();
        EventType eventType = this.eventService.getEventParser().getEventType( eventName );
        if( null == eventType ) {
            if( LOGGER.debugEnabled() ) {
                LOGGER.debug("EventServiceChannel.processEvent() - Received event of unknown type: "+eventText);
            }
            return;
        }
        if( LOGGER.debugEnabled() ) {
            LOGGER.debug("EventServiceChannel.processEvent() - processing event: " + eventText );
        }

        // A response type is handled even with no ordinary listeners; if both apply, the request
        // handler sees the event first.
        boolean isResponseType = responseEventTypes.containsKey(eventName);
            // Normally we directly add the listeners...  
            IEventListener[] listeners = eventListeners.getListeners(eventName);
            // If there are any listeners that match this event, then we 
            // do our standard processing...
            if( isResponseType || null != listeners){
    
                // Check do we have a hit on a requestResponse listener...
                try{
                    if( isResponseType ) {
                        Long associatedMessageId;
                        // The field value must be a Long; any other type causes
                        // ClassCastException, which is logged by the RuntimeException handler
                        // below.
                        associatedMessageId = (Long)event.getField(this.configMessageIdFieldName);
                        boolean putResponseSuccessful;
                        
                        putResponseSuccessful = this.responseHandler.putResponse(
                                associatedMessageId,
                                event,
                                this.configEnforceResponseSequencing);
                        // Responses no waiting request accepts go to the late-response listener,
                        // but only while the channel is live.
                        if (!putResponseSuccessful && lateResponseListener != null && !isDestroyed()) {
                            // no waiting request took the response, so tell the late response listener
                            lateResponseListener.handleEvent(event);
                        }
                    }
                } catch (ParserRuntimeException pre) {
                    LOGGER.warn( "EventServiceChannel.processEvent() - Registered acknowledgement event: " + eventName + 
                        " does not have parameter: " + this.configMessageIdFieldName);
                } catch (RuntimeException ex) {
                    LOGGER.error("EventServiceChannel.processEvent() - unexpected error handling late response: ", ex);
                }
    
                // Cycle through any non-rr listeners...
                if (listeners != null) for (int i=0; i < listeners.length; i++) {
                    try {
                        // Invoke the handler for the client...
                        listeners[i].handleEvent(event);
                    } catch (RuntimeException ex) {
                       LOGGER.error("EventServiceChannel.processEvent() - unexpected error in event handler: ", ex);
                    } // catch and log and continue to call any other listeners
                }
            } // endif there are listerenrs for events, whether rr handler or standard
    }

             
    /**
     * Human readable channel names.
     * @return Human readable channel name.
     */
    public String toString(){
    	return consumerName+"<"+ channelName+">";
    }

    
    /**
     * Zero or less means the inbound queue has no limit and producers never block.
     */
    private static final int MAX_QUEUED_EVENTS = Integer.getInteger(EventServiceChannel.class.getName()+".MAX_QUEUED_EVENTS", 0);
    
    /**
     * This is the receiver thread. It takes events from the inbound queue
     * and passes them to the channel for dispatch to the listeners.
     */
    static class ReceiverThread extends RaldemexThread {
        private static final com.raldemex.util.Logger LOGGER = com.raldemex.util.Logger.getLogger(ReceiverThread.class);
        private Object inboundEventQueueLock;
        private List<Object> inboundEventQueue;
        /**
         * The receiver takes at most this many events per lock hold, so producers get the lock
         * between batches.
         */
        private static final int READ_BATCH_SIZE = 200;
        
        /** Handle for the main EventServiceChannel object */
        private EventServiceChannel eventServiceChannel = null;
        
        /** True if this thread is waiting to be notified of incoming events */
        private boolean isWaitingForEvents = false;
        

        /**
         * The constructory.
         * @param eventServiceChannel
         * @param inboundEventQueue
         * @param inboundEventQueueLock
         */
        public ReceiverThread(
            EventServiceChannel eventServiceChannel,
            List<Object> inboundEventQueue,
            Object inboundEventQueueLock
        ){
            super(eventServiceChannel.consumerName+".ReceiverThread", false, true);
            assert( null != eventServiceChannel ) : "EventServiceChannel$ReceiverThread.<init> - eventServiceChannel parameter must be non-null";
            assert( null != inboundEventQueue ) : "EventServiceChannel$ReceiverThread.<init> - inboundEventQueue parameter must be non-null";
            assert( null != inboundEventQueueLock ) : "EventServiceChannel$ReceiverThread.<init> - inboundEventQueueLock parameter must be non-null";
            if( LOGGER.debugEnabled() ) { 
                LOGGER.debug("EventServiceChannel$ReceiverThread.<init>");
            }
            this.eventServiceChannel = eventServiceChannel;
            this.inboundEventQueue = inboundEventQueue;
            this.inboundEventQueueLock = inboundEventQueueLock;
        }


        public void call() {
            long droppedDataEvents = 0;	//create counter
            	
            if( LOGGER.infoEnabled() ) {
                LOGGER.info("EventServiceChannel$ReceiverThread.run() - started");
            }
                        
            try {
                        
            List<Event> buffer;
            int queueSize;
            int numberToRead, i, finalIndexToRead;
            long oldDroppedDataEvents;
            Object queueItem;
            SoftReference<Event> ref;
            Event event;
            
            while(!isCancelled()) {

                // Drain the queue in batches until it is empty or we are cancelled...
                while(!isCancelled()) {
                synchronized(inboundEventQueueLock) {
	                // Nothing left to process, so go and wait for more events
	                if ((queueSize= inboundEventQueue.size())==0) break;
	                
	                // we don't want to be taking the whole queue at once
	                // at large queue sizes 
	                numberToRead=EventServiceChannel.ReceiverThread.READ_BATCH_SIZE;
	                
	                if(numberToRead>queueSize) numberToRead=queueSize;
    	            
    	            if (EventServiceChannel.MAX_QUEUED_EVENTS>0) {	 
                        // With a cap set, a batch never exceeds MAX_QUEUED_EVENTS. Because
                        // numberToRead is already at most queueSize, and the producer keeps
                        // queueSize at or below the cap, this min only matters if the cap is below
                        // READ_BATCH_SIZE (e.g. cap 50 limits batches to 50).
                        if (queueSize+numberToRead>EventServiceChannel.MAX_QUEUED_EVENTS) {
                            numberToRead=Math.min(numberToRead, EventServiceChannel.MAX_QUEUED_EVENTS);
    	                }    	                
    	            }    	            
                //iterate over the end of the event queue extracting event objects and putting them in the buffer.
                //also removing them from the live event queue
                    buffer = new ArrayList<Event>(numberToRead);
                    finalIndexToRead=queueSize-numberToRead;
                    
                    oldDroppedDataEvents=droppedDataEvents;
                    // Walks from the tail (oldest) towards the head, removing as it goes; removing
                    // from the highest index first keeps the lower indices valid. Example:
                    // queueSize 500, numberToRead 200 gives finalIndexToRead 300, so indices 499
                    // down to 300 are taken.
                    for (i=queueSize -1;i>=finalIndexToRead;i--){
    	                if(isCancelled()) {
    	                    break;
    	                }
                                                
                        queueItem = this.inboundEventQueue.remove(i);
    	                if (queueItem instanceof SoftReference) {
    	                	ref = (SoftReference<Event>)queueItem;
    	                	event = ref.get();
    	                } else {
    	                	event = (Event)queueItem;
    	                }    	            
                        if (event!=null) buffer.add(event);
                        else {
                            //then soft ref no longer valid
                            droppedDataEvents++;
                        }
                        
                    }                    
                    // Logs only when this batch dropped soft-referenced events the collector had
                    // cleared; the total counts all batches since the thread started.
                    if (droppedDataEvents!=oldDroppedDataEvents) {
                        if( LOGGER.warnEnabled() ) {
                            LOGGER.warn("EventServiceChannel$ReceiverThread.run() - Dropped "+
                                    (droppedDataEvents-oldDroppedDataEvents)+" updates due to low memory "+
                                    "(total "+droppedDataEvents+" updates dropped so far)");
                        }
                    }
                    //wake up any producer blocked on a full queue now that space has been freed
                    if (EventServiceChannel.MAX_QUEUED_EVENTS>0) inboundEventQueueLock.notifyAll();
                } // end sync block

                //now the processing gets done outside the synchronized block
            	numberToRead= buffer.size();
                for( i = 0; i < numberToRead; i++) {
	                if(isCancelled()) {
	                    break;
	                }
	                                
                    eventServiceChannel.processEvent(buffer.get(i));
                }
                
                } //end while draining
            
            // Wait for more events, unless we've been cancelled...
            synchronized(inboundEventQueueLock){
                if(!isCancelled()) {
            	try{                    
                    // If we're listening for events, put us to sleep for a while...
                    if(0 == this.inboundEventQueue.size()) {
                        // We're about to wait -- do it inside a nested try/finally so the 
                        // isWaitingForEvents is always reset afterwards 
                        this.isWaitingForEvents = true;
                        try {
                            inboundEventQueueLock.wait(); 
                        }
                        finally{
                            this.isWaitingForEvents = false;    
                        }
                    } else {
                    	if( LOGGER.debugEnabled() ) {
                    		LOGGER.debug("EventServiceChannel$ReceiverThread.run() - " +
                    			"SKIPPING the wait() because more events have arrived.  " +
                    			"inboundEventQueue.size(): " + this.inboundEventQueue.size());
                    	}
                    }
                } catch (final InterruptedException ie){
                    // Swallow...
                }
                }
            } // synchronized
            } //end while not cancelled
            } finally {
            	// makes sure reference don't dangle in stop cyle - belt and braces
            	this.eventServiceChannel=null;
                this.inboundEventQueue=null;
                LOGGER.info("EventServiceChannel$ReceiverThread.run() - completed");                
            }
        } // run
        

        /**
         * Call this method to stop the thread. 
         */
        public void cancel(){
            super.cancel();
            synchronized(this.inboundEventQueueLock){
                // Interrupting only a waiting thread wakes it to see the cancel flag; a thread
                // busy in processEvent is left uninterrupted and stops at its next isCancelled()
                // check.
                if(this.isWaitingForEvents) {
                    this.interrupt();
                }
            }
        } // stop
    
    } // ReceiverThread

    

    /**
     * This class provides an event listener for the EngineClient that pushes the 
     * received events onto the inboundEventQueue.
     */
    static class ChannelEventListener extends com.raldemex.event.EventListenerAdapter {
    	private static final com.raldemex.util.Logger LOGGER = com.raldemex.util.Logger.getLogger(ChannelEventListener.class);
    	private Object inboundEventQueueLock;
        private List<Object> inboundEventQueue;
        private Set<String> softRefPrefixes;
        // needed for Logging
        private String channelName;
        private String consumerName;
        
       public ChannelEventListener(
            List<Object> inboundEventQueue,  
            Object inboundEventQueueLock,
            Set<String> softRefPrefixes,
            String channelName,
            String consumerName
        ){
            assert( null != inboundEventQueue ) : "ChannelEventListener.<init> - inboundEventQueue parameter must be non-null";
            assert( null != inboundEventQueueLock ) : "ChannelEventListener.<init> - inboundEventQueueLock parameter must be non-null";
            if( LOGGER.debugEnabled() ) { 
                LOGGER.debug("ChannelEventListener.<init>");
            }
            this.inboundEventQueue = inboundEventQueue;
            this.inboundEventQueueLock = inboundEventQueueLock;
            this.softRefPrefixes=softRefPrefixes;
            this.channelName=channelName;
            this.consumerName=consumerName;
        }
        
    
        /**
         * Single events are ignored; events are queued in handleEvents.
         *
         * @param event
         */
        public void handleEvent(
            com.raldemex.event.Event event
        ){
        }
    
    
        /**
         * Track for whenever multiple messages are received.
         * @param events
         */
        public void handleEvents(
            com.raldemex.event.Event[] events
        ){
        	try{
	            // A null array is ignored; null entries inside it are skipped without failing the
	            // rest.
	            if (events != null) synchronized(this.inboundEventQueueLock) {
	                // Just store the events into the inbound event queue...
	                for( int i=0; i < events.length; i++){
	                    if (events[i]!=null) {
	                    	if (EventServiceChannel.MAX_QUEUED_EVENTS>0) {
	                    		// Blocks the engine-client callback thread until the queue has
	                    		// room; the wait releases the lock so the receiver can drain. The
	                    		// notifyAll first wakes a receiver that may be waiting, so
	                    		// producer and consumer cannot both sleep on a full queue.
	                    		while(inboundEventQueue.size() + 1 > EventServiceChannel.MAX_QUEUED_EVENTS) {
	                    			LOGGER.debug("EventServiceChannel$ChannelEventListener.handleEvents() - blocking until more of the queued events are processed...");
	                                inboundEventQueueLock.notifyAll();
        	                        inboundEventQueueLock.wait();
	                            }
	                        }
	                        //new events are added to the front of the queue; the receiver reads from the back
	                        boolean useSoftRef=false;
	                        java.util.Iterator<String> iter;
	                        String prefix=null;
	                        if (softRefPrefixes!=null) {
		                        iter=softRefPrefixes.iterator();
		                        while(!useSoftRef && iter.hasNext()) {
		                        	prefix=iter.next();
		                        	if (events[i].getText().startsWith(prefix)) {
		                        		useSoftRef=true;
		                        	}
		                        }
	                        }
	                        if (useSoftRef) {
	                        	// Index 0 is the newest end; the receiver removes from the tail,
	                        	// so events are dispatched oldest first. A soft reference lets the
	                        	// garbage collector discard this event under memory pressure, and
	                        	// the receiver then counts it as dropped.
	                        	inboundEventQueue.add(0,new SoftReference(events[i]));
	                        } else {
	                        	//normal behaviour - hard ref
	                        	inboundEventQueue.add(0,events[i]);
	                        }
	                    }
	                }
	                if(LOGGER.debugEnabled()) LOGGER.debug("EventServiceChannel$ChannelEventListener.handleEvents() - Consumer: \""+consumerName+"\", Channel: \""+channelName+"\" - Added "+events.length+" new events to the inboundEventQueue. New queue size is: "+ inboundEventQueue.size());
	                // Notify the receiving thread to continue.
	                inboundEventQueueLock.notifyAll();
	            }
        	} catch (Exception t){
        		LOGGER.error("EventServiceChannel$ChannelEventListener.handleEvents() - Caught Throwable: ",t);
        		throw new CompoundRuntimeException(t);
        	}
        } // handleEvents
    } // ChannelEventListener
    
}
