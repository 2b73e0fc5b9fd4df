/*
 * Runs one debugger command-line command against a remote engine and supplies the lookups that
 * commands share. processCommand connects using the --hostname and --port values, passes itself
 * and the parsed arguments to a HelperCommandProcessor, and disconnects in its finally block. The
 * lookup methods read the connected debugger field, so they only work inside that processor call.
 * They report an absent target as a specific DebugClientException, which processCommand prints
 * through emitOutput before exiting with status 1.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.DebuggerFactory;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IFileHash;
import com.raldemex.engine.debugger.ILocation;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.IStackFrame;
import com.raldemex.engine.debugger.IStep;
import com.raldemex.util.Resources;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A class mainly useful to avoid the large number of very similar checks needed
 * for getting ranges of parameters set.
 *
 */
class DebuggerHelper
{
    /**
     * Parsed command-line values; every lookup reads its selector arguments from here.
     */
    ArgumentState argState;
    /**
     * Null until processCommand connects; each lookup method dereferences it.
     */
    IDebugger debugger;
    /**
     * Used both in the client identifier passed to the factory and as the command name in failure
     * output.
     */
    String commandName;
    /**
     * Shared by both constructors, which differ only in how the command name is built.
     */
    void helperInit(String name,ArgumentState argState)
    {
        this.argState = argState;
        this.commandName = name;
    }
    
    DebuggerHelper(CommandSingle cs,ArgumentState argState)
    {
        helperInit(cs.longName,argState);
    }
    /**
     * A two-word command is named by both long names joined by one space, so names a and b give "a
     * b".
     */
    DebuggerHelper(CommandMultiple cs,ArgumentState argState)
    {
        helperInit(cs.firstLongName + " " + cs.secondLongName,argState);
    }
    
    /**
     * Drives one command: connect, run the processor, report failures, then disconnect if a
     * connection was made. DebugClientException is caught before DebugException, so client-side
     * errors get the command-specific failure output and other debugger errors get a generic
     * message. Each caught failure ends the process with exit status 1.
     */
    void processCommand(HelperCommandProcessor commandProc)
    {
        try
        {
            // toIntExact throws ArithmeticException for a port outside int range, and no catch
            // block here handles it.
            int portno = Math.toIntExact(argState.getIntegerValue("--port"));
            try
            {
                // Any exception from the factory, whatever its type, is replaced by
                // ConnectFailedException carrying the host and port.
                debugger = DebuggerFactory.getDebugger(argState.getStringValue("--hostname"), portno, "engine_debug_java:"+commandName);
            } 
            catch(Exception e)
            {
                throw new ConnectFailedException(argState.getStringValue("--hostname"), portno);                
            }
            commandProc.debuggerProcessCommand(this, argState);
        }
        catch(DebugClientException dbgExp)
        {
            CmdFailureOutput fail = new CmdFailureOutput(commandName,dbgExp);
            emitOutput(fail);
            System.exit(1);
        }
        catch(DebugException de)
        {
            emitOutput(new UnexpectedExceptionOutput(de.getMessage()));
            System.exit(1);
        }
        catch(InterruptedException ie)
        {
            emitOutput(new UnexpectedInterruptionOutput());
            System.exit(1);
        }
        finally
        {
            // The null check covers a failed connection, where debugger was never assigned.
            if(null != debugger)
            {
                debugger.disconnect();
            }
        }
    }
    
    IBreakpoint[] getBreakpoints() throws DebugException
    {
        IBreakpointManager bm = debugger.getBreakpointManager();
        IBreakpoint[] bpl = bm.getBreakpoints();
        return bpl;
    }
    
    IFileHash[] getHashList() throws DebugException
    {
        return debugger.getHashList();
    }
    
    /**
     * Returns the first breakpoint matching the selector arguments, which are tried in order of
     * precedence: --breakpoint id, then --file with --line, then --action, --owner and --line.
     * Strings compare case-insensitively. If no combination is present, the first breakpoint
     * examined raises InsufficientArgumentsException. With no breakpoints the loop never runs, so
     * NoSuchBreakpointException is thrown instead.
     */
    IBreakpoint getBreakpoint() throws DebugException,DebugClientException
    {
        IBreakpoint [] bpl = getBreakpoints();
        for(IBreakpoint bp : bpl)
        {
            ILocation loc = bp.getLocation();
            if(argState.hasIntegerArgument("--breakpoint"))
            {
                //bp id
                if(bp.getId() == argState.getIntegerValue("--breakpoint"))
                    return bp;
            }
            else if(argState.hasStringArgument("--file")
                    && argState.hasIntegerArgument("--line"))
            {
                //filename, line
                String file = loc.getFileName();
                long line = loc.getLineNumber();
                if(file.equalsIgnoreCase(argState.getStringValue("--file"))
                        && (line == argState.getIntegerValue("--line")))
                    return bp;
            }
            else if(argState.hasStringArgument("--action") &&
                    argState.hasStringArgument("--owner") && 
                    argState.hasIntegerArgument("--line"))
            {
                //action, owner, line
                String action = loc.getActionName();
                String owner = loc.getOwnerName();
                long line = loc.getLineNumber();
                if(action.equalsIgnoreCase(argState.getStringValue("--action"))
                        && owner.equalsIgnoreCase(argState.getStringValue("--owner"))
                        && line == argState.getIntegerValue("--line"))
                    return bp;
            }
            else
            {
                throw new InsufficientArgumentsException();
            }
        }
        throw new NoSuchBreakpointException();
    }
    
