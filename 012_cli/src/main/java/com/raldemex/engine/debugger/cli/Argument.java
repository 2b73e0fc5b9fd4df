/*
 * Base for one command-line option: it matches the token at the state's current index against the
 * long name ignoring case, or against the short name with exact case, and subclasses consume that
 * token in process.
 */
package com.raldemex.engine.debugger.cli;

abstract class Argument {
	Argument(String longname, String shortname) {
		longName = longname;
		shortName = shortname;
	}
	
	boolean match(CommandLineState state) {
		int index = state.getIndex();
		if (longName.compareToIgnoreCase(state.getCli(index)) ==0) {
			return true;
		}
		if (shortName.compareTo(state.getCli(index)) ==0) {
			return true;
		}
		return false;
	}
	
	abstract void process(CommandLineState state, ArgumentState argState) throws InsufficientArgumentException, InvalidArgumentException;
	
	
	String longName;
	String shortName;
}
