/*
 * Raised when the debugger is suspended but returns no runtime location; text output is
 * localisable, and raw output is one ERROR line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class NoRuntimeLocationException extends DebugClientException {
    public static final long serialVersionUID = 0;
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.error.no_runtime_location", "No Runtime Location", new Object[0]);
    }
    public String raw_output(String start) {
        return start+"ERROR;No runtime location\n";
    }
}