    /**
     * Returns the connected debugger itself as the stepping interface, but only when it reports
     * that it can step over.
     */
    IStep getSteppable() throws DebugException,DebugClientException
    {
        if(debugger.canStepOver())
        {
            return debugger;
        }
        
        throw new CannotStepException();
    }
    
    /**
     * Requires the program to be suspended and takes the location from waitForSuspension with
     * argument 0. A null result raises NoRuntimeLocationException; a running program raises
     * NotSuspendedException.
     */
    IRuntimeLocation getCurrentRuntimeLocation() throws DebugException,InterruptedException,DebugClientException
    {
        if(debugger.isSuspended())
        {
            IRuntimeLocation runTimeLoc = debugger.waitForSuspension(0);
            if(runTimeLoc == null)
                throw new NoRuntimeLocationException();
            return runTimeLoc;
        }
        throw new NotSuspendedException();
    }
    
    /**
     * Has the same suspension requirement as getCurrentRuntimeLocation, plus
     * StoppedNoContextException when the location has no context.
     */
    IContext getCurrentContext() throws DebugException,InterruptedException,StoppedNoContextException,DebugClientException
    {
        IRuntimeLocation runTimeLoc = getCurrentRuntimeLocation();
        IContext ctx = runTimeLoc.getContext();
        if(ctx == null)
            throw new StoppedNoContextException();
        return ctx;
    }
    
    /**
     * With --context, returns a one-element array or throws NoSuchContextException; without it,
     * returns every context. Unlike getContext, this never needs a suspended program.
     */
    IContext [] getContexts() throws DebugException,NoSuchContextException
    {
        if(argState.hasIntegerArgument("--context"))
        {
            IContext ctx = debugger.getContext(argState.getIntegerValue("--context"));
            if(ctx == null)
            {
                throw new NoSuchContextException(argState.getIntegerValue("--context"));
            }
            else
            {
                IContext[] ctxList = new IContext[1];
                ctxList[0] = ctx;
                return ctxList;       
            }
        }
        return debugger.getContexts();
    }
    
    /**
     * An explicit --context id is looked up directly; otherwise the context of the current
     * suspension point is used, which requires suspension.
     */
    IContext getContext() throws DebugException,NoSuchContextException,StoppedNoContextException,DebugClientException,InterruptedException
    {
        IContext ctx;
        if(argState.hasIntegerArgument("--context"))
        {
            ctx = debugger.getContext(argState.getIntegerValue("--context"));
            if(ctx == null)
            {
                throw new NoSuchContextException(argState.getIntegerValue("--context"));
            }            
        }
        else
        {
            ctx = getCurrentContext();
        }
        return ctx;
    }
    
    /**
     * With --instance, scans the contexts in the order returned and takes the first monitor with
     * that id. Without it, returns the monitor of the current suspension point.
     */
    IMonitor getMThread() throws DebugException,NoSuchMonitorException,InterruptedException,DebugClientException
    {
        if(argState.hasIntegerArgument("--instance"))
        {
            IContext [] contextList = debugger.getContexts();
            for(IContext ctx : contextList)
            {
                IMonitor mtr = ctx.getMonitor(argState.getIntegerValue("--instance"));
                if(mtr!=null)
                {
                    return mtr;
                }
            }
            throw new NoSuchMonitorException(argState.getIntegerValue("--instance"));
        }
        else
        {
            IRuntimeLocation runTimeLoc = getCurrentRuntimeLocation();
            return runTimeLoc.getMonitor();
        }
    }
    
