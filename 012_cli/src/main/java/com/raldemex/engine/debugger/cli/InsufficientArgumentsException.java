/*
 * Raised when no accepted combination of selector arguments is present; text output uses a
 * localisable message, raw output one ERROR line after the prefix.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class InsufficientArgumentsException extends DebugClientException {
    public static final long serialVersionUID = 0;
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.error.insufficient_arguments", "Insufficient arguments", new Object[0]);
    }
    public String raw_output(String start) {
        return start+"ERROR;Insufficient arguments\n";
    }
}
