/*
 * Drives a remote correlator's debugger over HTTP. The constructor pings the target and starts a
 * daemon polling thread. Commands such as enable, suspend, resume and the three steps are PUT or
 * DELETE requests to fixed URIs, and XML replies are parsed into StaxMap and StaxList trees that
 * become contexts, file hashes, progress maps and runtime locations. The polling thread checks
 * whether the target is suspended, waits for a suspension and maps its cause to a DebuggerEvent
 * passed to setState. setState bumps a generation counter on every call and notifies listeners
 * only on a real change, and isContextSuspended uses that counter to decide when to refetch
 * progress.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IDebuggerEventListener;
import com.raldemex.engine.debugger.IDebuggerEventListener.DebuggerEvent;
import com.raldemex.engine.debugger.IFileHash;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.TargetRequestFailedException;
import com.raldemex.net.ConnectionConstants;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.management.HTTPClientConnector.Method;
import com.raldemex.util.I18N;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxList;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import static com.raldemex.transport.management.HTTPClientConnector.TIMEOUT_CONNECT;
import static com.raldemex.transport.management.HTTPClientConnector.TIMEOUT_DEFAULT;

/**
 * This is the main class to access the debugger.
 * 
 */

public class Debugger implements IDebugger, ConnectionConstants
{
    // used to ensure we don't make redundant requests when we know there's no new info
    private long pollGeneration=0L; 
    /**
     * Starts at -1, below the initial pollGeneration of 0, so the first isContextSuspended call
     * always fetches progress; it is reset to -1 after a failed fetch so the next call retries.
     */
    private long progressGeneration=-1L; 
    protected final static Logger logger = Logger.getLogger( Debugger.class ); 
    
    private String hostname;
    private int port;
    private String clientName;
    /**
     * Guarded by synchronizing on the list itself; the add method skips duplicates, so a listener
     * is notified at most once per event.
     */
    private List<IDebuggerEventListener> debugEventListeners = new LinkedList<IDebuggerEventListener>();
    /**
     * Field initializers run before the constructor body, so the breakpoint manager exists before
     * connect() contacts the target.
     */
    private BreakpointManager breakpointManager = new BreakpointManager( this );

	/**
	 * Carries every request except the one in isSuspended, which opens its own HttpURLConnection
	 * to the same host and port.
	 */
	protected final HTTPClientConnector connector;
    
    // last state seen, listeners are only notified when it changes
    DebuggerEvent currentState = DebuggerEvent.DISABLED;

    /**
     * 
     * @param host the host of the target component
     * @param port the port of the target component
     * @param clientName client name to use with the target
     * @throws DebugException
     */
    public Debugger(String host,Integer port, String clientName) throws DebugException {
        // Unboxes the port, so a null Integer throws NullPointerException before any connection is
        // attempted.
        this( host, port.intValue(), clientName );
    }

    /**
     * 
     * @param host the host of the target component
     * @param port the port of the target component
     * @param clientName client name to use with the target
     * @throws DebugException
     */
    public Debugger(String host, int port, String clientName) throws DebugException {
        // A null or empty host falls back to localhost; the port is used as given.
        hostname = (host != null && !host.isEmpty())?host:"localhost";
        this.port = port;
        this.clientName = clientName;
        // The user agent embeds the client name and the running Java version.
        connector = new HTTPClientConnector(hostname, port, "Raldemex/10.7.2.2.394180 (rel/10.7.2.x@394180;  Debugger/" + clientName + "; Java/" + System.getProperty("java.version") + ")");
        // Connecting inside the constructor means construction fails with DebugException when the
        // ping fails, and no polling thread is started then.
        connect();
            
    }
    

    /**
     * The ping runs first, so the polling thread starts only after the target has answered.
     */
    public void connect() throws DebugException {
        ping();
        startPollingThread();
    }


	/**
	 * Only stops local polling; nothing is sent to the target and its debug state is left as it
	 * is.
	 */
	public void disconnect() {
		stopPollingThread();
	}
    
    /**
     * Serializes starting and stopping so the pollingThread reference is replaced or cleared under
     * one lock.
     */
    private Object pollingThreadLock = new Object();
    private transient ProgressMonitoringThread pollingThread = null;
    
