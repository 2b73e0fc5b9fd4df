/*
 * Reports a --frame index at or beyond the frame count; the index is shown in the localisable text
 * message but not in the raw ERROR line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class NoSuchStackFrameException extends DebugClientException {
    public static final long serialVersionUID = 0;
    long frameId;
    NoSuchStackFrameException(long frameId)
    {
        this.frameId = frameId;
    }
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.error.NoSuchFrame", "No such stack frame : {0}", new Object[]{frameId});
    }
    public String raw_output(String start) {
        return start + "ERROR;No such stack frame\n";
    }
}
