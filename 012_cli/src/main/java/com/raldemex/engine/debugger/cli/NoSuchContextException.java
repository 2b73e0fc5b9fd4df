/*
 * Reports a context id the debugger does not know; the id is filled into the localisable text
 * message but left out of the raw ERROR line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class NoSuchContextException extends DebugClientException {
    public static final long serialVersionUID = 0;
    long contextId;
    NoSuchContextException(long contextId)
    {
        this.contextId = contextId;
    }
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.error.NoSuchContext", "No such context : {0}", new Object[]{contextId});
    }
    public String raw_output(String start) {
        return start+"ERROR;No such context\n";
    }
}
