package com.raldemex.engine.debugger.cli;

/**
   This is a command with multiple words to indicate identifier.  Subcommands
   will derive from this class.
 */
abstract class CommandMultiple extends Command
{
	/** The first long name of the two tokens defining the command name. */
	String firstLongName;

	/** The second long name of the two tokens defining the command name. */
	String secondLongName;

	/** The shortname of the command. */
	String shortName;
	
	/**
	   Initializes the state of the command to be able to check for matching
	   commands. Initializes:
		<ul>
		<li>firstLongName to the first word of the command name</li>
		<li>secondLongName to the second word or subcommand name</li>
		<li>shortName to the short name of the command.</li>
		</ul>
	   
	   @param flname the first long name of the command
	   @param slname the second long name of the command
	   @param sname the short name of the command
	 */
	CommandMultiple( String flname, String slname, String sname )
	{
		this.firstLongName = flname;
		this.secondLongName = slname;
		this.shortName = sname;
	}

	/**
	   Checks if the command has a matching first command name in the command
	   line state.
	   @param state This is the command line state to check for a matching first
	   command name.
	 */
	boolean matchFirst( CommandLineState state )
	{
		int index = state.getIndex();
		// The caller must make sure index is within range, because getCli does no bounds check.
		if( firstLongName.compareToIgnoreCase( state.getCli(index) ) == 0 )
		{
			return true;
		}
		return false;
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

		/* This is not preferred to check if the two tokens of the command
		 * matches.  The problem is that is expects that there is the second
		 * token in the commandline state.  This issue though should be matched
		 * up with the checks performed by the processor.
		 **/
		if( shortName.compareTo( state.getCli( index ) ) == 0 )
		{
			state.setIndex( state.getIndex() + 1 );
			return true;
		}
		else if( (index + 1) < state.getCliSize() &&
		         firstLongName.compareToIgnoreCase( state.getCli( index ) ) == 0 &&
		         secondLongName.compareToIgnoreCase( state.getCli( index + 1 ) ) == 0 )
		{
			// Skips both words so that argument parsing starts at the first token after the
			// command.
			state.setIndex( state.getIndex() + 2);
			return true;
		}
		return false;
	}

	/**
	   Prototype of virtual function for processing to be provided by the
	   descendants of this command to process the command.  
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the arguments associated with the command.
	   @param argState This is the argument state containing the values for
	   the arguments of the command.
	 */
	abstract void process_command( CommandLineState state,
		                           ArgumentProcessor argProc,
		                           ArgumentState argState )
		throws InsufficientArgumentException,
	               InvalidArgumentException,
	               UnknownCommandException;
	
	/**
	   Prototype of virtual function for outputting help information to be
	   provided by the descendants of this command to process the help
	   information.
	   
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the arguments associated with the command.
	   @param argState This is the argument state containing the values for
	   the arguments of the command.
	 */
	abstract void process_help( CommandLineState state,
		                        ArgumentProcessor argProc,
		                        ArgumentState argState );

	/**
	   Processing for this command.  It is expected that all of the arguments
	   have been processed so that the commandline index is just past the
	   command itself and at the arguments of the command.
	   @param state This is the command line state.
	   @param argProc This is the argument processor for this command and should
	   contain the arguments associated with the command.
	   @param argState This is the argument state containing the values for
	   the arguments of the command.
	 */
	void process( CommandLineState state,
                  ArgumentProcessor argProc,
                  ArgumentState argState )
		throws InsufficientArgumentException,
	               InvalidArgumentException,
	               UnknownCommandException
	{
		// Wraps the shared state, so values parsed for this command go into the wrapper, while the
		// defaults set up at start-up in the shared state stay readable.
		ArgumentState localArgState = new IndirectableArgumentState( argState );
		// Arguments are parsed before the help check, which means both "cmd --x 1 help" and a
		// plain "cmd help" reach process_help.
		argProc.processArguments( state, localArgState );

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
