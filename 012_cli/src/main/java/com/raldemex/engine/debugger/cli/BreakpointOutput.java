/*
 * Copies one breakpoint's id and location fields when it is built, then renders them either
 * through resource templates or as semicolon-separated raw records.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IBreakpoint;
import com.raldemex.engine.debugger.ILocation;
import com.raldemex.util.Resources;

class BreakpointOutput implements DebuggerOutputData {
	String action;
	String file;
	long line;
	String owner;
	long id;
	
	BreakpointOutput(IBreakpoint breakpoint) throws DebugException {
		id = breakpoint.getId();
		ILocation loc = breakpoint.getLocation();
		action = loc.getActionName();
		file = loc.getFileName();
		owner = loc.getOwnerName();
		line = loc.getLineNumber();
	}
	
	public String text_output(Resources resources) {
		// The template arguments are {0} file, {1} line, {2} owner, {3} action and {4} id, but the
		// default template shows only the file and the line.
		return resources.getStringWithDefault("Main.data.breakpoint", "{0} {1}\n", new Object[] {file, line, owner, action, id});
	}

	public String verbose_text_output(Resources resources) {
		return resources.getStringWithDefault("Main.data.breakpoint.verbose", "{0} {1}\n", new Object[] {file, line, owner, action, id});
	}
	
	public String raw_output(String start) {
		return start+"Breakpoint;"+id+";action;"+action+"\n" +
		start+"Breakpoint;"+id+";file;"+file+"\n" +
		start+"Breakpoint;"+id+";owner;"+owner+"\n" +
		start+"Breakpoint;"+id+";line;"+line+"\n";
	}
};
