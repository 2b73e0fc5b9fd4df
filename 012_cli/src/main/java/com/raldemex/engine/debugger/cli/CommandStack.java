package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

/**
 * This is the single command class to shows the current stack.
 */
class CommandStack
	extends CommandSingleDebugger
{
	/**
	   Constructor that passes the command name to the parent function.
	 */
	CommandStack()
	{
		super( "stack", "s" );
	}

	public String debuggerProcessHelp( ArgumentState argState,
                                       Resources res )
	{
		return res.getStringWithDefault( "Main.commands.stack.help",
		                                 "Stack help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper,
                                        ArgumentState argState )
		throws DebugException,
               DebugClientException,
               InterruptedException
	{
		// The frames are fetched through the helper and wrapped in StackOutput before being
		// emitted.
		StackOutput stack = new StackOutput( helper.getStackFrames() );
		helper.emitOutput( stack );
	}
}
