/*
 * The one-word command inspect (i) shows variables from the helper, either the single one named by
 * --variable or the whole list.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IMember;
import com.raldemex.util.Resources;

import java.util.ArrayList;
import java.util.HashMap;

class CommandInspect extends CommandSingleDebugger {
	CommandInspect() {
		super("inspect", "i");
	}
	
	public String debuggerProcessHelp(ArgumentState argState, Resources resources) {
		return resources.getStringWithDefault("Main.commands.inspect.help", "inspect help message", new Object[0]);
	}

	public void debuggerProcessCommand(DebuggerHelper helper, ArgumentState argState) throws InterruptedException, DebugClientException, DebugException {
		DebuggerOutputData output;
		if (argState.hasStringArgument("--variable")) {
			
			// Variables are grouped by name, and each name maps to a list of members.
			HashMap<String, ArrayList<IMember>> variables = helper.getVariableList();
			// A name that is not in the map throws NoSuchVariableException, so nothing is emitted.
			if (!variables.containsKey(argState.getStringValue("--variable"))) {
				throw new NoSuchVariableException(argState.getStringValue("--variable"));
			}
			
			output = new VariableOutput(variables.get(argState.getStringValue("--variable")));
		} else {
			// Without --variable, the full map is fetched and rendered.
			output = new VariableListOutput(helper.getVariableList());
		}
		helper.emitOutput(output);	
	}
};
