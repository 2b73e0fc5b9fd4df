/*
 * The one-word command disable (d) turns the debugger off, and if it is already disabled the call
 * is skipped, so running the command again has no further effect.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

class CommandDisable extends CommandSingleDebugger {
	
	CommandDisable() {
		super("disable", "d");
	}
	

	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.disable.help", "Disable help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException {
		if(!helper.debugger.isEnabled()) {
			return;
		}
		helper.debugger.disable();
	}
}
