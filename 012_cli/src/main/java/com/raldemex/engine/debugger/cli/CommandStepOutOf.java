/*
 * Steps out of the current function. The command is matched by "stepout" in any case or exactly
 * "sot"; it asks the helper for the steppable object, then calls stepReturn on it.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IStep;
import com.raldemex.util.Resources;

/**
   Command to step out of the current function in the debugger.
 */
class CommandStepOutOf extends CommandSingleDebugger
{
	CommandStepOutOf()
	{
		super( "stepout", "sot" );
	}

	/**
	 * Falls back to a fixed English text when the bundle lacks the stepout help key.
	 */
	public String debuggerProcessHelp( ArgumentState argState, Resources res )
	{
		return res.getStringWithDefault( "Main.commands.stepout.help",
		                                 "Stepout help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper,
		                                ArgumentState argState )
		throws DebugException,
                   DebugClientException
	{
		IStep step = helper.getSteppable();
		step.stepReturn();
	}
}