    /**
     * Groups visible members by name, because one scope may hold several members with the same
     * name. Monitor members go in first, then stack frame groups replace whole entries of the same
     * name. getMThread and getContext both run first, so their exceptions can surface even when
     * frames are skipped.
     */
    HashMap<String, ArrayList<IMember>> getVariableList() throws InterruptedException,DebugException ,DebugClientException
    {
        HashMap<String,ArrayList<IMember>> memberList = new HashMap<String,ArrayList<IMember>>();
        IMonitor mtr = getMThread();
        IContext ctx = getContext();
        // The default of 0 merges every frame.
        long frameNo=0;
        if(argState.hasIntegerArgument("--frame"))
        {
            frameNo = argState.getIntegerValue("--frame");
        }
        
        if(argState.hasIntegerArgument("--context") || 
                argState.hasIntegerArgument("--instance"))
        {
            //Stack frame members are skipped when a context or instance is given
            frameNo = -1;
        }
        
        IMember [] members = mtr.getMembers();
        for(IMember member: members)
        {
            if(memberList.containsKey(member.getName()))
            {
                ArrayList<IMember> memlist = memberList.get(member.getName());
                memlist.add(member);
                memberList.put(member.getName(), memlist);
            }
            else
            {
                ArrayList<IMember> memlist = new ArrayList<IMember>();
                memlist.add(member);
                memberList.put(member.getName(), memlist);
            }
        }
        
        // Example: with 3 frames and --frame 1, frames 2 then 1 are merged and frame 0 is left
        // out. A name found in the monitor and in both frames ends up with frame 1's list.
        if(frameNo >= 0)
        {
            IStackFrame frames[] = ctx.getStackFrames();
            //Have to go from top to bottom. In order from latest frame to first frame to allow priorities
            //to work
            for(int i = frames.length-1; i >= frameNo; i--)
            {
                // Each frame is grouped on its own first, so its list replaces the outer scope's
                // list for that name instead of extending it.
                HashMap<String, ArrayList<IMember>> innermemberList = new HashMap<String, ArrayList<IMember>>();
                members = frames[i].getMembers();
                for(IMember member: members)
                {
                    if(innermemberList.containsKey(member.getName()))
                    {
                        ArrayList<IMember> memlist = innermemberList.get(member.getName());
                        memlist.add(member);
                        innermemberList.put(member.getName(), memlist);
                    }
                    else
                    {
                        ArrayList<IMember> memlist = new ArrayList<IMember>();
                        memlist.add(member);
                        innermemberList.put(member.getName(), memlist);
                    }
                }
                //add the members in innermemberList to memberList
                for(Map.Entry<String,ArrayList<IMember>> entry : innermemberList.entrySet())
                {
                    memberList.put(entry.getKey(), entry.getValue()); 
                }                
            }
        }
        return memberList;
    }
    
    /**
     * Returns every frame of the chosen context, or only the one whose array index --frame
     * selects.
     */
    IStackFrame[] getStackFrames()
            throws NoStackFramesException, NoSuchStackFrameException, InterruptedException, DebugClientException,
            NotSuspendedException, DebugException, NoSuchContextException
    {
        IContext ctx = getContext();
        try
        {
            if(!ctx.hasStackFrames())
            {
                throw new NoStackFramesException();
            }
        }
        catch(DebugException dbgExp)
        {
            // A failure while checking for stack frames is reported as having none.
            throw new NoStackFramesException();
        }
        IStackFrame frames[] = ctx.getStackFrames();
        if(argState.hasIntegerArgument("--frame"))
        {
            // The value is narrowed to int before the bounds check; an index equal to or above the
            // frame count is rejected.
            int frameNo = (int)argState.getIntegerValue("--frame");
            if(frameNo >= frames.length)
            {
                throw new NoSuchStackFrameException(frameNo);
            }
            IStackFrame ret[] = new IStackFrame[1];
            ret[0] = frames[frameNo];            
            return ret;
        }
        else
        {
            return frames;
        }
    }
    
    /**
     * Writes one result in a single mode chosen by flag precedence: --raw, then --verbose, then
     * plain text. Raw output starts with an empty prefix, and the text modes load the message
     * resources on each call. The writer is flushed but not closed, and an IOException is rethrown
     * unchecked.
     */
    void emitOutput(DebuggerOutputData outputter)
    {
        Writer outputWriter;
        if(argState.getBool("--utf8"))
        {
            outputWriter = OutputHelper.getUtf8Writer();
        }
        else
        {
            outputWriter = OutputHelper.getDefaultWriter();
        }
        try
        {
            if(argState.getBool("--raw"))
            {
                String opwrite = outputter.raw_output("");
                outputWriter.write(opwrite);
            }
            else if(argState.getBool("--verbose"))
            {
                outputWriter.write(outputter.verbose_text_output(new Resources("resources.me-debug-java-resources", null)));
            }
            else
            {
                outputWriter.write(outputter.text_output( new Resources("resources.me-debug-java-resources", null)));
            }
            outputWriter.flush();
        }
        catch(IOException e)
        {
            throw new RuntimeException("IO Exception received" + e.getMessage(), e);
        }
    }
}
