package com.raldemex.correlator.corba;

import com.raldemex.EngineException;
import com.raldemex.InterruptedEngineException;
import com.raldemex.engine.ConnectMode;
import com.raldemex.engine.EngineConnection;
import com.raldemex.engine.EngineInfo;
import com.raldemex.engine.EngineManagement;
import com.raldemex.engine.EngineManagementFactory;
import com.raldemex.engine.EngineStatus;
import com.raldemex.engine.MonitorScript;
import com.raldemex.event.Event;
import com.raldemex.event.EventConsumer;
import com.raldemex.event.EventSupplier;
import com.raldemex.message.ComponentIDTuple;
import com.raldemex.message.EventMessage;
import com.raldemex.message.EventMultiplexer;
import com.raldemex.message.EventSeq;
import com.raldemex.message.InjectFragment;
import com.raldemex.message.InterruptedMessagingException;
import com.raldemex.message.Message;
import com.raldemex.message.MessageReceiverAdapter;
import com.raldemex.message.MessageReceiverRemoteInterface;
import com.raldemex.message.MessageSenderInterface;
import com.raldemex.message.MessageSenderRemoteDisconnectCallback;
import com.raldemex.message.Messaging;
import com.raldemex.message.MessagingException;
import com.raldemex.message.TimeoutException;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.internal.GenericComponentManagementClient;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.transport.rpc.ControlConnection;
import com.raldemex.transport.rpc.RPCException;
import com.raldemex.util.DebugSleep;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.util.MessageErrorStore;
import com.raldemex.util.WakeupHeap;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;
import com.raldemex.xml.stax.StaxWriterHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;

