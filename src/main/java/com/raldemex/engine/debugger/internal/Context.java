package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.IStackFrame;
import com.raldemex.engine.debugger.TargetRequestFailedException;
import com.raldemex.transport.management.HTTPClientConnector.Method;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxNamedObject;
import com.raldemex.xml.stax.StaxReaderHelper;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * A context of the engine, read from an entry of GET /correlator/contexts/. Its monitors come from
 * GET /correlator/contexts/{id}/monitors and its stack frames from GET /correlator/contexts/{id}/stack.
 * Suspending, resuming and stepping act on the whole engine, through the debugger.
 */
public class Context implements IContext
{
	private final Debugger debugger;
	private final long id;
	private final String name;

	/**
	 * @param debugger the debugger the context was read by
	 * @param map the context entry, with props "id" and "name"
	 */
	public Context(Debugger debugger, StaxMap map)
	{
		// A missing or empty "id" gives 0.
		this(debugger, parseLong(map.getPropValue("id")), map.getPropValue("name"));
	}

	Context(Debugger debugger, long id, String name)
	{
		this.debugger = debugger;
		this.id = id;
		this.name = name;
	}

	public IDebugger getDebugger()
	{
		return debugger;
	}

	public String getName()
	{
		return name;
	}

	public long getID()
	{
		return id;
	}

	public IMonitor[] getMonitors() throws DebugException
	{
		// Each call is a new GET, so the monitors are as current as the reply and are never kept.
		List<IMonitor> monitors = new ArrayList<IMonitor>();
		for (StaxMap map : getMaps(debugger, "/correlator/contexts/" + id + "/monitors", "monitors", "monitor"))
			monitors.add(new Monitor(debugger, id, map));
		return monitors.toArray(new IMonitor[monitors.size()]);
	}

	public IMonitor getMonitor(long monitorId) throws DebugException
	{
		// Fetches every monitor anew; null when none has the id.
		for (IMonitor monitor : getMonitors())
		{
			if (monitor.getID() == monitorId)
				return monitor;
		}
		return null;
	}

	public IStackFrame[] getStackFrames() throws DebugException
	{
		List<IStackFrame> frames = new ArrayList<IStackFrame>();
		for (StaxMap map : getMaps(debugger, "/correlator/contexts/" + id + "/stack", "stack", "frame"))
			frames.add(new StackFrame(debugger, this, map));
		return frames.toArray(new IStackFrame[frames.size()]);
	}

	public boolean hasStackFrames() throws DebugException
	{
		// Fetches the whole stack just to count it.
		return getStackFrames().length > 0;
	}

	public IStackFrame getTopStackFrame() throws DebugException
	{
		IStackFrame[] frames = getStackFrames();
		// The first entry of the reply is taken as the top; null for an empty stack.
		return frames.length > 0 ? frames[0] : null;
	}

	/**
	 * The breakpoints of the engine; an empty array if they cannot be fetched.
	 */
	public IBreakpoint[] getBreakpoints()
	{
		try
		{
			return debugger.getBreakpointManager().getBreakpoints();
		}
		catch (DebugException e)
		{
			// Fetch failures are dropped, so callers cannot tell an error from having no
			// breakpoints.
			return new IBreakpoint[0];
		}
	}

	public boolean canResume() throws DebugException
	{
		return isSuspended();
	}

	public boolean canSuspend() throws DebugException
	{
		return !isSuspended();
	}

	public boolean isSuspended() throws DebugException
	{
		return debugger.isContextSuspended(this);
	}

	/**
	 * Resume, suspend and step go to the debugger and so act on the whole engine, not on this
	 * context alone.
	 */
	public void resume() throws DebugException
	{
		debugger.resume();
	}

	public void suspend() throws DebugException
	{
		debugger.suspend();
	}

	public IRuntimeLocation waitForSuspension(long timeoutMillis) throws DebugException, InterruptedException
	{
		return debugger.waitForSuspension(timeoutMillis);
	}

	public boolean canStepInto() throws DebugException
	{
		return isSuspended();
	}

	public boolean canStepOver() throws DebugException
	{
		return isSuspended();
	}

	public boolean canStepReturn() throws DebugException
	{
		return isSuspended();
	}

	public void stepInto() throws DebugException
	{
		debugger.stepInto();
	}

	public void stepOver() throws DebugException
	{
		debugger.stepOver();
	}

	public void stepReturn() throws DebugException
	{
		debugger.stepReturn();
	}

	/**
	 * GETs uri and returns the maps called entryName of the list called listName in the reply.
	 */
	static List<StaxMap> getMaps(Debugger debugger, String uri, String listName, String entryName) throws DebugException
	{
		List<StaxMap> maps = new ArrayList<StaxMap>();
		try
		{
			for (StaxNamedObject obj : getReply(debugger, uri).getList(listName))
			{
				// Entries of other names and entries that are not maps are skipped.
				if (entryName.equals(obj.getName()) && obj instanceof StaxMap)
					maps.add((StaxMap) obj);
			}
		}
		catch (XMLStreamException e)
		{
			// A reply the list cannot be read from is reported as a failed request of the engine.
			throw new TargetRequestFailedException("Get debug failed: " + e.getMessage(), e);
		}
		return maps;
	}

	/**
	 * GETs uri and returns the map of the reply.
	 */
	static StaxMap getReply(Debugger debugger, String uri) throws DebugException
	{
		RaldemexResponse response = debugger.sendRequest(uri, Method.GET);
		try
		{
			return StaxReaderHelper.parseMap(response.getReader());
		}
		catch (XMLStreamException e)
		{
			throw new TargetRequestFailedException("Get debug failed: " + e.getMessage(), e);
		}
		finally
		{
			// Closed whether parsing succeeds or throws, so the response is released on both
			// paths.
			response.close();
		}
	}

	/**
	 * @return the number, or 0 if there is none
	 */
	static long parseLong(String value)
	{
		// Surrounding whitespace is dropped, so " 42 " gives 42; other non-numeric text throws
		// NumberFormatException.
		return value == null || value.isEmpty() ? 0L : Long.parseLong(value.trim());
	}
}
