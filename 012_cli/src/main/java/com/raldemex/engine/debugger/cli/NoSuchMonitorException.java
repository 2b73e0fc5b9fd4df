/*
 * Reports a monitor id found in no context; the id appears in the localisable text message, while
 * the raw output is a generic ERROR line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class NoSuchMonitorException extends DebugClientException {
    public static final long serialVersionUID = 0;
    long monitorId;
    NoSuchMonitorException(long monitorId)
    {
        this.monitorId = monitorId;
    }
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.error.NoSuchMonitor", "No such monitor : {0}", new Object[]{monitorId});
    }
    public String raw_output(String start) {
        return start + "ERROR;No such monitor\n";
    }
}
