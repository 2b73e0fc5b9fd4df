/*
 * Suspends the running debugger when asked with "stop" or "b". An already suspended debugger is
 * left as it is, so repeating the command is not an error; only a running debugger that cannot
 * suspend raises CannotStopException.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

/**
   Command to stop the debugger.
 */
class CommandStop extends
	CommandSingleDebugger
{
	CommandStop()
	{
		super( "stop", "b" );
	}

	public String debuggerProcessHelp( ArgumentState argState, Resources res )
	{
		return res.getStringWithDefault( "Main.commands.stop.help",
		                                 "Stop help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper,
		                                ArgumentState argState )
		throws DebugException,
                   CannotStopException
	{
	    if( helper.debugger.isSuspended() )
		{
		}
		else if( helper.debugger.canSuspend() )
		{
			helper.debugger.suspend();
		}
		else
		{
			throw new CannotStopException();
		}
	}
}
