/*
 * Captures a monitor's type, package and id at construction and formats them in the three output
 * modes; a null package is stored as an empty string.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.util.Resources;

/** Information about a monitor.
 * 
 *
 */
class MonitorOutput implements DebuggerOutputData {
    String pkg;
    String type;
    String fqmn;
    long id;
    MonitorOutput(IMonitor monitor) throws DebugException
    {
        type = monitor.getType();
        pkg = monitor.getPackage();
        if(null == pkg || "".equals(pkg))
        {
            fqmn = type;
            pkg = "";
        }
        else
        {
            fqmn = pkg + "." + type;
        }
        id = monitor.getID();
    }
    /**
     * Four values are passed, but the default pattern prints only package, type and id; the
     * qualified name appears only if a resource pattern uses the fourth slot.
     */
    @Override
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.data.monitor", "{0} {1} {2}\n", new Object[]{pkg,type,id,fqmn});
    }
    @Override
    public String verbose_text_output(Resources resources) {
        return resources.getStringWithDefault("Main.data.monitor.verbose", "{0} {1} {2}\n", new Object[]{pkg,type,id,fqmn});
    }
    @Override
    public String raw_output(String start) {
        return start + "Monitor;" + id + ";type;" + type + 
               "\n" + start + "Monitor;" + id + ";package;" + pkg + "\n";
    }
}
