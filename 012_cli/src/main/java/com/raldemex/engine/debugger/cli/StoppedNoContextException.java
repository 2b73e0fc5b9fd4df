/*
 * Signals that the debugger is stopped but has no context, rendered as a localized No Context
 * message or as a prefixed raw ERROR line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

@SuppressWarnings("nls")
class StoppedNoContextException extends DebugClientException
{
	public static final long serialVersionUID = 0L;

	@Override
	public String text_output(final Resources resources)
	{
		return resources.getStringWithDefault("Main.error.debugger_no_context", "No Context");
	}

	@Override
	public String raw_output(final String start)
	{
		return start+"ERROR;No context\n"; //$NON-NLS-1$
	}
}
