package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

/**
   The "run" command tells the debugger to resume as normal until it thinks it
   needs to stop again.
 */
class CommandRun extends CommandSingleDebugger
{
	CommandRun()
	{
		// "r" is matched case-sensitively, while "run" matches in any case.
		super( "run", "r" );
	}
	
	public String debuggerProcessHelp( ArgumentState argState, Resources res )
	{
		return res.getStringWithDefault( "Main.commands.run.help",
		                                 "run help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper,
		                                ArgumentState argState )
		throws DebugException,
                   CannotRunException
	{
	    // When already running there is nothing to do, so this is a silent no-op.
	    if( !helper.debugger.isSuspended() )
		{
		}
	    else if( helper.debugger.canResume() )
		{
			helper.debugger.resume();
		}
		else
		{
			// Raised only when the debugger is suspended but cannot resume.
			throw new CannotRunException();
		}
	}
}
