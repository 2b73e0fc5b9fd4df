package com.raldemex.engine.debugger.cli;

/**
 * This is the single command class where the name of the command is only one
 * word.  All commands in the debugger will inherit from the this class.
 */
abstract class CommandSingle extends Command
{
	/** The long name of the command. */
	String longName;

	/** The shortname of the command. */
	String shortName;
	
	/**
	   Constructor for the CommandSingle
	   @param lname Long name of the command.
	   @param sname Short name (abbreviation) of the command.
	 */
	CommandSingle( String lname, String sname )
	{
		this.longName = lname;
		this.shortName = sname;
	}
	/**
	   Checks if the command has a matching command name in the command line
	   state.
	   @param state This is the command line state to check for a matching
	   command name.
	*/
	boolean match( CommandLineState state )
	{
		int index = state.getIndex();
		// The long name ignores case and the short name must match exactly, so "RUN" matches but
		// "R" does not.
		if( longName.compareToIgnoreCase( state.getCli( index ) ) == 0 ||
			shortName.compareTo( state.getCli( index ) )          == 0 )
		{
			// Unlike the two-word form, a match leaves the index unchanged; process moves it past
			// the command.
			return true;
		}
		return false;
	}
	/**
	   Prototype of function to be defined in the services that create
	   output that is to be used by a helper.
	   
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the arguments associated with the command.
	   @param argState This is the argument state containing the values for
	   the arguments of the command.
	 */
	abstract void process_command( CommandLineState state,
		                           ArgumentProcessor argProc,
		                           ArgumentState argState );
	/**
	   Prototype of function to be defined in a service that outputs help
	   information.
	   
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the argument information.
	   @param argState This is an command state containing the values for the
	   arguments processed for the command.
	 */
	abstract void process_help( CommandLineState state,
		                        ArgumentProcessor argProc,
		                        ArgumentState argState );

	/**
	   The function to process the actual command given by the command line
	   argument.  It is expected that process_command must be defined
	   by the child inheriting from this class.
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the argument information.
	   @param argState This is an command state containing the values for the
	   arguments processed for the command.
	 */
	void process( CommandLineState state,
		          ArgumentProcessor argProc,
		          ArgumentState argState )
		throws InvalidArgumentException,
	               InsufficientArgumentException
	{
		// increment the index to ignore the command itself
		state.setIndex( state.getIndex() + 1 );

		// The wrapper keeps this command's parsed values separate from the shared start-up state.
		ArgumentState localArgState = new IndirectableArgumentState( argState );
		argProc.processArguments( state, localArgState );

		// needsHelp also consumes the help token, so process_command never sees it.
		if( state.needsHelp() )
		{
			process_help( state, argProc, localArgState );
		}
		else
		{
			process_command( state, argProc, localArgState );
		}
	}
}
