/*
 * Contract for a top-level command: first test the current token, then consume it together with
 * its options.
 */
package com.raldemex.engine.debugger.cli;

abstract class Command {
	
	abstract boolean match(CommandLineState state);

	abstract void process(CommandLineState state, ArgumentProcessor argProc, ArgumentState argState) throws InvalidArgumentException, InsufficientArgumentException, UnknownCommandException;
}
