/*
 * Reports that a requested variable name could not be resolved, as a localized message that
 * includes the name or as a fixed raw ERROR line after the given prefix.
 */
package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

@SuppressWarnings("nls")
class NoSuchVariableException extends DebugClientException
{
	public static final long serialVersionUID = 0L;
	String name;
	NoSuchVariableException(final String name)
	{
		this.name = name;
	}
	@Override
	public String text_output(final Resources resources)
	{
		return resources.getStringWithDefault("Main.error.NoSuchVariable", "No variable {0}", name);
	}

	@Override
	public String raw_output(final String start)
	{
		return start+"ERROR;No such variable\n"; //$NON-NLS-1$
	}
}
