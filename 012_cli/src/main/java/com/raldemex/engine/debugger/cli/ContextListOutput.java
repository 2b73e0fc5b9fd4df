package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.util.Resources;

import java.util.ArrayList;

/**
 *  This holds the output information for a list of contexts and
 *  can output this information in a variety of formats.
 */
class ContextListOutput
	implements DebuggerOutputData
{
	// A list of context information to be output.
	ArrayList<ContextOutput> list;
	
	/*
	 * Constructor to create a list of context information to be output.
	 * 
	 * @param ctxList This is an array of the contexts to use in the output
	 */
	ContextListOutput( IContext[] ctxList )
		throws DebugException
	{
		list = new ArrayList<ContextOutput>();

		// One ContextOutput per context, kept in array order; an empty array gives empty output.
		for( IContext ctx : ctxList )
		{
			list.add( new ContextOutput( ctx ) );
		}
	}

	/*
	 * Creates the text output for the list of contexts.
	 *  
	 * @param res This is used to look up the strings to output.
	 * @see DebuggerOutputData#text_output
	 */
	public String text_output( Resources res )
	{
		String out = new String( "" );

		for( ContextOutput ctxOut : list )
		{
			// The output is the plain concatenation of each context's text, with no separator
			// added between them.
			out += ctxOut.text_output( res );
		}

		return out;
	}

	/*
	 * Creates the verbose text output for the contexts.
	 *  
	 * @param res This is used to look up the strings to output.
	 * @see DebuggerOutputData#verbose_text_output
	 */
	public String verbose_text_output( Resources res )
	{
		String out = new String( "" );

		for( ContextOutput ctxOut : list )
		{
			out += ctxOut.verbose_text_output( res );
		}

		return out;
	}

	/*
	 * Creates the raw text output for the list of contexts.
	 *  
	 * @param start This is the prefix for each line of the data.
	 * @see DebuggerOutputData#raw_output
	 */
	public String raw_output( String start )
	{
		String out = new String( "" );

		for( ContextOutput ctxOut : list )
		{
			out += ctxOut.raw_output( start );
		}

		return out;
	}
}
