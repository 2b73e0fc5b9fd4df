package com.raldemex.engine.debugger.cli;

import com.raldemex.engine.debugger.DebugException;
import com.raldemex.engine.debugger.IContext;
import com.raldemex.util.Resources;

/**
 *  This holds the output information for a context and can output
 *  this information in a variety of formats.
 */
class ContextOutput
	implements DebuggerOutputData
{
	/** The name of the context.  */
	String name;

	/** The id of the context.  */
	long id;

	/** The monitors associated with the context. */
	MonitorListOutput monitors;

	/**
	 * Constructor to create the context information to be output.
	 * 
	 * @param ctx The context to use to create the context output.
	 */
	ContextOutput( IContext ctx )
		throws DebugException
	{
		this.name = ctx.getName();
		this.id = ctx.getID();
		this.monitors = new MonitorListOutput( ctx.getMonitors() );
	}

	/*
	 * Creates the text output for the context.
	 *  
	 * @param res This is used to look up the strings to output.
	 * @see DebuggerOutputData#text_output
	 */
	public String text_output( Resources res )
	{
		// {1} is the long id passed as an object, so MessageFormat may apply locale grouping to
		// it.
		return res.getStringWithDefault( "Main.data.context",
		                                 "{0} {1}\n{2}\n",
		                                 new Object[]{ this.name,
		                                               this.id,
		                                               this.monitors.text_output( res ) } );
	}


	/*
	 * Creates the verbose text output for the context.
	 *  
	 * @param res This is used to look up the strings to output.
	 * @see DebuggerOutputData#verbose_text_output
	 */
	public String verbose_text_output( Resources res )
	{
		return res.getStringWithDefault( "Main.data.context.verbose",
		                                 "{0} {1}\n{2}\n",
		                                 new Object[]{ this.name,
		                                               this.id,
		                                               this.monitors.verbose_text_output( res ) } );
	}
	
	/*
	 * Creates the raw text output for the context.
	 *  
	 * @param start This is the prefix for each line of the data.
	 * @see DebuggerOutputData#raw_output
	 */
	public String raw_output( String start )
	{
		// Raw lines have the form prefix + "Context;id;name;NAME", for example
		// "Context;3;name;main".
		String out = start + "Context;" + this.id + ";name;" + this.name + "\n";
		// Monitor lines take the context's prefix, so each one can be traced back to its context
		// id.
		out += this.monitors.raw_output( start + "Context;" + this.id + ";" );
		return out;
	}
}
