/*
 * The command breakpoint delete (bd) removes the single breakpoint that the helper picks out from
 * the parsed options.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.util.Resources;

class CommandBreakpointDelete extends CommandMultipleDebugger {
	
	CommandBreakpointDelete() {
		super("breakpoint", "delete", "bd");
	}

	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.breakpoint.delete.help", "breakpoint delete help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException, DebugClientException, InsufficientArgumentsException {
		
		IBreakpointManager bm = helper.debugger.getBreakpointManager();
		// The helper does the lookup, so any exception it throws ends the command before
		// removeBreakpoint is called and nothing is deleted.
		IBreakpoint bp = helper.getBreakpoint();
		bm.removeBreakpoint(bp);
	}
}
