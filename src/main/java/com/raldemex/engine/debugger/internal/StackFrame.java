/*
 * Builds a fixed snapshot of one frame from its map when the frame is constructed: monitor,
 * members, file, line, action and owner are read once and never refreshed. Every suspend, resume
 * and step call is passed to the Context, which acts on the whole engine through the debugger.
 * Stepping a frame therefore steps the engine, not only this frame.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.IStackFrame;
import com.raldemex.xml.stax.StaxMap;

/**
 * A stack frame of a suspended context, read from an entry "frame" of
 * GET /correlator/contexts/{id}/stack. Suspending, resuming and stepping go to its context.
 */
class StackFrame implements IStackFrame
{
	private final Debugger debugger;
	private final Context context;
	private final Monitor monitor;
	private final IMember[] members;
	private final String fileName;
	private final String cdpFileName;
	private final long lineNumber;
	private final String actionName;
	private final String ownerType;
	private final String ownerName;

	StackFrame(Debugger debugger, Context context, StaxMap map)
	{
		this.debugger = debugger;
		this.context = context;
		// The monitor is built from the frame's own props rather than fetched, and a missing
		// "monitorid" gives id 0. Its getMembers still makes a request using the context id and
		// that id.
		this.monitor = new Monitor(debugger, context.getID(), Context.parseLong(map.getPropValue("monitorid")),
				map.getPropValue("monitortype"), map.getPropValue("monitorpackage"));
		// Read from the frame map's "members" list. The result is an empty array when the frame
		// has none.
		this.members = Member.readMembers(map);
		// The file name, CDP file name and owner become "" when absent, but the action and owner
		// type may stay null, so callers must handle both cases.
		this.fileName = blankIfNull(map.getPropValue("filename"));
		this.cdpFileName = blankIfNull(map.getPropValue("cdpfilename"));
		// A missing or empty "line" becomes 0.
		this.lineNumber = Context.parseLong(map.getPropValue("line"));
		this.actionName = map.getPropValue("action");
		this.ownerType = map.getPropValue("ownertype");
		this.ownerName = blankIfNull(map.getPropValue("owner"));
	}

	private static String blankIfNull(String s)
	{
		return s == null ? "" : s;
	}

	public IDebugger getDebugger()
	{
		return debugger;
	}

	public IContext getContext()
	{
		return context;
	}

	public IMonitor getMonitor()
	{
		return monitor;
	}

	public IMember[] getMembers()
	{
		// Returns a shallow copy, so callers cannot replace entries in this frame's array, though
		// the Member objects themselves are shared.
		return members.clone();
	}

	public boolean hasMembers()
	{
		return members.length > 0;
	}

	/**
	 * The place of this frame; it has no suspension cause of its own.
	 */
	public IRuntimeLocation getLocation()
	{
		// Builds a new RuntimeLocation on each call, always with a null cause, so getCause on a
		// frame's location returns null.
		return new RuntimeLocation(null, context, monitor, fileName, cdpFileName, lineNumber, actionName, ownerName);
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getCDPFileName()
	{
		return cdpFileName;
	}

	public long getLineNumber()
	{
		return lineNumber;
	}

	public String getActionName()
	{
		return actionName;
	}

	public String getOwnerType()
	{
		return ownerType;
	}

	public String getOwnerName()
	{
		return ownerName;
	}

	public boolean canStepInto() throws DebugException
	{
		return context.canStepInto();
	}

	public boolean canStepOver() throws DebugException
	{
		return context.canStepOver();
	}

	public boolean canStepReturn() throws DebugException
	{
		return context.canStepReturn();
	}

	public void stepInto() throws DebugException
	{
		context.stepInto();
	}

	public void stepOver() throws DebugException
	{
		context.stepOver();
	}

	public void stepReturn() throws DebugException
	{
		context.stepReturn();
	}

	public boolean canResume() throws DebugException
	{
		return context.canResume();
	}

	public boolean canSuspend() throws DebugException
	{
		return context.canSuspend();
	}

	public boolean isSuspended() throws DebugException
	{
		return context.isSuspended();
	}

	public void resume() throws DebugException
	{
		context.resume();
	}

	public void suspend() throws DebugException
	{
		context.suspend();
	}

	public IRuntimeLocation waitForSuspension(long timeoutMillis) throws DebugException, InterruptedException
	{
		// Waits for the engine to suspend anywhere, not only in this frame.
		return context.waitForSuspension(timeoutMillis);
	}
}
