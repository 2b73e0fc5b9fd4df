package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.ILocation;

/**
 * A place in the application: a file and line, or an owner, action and line.
 */
class Location implements ILocation
{
	private final String fileName;
	private final String ownerName;
	private final String actionName;
	private final long lineNumber;

	Location(String fileName, String ownerName, String actionName, long lineNumber)
	{
		this.fileName = fileName;
		this.ownerName = ownerName;
		this.actionName = actionName;
		this.lineNumber = lineNumber;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * The breakpoint is set in the file it names.
	 */
	public String getCDPFileName()
	{
		// Unlike a runtime location, which reads its own "cdpfilename", a breakpoint location
		// returns its file name for both.
		return fileName;
	}

	public long getLineNumber()
	{
		return lineNumber;
	}

	public String getActionName()
	{
		return actionName;
	}

	public String getOwnerName()
	{
		return ownerName;
	}
}
