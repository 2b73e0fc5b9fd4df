package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

/** Interface for things which hold data to be written out, in
 * various ways.
 * 
 *
 */
interface DebuggerOutputData {
    /**
     * Each output form returns the full text to write, including trailing newlines.
     */
    String text_output(Resources resources);
    String verbose_text_output(Resources resources);
    /**
     * currentPrefix is placed at the start of every raw line, letting nested outputs be indented
     * or tagged.
     */
    String raw_output(String currentPrefix);
}
