package com.raldemex.engine.debugger.internal;

import com.raldemex.engine.debugger.IContext;
import com.raldemex.engine.debugger.IMonitor;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.xml.stax.StaxMap;

import java.util.Locale;

/**
 * Where and why the engine is suspended, read from the reply of a wait for suspension: props
 * "reason" (request, breakpoint, error or step), "contextid", "contextname", "monitorid",
 * "monitortype", "monitorpackage", "filename", "cdpfilename", "line", "action" and "owner".
 */
public class RuntimeLocation implements IRuntimeLocation
{
	private final SuspensionCause cause;
	private final Context context;
	private final Monitor monitor;
	private final String fileName;
	private final String cdpFileName;
	private final long lineNumber;
	private final String actionName;
	private final String ownerName;

	/**
	 * @param debugger the debugger that waited
	 * @param map the location map of the reply
	 */
	public RuntimeLocation(Debugger debugger, StaxMap map)
	{
		String reason = map.getPropValue("reason");
		SuspensionCause c = null;
		if (reason != null)
		{
			try
			{
				// Upper-cased in English so that "breakpoint" still matches under a locale such as
				// Turkish, where "i" upper-cases to a dotted capital.
				c = SuspensionCause.valueOf(reason.trim().toUpperCase(Locale.ENGLISH));
			}
			catch (IllegalArgumentException e)
			{
				// a cause this client does not know
			}
		}
		// Null when the reason is missing or unknown.
		this.cause = c;
		String contextId = map.getPropValue("contextid");
		// No context unless "contextid" is present; an empty id gives context 0.
		this.context = contextId == null ? null : new Context(debugger, Context.parseLong(contextId), map.getPropValue("contextname"));
		String monitorId = map.getPropValue("monitorid");
		// A monitor needs the context's id, so it is null without a context even when "monitorid"
		// is present.
		this.monitor = monitorId == null || context == null ? null : new Monitor(debugger, context.getID(), Context.parseLong(monitorId),
				map.getPropValue("monitortype"), map.getPropValue("monitorpackage"));
		this.fileName = map.getPropValue("filename");
		this.cdpFileName = map.getPropValue("cdpfilename");
		// A missing line gives 0.
		this.lineNumber = Context.parseLong(map.getPropValue("line"));
		this.actionName = map.getPropValue("action");
		this.ownerName = map.getPropValue("owner");
	}

	RuntimeLocation(SuspensionCause cause, Context context, Monitor monitor, String fileName, String cdpFileName,
			long lineNumber, String actionName, String ownerName)
	{
		this.cause = cause;
		this.context = context;
		this.monitor = monitor;
		this.fileName = fileName;
		this.cdpFileName = cdpFileName;
		this.lineNumber = lineNumber;
		this.actionName = actionName;
		this.ownerName = ownerName;
	}

	public SuspensionCause getCause()
	{
		return cause;
	}

	public IContext getContext()
	{
		return context;
	}

	public IMonitor getMonitor()
	{
		return monitor;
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

	public String getOwnerName()
	{
		return ownerName;
	}
}
