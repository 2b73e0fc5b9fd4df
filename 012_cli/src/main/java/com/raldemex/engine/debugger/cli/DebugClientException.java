package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

/**
 *  This exception is the parent class for exceptions that are thrown when
 *  running commands against a debugger.  It has some common handling.
 */
abstract class DebugClientException
	extends Exception
	implements DebuggerOutputData
{
	public String verbose_text_output( Resources res )
	{
		// Verbose output is the same as normal text for all client exceptions unless a subclass
		// overrides it.
		return this.text_output( res );
	}
}
