/*
 * Raised when the selected context has no stack frames or checking for them fails; text output is
 * localisable, and raw output is one ERROR line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class NoStackFramesException extends DebugClientException {
    public static final long serialVersionUID = 0;
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.error.no_stack_frames", "No stack frames", new Object[0]);
    }
    public String raw_output(String start) {
        return start+"ERROR;No stack frames\n";
    }
}
