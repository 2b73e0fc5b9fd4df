package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

import java.io.PrintWriter;

/**
   Multiple command class for Raldemex Debugger.
 */
abstract class CommandMultipleDebugger
	extends CommandMultiple
	implements HelperCommandProcessor
{
	CommandMultipleDebugger( String flname, String slname, String sname )
	{
		super( flname, slname, sname );
	}

	/**
	   Prototype of function to be defined in the services that output
	   help information according to the helper.  It is expected that this
	   virtual function must be defined by the child inheriting from this class.

	   @param argState This is an argument state that contains the values for
	                   the arguent specificed for the command.
	   @param res This is the Resources that contains the strings from the
	              string resource bundle.
	 */
	public abstract String debuggerProcessHelp( ArgumentState argState,
		                                        Resources res );
	/**
	   This is the prototype of the function to process the actual command
	   given by the command line argument.  It is expected that this virtual
	   function must be defined by the child inheriting from this class.

	   @param helper This is the helper class used to simplify sending commands
	                 to the debugger,  maintaining the state of the connection to
	                 the debugger, and creating the output for the command.
	   @param argState This is an argument state that contains the values for
	                   the arguent specificed for the command.
	 */
	public abstract void debuggerProcessCommand( DebuggerHelper helper,
		                                         ArgumentState argState )
		throws DebugException,
	               DebugClientException;
	
	/**
	   The function to process the actual command given by the command line
	   argument.  It is expected that debuggerProcessCommand must be defined
	   by the child inheriting from this class.
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the argument information.
	   @param argState This is an command state containing the values for the
	   arguments processed for the command.
	 */
	void process_command( CommandLineState state,
                          ArgumentProcessor argProc,
                          ArgumentState argState )
	{
		// Every subclass runs through DebuggerHelper, which takes care of the connection and
		// output; the subclass supplies only debuggerProcessCommand.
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
		// The writer wraps System.out and is flushed but never closed, so standard output stays
		// open for later output.
		PrintWriter out = new PrintWriter( System.out );
		// The resource bundle is loaded again on every call, and subclasses pass a default text
		// for when a key is missing.
		out.print( debuggerProcessHelp( argState, new Resources( Constants.RESOURCE_BUNDLE_NAME, null ) ) );
		out.flush();
	}
}
