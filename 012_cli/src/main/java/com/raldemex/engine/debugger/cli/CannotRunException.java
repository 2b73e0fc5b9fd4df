package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

class CannotRunException extends DebugClientException {
	public static final long serialVersionUID = 0;
	
	public String text_output(Resources resources) {
		return resources.getStringWithDefault("Main.error.cannot_run", "Can not run", new Object[0]);
	}
	
	public String raw_output(String start) {
		return start+"ERROR;Cannot run\n"; // the ';' denotes the end of the data field. the '\n' is the end of the record.
	}
};
