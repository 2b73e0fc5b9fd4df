/*
 * Wraps a management connection to a dashboard data or display server. The constructor connects,
 * pings and checks the component type, and can retry until the server answers or a time limit
 * passes. The do* methods then send requests over the shared gcm handle. Typed requests call the
 * management interface directly, while named commands go through doCommand, which logs the reply
 * and then prints it, returns it, or returns null on failure. All logging goes through wrappers
 * that stay silent in extraQuiet mode.
 */
package com.raldemex.dashboard;

import com.raldemex.net.interfaces.GenericComponentManagement;
import com.raldemex.net.interfaces.GenericComponentManagementException;
import com.raldemex.net.interfaces.GenericComponentManagementFactory;
import com.raldemex.util.Logger;

import java.io.IOException;
import java.util.Arrays;

public class Client {
    private boolean verbose = false;
    private boolean extraQuiet = false;
    /**
     * lastWaitPrompt throttles the waiting message; startTimeMilli and maxWaitMilli bound the
     * retry loop, where a negative limit such as -1 means no limit.
     */
    private long lastWaitPrompt, startTimeMilli, maxWaitMilli;
    /**
     * Set by printAndNap once the wait limit is exceeded; it ends the constructor's retry loop
     * with a CommandTimeOutException.
     */
    private boolean waitTimedOut = false;
    private static final Logger logger = Logger.getLogger(Client.class);
    public static final String NL = System.getProperty("line.separator");
    private GenericComponentManagement gcm;

    /**
     * NONE discards the reply, PRINT logs it at critical level, and RETURN hands it back to the
     * caller.
     */
    private enum REPLY_MODE { NONE, PRINT, RETURN  }

    public Client(boolean waitFor, String host, String port, boolean verbose) throws Exception {
        this(waitFor, host, port, verbose, -1L, false);
    }
    public Client(boolean waitFor, String host, String port, boolean verbose, long maxWaitTime, boolean extraQuiet)
            throws Exception {
        this.extraQuiet = extraQuiet;
        // extraQuiet overrides verbose, so a caller asking for both gets no progress messages.
        this.verbose = !extraQuiet && verbose;
        // Keep trying to connect/do ping to see if server is up
        boolean connected = false;
        lastWaitPrompt = System.currentTimeMillis();
        startTimeMilli = System.currentTimeMillis();
        maxWaitMilli = maxWaitTime;
        do {
            try {
                if (verbose) logCrit("Connecting to Server on " + host + ":" + port + " ...");
                gcm = GenericComponentManagementFactory.createGenericComponentManagement(host, Integer.valueOf(port));
                gcm.ping();
                String type = gcm.getType();
                // A reachable component of another type is rejected with the same exception type
                // as a connection failure, so with waitFor it is retried rather than thrown.
                if (!"dashboardDataServer".equals(type) && !"dashboardDisplayServer".equals(type)) {
                    throw new GenericComponentManagementException
                        ("Expecting a dashboard server but found a component of type: " + type);
                } else {
                    if (verbose) logCrit("Connected to Server");
                }
            } catch (GenericComponentManagementException se) {
                // With waitFor the loop naps and retries until it connects or printAndNap reports
                // a timeout; without it the first failure is logged and rethrown.
                if (waitFor) {
                    printAndNap(host, port);
                } else {
                    logErrorWithDebugStackTrace("Failed to establish connection to host " + host + " on port "
                                                + port + ": ", se);
                    throw se;
                }
                continue;
            } catch (Exception ex) {
                logErrorWithDebugStackTrace("The following problem encountered while trying to reach the server on "
                                            + host + ":" + port + ": ", ex);
                throw ex;
            }
            connected = true;
        } while (!(connected || waitTimedOut));
        if (waitTimedOut) throw new CommandTimeOutException("Timed out connecting to the server socket.");
    }

    private void printAndNap(String host, String port) {
        long currentTime = System.currentTimeMillis();
        // The waiting message appears at most once per 10 seconds, while attempts repeat about
        // every 500 ms.
        if (currentTime - lastWaitPrompt > 10000L) {
            if (verbose) logInfo("Waiting for server to start at " + host + ":" + port + "...");
            lastWaitPrompt = currentTime;
        }
        try { Thread.sleep(500L); } catch (InterruptedException ie) {}
        // The elapsed time uses the timestamp taken before the sleep, so with maxWaitMilli 5000
        // the flag is set by the first check made more than 5000 ms after start.
        if (maxWaitMilli > -1L) waitTimedOut = currentTime - startTimeMilli > maxWaitMilli;
    }


