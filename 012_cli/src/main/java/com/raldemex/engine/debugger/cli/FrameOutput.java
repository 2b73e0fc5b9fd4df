/*
 * Captures one stack frame as plain values at construction and renders it in the three output
 * modes of the debugger command line. Every getter runs in the constructor, so a DebugException
 * surfaces there and formatting never touches the frame again. The text modes pass ten values to a
 * localisable pattern whose default prints them separated by spaces. Raw output writes one
 * semicolon-separated line per field, each keyed by the frame number.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IStackFrame;
import com.raldemex.util.Resources;

/** Information about a stack frame.
 * 
 *
 */
class FrameOutput implements DebuggerOutputData {
    String actionName;
    String contextName;
    String ownerType;
    String ownerName;
    String fileName;
    String monitorName;
    long frameNumber;
    long lineNumber;
    long monitorId;
    long contextId;
    
    /**
     * The monitor name is qualified only when the package is non-empty: package p and type T give
     * "p.T", and an empty or null package gives "T".
     */
    FrameOutput(IStackFrame frame,long number) throws DebugException
    {
        this.frameNumber = number;
        this.actionName = frame.getActionName();
        this.contextName = frame.getContext().getName();
        this.contextId = frame.getContext().getID();
        if(null == frame.getMonitor().getPackage() || "".equals(frame.getMonitor().getPackage()))
        {
            this.monitorName = frame.getMonitor().getType();
        }
        else
        {
            this.monitorName = frame.getMonitor().getPackage() + "." + frame.getMonitor().getType();
        }
        this.monitorId = frame.getMonitor().getID();
        this.fileName = frame.getFileName();
        this.lineNumber = frame.getLineNumber();
        this.ownerName = frame.getOwnerName();
        this.ownerType = frame.getOwnerType();
    }
    @Override
    public String text_output(Resources resources) {
        return resources.getStringWithDefault("Main.data.stackframe", "{0} {1} {2} {3} {4} {5} {6} {7} {8} {9}\n", 
                new Object [] {actionName,contextName,contextId,monitorName,monitorId,fileName,lineNumber,ownerType,ownerName,frameNumber});
    }
    @Override
    public String verbose_text_output(Resources resources) {
        return resources.getStringWithDefault("Main.data.stackframe.verbose", "{0} {1} {2} {3} {4} {5} {6} {7} {8} {9}\n", 
                new Object [] {actionName,contextName,contextId,monitorName,monitorId,fileName,lineNumber,ownerType,ownerName,frameNumber});
    }
    @Override
    public String raw_output(String start) {
        return start + "Frame;" + frameNumber + ";action;" + actionName + "\n" +
               start + "Frame;" + frameNumber + ";context;" + contextName + "\n" +
               start + "Frame;" + frameNumber + ";contextid;" + contextId + "\n" +
               start + "Frame;" + frameNumber + ";monitor;" + monitorName + "\n" +
               start + "Frame;" + frameNumber + ";monitorid;" + monitorId + "\n" +
               start + "Frame;" + frameNumber + ";file;" + fileName + "\n" +
               start + "Frame;" + frameNumber + ";line;" + lineNumber + "\n" +
               start + "Frame;" + frameNumber + ";owner;" + ownerName + "\n" +
               start + "Frame;" + frameNumber + ";ownerType;" + ownerType + "\n";
    }
}
