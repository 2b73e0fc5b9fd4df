/*
 * Runs the registered options over the command line, trying them in the order they were added so
 * the first match wins, until the input ends.
 */
package com.raldemex.engine.debugger.cli;

import java.util.ArrayList;

class ArgumentProcessor {
	void add(Argument arg) {
		arguments.add(arg);
	}
	
	ArrayList<Argument> arguments = new ArrayList<Argument>();
	
	void processArguments(CommandLineState cli, ArgumentState argstate) throws InsufficientArgumentException, InvalidArgumentException {
		while (cli.getIndex() < cli.getCliSize()) {

			boolean result = false;
			for(Argument arg : arguments) {
				if (arg.match(cli)) {
					arg.process(cli, argstate);
					result = true;
					break;
				}
			}
			
			// A token that no option matches ends option parsing and leaves the index on that
			// token.
			if(!result) {
				return;
			}
		}
	}
}
