/*
 * The two-word command breakonerror enable, short form boe, turns on breaking on errors in the
 * debugger's breakpoint manager.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpointManager;
import com.raldemex.util.Resources;

class CommandBreakOnErrorEnable extends CommandMultipleDebugger {
	
	CommandBreakOnErrorEnable() {
		super("breakonerror", "enable", "boe");
	}

	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.breakonerror.enable.help", "boe help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException {
		IBreakpointManager bm = helper.debugger.getBreakpointManager();
		// If breaking on errors is already on there is nothing to do, so the setter is called only
		// when the state really changes.
		if(bm.isBreakOnErrorEnabled()) {
			return;
		}
		bm.setBreakOnError(true);
	}
}
