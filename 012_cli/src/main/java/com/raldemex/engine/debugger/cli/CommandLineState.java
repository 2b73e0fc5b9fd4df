package com.raldemex.engine.debugger.cli;

import java.util.ArrayList;

/**
  Public state for the command line
 */
public class CommandLineState
{
	/************************************************************************/
	/* Version strings                                                      */
	/************************************************************************/
	public static final String VERSION = "10.7.2.2.394180";

	/************************************************************************/
	/* Header output strings                                                */
	/************************************************************************/

	static final String PRODUCTNAME = "Raldemex";
	static final String COPYRIGHT = "Copyright (c) 2013-2021 Example Vendor, Sampletown, Exampleland and/or Example Vendor US \nInc., Othertown, EX, Exampleland, and/or its subsidiaries and/or its affiliates and/or \ntheir licensors. \nUse, reproduction, transfer, publication or disclosure is prohibited except as \nspecifically provided for in your License Agreement with Example Vendor."; 
	static final String PROGNAME = "engine_debug";

	String getHeaderString()
	{
		return "\n"+PRODUCTNAME+" "+PROGNAME+" version "+VERSION+"\n"+COPYRIGHT+"\n\n";
	}
	
	/************************************************************************/
	/* Internal command line state                                          */
	/************************************************************************/

	/** Index of the start of the next command in the command line. */
	int index;
	
	/** Total size of the command line. */
	long size;

	/** Arguments passed in for commands to process. */
	ArgumentState argState;

	/** Definition for the arguments and how to process them. */
	ArgumentProcessor argProc;

	/** Modifiable list of commands for processing. */
	ArrayList<Command> commands;

	/** A default command if no command is provided on the command line. */
	Command defaultCommand;
	
	/** The actual command line. */
	String[] cli;
	
	/**
	   Constructor for the CommandLineState instance.  This sets up the
	   default values for the command line arguments with no arguments
	   added to the command to be processed.
	 */
	CommandLineState( String[] cli )
	{
		// The array is held as given, so getCli indexes straight into the caller's arguments and
		// an out-of-range offset throws ArrayIndexOutOfBoundsException.
		this.cli = cli;
		this.index = 0;
		// Stored as a long and compared against the int index, so loop bounds here always use this
		// captured length.
		this.size = cli.length;
		argState = new ArgumentState();
		argProc = new ArgumentProcessor();
		commands = new ArrayList<Command>();
		defaultCommand = null;
	}

	/** Get the size of the command line. */
	long getCliSize() { return this.size; }

	/** Get the next index of the next command. */
	int getIndex()    { return this.index; }

	/** Set the next index of the next command. */
	void setIndex( int index ) { this.index = index; }
	
	/**
	   Get the command line entry at a specific offset.
	   
	   @param offset The offset to extract the command line entry from.
	 */
	String getCli( int offset ) { return this.cli[offset]; }


	/**
	   Add a command line argument that is a string
	
	   @param LongName Long name of the command line arguemnt
	   @param ShortName Short name (abbreviation) of the command line argument.
	 */
	void addStringArgument( String LongName, String ShortName )
	{
		argProc.add( new StringArgument( LongName, ShortName ) );
	}
	/**
	   Add a command line argument that is a string with a default value.
	   
	   @param LongName Long name of the command line arguemnt
	   @param ShortName Short name (abbreviation) of the command line argument.
	   @param defaultValue Default Value of the command line argument
	*/
	void addStringArgument( String LongName, String ShortName, String defaultValue )
	{
		// The default goes into the shared argState before the argument is registered, so it stays
		// in place unless the command line supplies a value.
		argState.setStringValue( LongName, defaultValue );
		addStringArgument( LongName, ShortName );
	}
	
	/**
	   Add a command line argument that is an integer.
	 
	   @param LongName Long name of the command line arguemnt
	   @param ShortName Short name (abbreviation) of the command line argument.
	*/
	void addIntegerArgument( String LongName, String ShortName )
	{
		argProc.add( new IntegerArgument( LongName, ShortName ) );
	}
	/**
	   Add a command line argument that is an integer with a default value.
	   
	   @param LongName Long name of the command line arguemnt
	   @param ShortName Short name (abbreviation) of the command line argument.
	   @param defaultValue Default Value of the command line argument
	*/
	void addIntegerArgument( String LongName, String ShortName, long defaultValue )
	{
		// Same order as the string overload: the default is seeded into argState first, then the
		// integer argument is registered.
		argState.setIntegerValue( LongName, defaultValue );
		addIntegerArgument( LongName, ShortName );
	}

