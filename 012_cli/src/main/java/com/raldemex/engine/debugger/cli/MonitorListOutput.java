/*
 * Renders a list of monitors by building one MonitorOutput per monitor and joining their output in
 * array order, in each of the three modes. The MonitorOutput objects are built in the constructor,
 * so a DebugException from reading a monitor is thrown there. An empty array yields empty output.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.util.Resources;

import java.util.ArrayList;

/** Information about a list of monitors.
 * 
 *
 */
class MonitorListOutput implements DebuggerOutputData {
    ArrayList<MonitorOutput> list;
    
    MonitorListOutput(IMonitor[] monitorList) throws DebugException
    {
        list = new ArrayList<MonitorOutput>();
        for(IMonitor monitor : monitorList)
        {
            list.add(new MonitorOutput(monitor));
        }
    }
    @Override
    public String text_output(Resources resources) {
        String out = new String("");
        for(MonitorOutput monOut : list)
        {
            out += monOut.text_output(resources);
        }
        return out;
    }
    @Override
    public String verbose_text_output(Resources resources) {
        String out = new String("");
        for(MonitorOutput monOut : list)
        {
            out += monOut.verbose_text_output(resources);
        }
        return out;
    }
    /**
     * The same prefix is passed to every entry.
     */
    @Override
    public String raw_output(String start) {
        String out = new String("");
        for(MonitorOutput monOut : list)
        {
            out += monOut.raw_output(start);
        }
        return out;
    }
    
}
