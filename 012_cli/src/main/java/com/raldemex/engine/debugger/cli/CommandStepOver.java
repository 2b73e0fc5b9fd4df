package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IStep;
import com.raldemex.util.Resources;

/**
   Command to step over the execution of the next statement in the debugger.  A
   function call is not interrupted in the stepping.
 */
class CommandStepOver extends CommandSingleDebugger
{
	CommandStepOver()
	{
		super( "stepover", "sov" );
	}

	public String debuggerProcessHelp( ArgumentState argState, Resources res )
	{
		return res.getStringWithDefault( "Main.commands.stepover.help",
		                                 "Stepover help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper,
		                                ArgumentState argState )
		throws DebugException,
                   DebugClientException
	{
		IStep step = helper.getSteppable();
		// stepOver runs a call to its end without stopping inside it.
		step.stepOver();
	}
}
