/*
 * Renders a file name and line number in the three output modes: localisable patterns for text and
 * verbose text, and two Location lines after the prefix for raw output.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

/** Information about a location.
 * 
 *
 */
class LocationOutput implements DebuggerOutputData {
    String fileName;
    long lineNumber;
    @Override
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.data.location", "file:{0} line :{1}\n", 
               new Object[]{fileName,lineNumber});
    }
    @Override
    public String verbose_text_output(Resources resources) {
        return resources.getStringWithDefault("Main.data.location.verbose", "file:{0} line :{1}\n",
               new Object[]{fileName,lineNumber});
    }
    @Override
    public String raw_output(String start) {
        return start+"Location;file;"+fileName+"\n"+
               start+"Location;line;"+lineNumber+"\n";
    }
}
