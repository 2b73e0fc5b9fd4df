package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.ILocation;

/**
 * A breakpoint on a line, given by file and line or by owner, action and line.
 */
public class LineBreakpoint implements IBreakpoint
{
	private final long id;
	private final ILocation location;
	private final boolean breakOnce;

	public LineBreakpoint(long id, String filename, String owner, String action, long line, boolean breakOnce)
	{
		this.id = id;
		// Both forms share one Location; the fields a form does not use are stored as given.
		this.location = new Location(filename, owner, action, line);
		this.breakOnce = breakOnce;
	}

	public ILocation getLocation()
	{
		return location;
	}

	/**
	 * A line breakpoint is never an error breakpoint.
	 */
	public boolean isError()
	{
		return false;
	}

	public boolean isBreakOnce()
	{
		return breakOnce;
	}

	public long getId()
	{
		return id;
	}
}