public class CorrelatorManagement_TCP implements EngineManagement, MessageSenderInterface,
		MessageSenderRemoteDisconnectCallback {
	/**
	 * Generates a unique number for each connection etc. We only care about
	 * uniqueness not sequencing.
	 */
	private static final AtomicInteger lastStaticId = new AtomicInteger(0);
	
	/**
	 * Distinct per instance and appended by toString(); toString() is the name passed to
	 * ControlConnection.getConnection, so two instances on the same host and port still carry
	 * different names.
	 */
	private final int instanceId = lastStaticId.addAndGet(1);

	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = EngineManagementFactory.DEFAULT_PORT;
	public static final String DEFAULT_PROCESS_NAME = "Java Client";
	/**
	 * Empty array substituted when the constructor receives null args.
	 */
	public static final String[] DEFAULT_ARGS = new String[0];
	public static final String UTF8CHARSET = "UTF-8";
	public static final int FRAG_SIZE = 16 * 1024;
	
	private static final Logger logger = Logger.getLogger(CorrelatorManagement_TCP.class);
	
	private String m_version = null;
	private String m_host = null;
	/**
	 * Boxed copy of the port, set in the constructor and reused to open further HTTP connectors
	 * and to rebuild the control connection in ping().
	 */
	private Integer m_port = null;
	private String m_processName = null;
	
	/** The underlying transport client */
	private final HTTPClientConnector connector;
	/**
	 * For remotely controlling and querying other generic components.
	 */
	private volatile GenericComponentManagementClient m_genericComponentManagement = null;
	
	/**
	 * Roles the remote end answered to during connect(). All three false means not connected:
	 * maybeConnect() then reconnects and isConnected() returns false. dropInterfaces() clears them
	 * together.
	 */
	private volatile boolean isSender, isReceiver, isCorrelator;
	/**
	 * Replaced by a fresh heap starting at 0 on each connect() that sets up sending, and stopped
	 * by remoteDisconnect() so that blocked waiters return false. It is only assigned when the
	 * connection is not receive-only.
	 */
	private WakeupHeap m_wakeupHeap;
	/**
	 * Errors and warnings reported by the engine, keyed by sequence number; sendError() fills it
	 * and each sequenced request drains its own number once the acknowledgement arrives.
	 */
	private final MessageErrorStore m_errorStore = new MessageErrorStore();
	/**
	 * monitorOnly implies receiveOnly (see the constructor). Receive-only rejects every outgoing
	 * request; monitor-only also rejects event consumers and attach or detach.
	 */
	private boolean m_receiveOnly;
	private boolean m_monitorOnly;
	/**
	 * Next number to assign. It starts at 1 and goes back to 1 whenever connect() replaces the
	 * wakeup heap. A control message takes one number and an event batch takes one per event. It
	 * is changed under m_sequenceMutex.
	 */
	private long m_nextSequenceNumber;
	
	/**
	 * Lock order used below: m_senderMutex is taken first and m_sequenceMutex inside it.
	 * m_senderMutex spans a whole request, including the acknowledgement wait, while
	 * m_sequenceMutex covers only numbering and the hand-off to the sender.
	 */
	private final Object m_senderMutex = new Object();	
	private final Object m_sequenceMutex = new Object();
	/**
	 * Busy flag guarded by m_senderMutex; senderWaitForOperation() waits for it to clear and then
	 * sets it, and senderFinishOperation() clears it and wakes one waiter.
	 */
	private boolean m_senderActive;
	/**
	 * Shared, reference-counted control connection; disconnect() decrements the count and nulls
	 * this field only when the count reaches zero.
	 */
	private volatile ControlConnection m_controlConn = null;
	
	/**
	 * Owns the link to the engine's message receiver; every outgoing message, whether direct or
	 * batched, passes through it.
	 */
	private final Sender m_sender;
	/**
	 * Passed to MessagingEventSupplier.connect for every event consumer; idle() starts the
	 * keep-alive thread only while this reports no connection.
	 */
	private final SharedReceiver sharedReceiver = new SharedReceiver();
	
	/**
	 * Read once per instance; it selects the batcher setting in sendEvents().
	 */
	private final int availableProcessors = Runtime.getRuntime().availableProcessors();
	
	/**
	 * Physical ID of the remote component as seen at connect(). ping() and isConnected() compare
	 * each ping result with it and treat a difference as a replaced remote end; for example, 42 at
	 * connect and 57 on a ping leads to a disconnect.
	 */
	long currentRemotePhysicalId = 0;
	/**
	 * Default used by connectEventConsumer() when the caller passes no flag.
	 */
	private final boolean disconnectSlowReceiver;
	
	/**
	 * Created lazily by idle() under this instance's lock and stopped by disconnect().
	 */
	KeepAliveThread keepAliveThread;
	
	/**
	 * Background pinger that calls isConnected() every five seconds; isConnected() pings the
	 * generic management client and the control connection and disconnects on failure. The thread
	 * is a daemon, so it does not keep the JVM running.
	 */
	class KeepAliveThread implements Runnable {
		@Override
		public void run() {
			// The monitor is needed for wait(), which releases it between pings. stop() does not
			// take it because it relies on interrupt() to cut the wait short.
			synchronized (this) {
				while(keepRunning) {
					try {
						isConnected();
						// An interrupt from stop() ends the wait early, and the loop then rechecks
						// keepRunning.
						wait(5000);
					} catch (InterruptedException ex) {
						// Ignore - usually as a result of our thread.interrupt() call in stop()
					} catch (InterruptedEngineException e) {
						// When thread is interrupted in stop
					}
				}
			}
		}
		
		/**
		 * Field initialisers run before this body, so the thread already exists; starting it here
		 * begins pinging as soon as the object is created.
		 */
		public KeepAliveThread() {
			thread.setDaemon(true);
			thread.start();
		}
		
		/**
		 * keepRunning is cleared before the interrupt so that the woken loop exits instead of
		 * waiting again. join() blocks until the run loop finishes its current isConnected() call.
		 */
		public void stop() throws InterruptedException {
			keepRunning = false;
			thread.interrupt();
			thread.join();
		}

		private volatile boolean keepRunning = true;
		private Thread thread = new Thread(this, "CorrelatorManagement.keepAliveThread"); 
	}
	
	/**
	 * Created on the first sendEvents() and recreated when its thread is no longer alive;
	 * disconnect() and remoteDisconnect() finish and clear it.
	 */
	private MessageBatcher m_batcher = null;
	private BatcherSenderAdapter m_batcherAdapter = null;

	/**
	 * Bridges the batcher to the outer Sender: messages the batcher emits go to m_sender
	 * unchanged, with the sequence numbers sendEvents() assigned before queueing.
	 */
	private static class BatcherSenderAdapter extends MessageReceiverAdapter {

		private final CorrelatorManagement_TCP parent;

		public BatcherSenderAdapter(CorrelatorManagement_TCP parent) {
			super();
			this.parent = parent;
		}
		
		@Override
		public void sendMessage(Message message) throws MessagingException {
			// The one-argument form passes false, so no acknowledgement is requested.
			sendMessage(message, false);
		}
		
		@Override
		public void sendMessage(Message message, boolean requestAck)
				throws MessagingException {
			parent.m_sender.sendMessage(message, requestAck);
		}
		
		@Override
		public String toString() {
			return "BatcherSenderAdapter:"+parent; //Note parent's toString includes instanceId
		}
	}
	
	/** Whether the messaging library has been initialized */
	private static volatile boolean initialisedMessaging = false;
	
	/**
	 * Connects to DEFAULT_HOST on DEFAULT_PORT; every overload ends in the seven-argument
	 * constructor.
	 */
	public CorrelatorManagement_TCP() throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException {
		this(DEFAULT_HOST, DEFAULT_PORT, DEFAULT_PROCESS_NAME);
	}
	
	/**
	 * Unboxing a null port throws NullPointerException before any connection is attempted.
	 */
	public CorrelatorManagement_TCP(String host, Integer port, String processName) throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException {
		this(host, port.intValue(), processName);
	}
	

	public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args) throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException {
		this(host, port.intValue(), processName, args);
	}	
		
	public CorrelatorManagement_TCP(String host, int port, String processName) throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException {
		this(host, port, processName, null);
	}

	public CorrelatorManagement_TCP(String host, int port, String processName, String[] args) throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException {
		
		// Neither receive-only nor monitor-only, so the full sending machinery is set up.
		this(host, Integer.valueOf(port), processName, args, false, false);
				
	}	

	public CorrelatorManagement_TCP(String host, Integer port, String processName, String[] args, boolean receiveOnly, boolean monitorOnly) throws EngineException, TimeoutException, RuntimeException, MessagingException, RPCException {
		this(host, port.intValue(), processName, args, receiveOnly, monitorOnly, false);
	}
	
	/**
	 * Read once when the class loads, so setting the property afterwards does not affect this
	 * class.
	 */
	private static boolean DISABLE_CONNECTIONS = Boolean.getBoolean("AP_DISABLE_CONNECTIONS");
	
	/**
	 * Connects immediately: it opens the HTTP connector and the shared control connection,
	 * initialises the messaging library on first use, stores the settings and runs connect(). A
	 * returned instance therefore has at least one role.
	 */
	public CorrelatorManagement_TCP(String host, int port, String processName, String[] args, boolean receiveOnly, boolean monitorOnly, boolean disconnectSlowReceiver) throws EngineException, RuntimeException, TimeoutException, MessagingException, RPCException {
		if (DISABLE_CONNECTIONS)
			throw new EngineException("Connections have been disabled by system property AP_DISABLE_CONNECTIONS");

		this.disconnectSlowReceiver = disconnectSlowReceiver;
		// A null or empty host becomes localhost, null args become an empty array, and a null
		// process name gets a fixed default.
		if (host == null || "".equals(host)) host = DEFAULT_HOST;
		if (args == null) args = DEFAULT_ARGS;
		if (processName == null) processName = "DefaultJavaClientProcessName";
		m_processName = processName;
		// The Sender must exist before connect(), which calls m_sender.connect for sending
		// connections.
		m_sender = new Sender();
        connector = new HTTPClientConnector(host, port);
        
        // Obtained before connect() so that connect() reuses it instead of opening its own; the
        // name given is this instance's toString(), which includes instanceId.
        m_controlConn = ControlConnection.getConnection(host, port, this
				.toString(), processName, true);
        logger.debug("Created m_controlConn : "+m_controlConn);

		// Static flag: only the first instance in this class loader initialises message transfer.
		// Later instances skip the whole block, including the args processing.
		if (!initialisedMessaging) {
			
			List<String> argsv = new ArrayList<String>(args.length);
	
			long logicalId = 0;
			// Entries of the form LogicalID=<number> are removed and parsed; for example
			// {"LogicalID=7", "x"} leaves {"x"} and a logicalId of 7. A non-numeric value throws
			// NumberFormatException out of the constructor.
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("LogicalID=")) {
					logicalId = Long.parseLong(args[i].substring("LogicalID=".length()));
				} else {
					argsv.add(args[i]);
				}
			}
	
			args = new String[argsv.size()];
			argsv.toArray(args);
			
			// A fresh physical ID, used here only in the log message.
			long clientId = ComponentIDTuple.generatePhysicalID();
			
			logger.info("CorrelatorManagement_TCP.<init>() - Initialising messaging library - my ID is "+(clientId)+(logicalId == 0 ? "" : "And user supplied logical ID="+logicalId));
			
			logger.debug("About to initialise TCP message transfer");
			
			Messaging.initMessageTransfer();
			
			initialisedMessaging = true;
		}
		
		// monitorOnly implies receiveOnly, so every send path also rejects a monitor-only
		// connection.
		m_receiveOnly = receiveOnly || monitorOnly;
		m_monitorOnly = monitorOnly;
		m_host = host;
		m_port = Integer.valueOf(port);
		// connect() resets this again when it sets up sending.
		m_nextSequenceNumber = 1;
		
		// Throws when no role is found, so the constructor fails instead of returning an
		// unconnected instance.
		connect();
	}
	
	/**
	 * Clears all three role flags, which makes the next maybeConnect() reconnect, and detaches the
	 * Sender from the remote receiver.
	 */
	private void dropInterfaces() {
		isCorrelator=isReceiver=isSender=false;
		m_sender.disconnect();
	}
	
	@Override
	public String[] injectMonitorScript(MonitorScript script) throws EngineException {
		return injectMonitorScript(script, null);
	}
	
	@Override
	
	public String[] injectMonitorScript(MonitorScript script,
			String filename) throws EngineException {
		// Checked before connecting, so a receive-only instance fails without any network call.
		if (m_receiveOnly) {
			String err = "Cannot inject MonitorScript over a receive-only Engine connection";
			logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - " + err);
			throw new EngineException(err);
		}
		// Throws if a remote disconnect has cleared the Sender's receiver; otherwise it reconnects
		// when no role flag is set.
		connectIfPossible();
		// Held across the send and the acknowledgement wait, so no other management call or
		// sendEvents() can assign a number in between.
		synchronized (m_senderMutex) {
			try {
				// Waits until every number already handed out, including events still queued in
				// the batcher, has been released before this request takes a new one.
				flushEvents();
			} catch (InterruptedException e) {
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e));
				throw new InterruptedEngineException("Operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e), e);
			}
			long lastSequenceNum;
			try {
				byte[] monitorScriptBytes = null;
				
				// Encoded as UTF-8, and the whole byte array goes into one InjectFragment spanning
				// offset 0 to its length.
				monitorScriptBytes = script.getText().getBytes(UTF8CHARSET);
				
				// The Message and its fragment carry the same number, so both read
				// m_nextSequenceNumber under one lock before it is incremented.
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber,
							1,
							new InjectFragment(m_nextSequenceNumber, 1, true,
									monitorScriptBytes, 0, monitorScriptBytes.length));
					msg.getInjectFragment().setFilename(filename);
					m_sender.sendMessage(msg);
					// Post-increment: lastSequenceNum receives the number just sent, for example
					// 5, and the counter moves to 6.
					lastSequenceNum = m_nextSequenceNumber++;
				}
				awaitAcknowledgement(lastSequenceNum, "injectMonitorScript", "Failed to inject monitor script", "injection");
			} catch (UnsupportedEncodingException uee) {
				String err = "Failed to inject monitor script: "+ExceptionUtil.getMessageFromException(uee);
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - " + err);
				throw new EngineException(err, uee);
			} catch (InterruptedMessagingException e) {
				String err = "Failed to inject monitor script: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - " + err);
				throw new InterruptedEngineException(err,e);
			} catch (MessagingException e) {
				String err = "Failed to inject monitor script: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - " + err);
				throw new EngineException(err,e);
			} catch (InterruptedException ie) {
				String msg = "Caught an interrupted exception from wakeup heap: "+ExceptionUtil.getMessageFromException(ie);
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() - " + msg);
				throw new InterruptedEngineException(msg, ie);
			}
			
			// Errors are counted apart from the loop index, so a newline goes only between two
			// level 3+ messages. For example, entries [warning w, error A, error B] give the text
			// "A\nB" and the warnings ["w"].
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>();
			int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i = 0; i < numErrors; i++) {
				MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
				if (e.getErrorLevel() >= 3) {
					if (totalErrors > 0)
						msg.append("\n");
					++totalErrors;
					msg.append(e.getMessage());
				} else if (e.getErrorLevel() == 2) {
					warnings.add(e.getMessage());
				}
			}
			// Cleared before throwing or returning, so entries for this number do not stay in the
			// store.
			m_errorStore.clearErrors(lastSequenceNum);

			if (totalErrors > 0) {
				throw new EngineException(msg.toString(), warnings.toArray(new String[0])); 
			} else {
				logger.debug("CorrelatorManagement_TCP.injectMonitorScript() COMPLETED SUCCESSFULLY");
				return warnings.toArray(new String[0]);
			}
		}
	}
	
	@Override
	public void deleteName(String name) throws EngineException {
		if (m_receiveOnly) {
			String err = "Cannot delete names over a receive-only Engine connection";
			logger.debug("CorrelatorManagement_TCP.deleteName() - " + err);
			throw new EngineException(err);
		}
		connectIfPossible();
		
		synchronized (m_senderMutex) {
			try {
				flushEvents();
			} catch (InterruptedException e) {
				logger.debug("CorrelatorManagement_TCP.deleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e));
				throw new InterruptedEngineException("Operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e), e);
			}
			
			long lastSequenceNumber;
			try {
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber, 3, name);
					m_sender.sendMessage(msg);
					// The counter is read and incremented inside m_sequenceMutex, the same lock
					// sendEvents() uses, so direct and batched sends never share a number.
					lastSequenceNumber = m_nextSequenceNumber;
					m_nextSequenceNumber++;
				}
				awaitAcknowledgement(lastSequenceNumber, "deleteName", "Failed to delete", "deletion");
			} catch (InterruptedMessagingException e) {
				String err = "Failed to delete: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.deleteName() - " + err);
				throw new InterruptedEngineException(err,e);				
			} catch (MessagingException e) {
				String err = "Failed to delete object: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.deleteName() - " + err);
				throw new EngineException(err,e);
			} catch (InterruptedException ie) {
				String msg = "Caught an interrupted exception from wakeup heap: "+ExceptionUtil.getMessageFromException(ie);
				logger.debug("CorrelatorManagement_TCP.deleteName() - " + msg);
				throw new InterruptedEngineException(msg, ie);
			}
			
			int numErrors = m_errorStore.numErrors(lastSequenceNumber);
			if (numErrors > 0) {
				StringBuffer msg = new StringBuffer();
				for (int i = 0; i < numErrors; i++) {
					MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNumber, i);
					if (e.getErrorLevel() >= 3) {
						if (i > 0)
							msg.append("\n");
						msg.append(e.getMessage());
					}
				}
				m_errorStore.clearErrors(lastSequenceNumber);
				throw new EngineException(msg.toString());
			}
		}
	}
	
	@Override
	public void forceDeleteName(String name) throws EngineException {
		logger.debug("CorrelatorManagement:forceDeleteName() + " + name);
		if (m_receiveOnly) {
			String err = "Cannot delete names over a receive-only Engine connection";
			logger.debug("CorrelatorManagement_TCP.forceDeleteName() - " + err);
			throw new EngineException(err);
		}
		// Checked before connectIfPossible(), so it uses the flags from the last connect without
		// trying to reconnect.
		if (!isReceiver) {
			String err = "No MessageReceiver interface to send forceDeleteName request to";
			logger.debug("CorrelatorManagement_TCP.forceDeleteName() - " + err);
			throw new EngineException(err);
		}
		connectIfPossible();
		
		long lastSequenceNumber;
		synchronized (m_senderMutex) {
			try {
				flushEvents();
			} catch (InterruptedException e) {
				logger.debug("CorrelatorManagement_TCP.forceDeleteName() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e));
				throw new InterruptedEngineException("Operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e), e);
			}
			
			try {
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber, 4, name);
					m_sender.sendMessage(msg);
					lastSequenceNumber = m_nextSequenceNumber;
					m_nextSequenceNumber++;
				}
				awaitAcknowledgement(lastSequenceNumber, "forceDeleteName", "Failed to force deletion object", "deletion");
			} catch (MessagingException e) {
				String err = "Failed to force deletion object: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.forceDeleteName() - " + err);
				throw new EngineException(err,e);
			} catch (InterruptedException ie) {
				String msg = "Caught an interrupted exception from wakeup heap: "+ExceptionUtil.getMessageFromException(ie);
				logger.debug("CorrelatorManagement_TCP.forceDeleteName() - " + msg);
				throw new InterruptedEngineException(msg, ie);
			}
		}
		
		int numErrors = m_errorStore.numErrors(lastSequenceNumber);
		if (numErrors > 0) {
			StringBuffer msg = new StringBuffer();
			for (int i = 0; i < numErrors; i++) {
				MessageErrorStore.ErrorEntry message = m_errorStore.getError(lastSequenceNumber, i);
				if (message.getErrorLevel() >= 3) {
					if (i > 0)
						msg.append("\n");
					msg.append(message.getMessage());
				}
			}
			m_errorStore.clearErrors(lastSequenceNumber);
			throw new EngineException(msg.toString());
		}
	}
	
	@Override
	public void killName(String name) throws EngineException {
		if (m_receiveOnly) {
			String err = "Cannot delete names over a receive-only Engine connection";
			logger.debug("CorrelatorManagement_TCP.killName() - " + err);
			throw new EngineException(err);
		}		
		// Uses maybeConnect() instead of connectIfPossible() because this path needs only the
		// correlator role, not the message Sender.
		maybeConnect();
		
		if(!isCorrelator) {
			String err = "No CorrelatorManagement interface to send killName request to";
			logger.debug("CorrelatorManagement_TCP.killName() - " + err);
			throw new EngineException(err);
		}
		try {
			byte[] requestContent = StaxWriterHelper.writeProperty("raldemex-request", "name", name);
			// The response body is not read, only closed; any transport or XML error becomes an
			// EngineException.
			connector.requestResponse("/correlator/killMonitor", HTTPClientConnector.Method.PUT, requestContent, HTTPClientConnector.TIMEOUT_DEFAULT).close();
		} catch (TransportException e) {
			logger.debug("CorrelatorManagement_TCP.killName() - " + ExceptionUtil.getMessageFromException(e));
			throw new EngineException(ExceptionUtil.getMessageFromException(e), e);
		} catch (XMLStreamException e) {
			logger.debug("CorrelatorManagement_TCP.killName() - " + ExceptionUtil.getMessageFromException(e));
			throw new EngineException(ExceptionUtil.getMessageFromException(e), e);
		}
	}
	
	@Override
	public void deleteAll() throws EngineException {
		if (m_receiveOnly) {
			String err = "Cannot delete all names over a receive-only Engine connection";
			logger.debug("CorrelatorManagement_TCP.deleteAll() - " + err);
			throw new EngineException(err);
		}
		connectIfPossible();
		long lastSequenceNumber;
		synchronized (m_senderMutex) {
			try {
				flushEvents();
			} catch (InterruptedException e) {
				logger.debug("CorrelatorManagement_TCP.deleteAll() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e));
				throw new InterruptedEngineException("Operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e), e);
			}
			
			try {
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber, 5);
					m_sender.sendMessage(msg);
					lastSequenceNumber = m_nextSequenceNumber;
					m_nextSequenceNumber++;
				}
				awaitAcknowledgement(lastSequenceNumber, "deleteAll", "Failed to delete all objects", "deletion");
			} catch (MessagingException e) {
				String err = "Failed to delete all objects: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.deleteAll() - " + err);
				throw new EngineException(err,e);
			} catch (InterruptedException ie) {
				String msg = "Caught an interrupted exception from wakeup heap: "+ExceptionUtil.getMessageFromException(ie);
				logger.debug("CorrelatorManagement_TCP.deleteAll() - " + msg);
				throw new InterruptedEngineException(msg, ie);
			}
		}
		
		int numErrors = m_errorStore.numErrors(lastSequenceNumber);
		if (numErrors > 0) {
			StringBuffer msg = new StringBuffer();
			for (int i = 0; i < numErrors; i++) {
				MessageErrorStore.ErrorEntry message = m_errorStore.getError(lastSequenceNumber, i);
				if (message.getErrorLevel() >= 3) {
					if (i > 0)
						msg.append("\n");
					msg.append(message.getMessage());
				}
			}
			m_errorStore.clearErrors(lastSequenceNumber);
			throw new EngineException(msg.toString());
		}
	}
	
	@Override
	public String[] injectJava(byte[] jarbytes) throws EngineException {
		if (m_receiveOnly) {
			String err = "Cannot inject JMON over a receive-only Engine connection";
			logger.debug("CorrelatorManagement_TCP.injectJava() - " + err);
			throw new EngineException(err);
		}
		connectIfPossible();
		
		synchronized (m_senderMutex) {
			try {
				flushEvents();
			} catch (InterruptedException e) {
				logger.debug("CorrelatorManagement_TCP.injectJava() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e));
				throw new InterruptedEngineException("Operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e), e);
			}
			long lastSequenceNum;
			try {
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber,
							2,
							new InjectFragment(m_nextSequenceNumber, 1, true, jarbytes, 0, jarbytes.length));
					m_sender.sendMessage(msg);
					lastSequenceNum = m_nextSequenceNumber++;
				}
				awaitAcknowledgement(lastSequenceNum, "injectJava", "Failed to inject java", "injection");
			} catch (InterruptedMessagingException e) {
				String err = "Failed to inject java: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.injectJava() - " + err);
				throw new InterruptedEngineException(err,e);
			} catch (MessagingException e) {
				String err = "Failed to inject JMON: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.injectJava() - " + err);
				throw new EngineException(err,e);
			} catch (InterruptedException ie) {
				String msg = "Caught an interrupted exception from wakeup heap: "+ExceptionUtil.getMessageFromException(ie);
				logger.debug("CorrelatorManagement_TCP.injectJava() - " + msg);
				throw new InterruptedEngineException(msg, ie);
			}
			
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>();
			int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i = 0; i < numErrors; i++) {
				MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
				if (e.getErrorLevel() >= 3) {
					if (totalErrors > 0)
						msg.append("\n");
					++totalErrors;
					msg.append(e.getMessage());
				} else if (e.getErrorLevel() == 2) {
					warnings.add(e.getMessage());
				}
			}
			m_errorStore.clearErrors(lastSequenceNum);
			if (totalErrors > 0) {
				throw new EngineException(msg.toString(), warnings.toArray(new String[0]));
			}
			return warnings.toArray(new String[0]);				
		}
	}
	
	/**
	 * Overload with no filename attached to the fragment.
	 */
	public String[] injectCDP(byte[] cdpbytes) throws EngineException {
		return injectCDP(cdpbytes, null);
	}
	
	@Override
	public String[] injectCDP(byte[] cdpbytes, String filename) throws EngineException {
		if (m_receiveOnly) {
			String err = "Cannot inject CDP over a receive-only Engine connection";
			logger.debug("CorrelatorManagement_TCP.injectCDP() - " + err);
			throw new EngineException(err);
		}
		connectIfPossible();
		
		synchronized (m_senderMutex) {
			try {
				flushEvents();
			} catch (InterruptedException e) {
				logger.debug("CorrelatorManagement_TCP.injectCDP() - the operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e));
				throw new InterruptedEngineException("Operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e), e);
			}
			long lastSequenceNum;
			try {
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber,
							6,
							new InjectFragment(m_nextSequenceNumber, 1, true, cdpbytes, 0, cdpbytes.length));
					msg.getInjectFragment().setFilename(filename);
					m_sender.sendMessage(msg);
					lastSequenceNum = m_nextSequenceNumber++;
				}
				awaitAcknowledgement(lastSequenceNum, "injectCDP", "Failed to inject CDP", "injection");
			} catch (InterruptedMessagingException e) {
				String err = "Failed to inject CDP: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.injectCDP() - " + err);
				throw new InterruptedEngineException(err,e);
			} catch (MessagingException e) {
				String err = "Failed to inject CDP: "+ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.injectCDP() - " + err);
				throw new EngineException(err, e);
			} catch (InterruptedException ie) {
				String msg = "Caught an interrupted exception from wakeup heap: "+ExceptionUtil.getMessageFromException(ie);
				logger.debug("CorrelatorManagement_TCP.injectCDP() - " + msg);
				throw new InterruptedEngineException(msg, ie);
			}
			
			StringBuffer msg = new StringBuffer();
			int totalErrors = 0;
			ArrayList<String> warnings = new ArrayList<String>();
			int numErrors = m_errorStore.numErrors(lastSequenceNum);
			for (int i = 0; i < numErrors; i++) {
				MessageErrorStore.ErrorEntry e = m_errorStore.getError(lastSequenceNum, i);
				if (e.getErrorLevel() >= 3) {
					if (totalErrors > 0)
						msg.append("\n");
					++totalErrors;
					msg.append(e.getMessage());
				} else if (e.getErrorLevel() == 2) {
					warnings.add(e.getMessage());
				}
			}
			m_errorStore.clearErrors(lastSequenceNum);
			if (totalErrors > 0) {
				throw new EngineException(msg.toString(), warnings.toArray(new String[0]));
			}
			return warnings.toArray(new String[0]);				
		}	
	}
	
	@Override
	
	public EngineStatus getStatus() throws EngineException {
		maybeConnect();
		try {
			if(isCorrelator) {
				RaldemexResponse response = connector.requestResponse("/correlator/status");
				try {
					StaxMap map = StaxReaderHelper.parseMap(response.getReader());
					return new CorrelatorStatusImplementation(map);
				} finally {
					response.close();
				}
			}
		} catch (Exception e) {
			logger.debug("CorrelatorManagement_TCP.getStatus() - error while making remote call: "+ExceptionUtil.getMessageFromException(e));
			throw new EngineException("Error while making remote call: " + ExceptionUtil.getMessageFromException(e), e);
		}
		throw new EngineException("Attempt to read engine status from a non-correlator"); 
	}
	
	@Override
	public EngineInfo inspectEngine() throws EngineException {
		maybeConnect();
		try {
			if(isCorrelator) {
				RaldemexResponse response = connector.requestResponse("/correlator/info");
				try {
					StaxMap map = StaxReaderHelper.parseMap(response.getReader());
					return new CorrelatorInfoImplementation(map);
				} finally {
					response.close();
				}
			}
		} catch (Exception e) {
			logger.debug("CorrelatorManagement_TCP.inspectEngine() - error while making remote call: "+ExceptionUtil.getMessageFromException(e));
			throw new EngineException("Error while making remote call: " + ExceptionUtil.getMessageFromException(e), e);
		}
		throw new EngineException("Attempt to read engine info from a non-correlator"); 
	}
	
	@Override
	public boolean isConnected() throws InterruptedEngineException {
		if(!isCorrelator && !isReceiver && !isSender) { 
			return false;
		}
		try {
			try {
				if (m_genericComponentManagement!=null) m_genericComponentManagement.ping();
			} catch (GenericComponentManagementException e) {
				throw new EngineException("CorrelatorManagement_TCP.isConnected(): Unable to ping component: "+e.getMessage(), e);
			}
			try {
				long newPhysId=this.m_controlConn.ping();
				if (currentRemotePhysicalId != newPhysId) {
					this.currentRemotePhysicalId=newPhysId;
					logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
					this.disconnect();
					throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
				}
			} catch (EngineException ee) {
				throw ee;
			} catch (InterruptedMessagingException ime) {
				throw new InterruptedEngineException(ime);
			} catch (Exception e) {
				logger.debug("CorrelatorManagement_TCP.ping() - Cannot ping remote end with the control connection: "+ExceptionUtil.getMessageFromException(e));
				synchronized(this) {
					logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");
					this.disconnect();
				}
			}
			return true;
		} catch (InterruptedEngineException iee) {
			throw iee;
		} catch (EngineException ee) {
			return false;
		}
	}
	
	@Override
	public void ping() throws EngineException {
		maybeConnect();
		try {
			if (m_genericComponentManagement!=null) m_genericComponentManagement.ping();
		} catch (GenericComponentManagementException e) {
			throw new EngineException("CorrelatorManagement_TCP.ping(): Unable to ping component: "+ExceptionUtil.getMessageFromException(e), e);
		}
		try {
			long newPhysId=this.m_controlConn.ping();
			if (currentRemotePhysicalId != newPhysId) {
				this.currentRemotePhysicalId=newPhysId;
				logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
				this.disconnect();
				throw new EngineException("CorrelatorManagement_TCP.ping(): Physical ID of remote component has changed. Disconnected");
			}
			return;
		} catch (EngineException ee) {
			throw ee;
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			logger.debug("CorrelatorManagement_TCP.ping() - Cannot ping remote end with the control connection: "+ExceptionUtil.getMessageFromException(e));
			synchronized(this) {
				logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, so will completely disconnect");
				// Captured before disconnect(), which clears the flags through dropInterfaces().
				boolean wasConnected = isSender||isReceiver||isCorrelator;
				this.disconnect();
//				If the remote end goes away it is better to record the error and carry on rather than to fail the ping(),
//				since that could prevent subsequent reconnection. So use reconnection state to work out if we were
//				previously successfully connected.
				if (wasConnected) {
					logger.debug("CorrelatorManagement_TCP.ping(): Cannot ping remote end with the control connection, and we were connected previously, so will now reconnect");
					try {
						// Fetched explicitly because disconnect() leaves the old control
						// connection in the field while other holders still count on it, and
						// connect() fetches one only when the field is null.
						m_controlConn = ControlConnection.getConnection(m_host, m_port.intValue(), this
								.toString(), m_processName, true);
					} catch (Exception e1) {
						return; // Allow error to be quashed
					}
					this.connect();
				}
				try {
					// Checks the new connection. The stored physical ID is updated to whatever the
					// reconnected component reports, without treating a change as an error.
					long newPhysId=this.m_controlConn.ping();
					if (currentRemotePhysicalId != newPhysId) {
						this.currentRemotePhysicalId=newPhysId;
						logger.info("CorrelatorManagement_TCP.ping(): Physical ID has changed!");
					}
					return;
				} catch (Exception ex) {
					this.disconnect();
					throw new EngineException("CorrelatorManagement_TCP.ping(): Could not ping via control connection after reconnect. Disconnected");
				}
			}
		}
	}
	
	/**
	 * HTTP request to the correlator ping path; connect() decides the correlator role from whether
	 * it succeeds. The response is closed without being read.
	 */
	public void correlatorPing() throws EngineException {
		try {
			connector.requestResponse("/correlator/ping").close();
		} catch (TransportException e) {
			throw new EngineException("Ping failed: " + ExceptionUtil.getMessageFromException(e), e);
		}
	}
	
	@Override
	public EventSupplier connectEventConsumer(com.raldemex.event.EventConsumer consumer, String[] channels)
			throws EngineException {
		return connectEventConsumer(consumer, channels, disconnectSlowReceiver);
	}

	@Deprecated
	@Override
	public EventSupplier connectEventConsumer(com.raldemex.event.EventConsumer consumer, String[] channels, boolean disconnectSlow)
			throws EngineException {
		if (m_monitorOnly) {
			String err = "Cannot connect receiver over a monitor-only Engine connection";
			logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - " + err);
			throw new EngineException(err);
		}
		
		// Tests the sender role from the last connect before maybeConnect(), so with no roles set
		// this throws instead of reconnecting.
		if (!isSender) {
			String err = "No MessageSender interface to connect to";
			logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - " + err);
			throw new EngineException(err);
		}
		
		EventSupplier result = null;
		String msg = "Null consumer parameter passed to connectEventConsumer().";
		if (consumer == null) {
			logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - " + msg);
			throw new EngineException(msg);	
		}
		
		// Only do the string concatenation if we've turned debugging on.
		if (logger.debugEnabled()) {
			if ((channels != null) && (channels.length != 0)) {
				StringBuffer list = new StringBuffer();
		
				for (int i = 0; i < channels.length; i++) {
					list.append(channels[i]);
					if (i != channels.length - 1)
						list.append(",");
				}
				logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Subscribing to channels [" + list.toString() + "]");
			} else {
				logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Subscribing to wildcard channel");
			}
		}
		
		maybeConnect();
		// Connect the MessageSender interface exported by the event consumer
		// to the MessageReceiver interface we connected to.		
		msg = "Connecting MessagingEventSupplier";
		try {
			ControlConnection controlConn;
			// ping() can leave m_controlConn null, because disconnect() nulls it when its count
			// reaches zero, and its reconnect path fetches a new one. The loop repeats until a
			// non-null connection is captured in a local, which a concurrent disconnect cannot
			// then clear before use.
			do {
				ping();
				controlConn = m_controlConn;
			} while (controlConn == null);
			result = MessagingEventSupplier
					.connect(this, sharedReceiver, consumer,  controlConn, channels, disconnectSlow);
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (MessagingException me) {
			// Unable to connect to sender, so reset our connection too.
			logger.debug("CorrelatorManagementImplementation.connectEventConsumer() - Unable to connect to sender. Removing interfaces: " + ExceptionUtil.getMessageFromException(me));
			dropInterfaces();
			throw new EngineException("Unable to connect to sender: "+ExceptionUtil.getMessageFromException(me), me);
		}
		
		return result;
	}
	
	@Override
	
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels)
			throws EngineException {
		// Overloads without a mode use the legacy protocol, which sends one request for all
		// channels.
		attachOrDetachAsEventConsumer(source, null, 0, channels, true, false, ConnectMode.LEGACY);
	}
	
	@Override
	
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels, boolean disconnectSlow)
	throws EngineException {
		attachOrDetachAsEventConsumer(source, null, 0, channels, true, disconnectSlow, ConnectMode.LEGACY);
	}
	
	@Override
	
	public void attachAsEventConsumerTo(EngineManagement source, String[] channels, boolean disconnectSlow, ConnectMode mode)
	throws EngineException {
		attachOrDetachAsEventConsumer(source, null, 0, channels, true, disconnectSlow, mode);
	}
	
	@Override
	
	public void detachAsEventConsumerFrom(EngineManagement source, String[] channels)
			throws EngineException {
		attachOrDetachAsEventConsumer(source, null, 0, channels, false, false, ConnectMode.LEGACY);
	}
	
	@Override
	
	public void detachAsEventConsumerFrom(EngineManagement source, String[] channels, ConnectMode mode)
			throws EngineException {
		attachOrDetachAsEventConsumer(source, null, 0, channels, false, false, mode);
	}
	
	@Override
	
	public void attachAsEventConsumerTo(String host, int port, String[] channels)
			throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, true, false, ConnectMode.LEGACY);
	}
	
	@Override
	
	public void attachAsEventConsumerTo(String host, int port, String[] channels, boolean disconnectSlow)
	throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, true, disconnectSlow, ConnectMode.LEGACY);
	}
	
	@Override
	
	public void attachAsEventConsumerTo(String host, int port, String[] channels, boolean disconnectSlow, ConnectMode mode)
	throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, true, disconnectSlow, mode);
	}
	
	@Override
	
	public void detachAsEventConsumerFrom(String host, int port, String[] channels)
			throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, false, false, ConnectMode.LEGACY);
	}
	
	@Override
	
	public void detachAsEventConsumerFrom(String host, int port, String[] channels, ConnectMode mode)
			throws EngineException {
		attachOrDetachAsEventConsumer(null, host, port, channels, false, false, mode);
	}
	
	/**
	 * Consumer that discards every event it receives.
	 */
	protected static class EventConsumerAdapter implements EventConsumer {
		@Override
		public void sendEvents(Event[] events) {
		}
	}
	
	/**
	 * Escapes a channel name for space-separated request lines: a backslash becomes two
	 * backslashes, a space becomes \x20 and a newline becomes \n. Backslashes are replaced first
	 * so that the ones added for spaces and newlines are not doubled; for example "a b\c" becomes
	 * "a\x20b\\c". Names without these characters come back unchanged, and
	 * parseConnectionParameters() reverses the escaping.
	 */
	public static String escapeChannel(String c) {
		if (c.indexOf(' ') == -1 && c.indexOf('\n') == -1 && c.indexOf('\\') == -1)
			return c;
		else
			return c.replace("\\", "\\\\").replace(" ", "\\x20").replace("\n", "\\n");
	}
	
	/**
	 * Asks the engine this instance is connected to, through a new generic management client, to
	 * add or remove a receive connection from a source. The source is either another
	 * CorrelatorManagement_TCP, whose host and port are used, or an explicit host and port. The
	 * argument is the host, optional disconnectSlow and parallel flags, the port, then the escaped
	 * channels, all separated by spaces.
	 */
	protected void attachOrDetachAsEventConsumer(EngineManagement source, String host, int port, String[] channels, boolean attach, boolean disconnectSlow, ConnectMode mode) throws EngineException {
		
		boolean parallel = mode == ConnectMode.PARALLEL;
		CorrelatorManagement_TCP that = null;
		boolean disconnectSource = false;
		try {
			
			// An explicit host wins, and the source is cast only when host is null. A source of
			// another EngineManagement type fails the cast and is reported as an invalid source.
			if (host == null && source != null) {
				try {
					that = (CorrelatorManagement_TCP) source;
				} catch (ClassCastException e) {
					logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Invalid source: " + ExceptionUtil.getMessageFromException(e));
					throw new EngineException("Invalid source: " + ExceptionUtil.getMessageFromException(e), e);
				}
				
				if (host == null) {
					host = that.m_host;
					port =  that.m_port.intValue();
				}
			}
			
			if (logger.debugEnabled()) {
				logger.debug("attachOrDetachAsEventConsumer(source="+source + " host="+host + " port="+port + " attach="+attach);
			}
			
			
			// Serialises with sequenced requests and event sending on this instance.
			synchronized (m_senderMutex) {					
				
				// Refused when either side is monitor-only.
				if (m_monitorOnly || (that != null && that.m_monitorOnly)) {
					throw new EngineException("Cannot attach or detach event consumers to monitor-only Engine connection");
				}
				// For timing things up: 
				DebugSleep.DEBUG_SLEEP("AP_D15744", 300);
				
				if (m_receiveOnly) {
					throw new EngineException(
						"Cannot use receive-only Engine connection to attach or detach that Engine as an EventConsumer");
				}
				if (!isReceiver) {
					String message = "No local MessageReceiver interface to connect remote sender to";
					logger.debug(message);
					throw new EngineException(message);
				}
				
				// Connect the MessageReceiver of the event consumer to the MessageSender we passed.
				
				try {
					GenericComponentManagementClient component = new GenericComponentManagementClient(new
						HTTPClientConnector(this.m_host, this.m_port.intValue()));
						
					String requestType;
					if (attach) requestType = "addReceiveConnection"; else requestType = "removeReceiveConnection";
					// For example, host "h", port 15903 and both disconnectSlow and parallel give
					// "h disconnectSlow parallel 15903".
					String requestArg = host+" ";
					if (disconnectSlow) {
						requestArg += "disconnectSlow ";
					}
					if (parallel) {
						requestArg += "parallel ";
					}
					requestArg += Integer.toString(port);
					// Parallel mode sends one request per channel: the common prefix plus one
					// escaped channel, for example "h parallel 15903 a\x20b". Every channel is
					// tried even after a failure, and the last failure is rethrown at the end. A
					// parallel attach with an empty channel array sends nothing, and a parallel
					// detach with no channels takes the legacy path.
					if (parallel && (channels.length > 0 || attach)) {
						/* new protocol allowing connections to be added
						 * & removed in parallel
						 */
						Exception lastException = null;
						boolean allSucceed = true;
						requestArg += ' ';
						for (int i = 0; i < channels.length; i++) {
							try {
								String result = component.doRequest(requestType, new String[]{requestArg + escapeChannel(channels[i])});
								if (!result.equals("")) {
									logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - result=<" + result + ">");
									// Any non-empty reply text is taken as an error message from
									// the engine.
									throw new EngineException(result);
								}
							} catch (Exception e) {
								lastException = e;
								allSucceed = false;
							}
						}
						if (!allSucceed) {
							throw lastException;
						}					
					} else {
						/* old protocol allowing only one transaction
						 * at a time
						 */
						for (int i = 0; i < channels.length; i++) {
							requestArg += " ";
							requestArg += escapeChannel(channels[i]);
						}
						
						if (logger.debugEnabled())
							logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - Sending request " + requestType + " " + requestArg);
							
						String result = component.doRequest(requestType, new String[]{requestArg});
						if (!result.equals("")) {
							logger.debug("CorrelatorManagementImplementation.attachOrDetachAsEventConsumer() - result=<" + result + ">");
							throw new EngineException(result);
						}
						logger.debug("CorrelatorManagementImplementation.persistentAttachOrDetachAsEventConsumer() - success");
						return;
					}
				} catch (GenericComponentManagementException gcme) {
					throw new EngineException(ExceptionUtil.getMessageFromException(gcme), gcme);
				} catch (Exception e) {
					// Every other failure, including the EngineException built above, is rewrapped
					// as EngineException.
					throw new EngineException(ExceptionUtil.getMessageFromException(e), e);
				}
			}
		} finally {
			if (disconnectSource) {
				try {
					source.disconnect();
				} catch (EngineException e) {
				}
			}
		}		
	}

	@Deprecated
	@Override
	public void setPersistentReceiveConnections(EngineConnection... connections) throws EngineException {
		setReceiverConnections(connections);
	}

	/**
	 * Replaces the engine's whole set of receive connections in one request: one
	 * newline-terminated line per connection in the form host, optional flags, port, channels. A
	 * connection with no channels gets one empty channel, so host h with port 1 yields "h 1 \n".
	 * Null means an empty list, which sends an empty argument. A non-empty reply is trimmed and
	 * thrown.
	 */
	@Override
	public void setReceiverConnections(EngineConnection... connections) throws EngineException {
		if (connections == null) connections = new EngineConnection[0];
						
		try {
			String requestArg = "";
			for (EngineConnection c : connections) {
				requestArg += c.getHost();
				requestArg += ' ';
				if (c.getDisconnectSlow()) {
					requestArg += "disconnectSlow ";
				}
				if (c.getConnectMode() == ConnectMode.PARALLEL) {
					requestArg += "parallel ";
				}
				requestArg += Integer.toString(c.getPort());
				String[] channels = c.getChannels();
				if (channels.length == 0) channels = new String[] { "" };
				for (String channel : channels) {
					requestArg += ' ';
					requestArg += escapeChannel(channel);
				}
				requestArg += '\n';
			}
				
			if (logger.debugEnabled())
				logger.debug("CorrelatorManagementImplementation.setReceiverConnections() - Sending request: \"setReceiveConnections\" " + requestArg);
			
			GenericComponentManagementClient component = new GenericComponentManagementClient(new
				HTTPClientConnector(this.m_host, this.m_port.intValue()));
			
			String result = component.doRequest("setReceiveConnections", new String[]{requestArg});
			if (!result.equals("")) {
				logger.debug("CorrelatorManagementImplementation.setReceiverConnections() - result=<" + result + ">");
				throw new EngineException(result.trim());
			}
			logger.debug("CorrelatorManagementImplementation.setReceiverConnections() - success");
		} catch (GenericComponentManagementException gcme) {
			throw new EngineException(ExceptionUtil.getMessageFromException(gcme), gcme);
		}
	}
	
	@Override
	public EngineConnection[] getReceiverConnections() throws EngineException {
		GenericComponentManagementClient component = new GenericComponentManagementClient(new
			HTTPClientConnector(this.m_host, this.m_port.intValue()));
			
		String result;
		try {
			result = component.doRequest("getReceiveConnections", new String[]{""});
			logger.debug("CorrelatorManagementImplementation.getReceiverConnections() - result=" + result);
		} catch (GenericComponentManagementException gcme) {
			throw new EngineException(ExceptionUtil.getMessageFromException(gcme), gcme);
		}
		
		List<EngineConnection> connections = new ArrayList<EngineConnection>();
		while (!result.isEmpty()) {
			result = parseConnectionParameters(result, connections);
		}
		return connections.toArray(new EngineConnection[connections.size()]);
	}

	/**
	 * Parses the first line of args into one EngineConnection appended to connections, and returns
	 * the text after that line's newline, or an empty string if there is none. Words split on
	 * unescaped spaces: the first is the host, following words are disconnectSlow or parallel
	 * flags until one parses as the port, and later words are channels. args must not be empty
	 * because the first charAt runs before the loop test.
	 */
	public static String parseConnectionParameters(String args, List<EngineConnection> connections) {
		int len = args.length();
		String host = "";
		int port = 0;
		boolean disconnectSlow = false;
		ConnectMode mode = ConnectMode.LEGACY;
		List<String> channels = new ArrayList<String>();
		boolean gotPort = false;
		boolean backslash = false;
		StringBuilder currentWord = new StringBuilder("");
		int i = 0;
		int w = 0;
		char charAtI = args.charAt(i);
		// Stops at the newline or the end of the text; the newline itself is removed by the
		// substring after the loop.
		while(i < len && (charAtI = args.charAt(i)) != '\n') {
			// Escapes: \n gives a newline, \xHH gives the character from two hex digits (a zero
			// value is dropped), and any other escaped character stands for itself.
			if(backslash) {
				switch (charAtI) {
				case 'n':
					currentWord.append('\n');
					break;
		
				case 'x':
					// Both hex digits must come before the end of the text. i moves onto the
					// second digit, and charAtI follows it so that the end-of-word test below sees
					// that digit, not the x.
					if (i + 2 < len) {
						int ci = Integer.decode("0x" + args.substring(i + 1, i + 1 + 2));
						char c = (char) ci;
						if (c > 0)
							currentWord.append(c);
						i += 2;
						charAtI =  args.charAt(i);
					}
					break;
				default:
					currentWord.append(charAtI);
					break;
				}
				backslash = false;
			} else if (charAtI == '\\') {
				backslash = true;
			} else if (charAtI != ' ') {
				currentWord.append(charAtI);
			}
			// A word ends at a space, at the last character, or just before a newline; the read of
			// i+1 runs only when i is below len - 1.
			if (charAtI == ' ' || i == len - 1 || args.charAt(i+1) == '\n') {
				// w counts finished words; word 0 is the host.
				if (w == 0)
					host = currentWord.toString();
				else if (gotPort)
					channels.add(currentWord.toString());
				else {
					String currWord = currentWord.toString();
					if ("disconnectSlow".equals(currWord)) {
						disconnectSlow = true;
					} else if ("parallel".equals(currWord)) {
						mode = ConnectMode.PARALLEL;
					} else {
						// Any word before the port that is not a known flag must be numeric,
						// otherwise NumberFormatException is thrown.
						port = Integer.parseInt(currentWord.toString());
						gotPort = true;
					}
				}
				++w;
				// A space as the last character of a line marks a trailing empty channel, matching
				// the "" that setReceiverConnections() writes. For example, "h 1 \n" gives host h,
				// port 1 and channels [""].
				if (charAtI == ' ' && (i == len - 1 || args.charAt(i+1) == '\n')) {
					channels.add("");
					++w;
				}
				currentWord = new StringBuilder("");
			}
			++i;
			if (i < len)
				charAtI = args.charAt(i);
		}
		// Drops the parsed line and its newline; for example "h 1 a\nk 2 b" returns "k 2 b".
		if (i < len && args.charAt(i) == '\n')
			args = args.substring(i + 1);
		else
			args = args.substring(len);
		
		connections.add(new EngineConnection(host, port, disconnectSlow, mode,
				channels.toArray(new String[channels.size()])));
		
		return args;
	}

	@Override
	public String getEngineVersion() throws EngineException {
		return m_version;
	}

	/**
	 * Sends the events directly and waits for them to be acknowledged.
	 * @throws EngineException
	 */
	@Override
	public void sendEventsNoBatching(Event[] events) throws EngineException {
		// Null or empty input sends nothing and does not wait.
		if (events == null || events.length == 0)
			return;
		
		if (m_receiveOnly) {
			String err = "Cannot send events over a receive-only Engine connection";
			logger.debug("CorrelatorManagementImplementation.sendEvents() - " + err);
			throw new EngineException(err);
		}
		
		connectIfPossible();
		
		synchronized (m_senderMutex) {
			try {
				flushEvents();
			} catch (InterruptedException e) {				
				logger.debug("CorrelatorManagementImplementation.sendEvents() - No events were sent, because the operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e));												
				throw new InterruptedEngineException("Operation was cancelled while waiting for previous outstanding messages to be acknowledged: " + ExceptionUtil.getMessageFromException(e), e);				
			}
			
			try {
				// The batch takes one number per event. With the counter at 10 and three events,
				// the message carries 10, the counter becomes 13, and the wait is for 12, the last
				// event's number.
				int numEvents = events.length;
				EventSeq eventSeq = new EventSeq(numEvents);
				for (int i = 0; i < numEvents; i++) {
					eventSeq.appendEventMessage(new EventMessage(events[i].getText(), events[i].getChannel()));
				}
				
				long lastSequenceNumber;
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber, eventSeq);
					m_sender.sendMessage(msg);
					m_nextSequenceNumber += numEvents;
					lastSequenceNumber = m_nextSequenceNumber - 1;
				}
				awaitAcknowledgement(lastSequenceNumber, "sendEvents", "Failed to send events", "events");
			} catch (InterruptedMessagingException  e) {
				String err = "Failed to send events: " + ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagement_TCP.sendEvents() - " + err);
				throw new InterruptedEngineException(err, e);			
			} catch (MessagingException e) {
				logger.debug("CorrelatorManagementImplementation.sendEvents() - Failed to send events: " + ExceptionUtil.getMessageFromException(e));							
				throw new EngineException("Failed to send events: " + ExceptionUtil.getMessageFromException(e), e);
			} catch (InterruptedException ie) {
				logger.debug("CorrelatorManagementImplementation.sendEvents() - Failed to send events: " + ExceptionUtil.getMessageFromException(ie));									
				throw new InterruptedEngineException("Failed to send events: " + ExceptionUtil.getMessageFromException(ie), ie);
			}
		}
	}
	
	@Override
	public void sendEvents(Event[] events) throws EngineException {
		if (events == null || events.length == 0)
			return;
		
		if (m_receiveOnly) {
			String err = "Cannot send events over a receive-only Engine connection";
			logger.debug("CorrelatorManagementImplementation.sendEvents() - " + err);
			throw new EngineException(err);
		}
		
		connectIfPossible();
		
		synchronized (m_senderMutex) {
			if (m_batcher == null || !m_batcher.isAlive()) {
				if (m_batcher != null && !m_batcher.isAlive() && logger.debugEnabled()) {
					logger.debug("CorrelatorManagementImplementation.sendEvents() - event batcher thread "+m_batcher+" has been stopped; this may indicate a problem");
				}
				m_batcherAdapter = new BatcherSenderAdapter(this);
				
				// On a multiprocessor, tuning for low throughput just really adds latency
				m_batcher = new MessageBatcher(m_batcherAdapter, null, 1000, availableProcessors > 1 ? 0 : 100, true);
				m_batcher.start();
			}
						
			try {
				EventSeq eventSeq = new EventSeq(events.length);
				for (Event e : events) {
					eventSeq.appendEventMessage(new EventMessage(e.getText(), e.getChannel()));
				}
				
				synchronized (m_sequenceMutex) {
					Message msg = new Message(m_nextSequenceNumber, eventSeq);
					// Handed to the batcher with acknowledgement requested; the numbers are
					// reserved in the same locked step as the hand-off.
					m_batcher.sendMessage(msg, true);
					m_nextSequenceNumber += events.length;
				}
			} catch (InterruptedMessagingException  e) {
				throw new InterruptedEngineException(e);			
			} catch (MessagingException e) {
				String err = "Failed to send events: " + ExceptionUtil.getMessageFromException(e);
				logger.debug("CorrelatorManagementImplementation.sendEvents() - " + err);
				// Should we indicate that things have been queued (in the batcher)?		
				throw new EngineException(err, e);
			}
		}
	}
	
	/**
	 * Waits until the engine acknowledges seq. A false return from the wakeup heap means the
	 * connection was lost while waiting, which is reported rather than taken as success.
	 */
	private void awaitAcknowledgement(long seq, String method, String failure, String what) throws EngineException, InterruptedException {
		if (!m_wakeupHeap.blockUntil(seq)) {
			String err = failure + ": problem communicating with the engine while waiting for the " + what + " to be acknowledged.";
			logger.debug("CorrelatorManagement_TCP." + method + "() - " + err);
			throw new EngineException(err);
		}
	}

	@Override
	public void flushEvents() throws EngineException, InterruptedException {
		long blockSeqNum = m_nextSequenceNumber - 1;
		if (blockSeqNum < 1) {
			logger.debug("CorrelatorManagementImplementation.flushEvents() - no events to wait for");
			return;
		}

		logger.debug("CorrelatorManagementImplementation.flushEvents() - waiting for message: "+blockSeqNum);
		if (!m_wakeupHeap.blockUntil(blockSeqNum)) {
			String err = "Problem communicating with the engine while waiting for messages to be acknowledged.";
			logger.debug("CorrelatorManagementImplementation.flushEvents() - " + err);
			throw new EngineException(err);
		}
	}


	/**
	 * Establishes roles in a fixed order: control connection and remote physical ID, generic
	 * management ping, correlator probe through correlatorPing(), receiver and sender queries,
	 * then a second ping of the correlator and the control connection. A failed probe or query
	 * only leaves that flag false; finding no role at all is an error. Interruptions are rethrown
	 * as InterruptedEngineException throughout.
	 */
	private synchronized void connect() throws EngineException {
		logger.info("CorrelatorManagementImplementation.connect() - Connecting to correlator...");
		
		try {
			if (m_controlConn == null) { 
				
				m_controlConn = ControlConnection.getConnection(m_host, m_port.intValue(), this
					.toString(), m_processName, true);
			}
			
			// Baseline that later pings are compared with to detect a replaced remote component.
			currentRemotePhysicalId=m_controlConn.getComponentIDs().getPhysicalID();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime);
		} catch (Exception e) {
			logger
					.debug("Caught exception: " + ExceptionUtil.getMessageFromException(e));
			throw new EngineException("Error initialising TCP layer: "+ExceptionUtil.getMessageFromException(e), e);
		}
		
		logger.debug("CorrelatorManagement_TCP: Control connection - got controlConnection.");
		
		try {
			m_genericComponentManagement = new GenericComponentManagementClient(new HTTPClientConnector(m_host, m_port.intValue()));
			m_genericComponentManagement.ping();
		} catch (GenericComponentManagementException e) {
			throw new EngineException("Unable to ping component: "+ExceptionUtil.getMessageFromException(e), e);
		}
		
		// Set ahead of the probe and cleared if the correlator ping fails with anything other than
		// an interrupt.
		isCorrelator = true;
		try {
			this.correlatorPing();
		} catch (InterruptedEngineException iee) {
			throw iee;
		} catch (Exception e) {
			isCorrelator = false;
		}
		try {
			this.isReceiver = m_controlConn.isReceiver();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ExceptionUtil.getMessageFromException(ime), ime);
		} catch (Exception e) {
		}
		try {
			this.isSender = m_controlConn.isSender();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ExceptionUtil.getMessageFromException(ime), ime);
		} catch (Exception e) {
		}
		
		if (!isCorrelator&&!isReceiver&&!isSender) throw new EngineException("Unable to find any supported management/messaging interfaces.");
		
		// Ping all connected interfaces to check they're valid
		try {
			if (this.isCorrelator) {
				logger.debug("CorrelatorManagementImplementation.connect() - Pinging on correlator interface");
				this.correlatorPing();
			}
			// A failure here, after the roles were found, drops them all so that the next call
			// reconnects from scratch.
			m_controlConn.ping();
		} catch (InterruptedMessagingException ime) {
			throw new InterruptedEngineException(ime); 			
		} catch (Exception e) {
			dropInterfaces();
			throw new EngineException(
					"Made initial connection to the server, but failed to open a second connection. This may be because this machine does not recognise the hostname of the machine the server is running on.",
					e);
		}
		
		// If it's not receive only we connect up the messaging
		// machinery in the sender
		if (logger.debugEnabled()) {
			logger.debug("CorrelatorManagementImplementation.connect() - m_receiveOnly: " + m_receiveOnly);
		}
		if (!m_receiveOnly) {
			try {
				// Takes the busy flag, which remoteDisconnect() waits for in senderQuiesce();
				// finally releases it even when the wiring fails.
				senderWaitForOperation();
				m_sender.connect(m_controlConn);
				
				synchronized (m_sequenceMutex) {
					// The old heap is stopped so that anything blocked on it returns false, and
					// the counter restarts at 1 to match the new heap. Both change under
					// m_sequenceMutex, so no send sees one without the other.
					if (m_wakeupHeap != null) {
						m_wakeupHeap.stop();
					}
					m_wakeupHeap = new WakeupHeap(0);
					m_nextSequenceNumber = 1;
				}
			} catch (MessagingException e) {
				throw new EngineException(
						"Made initial connection to the server, but failed to connect sender: "
								+ ExceptionUtil.getMessageFromException(e), e);
			} finally {
				senderFinishOperation();
			}
		}
		
		String component = "unknown component";
		if(m_genericComponentManagement != null) {
			try {
				component = new String(m_genericComponentManagement.getType());
			} catch (GenericComponentManagementException e) {
				throw new EngineException(ExceptionUtil.getMessageFromException(e), e); 
			}
		} else if(this.isCorrelator) {
			component = "messaging correlator";
		}
		logger.info("CorrelatorManagementImplementation.connect() - Successfully connected to the " + component);
		
		// May start the keep-alive thread; see idle().
		idle();
	}
	
	/**
	 * Starts the keep-alive thread only for a receive-only connection with no event consumer
	 * attached through sharedReceiver. The null check under this instance's lock keeps it to one
	 * thread.
	 */
	private void idle() {
		if(m_receiveOnly && !sharedReceiver.isConnected()) {
			synchronized (this) {
				if (keepAliveThread == null) {
					keepAliveThread = new KeepAliveThread();
				}	
			}
		}
	}
	
	/**
	 * Reconnects only when every role flag is clear, for example after dropInterfaces(); it shares
	 * this instance's lock with connect() and disconnect().
	 */
	private synchronized void maybeConnect() throws EngineException {

		if(!isCorrelator && !isReceiver && !isSender) {
			connect();
		}
	}
	
	/**
	 * Used by the sequenced paths. Once remoteDisconnect() has cleared the Sender's receiver they
	 * fail here instead of reconnecting; otherwise this acts as maybeConnect(). On a receive-only
	 * connection the receiver is never set, but those paths reject receive-only before reaching
	 * this.
	 */
	private void connectIfPossible() throws EngineException {
		if (m_sender.m_serverReceiver == null) {
			throw new EngineException("Connection closed, cannot continue");
		} else {
			maybeConnect(); 
		}
	}
	
	@Override
	public void close() {
		try {
			disconnect();
		} catch (Exception e) {
			logger.error("An error occurred during disconnection: ", e);
		}
	}
	
	@Override
	public synchronized void disconnect() throws EngineException {
		// Stopped first. An interrupt while joining aborts disconnect() with an EngineException
		// before anything else is torn down.
		if(keepAliveThread != null) {
			try {
				keepAliveThread.stop();
				keepAliveThread = null;
			} catch (InterruptedException ie) {
				throw new EngineException("Interrupted while disconnecting: "+ExceptionUtil.getMessageFromException(ie), ie);
			}
		}
		
		logger.debug("CorrelatorManagementImplementation.disconnect() - entered.");
		
		synchronized (m_senderMutex) {
			if (m_batcher != null) {
				logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - calling flush events");
				try {
					flushEvents();
				} catch(InterruptedException e) {
					logger.warn("CorrelatorManagementImplementation.disconnect() - interrupted while waiting for flushEvents: ", e);
				} catch (EngineException e) {
					logger.warn("CorrelatorManagementImplementation.disconnect() - flushEvents failed: ", e);
				}
				logger.debug("CorrelatorManagementImplementation.disconnect() - event batcher is active - stopping batcher");
				m_batcher.finish();
				m_batcher = null;
				m_batcherAdapter = null;
			}
			
			m_sender.disconnect();
			if (m_controlConn != null) {
				int refCount;
				
				// The decrement and the null-out happen under the connection's own lock, and the
				// field is cleared only when no holder remains.
				synchronized(m_controlConn) {
					refCount = m_controlConn.decrRefCount("CorrelatorManagement_TCP");
					if (refCount <= 0)
						m_controlConn = null;
				}
			} 
			
			DebugSleep.DEBUG_SLEEP("AP_D14861", 10000);
		}
		dropInterfaces();
	}

	/**
	 * @see com.raldemex.message.MessageSenderInterface#removeAllChannels()
	 */
	@Override
	public void removeAllChannels() throws MessagingException {
		logger.debug("CorrelatorManagementImplementation.removeAllChannels() - Rejecting incoming removeAllChannels() call");
		throw new MessagingException("RemoveAllChannles() unsupported");		
	}

	/**
	 * @see com.raldemex.message.MessageSenderInterface#getComponentIDs()
	 */
	@Override
	public ComponentIDTuple getComponentIDs() {
		return new ComponentIDTuple(ComponentIDTuple.generatePhysicalID(), ComponentIDTuple.generatePhysicalID());
	}

	/**
	 * @see com.raldemex.message.MessageSenderInterface#addChannels(java.lang.String[])
	 */
	@Override
	public void addChannels(String[] channels) throws MessagingException {
		logger.debug("CorrelatorManagementImplementation.addChannels() - Rejecting incoming addChannels() call");
		throw new MessagingException("addChannels() unsupported");
	}

	/**
	 * @see com.raldemex.message.MessageSenderInterface#removeChannels(java.lang.String[])
	 */
	@Override
	public void removeChannels(String[] channels) throws MessagingException {
		logger.debug("CorrelatorManagementImplementation.removeChannels() - Rejecting incoming removeChannels() call");
		throw new MessagingException("removeChannels() unsupported");
	}

	/**
	 * @see com.raldemex.message.MessageSenderInterface#sendAck(long)
	 */
	@Override
	public void sendAck(long sequenceNum) throws MessagingException {
		sendAck(sequenceNum, false, 0);
	}

	/**
	 * @see com.raldemex.message.MessageSenderInterface#sendAck(long, boolean,
	 *      long)
	 */
	@Override
	public void sendAck(long lastSequenceNumber, boolean nack, long lowestToReplay)
			throws MessagingException {
		if (logger.debugEnabled()) {
			logger.debug("CorrelatorManagementImplementation.sendAck() - sequenceNum: " + lastSequenceNumber + ", nack: " + nack + ", lowestToReplay: " + lowestToReplay);
		}
			
		if (nack) {
			// TODO: workout what to do here w.r.t. problem of reconnection
			logger.debug("CorrelatorManagementImplementation.sendAck() - Replay requested - no longer supported");
		} else {
			m_wakeupHeap.notify(lastSequenceNumber);
		}
	}

	/**
	 * @see com.raldemex.message.MessageSenderInterface#sendError(long, int, java.lang.String)
	 */
	@Override
	public void sendError(long sequenceNumber, int errorLevel, String message) {
		m_errorStore.addError(sequenceNumber, errorLevel, message);
	}

	/**
	 * Waits until no sender operation is active and then marks one active; the caller must release
	 * it with senderFinishOperation().
	 */
	private void senderQuiesce() throws InterruptedEngineException {
		logger.debug("CorrelatorManagementImplementation.senderQuiesce()");
		senderWaitForOperation();
	}
	
	/**
	 * Works as a non-reentrant lock built on m_senderMutex: wait() releases the monitor while
	 * another holder works, so the flag, not the monitor, gives exclusion across calls. An
	 * interrupt while waiting throws without setting the flag.
	 */
	private void senderWaitForOperation() throws InterruptedEngineException {
		synchronized (m_senderMutex) {
			logger.debug("CorrelatorManagementImplementation.senderWaitForOperationLocked()");			
			while (m_senderActive) {
				try {
					m_senderMutex.wait();
				}
				catch (InterruptedException ie) {					
					throw new InterruptedEngineException(ExceptionUtil.getMessageFromException(ie), ie);
				}
			}
			m_senderActive = true;

			logger.debug("CorrelatorManagementImplementation.senderWaitForOperationLocked() - Done");
		}
	}
	
	/**
	 * notify() wakes a single waiter, and only one waiter can take the flag at a time.
	 */
	private void senderFinishOperation() {
		synchronized (m_senderMutex) {
			m_senderActive = false;
			m_senderMutex.notify();			
		}
	}

	@Override
	public String toString() {
		return "CorrelatorManagement_TCP<"+m_host+":"+m_port+">_"+instanceId;
	}
	
	@Override
	public long getRemotePhysicalComponentID() {
		try {
			ping();
			ComponentIDTuple ids = m_controlConn.getComponentIDs();
			idle();
			return ids.getPhysicalID();
		} catch(Exception e) {
			return currentRemotePhysicalId;
		}
	}
	
	/**
	 * Holds the link from this client to the engine's message receiver. connect() attaches,
	 * setReceiver() installs a new multiplexer for the receiver, sendMessage() routes each
	 * outgoing message through that multiplexer, and remoteDisconnect() tears the state down when
	 * the remote side goes away.
	 */
	private class Sender {
		/**
		 * Null until connect() succeeds and again after remoteDisconnect(); connectIfPossible()
		 * tests it.
		 */
		protected volatile MessageReceiverRemoteInterface m_serverReceiver;
		private EventMultiplexer m_multiplexer;
		private final CorrelatorManagement_TCP m_correlatorManagement = CorrelatorManagement_TCP.this;
		
		
		/**
		 * If the receiver reports that it expects replay, the Sender disconnects and tries once
		 * more. A second replay request gives up with MessagingException, and so does a failure to
		 * disconnect after the first.
		 */
		private void connect(ControlConnection controlCon)
		throws MessagingException {
			logger.debug("CorrelatorManagement_TCP.connect()");
			
			// First connect receiver
			
			Messaging.ConnectReceiverStatus status = new Messaging.ConnectReceiverStatus();
			
			MessageReceiverRemoteInterface serverReceiver = Messaging.connectSenderToReceiver_TCP(controlCon, m_correlatorManagement, null, false, status);
			
			if (status.needsReplay) {
				logger.warn("Connected to event consumer that expects replay: disconnecting...");
				try {
					Messaging.disconnectSenderFromReceiver(m_correlatorManagement, serverReceiver);
				} catch (MessagingException ex) {
					logger.debug("Failed to disconnect cleanly from event consumer that expects replay (first attempt): "+ExceptionUtil.getMessageFromException(ex));
					throw new MessagingException("Cannot connect to event consumer that expects replay: "+ExceptionUtil.getMessageFromException(ex), ex);
				}
				logger.warn("Disconnected from event consumer that expects replay: retrying connection...");
				status = new Messaging.ConnectReceiverStatus();
				serverReceiver = Messaging.connectSenderToReceiver_TCP(controlCon, m_correlatorManagement, null, false, status);
				
				if (status.needsReplay) {
					try {
						Messaging.disconnectSenderFromReceiver(m_correlatorManagement, serverReceiver);
					} catch (MessagingException ex) {
						logger.warn("Failed to disconnect cleanly from event consumer that expects replay (second attempt)");
					} finally {
						// Thrown from finally, so it replaces any exception from the disconnect
						// attempt.
						throw new MessagingException("Receiver still expecting replay after reconnection: giving up");
					}
				}
			}
			
			// The receiver and multiplexer are installed before the multiplexer is connected to
			// this instance.
			setReceiver(serverReceiver);
			
			m_multiplexer.connect(m_correlatorManagement);
		}
				
		
		/**
		 * Detaches from the current receiver under the Sender's own lock and logs a messaging
		 * failure without rethrowing it. The fields stay set; remoteDisconnect() is what clears
		 * m_serverReceiver.
		 */
		private void disconnect() {
			CorrelatorManagement_TCP.logger.debug("CorrelatorManagement_TCP.disconnect() - GOT lock on this");
			synchronized(this) {
				try {
					DebugSleep.DEBUG_SLEEP("AP_D16107_2", 1000);
					CorrelatorManagement_TCP.logger.debug("CorrelatorManagement_TCP.disconnect() - calling Messaging.disconnectSenderFromReceiver()...");
					Messaging.disconnectSenderFromReceiver(m_correlatorManagement, m_serverReceiver);
				} catch (MessagingException e) {
					CorrelatorManagement_TCP.logger.warn("CorrelatorManagement_TCP.disconnect() - Caught MessagingException while calling Messaging.disconnectSenderFromReceiver(): "+ExceptionUtil.getMessageFromException(e));
				}
			}
			CorrelatorManagement_TCP.logger.debug("CorrelatorManagement_TCP.disconnect() - Done");
		}
		

		/**
		 * The multiplexer is assigned before the volatile receiver field, so a thread that sees
		 * the new receiver also sees the new multiplexer.
		 */
		void setReceiver(MessageReceiverRemoteInterface serverReceiver) {
			// Debug sleep provides for testing the disconnect coming in before we've 
			// finished the connect
			DebugSleep.DEBUG_SLEEP("AP_PAM21469", 1000);
			m_multiplexer = new EventMultiplexer(serverReceiver);
			m_serverReceiver = serverReceiver;
		}
		
		void sendMessage(Message message) throws MessagingException {
			sendMessage(message, true);
		}
		
		/**
		 * requestAck says whether the engine should acknowledge this message; the one-argument
		 * form asks for acknowledgement.
		 */
		void sendMessage(Message message, boolean requestAck) throws MessagingException {
			m_multiplexer.sendMessage(m_correlatorManagement, message, requestAck);
		}
		

		/**
		 * Runs when the remote receiver goes away. It disconnects the multiplexer, then stops the
		 * wakeup heap; this must come before taking m_senderMutex, because a request blocked in
		 * blockUntil holds that lock until the heap wakes it with false. It then finishes the
		 * batcher and waits for the busy flag, so an in-progress connect() completes first. Last,
		 * it clears m_serverReceiver so that later sequenced calls fail in connectIfPossible().
		 */
		void remoteDisconnect(MessageReceiverRemoteInterface receiver, boolean clean, String message) {
			CorrelatorManagement_TCP.logger.debug("CorrelatorManagement_TCP$Sender.onSenderRemoteDisconnect - "+CorrelatorManagement_TCP.this+" - "+message);
			synchronized(this) {
				if (m_multiplexer != null) m_multiplexer.disconnect(m_correlatorManagement);
			}
			synchronized(m_sequenceMutex) {
				if (null != CorrelatorManagement_TCP.this.m_wakeupHeap) {
					CorrelatorManagement_TCP.this.m_wakeupHeap.stop();
				}
			}
			synchronized(m_senderMutex) {
				if(m_batcher != null) {
					m_batcher.finish();
				}
				m_batcher = null;
				m_batcherAdapter = null;
				try {
					senderQuiesce();
				} catch (InterruptedEngineException e) {
					// Don't care here.
				}
				try {
					DebugSleep.DEBUG_SLEEP("AP_D14861", 20001);
				} finally {
					senderFinishOperation();
					m_serverReceiver = null;
				} 
			}
			CorrelatorManagement_TCP.logger.debug("CorrelatorManagement_TCP.onSenderRemoteDisconnect() - Done");
		}
	}

	@Override
	public void onSenderRemoteDisconnect(
			MessageReceiverRemoteInterface receiver, boolean clean, String message) {
		m_sender.remoteDisconnect(receiver, clean, message);
	}
}
