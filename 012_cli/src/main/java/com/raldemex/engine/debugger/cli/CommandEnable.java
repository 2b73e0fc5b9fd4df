/*
 * The one-word command enable (e) turns the debugger on, and if it is already enabled the call is
 * skipped, so running the command again has no further effect.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

class CommandEnable extends CommandSingleDebugger {
	
	CommandEnable() {
		super("enable", "e");
	}
	

	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.enable.help", "enable help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException {
		if(helper.debugger.isEnabled()) {
			return;
		}
		helper.debugger.enable();
	}
}