	/**
	   Add a command line argument that is a bool
	   
	   @param LongName Long name of the command line arguemnt
	   @param ShortName Short name (abbreviation) of the command line argument.
	*/
	void addBoolArgument( String LongName, String ShortName )
	{
		argProc.add( new BoolArgument( LongName, ShortName ) );
	}

	/**
	   Check if the help command exists at the current index -- if it does, then
	   move the index past the help command and return true, else return false.
	*/
	boolean needsHelp()
	{
		int index = getIndex();
		// Past the end there is nothing to test, so an exhausted command line never counts as a
		// help request.
		if( index < size )
		{
			String nextCmd = getCli(index);
			// The four help spellings are matched ignoring case, so "HELP" or "--Help" also count.
			if( "help".compareToIgnoreCase(nextCmd) == 0 || "--help".compareToIgnoreCase(nextCmd) == 0 ||
				"-h".compareToIgnoreCase(nextCmd)   == 0 || "--?".compareToIgnoreCase(nextCmd) == 0 )
			{
				// The help token is consumed so that it is not later taken as an unknown command.
				setIndex( index + 1 );
				return true;
			}
		}
		return false;
	}

	/**
	   Process the command line for all commands that do not take arguments and
	   their subcommands.

	   @throws UnknownCommandException Exception for when the command cannot be
	   processed.
	*/
	void process() throws UnknownCommandException,
                         InsufficientArgumentException,
                         InvalidArgumentException
	{
		/* Count the number of commands taken so we are able to determine
		 * the total number of commands and no unknown command strings given
		 * during the processing.
		 */
		long processedCommands = 0;
		
		// start with the argument processing
		argProc.processArguments( this, argState );
		
		// Each matching command must move the index forward, or this loop never ends.
		while( getIndex() < size )
		{
			/* Track to see if the command has been processed.  If the command
			 * has not been processed, then we complain about the invalid
			 * command.
			 */
			boolean commandDone = false;
			
			// The first command in insertion order that matches wins, so registration order
			// decides between overlapping names.
			for( Command cmd : commands )
			{
				if( cmd.match( this ) )
				{
					// The counter counts matched commands, not tokens, and a nonzero count is what
					// stops the default command from running.
					cmd.process( this, argProc, argState );
					++processedCommands;
					commandDone = true;
					break;
				}
			}
		
			/* Try to process any commands that have first of two tokens
			 * identifier
			 */
			if( !commandDone )
			{
				// Fallback for a two-word command given only its first word: every matching
				// CommandMultiple prints its help, and then processing ends without reading the
				// rest of the line.
				for( Command cmd : commands )
				{
					if( cmd instanceof CommandMultiple )
					{
						if( ((CommandMultiple)cmd).matchFirst( this ) )
						{
							((CommandMultiple)cmd).process_help( this, argProc, argState );
							commandDone = true;
							++processedCommands;
						}
					}
				}
				
				// The break skips the unknown-command check and every remaining token after the
				// help output.
				if( commandDone ) { break; }
			}
			
			if( !commandDone )
			{
				// Reached only when nothing matched at the current index, and the offending token
				// is reported.
				throw new UnknownCommandException( getCli( getIndex() ) );
			}
		}

		/* All commands processed, then invoke the default command if there is a
		 * default command.
		 */
		if( (processedCommands == 0) && (defaultCommand != null) )
		{
			// The default runs only when no command was given at all, for example when the line
			// holds nothing but arguments.
			defaultCommand.process( this, argProc, argState );
		}
	}
	
	/**
	   Add a command to the command line processor.
	   @param cmd The command processor to add to the command line processor
	 */
	void addCommand( Command cmd )
	{
		commands.add( cmd );
	}
	/**
	   Add a default command to the command line processor.
	   @param cmd The command processor to add as the default command to the
	   command line processor.
	 */
	void addDefaultCommand( Command cmd )
	{
  		// The default is also added as a normal command, so it can still be named on the command
  		// line.
  		addCommand( cmd );
  		defaultCommand = cmd;
	}
}
