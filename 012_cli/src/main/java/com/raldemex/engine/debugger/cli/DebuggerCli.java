/*
 * Entry point of the debugger command line: it registers every global argument and command on one
 * CommandLineState, then runs process, which parses arguments first and matches commands in
 * registration order. Unknown-command, invalid-argument and insufficient-value errors are printed
 * to standard error from the resource bundle and end the program with status 1.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

/**
   This is the implementation of the command line version of the Raldemex
   Debugger.
 */
public class DebuggerCli
{
	/** The main entry point for the command line implementation of the Raldemex
	    Debugger.
	 */
	public static void main( String[] args )
	{
		CommandLineState state = new CommandLineState( args );

		// Argument states to define and process
		state.addStringArgument ( "--hostname", "-n", Constants.DEFAULT_HOST );
		// From here on arguments have no default, so a value exists only when given on the command
		// line; only hostname and port fall back to values from Constants.
		state.addStringArgument ( "--file"   , "-f" );
		state.addIntegerArgument( "--line"   , "-l" );
		state.addStringArgument ( "--action" , "-a" );
		state.addStringArgument( "--owner"   , "-o" );
		state.addBoolArgument   ( "--breakonce", "-bo" );
		state.addIntegerArgument( "--port"   , "-p", Constants.DEFAULT_PORT );
		state.addBoolArgument   ( "--verbose", "-V" );
		state.addBoolArgument   ( "--raw"    , "-R" );
		state.addIntegerArgument( "--timeout", "-to" );
		state.addIntegerArgument( "--context", "-c" );
		state.addIntegerArgument( "--instance", "-mt" );
		state.addIntegerArgument( "--breakpoint", "-bp" );
		state.addIntegerArgument( "--frame", "-fm" );
		state.addStringArgument ( "--variable", "-v" );
		state.addBoolArgument   ( "--utf8","-u" );

		// Commands to define
		state.addDefaultCommand( new CommandStatus() );
		// CommandStatus was registered first, so it is both matched first in the list and run when
		// no command was processed.
		state.addCommand( new CommandHelp() );
		state.addCommand( new CommandHashes() );

		// Step support
		state.addCommand( new CommandStepInto() );
		state.addCommand( new CommandStepOutOf() );
		state.addCommand( new CommandStepOver() );
		
		// Control commands
		state.addCommand( new CommandRun() );
		state.addCommand( new CommandStop() );
		state.addCommand( new CommandWait() );

		// Stack support
		state.addCommand( new CommandStack() );

		// Monitor instance variables and context data
		state.addCommand( new CommandInspect() );
		state.addCommand( new CommandContext() );
		
		// Enable and disable the debugger
		state.addCommand( new CommandEnable() );
		state.addCommand( new CommandDisable() );

		state.addCommand( new CommandBreakOnErrorEnable() );
		state.addCommand( new CommandBreakOnErrorDisable() );

		// Breakpoint commands
		state.addCommand( new CommandBreakpointAdd() );
		state.addCommand( new CommandBreakpointDelete() );
		state.addCommand( new CommandBreakpointList() );

		try
		{
			// Only the three checked exceptions that process declares are handled; anything
			// unchecked escapes main uncaught.
			state.process();
		}
		catch( InsufficientArgumentException e )
		{
			System.err.println(
				new Resources( Constants.RESOURCE_BUNDLE_NAME, null ).
					getStringWithDefault( "Main.commands.insufficientargument",
                                          "Insufficient value for argument {0}\n",
                                          new Object[]{ e.argument } ) );
			// A nonzero exit status lets scripts detect the failure; the same status 1 is used for
			// all three errors.
			System.exit( 1 );
		}
		catch( UnknownCommandException e )
		{
			// e.command holds the token at the current index that no registered command matched,
			// not even by its first word alone.
			System.err.println(
				new Resources( Constants.RESOURCE_BUNDLE_NAME, null ).
					getStringWithDefault( "Main.commands.unknown",
                                          "Unknown Command {0}\n",
                                          new Object[]{ e.command } ) );
			System.exit( 1 );
		}
		catch( InvalidArgumentException e )
		{
			System.err.println(
				new Resources( Constants.RESOURCE_BUNDLE_NAME, null ).
					getStringWithDefault( "Main.commands.invalidargument",
                                          "Invalid argument {0} {1}\n",
                                          new Object[]{ e.argument, e.value } ) );
			System.exit( 1 );
		}
	}
}