    private void startPollingThread(){
        synchronized(pollingThreadLock){
            pollingThread = new ProgressMonitoringThread(this);
            pollingThread.start();
        }
    }
    
    private void stopPollingThread(){
        synchronized(pollingThreadLock){
            if(null != pollingThread){
                logger.debug("Debugger.stopPollingThread() - stopping connectionPollingThread...");
                // finish sets the done flag, wakes and interrupts the thread; join then waits at
                // most 1000 ms, and the reference is dropped whether or not the thread has ended.
                pollingThread.finish();
                try{
                    pollingThread.join(1000);
                    if(pollingThread.isAlive()) logger.info("Debugger.stopPollingThread() - connectionPollingThread did not finish within the desired time");
                }catch(InterruptedException e){ }
                pollingThread = null;
            }
        }
    }
    
    /**
     * Wakes the polling thread from its 2000 ms pause between rounds so the next poll starts at
     * once; it does nothing once polling has stopped. It uses the same monitor that run() waits
     * on.
     */
    private void wakePollingThread(){
        if(pollingThread != null){
            synchronized(pollingThread){
                pollingThread.notify();
            }
        }
    }

	/**
     * Return the client name passed in at construction.
     * @return the debugger name
     */
    public String getName() {
        return clientName;
    }

    /**
     * Return host passed at construction.
     * @return the host
     */
    public String getHost() {
        return hostname;
    }

    /**
     * Return port passed at construction.
     * @return the port
     */
    public int getPort() {
        return port;
    }    
    
    /**
     * The correlator connection object.
     * 
     * @return the connector used to send data to the correlator
     */
    public HTTPClientConnector getConnector() {
        return connector;
    }    
        
    //Listener handling
    public void addDebuggerEventListener( IDebuggerEventListener listener ){
        synchronized(debugEventListeners) {
            if ( !debugEventListeners.contains( listener ))
                debugEventListeners.add(listener);
        }
    }
    
    public void removeDebuggerEventListener( IDebuggerEventListener listener ){
        synchronized(debugEventListeners) {
            // A null listener is ignored; removing one that is not registered has no effect.
            if ( listener!=null) debugEventListeners.remove(listener); 
        }
    }
  
    private void notifyListeners(DebuggerEvent event ) {
        IDebuggerEventListener[] debuglisteners;
        // copy the listener list within  sync block 
        // to avoid concurrent modification exceptions
        synchronized (debugEventListeners) {
            debuglisteners = debugEventListeners.toArray(new IDebuggerEventListener[debugEventListeners.size()]);
        }
        // Listeners are called outside the list lock, in registration order, on the caller's
        // thread. Through setState that thread also holds the Debugger lock.
        for (IDebuggerEventListener listener : debuglisteners ) {
            listener.handleEvent(event, this);
        }
    }
    
    // only re-notify when state has changed
    synchronized public void setState(DebuggerEvent state){
        // The generation grows even for a null or unchanged state, so any polling round marks
        // cached progress as stale.
        pollGeneration++; // always increment
        if (state==null) return;
        // For example, when currentState is RESUMED_STEP and the poller reports RESUMED, no event
        // is sent, but currentState still becomes RESUMED, so a step does not produce a second
        // resume event.
        if (!((currentState==state) ||
            (state==DebuggerEvent.RESUMED && currentState==DebuggerEvent.RESUMED_STEP))) {
            notifyListeners(state);
        }
        currentState=state;
    }
    
    public void enable() throws DebugException {
        // setState runs only if the PUT did not throw, so listeners hear ENABLED only after the
        // target accepted it.
        sendCommand( "/correlator/debug/state", Method.PUT );
        
        setState(DebuggerEvent.ENABLED);
    }
  
    public void disable() throws DebugException {
        // DELETE on the same state URI turns debugging off on the target.
        sendCommand( "/correlator/debug/state", Method.DELETE );
        setState(DebuggerEvent.DISABLED);
    }
    
        
    public void sendCommand(String uri, Method method) throws DebugException {
        sendCommand( uri, method, null, TIMEOUT_DEFAULT );
    }

    public void sendCommand(String uri, Method method, byte[] requestContent) throws DebugException {
        sendCommand( uri, method, requestContent, TIMEOUT_DEFAULT );
    }

