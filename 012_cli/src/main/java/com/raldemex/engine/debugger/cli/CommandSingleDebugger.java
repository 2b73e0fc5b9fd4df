package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

import java.io.PrintWriter;

/**
   CommandProcessor for the Raldemex Debugger
 */
abstract class CommandSingleDebugger
	extends CommandSingle
	implements HelperCommandProcessor
{
	/**
	   Constructor that passes the command name to the parent function.
	   @param lname Long name of the command.
	   @param sname Short name of the command.
	 */
	CommandSingleDebugger( String lname, String sname )
	{
		// Just passes the names through; matching and argument parsing happen in CommandSingle.
		super( lname, sname );
	}

	/**
	   Prototype of function to be defined in the services that create
	   output that is to be used by a helper.
	   
	   @param argState This is an argument state thatn contains the values
	                   for the arguments of the command.
	   @param res This is the Resources that contains the strings for the
	              message.
	   @return The resource value for the command.
	 */
	public abstract String debuggerProcessHelp( ArgumentState argState, Resources res );
	/**
	   Prototype of function to be defined in a service that perform
	   processsing of the command.
	   
	   @param helper This is the helper class used to simplify sending commands
	                 to the debugger,  maintaining the state of the connection to
	                 the debugger, and creating the output for the command.
	   @param argState This is an argument state that contains the values for
	                   the argument arguently specificed for the command.
	 */
	public abstract void debuggerProcessCommand( DebuggerHelper helper,
                                                 ArgumentState argState )
    	throws DebugException, DebugClientException, InterruptedException;

	/**
	   The function to process the actual command given by the command line
	   argument.  It is expected that debuggerProcessCommand must be defined
	   by the child inheriting from this class.
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the argument information
	   @param argState This is an command state containing the values for the
	   arguments processed for the command.
	 */
	void process_command( CommandLineState state,
		                  ArgumentProcessor argProc,
		                  ArgumentState argState )
	{
		// Execution is handed to the helper, which calls back into debuggerProcessCommand.
		DebuggerHelper helper = new DebuggerHelper( this, argState );
		helper.processCommand( this );
	}
	
	/**
	   The function to process the help information required for the command.
	   The function uses the virtual function debuggerProcessHelp to return the
	   help information associated with the help for the command.
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the argument information.
	   @param argState This is an command state containing the values for the
	   arguments processed for the command.
	 */
	void process_help( CommandLineState state,
		               ArgumentProcessor argProc,
		               ArgumentState argState )
	{
		// Flushed but not closed, so System.out stays open.
		PrintWriter out = new PrintWriter( System.out );
		out.print( debuggerProcessHelp( argState, new Resources( Constants.RESOURCE_BUNDLE_NAME, null ) ) );
		out.flush();
	}
}
