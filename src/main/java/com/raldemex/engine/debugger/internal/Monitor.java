/*
 * Holds one monitor instance, found by its context id and its own id. Members are not stored: each
 * getMembers or hasMembers call GETs the monitor's entry through Context.getReply and reads its
 * "members" list with Member.readMembers, so the result shows the engine as it is at that moment.
 */
package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.xml.stax.StaxMap;


/**
 * A monitor instance in a context. Its members come from
 * GET /correlator/contexts/{context id}/monitors/{id}.
 */
class Monitor implements IMonitor
{
	private final Debugger debugger;
	private final long contextId;
	private final long id;
	private final String type;
	private final String pkg;

	/**
	 * @param map a monitor entry, with props "id", "type" and "package"
	 */
	Monitor(Debugger debugger, long contextId, StaxMap map)
	{
		// A missing or empty "id" becomes 0 through Context.parseLong.
		this(debugger, contextId, Context.parseLong(map.getPropValue("id")), map.getPropValue("type"), map.getPropValue("package"));
	}

	Monitor(Debugger debugger, long contextId, long id, String type, String pkg)
	{
		this.debugger = debugger;
		this.contextId = contextId;
		this.id = id;
		this.type = type;
		this.pkg = pkg;
	}

	public IDebugger getDebugger()
	{
		return debugger;
	}

	public long getID()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getPackage()
	{
		return pkg;
	}

	public IMember[] getMembers() throws DebugException
	{
		// The URI nests the monitor under its context, so both ids are needed.
		StaxMap reply = Context.getReply(debugger, "/correlator/contexts/" + contextId + "/monitors/" + id);
		return Member.readMembers(reply);
	}

	public boolean hasMembers() throws DebugException
	{
		// Makes a full request just to count the members.
		return getMembers().length > 0;
	}
}
