package com.raldemex.engine;

import com.raldemex.EngineException;
import com.raldemex.correlator.corba.CorrelatorManagement_TCP;
import com.raldemex.net.ConnectionConstants;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

/**
 * Static factory for EngineManagement connections; all public methods end in the seven-argument
 * connectToEngineViaTCP.
 */
public class EngineManagementFactory implements ConnectionConstants {

    /** Our logger object */
    protected static final Logger s_logger = Logger.getLogger(EngineManagementFactory.class);

    /**
     * Private default constructor - this class should not be instantiable.
     */
    private EngineManagementFactory() {

    }

    /**
     * Connect to an Engine via TCP
     * <p>
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    public static EngineManagement connectToEngine(String host, int port) throws EngineException {
        // flushEvents only returns once the buffered events are sent, so it can block and be
        // interrupted.
        return connectToEngineViaTCP(host, port, "Default Process Name", false);
    }
    /**
     * Connect to an Engine via TCP
     * <p>
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    public static EngineManagement connectToEngine(String host, int port, String processName) throws EngineException {
        return connectToEngineViaTCP(host, port, processName, false);
    }
    /**
     * Connect to an Engine via TCP
     * <p>
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    public static EngineManagement connectToEngine(String host, int port, String processName,
                                                   boolean disconnectSlowReceiver) throws EngineException {
        return connectToEngineViaTCP(host, port, processName, disconnectSlowReceiver);
    }

    /**
     * Connect to an Engine in receive-only mode, for receiving events (via
     * {@link EngineManagement#attachAsEventConsumerTo} or related methods).
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    public static EngineManagement connectToEngineReceiveOnly(String host, int port, String processName
                                                              ) throws EngineException {
        // Receive-only connection: channels are null here and are given later with an attach call.
        return connectToEngineViaTCP(host, port, processName, null, true, false, false);
    }

    
    /**
     * Connect to an Engine in monitor-only mode.
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    public static EngineManagement connectToEngineMonitorOnly(String host, int port, String processName)
        throws EngineException {
        // Monitor-only mode sets the monitorOnly flag and leaves receiveOnly and disconnectSlow
        // off.
        return connectToEngineViaTCP(host, port, processName, null, false, true, false);
    }

    /**
     * Connect to an Engine via TCP, passing the given connection arguments.
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    public static EngineManagement connectToEngine(String host, int port, String processName,
                                                   String[] childChannels) throws EngineException {
        return connectToEngineViaTCP(host, port, processName, childChannels, false);
    }
    /**
     * Connect to an Engine via TCP, passing the given connection arguments.
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    public static EngineManagement connectToEngine(String host, int port, String processName,
                                                   String[] childChannels,
                                                   boolean disconnectSlow
                                                   ) throws EngineException {
        return connectToEngineViaTCP(host, port, processName, childChannels, disconnectSlow);
    }

    /**
     * Connect to an Engine via TCP
     * <p>
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    private static EngineManagement connectToEngineViaTCP(String host, int port, String processName,
                                                                  boolean disconnectSlowReceiver
                                            ) throws EngineException {
        // No channels given; receiveOnly and monitorOnly stay false.
        return connectToEngineViaTCP(host, port, processName, null, false, false, disconnectSlowReceiver);
    }
    /**
     * Connect to an Engine via TCP.
     * <p>
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    private static EngineManagement connectToEngineViaTCP(String host, int port, String processName,
                                                          String[] childChannels,
                                                          boolean disconnectSlowReceiver
                                            ) throws EngineException {
        // Passes the channels but keeps receiveOnly and monitorOnly false.
        return connectToEngineViaTCP(host, port, processName, childChannels, false, false, disconnectSlowReceiver);
    }

    /**
     * Connect to an Engine via TCP.
     * <p>
     * @return an EngineManagement object for the connection
     * @throws EngineException if connection or initialization failed
     */
    protected static EngineManagement connectToEngineViaTCP(String host, int port, String processName,
                                                            String[] channels,
                                                            boolean receiveOnly, boolean monitorOnly,
                                                            boolean disconnectSlowReceiver)
                                                            throws EngineException {
        // The CorrelatorManagement_TCP constructor connects at once, so each call opens a new
        // connection.
        try {
            return new CorrelatorManagement_TCP(host, port, processName, channels, 
                                                receiveOnly, monitorOnly,
                                                disconnectSlowReceiver);
        } catch (Exception e) {

            // We would like to get the root raldemex cause exception in any case
            // since that may contain more detailed info that somebody may want to see.
            Throwable rootRaldemexThrowable = ExceptionUtil.getRootRaldemexCause(e);
            String extraMsg;
            // The message names the deepest Raldemex cause when there is one, else the top exception;
            // the original exception stays attached as the cause either way.
            if(null != rootRaldemexThrowable){
                extraMsg = "; root exception is: " + ExceptionUtil.getMessageFromException(rootRaldemexThrowable);
            }else{
                extraMsg = ": " + ExceptionUtil.getMessageFromException(e);
            }
            // rethrown wrapped in an EngineException, so not logged here

            throw new EngineException("Failed to connect to engine" + extraMsg, e);
        }
    }
}