    public void sendCommand(String uri, Method method, byte[] requestContent, int timeout ) throws DebugException {        
        RaldemexResponse response = sendRequest(uri, method, requestContent, timeout);
        // The body is discarded; only a transport failure, raised as DebugException, matters to
        // the caller.
        response.close(); // closing with not much interest in returning content here
    }

    public RaldemexResponse sendRequest( String uri, Method method ) throws DebugException {
        return sendRequest(uri,method,null,TIMEOUT_DEFAULT);
    }

    public RaldemexResponse sendRequest( String uri, Method method, byte[] requestContent ) throws DebugException {
        return sendRequest(uri,method,requestContent,TIMEOUT_DEFAULT);
    }

    public RaldemexResponse sendRequest( String uri, Method method, byte[] requestContent, int timeout ) throws DebugException
    {
        try{
	        // Callers of sendRequest own the returned response and must close it.
	        return connector.requestResponse(uri, method, requestContent, timeout);
        }catch(TransportException e){
            // TransportException is wrapped through DebugException.getException under the "debug"
            // key.
            throw DebugException.getException("debug", e );
        }
    }    
    
    public String getDebuggerProperty( String uri, Method method, String propertyName ) throws DebugException {
        try{
            RaldemexResponse response = sendRequest(uri, method);
            try{
		        // Reads one named property from the XML reply; the response is closed in the
		        // finally block even when parsing fails, and parse errors become
		        // TargetRequestFailedException.
		        return StaxReaderHelper.readProperty( response.getReader(), propertyName );
            }finally{
            	response.close();
            }
        }catch( XMLStreamException e )
        {
            throw new TargetRequestFailedException("Get debug failed: "+e.getMessage(), e);
        }
        
    }    
    
    public boolean isEnabled() throws DebugException {                    
        String debugStateStr = getDebuggerProperty( "/correlator/debug/state", Method.GET, "debug" );        
        // parseBoolean returns true only for "true" ignoring case, so a missing property (null)
        // reads as disabled.
        return Boolean.parseBoolean( debugStateStr );
    }

    public IDebugger getDebugger() {
        return this;
    }

    public IBreakpointManager getBreakpointManager() {
        return breakpointManager;
    }

    public IContext getContext(long id) throws DebugException {
        // Fetches the full context list from the target on every call and searches it linearly;
        // returns null when no context has the id.
        IContext[] contexts = getContexts();
        for( IContext context : contexts )
        {
            if( context.getID() == id )
                return context;
        }
        return null;
    }

    public IFileHash[] getHashList() throws DebugException {
        try{
            RaldemexResponse response = sendRequest( "/correlator/code/list", Method.GET );
            try{
		        List<IFileHash> cList;
		        StaxMap rootMap = StaxReaderHelper.parseMap( response.getReader() );
                
                StaxList contexts = rootMap.getList("files");
                ListIterator<StaxNamedObject> iter = contexts.getIterator();
                
                cList = new LinkedList<IFileHash>();
                while(iter.hasNext()) {
                    StaxNamedObject obj = iter.next();
                    // Only children named "file" that are maps become FileHash entries; other
                    // children are skipped and the order is kept.
                    if ("file".equals(obj.getName()) &&
                        obj instanceof StaxMap) {
                        cList.add( new FileHash( (StaxMap) obj ) );
                    }
                }

		        return cList.toArray(new IFileHash[cList.size()]);
            }finally{
            	response.close();
            }
        }catch( XMLStreamException e )
        {
        	throw new TargetRequestFailedException("Get debug failed: "+e.getMessage(), e);
        }
    }
    
    public IContext[] getContexts() throws DebugException {
        try{
            RaldemexResponse response = sendRequest( "/correlator/contexts/", Method.GET );
            try{
		        List<IContext> cList;
		        StaxMap rootMap = StaxReaderHelper.parseMap( response.getReader() );
                
                StaxList contexts = rootMap.getList("contexts");
                ListIterator<StaxNamedObject> iter = contexts.getIterator();
                
                cList = new LinkedList<IContext>();
                while(iter.hasNext()) {
                    StaxNamedObject obj = iter.next();
                    // Same filtering as the file list, for children named "context"; each Context
                    // keeps a reference to this debugger.
                    if ("context".equals(obj.getName()) &&
                        obj instanceof StaxMap) {
                        cList.add( new Context( this, (StaxMap) obj ) );
                    }
                }

		        return cList.toArray(new IContext[cList.size()]);
            }finally{
            	response.close();
            }
        }catch( XMLStreamException e )
        {
        	throw new TargetRequestFailedException("Get debug failed: "+e.getMessage(), e);
        }
    }
    
