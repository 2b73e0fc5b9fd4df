/*
 * Pairs a failed command's name with the client exception that caused it, passing each output
 * format to the exception and putting the command name in front.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class CmdFailureOutput implements DebuggerOutputData {
	DebuggerOutputData reason;
	String cmdName;
	
	CmdFailureOutput(String CmdName, DebugClientException reason) {
		this.cmdName = CmdName;
		this.reason = reason;
	}

	public String text_output(Resources resources) {
		return resources.getStringWithDefault("Main.error.cmd_fail_reason", "Command {0} failed : {1}",
				new Object[]{cmdName, reason.text_output(resources)});
	}
	
	/**
	 * Uses the same resource key as the plain text form, so the two modes differ only in how the
	 * reason is rendered.
	 */
	public String verbose_text_output(Resources resources) {
		return resources.getStringWithDefault("Main.error.cmd_fail_reason", "Command {0} failed : {1}",
				new Object[]{cmdName, reason.verbose_text_output(resources)});
	}
	
	public String raw_output(String start) {
		// The reason is rendered with an empty prefix because start already begins this record.
		return start+"ERROR;Command failure;"+reason.raw_output("");
	}
};
