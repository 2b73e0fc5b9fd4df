package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;

/** An interface representing an object that can process
 * a command using a DebuggerHelper and parsed command line
 * arguments.
 * 
 *
 */
interface HelperCommandProcessor
{
	/**
	 * Runs one command on a helper that is already connected; any exception it throws is handled
	 * and reported by DebuggerHelper.processCommand.
	 */
	void debuggerProcessCommand(DebuggerHelper helper,ArgumentState argState) throws DebugClientException,DebugException,InterruptedException;
}
