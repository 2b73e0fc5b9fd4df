/*
 * The command breakpoint list (bls) prints the helper's breakpoints as one list output, in the
 * order the helper returns them.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

class CommandBreakpointList extends CommandMultipleDebugger {
	
	CommandBreakpointList() {
		super("breakpoint", "list", "bls");
	}

	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.breakpoint.list.help", "breakpoint list help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException {
		// When there are no breakpoints, the output renders as empty text.
		BreakpointListOutput breakList= new BreakpointListOutput(helper.getBreakpoints());
		helper.emitOutput(breakList);
	}
}
