/*
 * Blocks until the debugger next suspends; matched by "wait" or "w". A debugger that is already
 * suspended returns at once, otherwise waitForSuspension gets the --timeout value or zero.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

/** 
    Command used to wait for next suspension or block until
    timeout provided is expended
 */
class CommandWait extends
	CommandSingleDebugger
{
	CommandWait()
	{
		super( "wait", "w" );
	}

	public String debuggerProcessHelp( ArgumentState argState, Resources res )
	{
		return res.getStringWithDefault( "Main.commands.wait.help",
		                                 "Wait help message",
		                                 new Object[0] );
	}

	public void debuggerProcessCommand( DebuggerHelper helper,
		                                ArgumentState argState )
		throws DebugException,
	               InterruptedException
	{
	    if( helper.debugger.isSuspended() ) return;

	    if( argState.hasIntegerArgument( "--timeout" ) )
	    {
	        try
	        {
	            // The timeout is given in seconds and converted to milliseconds in long
	            // arithmetic, so --timeout 5 passes 5000; an interrupt here ends the wait quietly.
	            helper.debugger.waitForSuspension( argState.getIntegerValue( "--timeout" )*1000L );
	        }
	        catch( java.lang.InterruptedException e )
	        {
	        }
	    }
	    else
	    {
    		helper.debugger.waitForSuspension( 0L );
	    }
	}
}
