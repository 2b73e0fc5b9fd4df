/*
 * A flag option that records its long name as set and consumes only its own token, taking no value
 * after it.
 */
package com.raldemex.engine.debugger.cli;

class BoolArgument extends Argument {
	BoolArgument(String longname, String shortname) {
		super(longname, shortname);
	}

	@Override
	void process(CommandLineState state, ArgumentState argState) {
		int index = state.getIndex();
	
		argState.setBool(longName);
		
		state.setIndex(++index);
	}
}
