package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IStep;
import com.raldemex.util.Resources;

/**
   Command to step into the execution of the next statement in the debugger.  A
   function call uses the code of the function, otherwise same as step over.
 */
class CommandStepInto extends CommandSingleDebugger
{
	CommandStepInto()
	{
		super( "stepinto", "si" );
	}

	public String debuggerProcessHelp( ArgumentState argState, Resources res )
	{
		return res.getStringWithDefault( "Main.commands.stepinto.help",
		                                 "Stepinto help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper,
		                                ArgumentState argState )
		throws DebugException,
                   DebugClientException
	{
		IStep step = helper.getSteppable();
		// getSteppable supplies the step target, and the step fails there if none is available.
		step.stepInto();
	}
}
