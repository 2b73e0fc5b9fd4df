/*
 * The one-word command hashes (ha) gets the hash list from the helper and emits it wrapped in a
 * HashOutput; it reads no options of its own.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.util.Resources;

class CommandHashes extends CommandSingleDebugger {
	CommandHashes() {
		super("hashes", "ha");
	}
	
	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.hashes.help", "Hashes help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws DebugException, DebugClientException {
		HashOutput output = new HashOutput(helper.getHashList());
		helper.emitOutput(output);
	}
};
