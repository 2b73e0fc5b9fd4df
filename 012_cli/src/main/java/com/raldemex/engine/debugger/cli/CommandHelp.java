/*
 * Handles the help command and its aliases, printing to standard output and then ending the
 * process. With a token after it, it shows that command's help, or lists the two-word commands
 * whose matchFirst accepts the token, or reports the token as unknown. With no token after it, it
 * prints the header and every registered command.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

import java.io.PrintWriter;

class CommandHelp extends Command {
	/**
	 * The aliases help, --help, -? and -h match in any case, but the bare h must be lowercase.
	 */
	boolean match(CommandLineState state) {
		int index = state.getIndex();
		if (state.getCli(index).compareToIgnoreCase(new String("help"))!=0){
			if (state.getCli(index).compareToIgnoreCase(new String("--help"))!=0){
				if (state.getCli(index).compareToIgnoreCase(new String("-?"))!=0){
					if (state.getCli(index).compareToIgnoreCase(new String("-h"))!=0){
						if (state.getCli(index).compareTo(new String("h"))!=0){
							return false;
						}						
					}				
				}			
			}		
		}
		return true;
	}
	
	void process(CommandLineState state, ArgumentProcessor argProc, ArgumentState argState) {
		
		PrintWriter out = new PrintWriter(System.out);
		
		Resources resources = new Resources("resources.me-debug-java-resources", null);
		
		int index = state.getIndex();
					
		// Looks at the token after help; the shared index moves there only when such a token
		// exists.
		index++;
		if (index < state.getCliSize()) {
			state.setIndex(index);
			for(Command cmd : state.commands) {
				if (cmd.match(state)) {
					if (cmd instanceof CommandSingle) {
						((CommandSingle)cmd).process_help(state, argProc, argState);
					} else if (cmd instanceof CommandMultiple) { 
						((CommandMultiple)cmd).process_help(state, argProc, argState);
					}
					out.flush();
					// Exits after the first matching command's help, so any later command that
					// also matches is never reached.
					System.exit(0);
				}
			}
			
			// With no full match, the token is tried as a first word alone, and every two-word
			// command that accepts it is listed.
			for(Command cmd : state.commands) {
				if (cmd instanceof CommandMultiple) {
					if(((CommandMultiple)cmd).matchFirst(state)) {
						out.print(resources.getStringWithDefault("Main.commands.help.multiple", "Multiple choice:\n", new Object[0]));
						for(Command newcmd : state.commands) {
							if (newcmd instanceof CommandMultiple) {
								CommandMultiple cm = (CommandMultiple)newcmd;
								if (cm.matchFirst(state)) {
									out.print(resources.getStringWithDefault("Main.commands.help.commandformat", "\t{0} or {1}\n",
											new Object[] { cm.firstLongName + " " + cm.secondLongName, cm.shortName }));
								}
							}
						}
						out.flush();
						System.exit(0);
					}
				}
			}
			
			out.print(resources.getStringWithDefault("Main.commands.help.unknowncommand", "Unknown command: {0}\n", new Object[] { state.getCli(index)}));
			out.flush();
			// Exit status 1 marks an unknown help topic, while every other path here exits with 0.
			System.exit(1);
		}
		
		out.print(state.getHeaderString());
		out.print(resources.getStringWithDefault("Main.commands.help.commands", "The following commands are supported\n", new Object[0]));
		out.flush();
		for(Command cmd : state.commands) {
			if (cmd instanceof CommandSingle) {
				CommandSingle cs = (CommandSingle)cmd;
				out.print(resources.getStringWithDefault("Main.commands.help.commandformat", "\t{0} or {1}\n",
						new Object[] { cs.longName, cs.shortName }));
			} else if (cmd instanceof CommandMultiple) {
				CommandMultiple cm = (CommandMultiple)cmd;
				out.print(resources.getStringWithDefault("Main.commands.help.commandformat", "\t{0} or {1}\n",
						new Object[] { cm.firstLongName + " " + cm.secondLongName, cm.shortName }));				
			}
		}
		out.flush();
		System.exit(0);
	}
}