    /**
     * Last fetched map from context id to paused flag; updateProgress replaces it as a whole and
     * never merges into it.
     */
    private Map<Long,Boolean> currentProgress =
        new HashMap<Long,Boolean>();
    
    public boolean isContextSuspended(IContext context) {
        synchronized(this) { // refresh data
            // For example, after setState has raised pollGeneration to 5 while progressGeneration
            // is 4, progress is refetched; a second call with no state update in between reuses
            // the cached map. An id absent from the map reads as not suspended.
            if( progressGeneration<pollGeneration ){
                updateProgress();
            }
            Boolean val = currentProgress.get(context.getID());
            if( val!=null) return val;
            return false;
        }        
    }
    
    private synchronized void updateProgress(){
        try{
            // On failure the previous map is kept, and the -1 generation makes the next call
            // retry. The lock is reentrant, so calling this from isContextSuspended's synchronized
            // block is allowed.
            currentProgress = getProgress();
            progressGeneration = pollGeneration;
        }catch(DebugException e){
            // force a refresh on the next request
            progressGeneration = -1L;
        }
    }
    
    
    public Map<Long,Boolean> getProgress() throws DebugException
    {
        try{
            RaldemexResponse response = sendRequest( "/correlator/debug/progress", Method.GET );
            try{
		        StaxMap rootMap = StaxReaderHelper.parseMap( response.getReader() );
                
		        StaxList contexts = rootMap.getList("progress");
                
		        Map<Long,Boolean> retMap = new HashMap<Long,Boolean>();
                
		        ListIterator<StaxNamedObject> iter = contexts.getIterator();
                while(iter.hasNext()) {
                    StaxNamedObject obj = iter.next();
                    if ("contextprogress".equals(obj.getName()) &&
                            obj instanceof StaxMap) {
                            
                        StaxMap contextDetails = (StaxMap) obj;
                        String id = contextDetails.getPropValue("contextid");
                        String pausedState = contextDetails.getPropValue("paused");                                                    
                        // new Long throws NumberFormatException for a missing or non-numeric id,
                        // which is not an XMLStreamException and so leaves the method unwrapped; a
                        // repeated id keeps the last entry.
                        Long idObj = new Long(id);                                                
                        // new Boolean gives true only for "true" ignoring case, so a missing
                        // paused value counts as running.
                        Boolean isPaused = new Boolean(pausedState);
                        retMap.put(idObj,isPaused);
                    }
		        }
		        return retMap;
            }finally{
            	response.close();
            }
        }catch( XMLStreamException e )
        {
        	throw new TargetRequestFailedException("Get debug failed: "+e.getMessage(), e);
        }        
    }   

    public boolean canResume() throws DebugException {
        // Both resume and suspend availability reduce to whether debugging is enabled on the
        // target.
        return isEnabled();
    }

    public boolean canSuspend() throws DebugException {
        return isEnabled();
    }


