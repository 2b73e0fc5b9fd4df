/*
 * Reports debugger status. It is registered as the default command, so it also runs when the
 * command line names no command. The runtime location is only queried while the debugger is
 * enabled, and stays null otherwise.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IRuntimeLocation;
import com.raldemex.util.Resources;

/**
   This is the status command that informs the user on the status of the
   debugger.
 */
class CommandStatus extends CommandSingleDebugger
{
	CommandStatus()
	{
		super( "status", "p" );
	}

	public String debuggerProcessHelp( ArgumentState argState, Resources res )
	{
		return res.getStringWithDefault( "Main.commands.status.help",
		                                 "Status help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper, ArgumentState argState )
		throws DebugException,
	               InterruptedException,
                   DebugClientException
	{
		IRuntimeLocation rtLoc = null;
		if( helper.debugger.isEnabled() )
		{
			try
			{
				rtLoc = helper.getCurrentRuntimeLocation();
			}
			catch( NoRuntimeLocationException e )
			{
				// A missing location or an unsuspended debugger is shown as a null location
				// instead of ending the command with an error.
				rtLoc = null;
			}
			catch( NotSuspendedException e )
			{
				rtLoc = null;
			}
		}

		StatusOutput output = new StatusOutput(
			helper.debugger, 
			rtLoc,
			new Resources( Constants.RESOURCE_BUNDLE_NAME, null ) );

		helper.emitOutput( output );
	}
}
