/*
 * Signals that a command needed a suspended debugger while it was not suspended, rendered as a
 * localized message or as a prefixed raw ERROR line.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

@SuppressWarnings("nls")
class NotSuspendedException extends DebugClientException
{
	public static final long serialVersionUID = 0L;

	@Override
	public String text_output(final Resources resources)
	{
		return resources.getStringWithDefault("Main.error.NotSuspendedException", "Debugger not suspended"); //$NON-NLS-1$
	}

	@Override
	public String raw_output(final String start)
	{
		return start+"ERROR;Not Suspended\n"; //$NON-NLS-1$
	}

}
