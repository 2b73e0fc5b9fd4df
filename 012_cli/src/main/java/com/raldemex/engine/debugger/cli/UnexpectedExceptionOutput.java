/*
 * Holds the message from an unexpected failure. Both text forms print it after the same localized
 * header, and raw output writes a prefixed ERROR;Unexpected line with the message inside double
 * quotes.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

@SuppressWarnings("nls")
class UnexpectedExceptionOutput implements DebuggerOutputData
{
	String msg;
	UnexpectedExceptionOutput(final String msg)
	{
		this.msg=msg;
	}
	@Override
	public String text_output(final Resources resources)
	{
			String errmsg = resources.getStringWithDefault("Main.error.unexpected", "Unexpected error, exiting:\n");
			errmsg+=msg;
			return errmsg;
	}

	@Override
	public String verbose_text_output(final Resources resources)
	{
		String errmsg = resources.getStringWithDefault("Main.error.unexpected", "Unexpected error, exiting:\n");
		errmsg+=msg;
		return errmsg;
	}
	@Override
	public String raw_output(final String start)
	{
		return start+"ERROR;Unexpected;\""+msg+"\"\n"; //$NON-NLS-1$
	}
}
