/*
 * Parses an option that takes one value from the next command-line token, stored under the long
 * name.
 */
package com.raldemex.engine.debugger.cli;

class StringArgument extends Argument {

	StringArgument(final String longname, final String shortname) {
		super(longname, shortname);
	}

	@Override
	void process(final CommandLineState state, final ArgumentState argState) throws InsufficientArgumentException {
		int index = state.getIndex();
		// At index 3 of 5 tokens, token 4 is read and the index moves to 5; at index 4 no value is
		// left, so it throws.
		if (index + 1 < state.getCliSize()) {
			argState.setStringValue(longName, state.getCli(index + 1));
			state.setIndex(index + 2);
		} else {
			throw new InsufficientArgumentException(longName);
		}
	}

}
