/*
 * Carries the unrecognized command name, which is also the exception message.
 */
package com.raldemex.engine.debugger.cli;

class UnknownCommandException extends Exception {

	String command;
	UnknownCommandException(final String cmdName){
		super(cmdName);
		this.command=cmdName;
	}
}