    public boolean isSuspended() throws DebugException {
        // although uses the wait URI, using a 0 timeout makes it just return immediately anyway
        try{
            // The body is a raldemex-request map with timeout 0; 200 means suspended, 204 means
            // running, and any other code raises TransportException.
            byte[] content = StaxWriterHelper.writeMapDocument("raldemex-request", 
                Collections.singletonMap("timeout", "0"));
            // Bypasses the shared connector and opens a fresh connection to the same host and port
            // on every call.
            URL url = new URL("http",hostname,port,"/correlator/debug/progress/wait");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_CONNECT);
            connection.setAllowUserInteraction(false);
    
            connection.setRequestProperty("Accept", "text/xml,application/xml");
            connection.setRequestProperty("Accept-Charset","utf-8");
            connection.setRequestProperty("Date", I18N.formatDateUsingISO(new Date()));
            String USER_AGENT_STRING = "Raldemex/10.7.2.2.394180 (rel/10.7.2.x@394180; Java/"
                    +System.getProperty("java.version")+")";
            connection.setRequestProperty("User-Agent",USER_AGENT_STRING);
            
            connection.setReadTimeout(TIMEOUT_DEFAULT);
            // A ProtocolException becomes IllegalArgumentException, which the catch-all below
            // turns into DebugException.
            try { connection.setRequestMethod(Method.PUT.name()); } catch(ProtocolException e ) { throw new IllegalArgumentException(e); }

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-type", "text/xml");
            connection.connect();
            
            OutputStream os = connection.getOutputStream();
            os.write(content);
            os.flush();
            os.close();
            
            int responseCode = connection.getResponseCode();
            // The reply body is closed unread; only the status code decides the result.
            connection.getInputStream().close();
            connection.disconnect();
            
            if( responseCode == HttpURLConnection.HTTP_OK ) {
                // suspended
                return true;
            }
            if( responseCode == HttpURLConnection.HTTP_NO_CONTENT ) {
                return false;
            }
            // Caught by the catch-all below and rethrown as DebugException with the same message.
            throw new TransportException( "Error returned from remote component: "+connection.getResponseMessage()+"("+responseCode+")", responseCode );
        }catch( XMLStreamException e )
        {
        	throw new TargetRequestFailedException("Get debug failed: "+e.getMessage(), e);
        } catch (Exception e) {
        	throw new DebugException(e.getMessage(),e);
        }
    }

    /**
     * Suspend execution.
     * @throws DebugException
     */
    public void suspend() throws DebugException {
        // The state is set only after the stop request succeeds; waking the poller lets it confirm
        // the suspension without waiting out its 2000 ms pause.
        sendCommand( "/correlator/debug/progress/stop", Method.PUT );
        setState(DebuggerEvent.SUSPENED);
        wakePollingThread(); // immediate poll
    }

    public void resume() throws DebugException {
        // The RESUMED event goes out right away; the woken poller then starts a new wait for the
        // next suspension.
        sendCommand( "/correlator/debug/progress/run", Method.PUT );
        setState(DebuggerEvent.RESUMED);
        wakePollingThread(); // immediate poll
    }

    /**
     * 
     * @param timeout how long to wait; 0 sends a GET to the wait URI instead of a timed PUT
     * @return where and why the correlator suspended
     * @throws DebugException if the wait timed out or the request failed
     */
    public IRuntimeLocation waitForSuspension(long timeout) throws DebugException, InterruptedException {            

        RaldemexResponse response = null;
		try {
			if ( timeout==0L ) {
			    // Using a GET here with a 0 timeout
			    response = sendRequest( "/correlator/debug/progress/wait", Method.GET, null, (int)timeout );
			    StaxMap rootMap = StaxReaderHelper.parseMap(response.getReader());
                return new RuntimeLocation( this, rootMap );
			} else {	                
	            byte[] doc = StaxWriterHelper.writeMapDocument("raldemex-request", Collections.singletonMap("timeout",
	                                     new Long(timeout).toString()));
	            response = sendRequest( "/correlator/debug/progress/wait", Method.PUT, doc );
	            // 204 means nothing suspended within the timeout. In the polling thread this
	            // exception ends the inner loop and is logged, and the thread then pauses before
	            // its next round.
	            if( HttpURLConnection.HTTP_NO_CONTENT == response.getResponseCode() ) throw new DebugException( "Timed out waiting for suspension" );
	            StaxMap rootMap = StaxReaderHelper.parseMap(response.getReader());
                return new RuntimeLocation( this, rootMap );
		    }
		} catch (XMLStreamException e) {
			throw new DebugException(e);
		}finally{
			// Parsing into a map finishes before this close, so the returned RuntimeLocation reads
			// from the parsed tree, not from the open response.
			if (response!=null) response.close();
		}
    }

    public boolean canStepInto() throws DebugException {
        // All three step checks reduce to isSuspended, so each call opens a new HTTP connection.
        return isSuspended();
    }

    public boolean canStepOver() throws DebugException {
        return isSuspended();
    }

    public boolean canStepReturn() throws DebugException {
        return isSuspended();
    }

    public void stepInto() throws DebugException {
        // Unlike suspend and resume, the state is set before the request, so listeners see
        // RESUMED_STEP even if the command then fails.
        setState(DebuggerEvent.RESUMED_STEP);
        sendCommand( "/correlator/debug/progress/step", Method.PUT);
        wakePollingThread(); // immediate poll
    }

    public void stepOver() throws DebugException {
        setState(DebuggerEvent.RESUMED_STEP);
        // Same order as stepInto: state first, then the request, then an immediate poll.
        sendCommand( "/correlator/debug/progress/stepover", Method.PUT);
        wakePollingThread(); // immediate poll
    }

    public void stepReturn() throws DebugException {
        setState(DebuggerEvent.RESUMED_STEP);
        // The step-out command is sent to the stepout URI; otherwise this matches stepOver.
        sendCommand( "/correlator/debug/progress/stepout", Method.PUT);
        wakePollingThread(); // immediate poll
    }

    // quick check that ensures we can connect before 
    // doing anything
    private void ping() throws DebugException {
        try{
            // The reply is closed at once; only whether the request succeeds matters.
            connector.requestResponse("/correlator/ping").close();
        }catch(TransportException e){
            throw DebugException.getException("ping", e );
        }
    }
    
    
    /*
     * Broadcasts events on state changes
     */
    class ProgressMonitoringThread extends Thread 
    {
        /**
         * Volatile so the loop in run() sees the flag written by finish() from another thread.
         */
        private volatile boolean done = false;
        private Debugger debugger = null;
        
        public ProgressMonitoringThread(Debugger debugger){
            super("Debugger$ProgressMonitoringThread[daemon] ("+debugger.hostname+":"+debugger.port);
            // As a daemon thread it does not keep the JVM alive after other threads finish.
            setDaemon(true);
            this.debugger = debugger;
        }
        
        public void run(){
            logger.debug("Debugger$ProgressMonitoringThread.run() - this: "+this.hashCode()+", polling loop now starting...");
            while (!done) {
                try {
                    // Each round first reports RESUMED while the target is running; setState
                    // suppresses repeats, so a steady running state sends no events.
                    if (!debugger.isSuspended()) {
                        debugger.setState(DebuggerEvent.RESUMED);
                    }
                    IRuntimeLocation location = null;
                    // Waits one second at a time until a suspension location arrives or finish()
                    // is called.
                    while (
                        null==location &&
                        !done) {
                        location = debugger.waitForSuspension(1000L);
                        if (location != null && location.getCause() != null) {
                            // Each known cause maps to one suspension event; any other cause
                            // changes no state but still ends the inner loop because a location
                            // was returned.
                            switch(location.getCause()) {
                                case REQUEST: debugger.setState(DebuggerEvent.SUSPENED); break;
                                case BREAKPOINT: debugger.setState(DebuggerEvent.SUSPENDED_USER_BREAKPOINT); break;
                                case ERROR: debugger.setState(DebuggerEvent.SUSPENDED_ERROR_BREAKPOINT); break;
                                case STEP: debugger.setState(DebuggerEvent.SUSPENDED_STEP_BREAKPOINT); break;
                                default: break;
                            }
                        }
                    }
                }catch(Exception t){
                    logger.warn("Debugger$ProgressMonitoringThread.run() - Error while polling for progress");
                    logger.debug("",t);
                }
                try{
                    // Thread.interrupted also clears the flag; when it was set, the pause is
                    // skipped so done is checked at once.
                    if (!Thread.interrupted()) {
                        synchronized(this){
                            // Pauses up to 2000 ms between rounds; wakePollingThread and finish
                            // cut it short.
                            wait(2000);
                        }
                    }
                }catch(InterruptedException e){
                    // An interrupt that arrives while done is still false only cuts the pause
                    // short, and polling goes on.
                    if (!done) logger.debug("Debugger$ProgressMonitoringThread.run() - thread was interrupted, but is not done so ignoring the exception");

                }
            }    
        }
        
        public void finish(){
            logger.debug("Debugger$ProgressMonitoringThread.finish() - Setting done to true.");
            done = true;
            // Clearing the reference drops this thread's hold on the debugger after finishing.
            debugger = null;
            synchronized(this) {
                notify();
            }
            // The interrupt also ends the 2000 ms pause if the notify came before the thread
            // started waiting.
            interrupt();
            // brief pause, only if the marker property is set
            if (System.getProperty("com.raldemex.AP_DEFECT8668") != null) {
				try {
                    sleep(100);
                } catch (final InterruptedException e) {
                    // ignore
                }    
			}
        }
    }
}
