/*
 * Reports an interruption that carries no data. Both text forms give the same localized
 * Interrupted message, and raw output gives a prefixed ERROR;Interrupted line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

@SuppressWarnings("nls")
class UnexpectedInterruptionOutput implements DebuggerOutputData
{
	@Override
	public String text_output(final Resources resources)
	{
			String errmsg = resources.getStringWithDefault("Main.interrupted", "Interrupted\n");
			return errmsg;
	}

	@Override
	public String verbose_text_output(final Resources resources)
	{
		String errmsg = resources.getStringWithDefault("Main.interrupted", "Interrupted\n");
		return errmsg;
	}
	@Override
	public String raw_output(final String start)
	{
		return start+"ERROR;Interrupted\n"; //$NON-NLS-1$
	}
}
