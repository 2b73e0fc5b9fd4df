/*
 * Raised when no breakpoint matches the selector arguments; text output is localisable, and raw
 * output is a single ERROR line after the prefix.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class NoSuchBreakpointException extends DebugClientException {
    public static final long serialVersionUID = 0;
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.error.NoSuchBreakpoint", "No such breakpoint", new Object[0]);
    }
    public String raw_output(String start) {
        return start + "ERROR;No Such Breakpoint\n";
    }
}
