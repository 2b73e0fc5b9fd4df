/*
 * The one-word command context, short form c, gets the contexts from the helper and emits them as
 * a ContextListOutput; it reads no options of its own.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

class CommandContext extends CommandSingleDebugger {
	CommandContext() {
		super("context", "c");
	}
	
	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.context.help", "context help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException, DebugClientException {
		ContextListOutput contextList= new ContextListOutput(helper.getContexts());
		helper.emitOutput(contextList);
	}
};