    public int doGetpid() {
        if (verbose) logCrit("Performing get pid request...");
        try {
            return (int)gcm.getPID();
        } catch (GenericComponentManagementException e) {
            logErrorWithDebugStackTrace("Request failed: ", e);
        }
        // A failed request yields pid 0 after the error is logged.
        return 0;
    }

    /**
     * Returns false both when the server reports a failed deep ping and when the request itself
     * fails.
     */
    public boolean doDeepping() throws IOException {
        if (verbose) logCrit("Performing deep ping request...");
        try {
            return gcm.deepPing();
        } catch (GenericComponentManagementException e) {
            logErrorWithDebugStackTrace("Request failed: ", e);
        }
        return false;
    }

    public String doDeeppingVerbose() throws IOException {
        String reply = doCommand(DashboardClientConstants.MGMT_CMD_DEEP_PING_VERBOSE, REPLY_MODE.RETURN, "Performing verbose deep ping request...");
        return reply;
    }

    public void doShutdown(String reason) throws IOException {
        if (verbose) logCrit("Performing shutdown request with reason \"" + reason + "\"");
        try {
            gcm.shutdown(reason);
            if (verbose) logCrit("ShutDown request succeeded");
        } catch (GenericComponentManagementException e) {
            logErrorWithDebugStackTrace("Request failed: ", e);
        }
    }
    /**
     * doCommand returns null on any failure and Boolean.parseBoolean(null) is false, so a failed
     * request reads as false.
     */
    public boolean doInvalidateUser(String username) throws IOException {
        String reply = doCommand(DashboardClientConstants.MGMT_CMD_INV_USER, REPLY_MODE.RETURN,
                                 "Invalidating user \"" + username + "\"", username);
        return Boolean.parseBoolean(reply);
    }

    public boolean doInvalidateAllUsers() throws IOException {
        String reply = doCommand(DashboardClientConstants.MGMT_CMD_INV_ALL, REPLY_MODE.RETURN, "Invalidating all users");
        return Boolean.parseBoolean(reply);
    }

    public void doXOpt(String xValue) throws IOException {
        // The text after the first space, trimmed, becomes a single argument; with no space, or a
        // space only at index 0, no arguments are sent.
        String[] args = (xValue.indexOf(' ') > 0)
            ? new String[]{ xValue.substring(xValue.indexOf(' ') + 1).trim() } : new String[0];
        // For table requests the argument is split on colons, so "getDataTable a:b" sends command
        // getDataTable with args [a, b].
        if (args.length > 0 && xValue.startsWith(DashboardClientConstants.MGMT_XCMD_GET_TABLE)) {
            args = args[0].split(":");
        }
        doCommand(xValue.split(" ", 2)[0], REPLY_MODE.PRINT,
                  "Performing unsupported command \"" + xValue + "\" with args " + Arrays.toString(args), args);
    }

    private String doCommand(String cmd, REPLY_MODE mode, String msg, String... args) throws IOException {
        String reply = null;
        try {
            if (verbose) logCrit(msg);
            String serverReply = gcm.doRequest(cmd, args);
            logDebug("Response from Server: " + NL + serverReply);
            // Pool size replies get a label before they are printed or returned.
            if (DashboardClientConstants.MGMT_XCMD_GET_SQL_CONN_POOL_SIZE.equals(cmd)) serverReply = "SQL connection pool size: " + serverReply;
            switch (mode) {
            case PRINT: logCrit(serverReply); break;
            // RETURN falls through into the empty default, which adds nothing.
            case RETURN: reply = serverReply;
            default: break; // Nothing to do
            }
        } catch (Exception ex) {
            // Every failure is logged and swallowed here, so callers get a null reply instead of
            // an exception.
            logErrorWithDebugStackTrace("The following problem encountered while communicating to the server: ", ex);
        }
        return reply;
    }

    /**
     * These wrappers are the class's only path to the logger, and each one drops output when
     * extraQuiet is set.
     */
    private void logCrit(String s) { if (!extraQuiet) logger.crit(s); }
    private void logErrorWithDebugStackTrace(String s, Throwable t) {
        if (!extraQuiet) logger.errorWithDebugStackTrace(s, t);
    }
    private void logInfo(String s) { if (!extraQuiet) logger.info(s); }
    private void logError(String s) { if (!extraQuiet) logger.error(s); }
    private void logDebug(String s) { if (!extraQuiet) logger.debug(s); }
}
