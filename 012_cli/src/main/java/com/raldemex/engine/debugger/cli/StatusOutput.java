/*
 * Takes a snapshot of the debugger's state when constructed and formats it for the command-line
 * client. The constructor always reads the enabled flag and the break-on-error setting. It reads
 * the suspension cause only when the debugger is enabled and suspended, and the location, monitor
 * and context only when that cause is not REQUEST. The output methods read only these fields. Raw
 * output writes Status;key;value lines, text output gives just the state, and verbose text adds
 * break-on-error and location details.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IDebugger;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.engine.debugger.IRuntimeLocation.SuspensionCause;
import com.raldemex.util.Resources;

@SuppressWarnings("nls")
class StatusOutput implements DebuggerOutputData
{
	/**
	 * hasContext is set true only for a suspension whose cause is not REQUEST, and it gates every
	 * location field in both raw and verbose output.
	 */
	boolean isEnabled, isRunning, hasContext;
	long line;
	String file, action, owner, monitor;
	long mthread;
	String context;
	long contextid;
	String cause;
	String causeRaw;
	boolean boe;

	StatusOutput(final IDebugger debugger, final IRuntimeLocation location, final Resources resources) throws DebugException
	{
		this.isEnabled = debugger.isEnabled();
		this.hasContext =false;
		this.boe=debugger.getBreakpointManager().isBreakOnErrorEnabled();
		// When the debugger is disabled, isRunning stays false and the cause fields stay null, but
		// every output method checks isEnabled first, so none of them is printed.
		if (this.isEnabled)
		{
			this.isRunning = !debugger.isSuspended();
			if (!this.isRunning)
			{
				this.cause = cause(location.getCause(), resources);
				this.causeRaw = causeRaw(location.getCause());
				// For a REQUEST suspension the location fields are not read, so they keep their
				// default values and hasContext stays false.
				if(location.getCause()!=SuspensionCause.REQUEST)
				{
					this.file = location.getFileName();
					this.action = location.getActionName();
					this.line = location.getLineNumber();
					this.owner = location.getOwnerName();
					// The monitor name is the package and type joined by a dot, so package a.b and
					// type T give a.b.T; a null or empty package leaves just the type.
					if (null != location.getMonitor().getPackage() && !"".equals(location.getMonitor().getPackage()))
						this.monitor = location.getMonitor().getPackage() + "." + location.getMonitor().getType();
					else
						this.monitor = location.getMonitor().getType();
					this.mthread = location.getMonitor().getID();
					this.context = location.getContext().getName();
					this.contextid = location.getContext().getID();
					this.hasContext = true;
				}
			}
		}
	}

	@Override
	public String raw_output(final String start)
	{
		String out = new String("");
		// Each line is start followed by Status;key;value, with booleans written as True or False,
		// so start "> " with an enabled debugger gives "> Status;enabled;True". The enabled and
		// breakonerror lines are always written.
		out += start + "Status;enabled" + ";" + (this.isEnabled ? "True" : "False") +"\n";
		out += start + "Status;breakonerror" + ";" + (this.boe ? "True" : "False") +"\n";
		if (this.isEnabled)
		{
			out += start + "Status;running" + ";" + (this.isRunning ?"True":"False") + "\n";
			if (!this.isRunning)
			{
				out += start + "Status;cause" + ";" + this.causeRaw + "\n";
				if(this.hasContext)
				{
					out += start + "Status;file" + ";" + this.file+"\n";
					out += start + "Status;action" + ";" + this.action+"\n";
					out += start + "Status;line" + ";" + this.line+"\n";
					out += start + "Status;owner" + ";" + this.owner+"\n";
					out += start + "Status;monitor" + ";" + this.monitor+"\n";
					out += start + "Status;instance" + ";" + this.mthread+"\n";
					out += start + "Status;context" + ";" + this.context+"\n";
					out += start + "Status;contextid" + ";" + this.contextid+"\n";
				}
			}
		}
		return out;
	}

	/**
	 * Checks BREAKPOINT, ERROR, REQUEST and STEP in turn and returns the matching string; any
	 * other value, including null, yields unknown.
	 */
	String causeLogic(final SuspensionCause reason, final String breakpoint, final String error, final String request, final String step, final String unknown)
	{
		if (reason == SuspensionCause.BREAKPOINT)
			return breakpoint;
		if (reason == SuspensionCause.ERROR)
			return error;
		if (reason == SuspensionCause.REQUEST)
			return request;
		if (reason == SuspensionCause.STEP)
			return step;
		return unknown;
	}

	/**
	 * Builds the localized cause label for display, each with an English default.
	 */
	String cause(final SuspensionCause reason, final Resources resources)
	{
		return causeLogic(reason, resources.getStringWithDefault("Main.commands.status.reason.breakpoint", "Breakpoint"), resources.getStringWithDefault("Main.commands.status.reason.error", "Error"), resources.getStringWithDefault("Main.commands.status.reason.request", "Request")
				, resources.getStringWithDefault("Main.commands.status.reason.step", "Step"), resources.getStringWithDefault("Main.commands.status.reason.unknown", "Unknown"));
	}
	/**
	 * Fixed English labels for raw output, so raw lines do not change with the loaded resources.
	 */
	String causeRaw(final SuspensionCause reason)
	{
		return causeLogic(reason, "Breakpoint", "Error", "Request", "Step", "Unknown");
	}

	@Override
	public String text_output(final Resources resources)
	{
		return state(resources);
	}

	/**
	 * Yields only disabled, running or stopped; the disabled check comes first, so a disabled
	 * debugger never reports running.
	 */
	String state (final Resources resources)
	{
		if (this.isEnabled == false)
		{
			String out = resources.getStringWithDefault("Main.commands.status.debugger_disabled", "Debugger Disabled\n"); //$NON-NLS-1$

			return out;
		}
		else
		{
			if (this.isRunning)
			{
				String out = resources.getStringWithDefault("Main.commands.status.debugger_running", "Debugger Running\n"); //$NON-NLS-1$

				return out;
			}
			else
			{
				String out = resources.getStringWithDefault("Main.commands.status.debugger_stopped", "Debugger Stopped\n");
				return out;
			}
		}
	}

	String enabledisabled(final Resources resources, final boolean value)
	{
		if (value)
			return resources.getStringWithDefault("Main.yes", "Yes");
		return resources.getStringWithDefault("Main.no", "No");
	}

	@Override
	public String verbose_text_output(final Resources resources)
	{
		// The status and break-on-error lines are built first and then combined through a format
		// key, so a resource string can reorder them.
		String txtstatus = resources.getStringWithDefault("Main.commands.status.status", "Status: {0}\n", state(resources));
		String txtboe = resources.getStringWithDefault("Main.commands.status.boe", "Break On Error: {0}\n", enabledisabled(resources, this.boe));
		String out = resources.getStringWithDefault("Main.commands.status.verbose", "{0}{1}", txtstatus, txtboe);
		// Location lines are added only when the constructor captured a context; the context name
		// and id appear only in raw output.
		if(this.hasContext)
		{
			String txtfile = resources.getStringWithDefault("Main.commands.status.file", "File: {0}\n", this.file); //$NON-NLS-1$
			String txtline = resources.getStringWithDefault("Main.commands.status.line", "Line: {0}\n", this.line); //$NON-NLS-1$
			String txtaction = resources.getStringWithDefault("Main.commands.status.action", "Action: {0}\n", this.action);
			String txtowner = resources.getStringWithDefault("Main.commands.status.owner", "Owner: {0}\n", this.owner);
			String txtmonitor = resources.getStringWithDefault("Main.commands.status.monitor", "Monitor: {0}\n", this.monitor);
			String txtmthread = resources.getStringWithDefault("Main.commands.status.mthread", "Instance: {0}\n", this.mthread);
			out+= resources.getStringWithDefault("Main.commands.status.verbose.ctx", "{0}{1}{2}{3}{4}{5}", txtfile,txtline,txtaction,txtowner,txtmonitor,txtmthread);
		}

		return out;
	}

}
