/*
 * The command breakpoint add (ba) creates a breakpoint from the parsed options, either by file and
 * line or by owner, action and line, then prints the breakpoints the manager returns.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.util.Resources;

class CommandBreakpointAdd extends CommandMultipleDebugger {
	
	CommandBreakpointAdd() {
		super("breakpoint", "add", "ba");
	}

	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.breakpoint.add.help", "breakpoint add help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException, InsufficientArgumentsException {
		// File plus line is checked first, so if both forms are given, the owner and action
		// options are ignored.
		if (argState.hasStringArgument("--file") && argState.hasIntegerArgument("--line")) {
			IBreakpointManager bm = helper.debugger.getBreakpointManager();
			String file = argState.getStringValue("--file");
			long lineNumber = argState.getIntegerValue("--line");
			
			// --breakonce is a flag, so leaving it out means false, and the array the manager
			// returns is shown as a list.
			BreakpointListOutput bo = new BreakpointListOutput(bm.addBreakpoint(file, lineNumber, argState.getBool("--breakonce")));
			helper.emitOutput(bo);
		} else if (argState.hasStringArgument("--action") && argState.hasStringArgument("--owner") && argState.hasIntegerArgument("--line")) {
			IBreakpointManager bm = helper.debugger.getBreakpointManager();
			String action = argState.getStringValue("--action");
			String owner = argState.getStringValue("--owner");
			long lineNumber = argState.getIntegerValue("--line");
			
			BreakpointListOutput bo = new BreakpointListOutput(bm.addBreakpoint(owner, action, lineNumber, argState.getBool("--breakonce")));
			helper.emitOutput(bo);
		} else {
			// A call with neither form complete, for example --file without --line, is rejected
			// with no breakpoint added.
			throw new InsufficientArgumentsException();
		}
	}
}
