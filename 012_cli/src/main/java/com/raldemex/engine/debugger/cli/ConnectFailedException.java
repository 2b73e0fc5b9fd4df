package com.raldemex.engine.debugger.cli;

import com.raldemex.util.Resources;

/**
 * An exception that is thrown when a connect attemp to the debugger has
 * failed.
 */
class ConnectFailedException extends
	DebugClientException
{
	/** Version ID for serialization */
	public static final long serialVersionUID = 0L;
	
	/** The port number of the debugger */
	int port;
	
	/** The host name to connect to */
	String host;

	ConnectFailedException( String host,
		                    int    port )
	{
		this.port = port;
		this.host = host;
	}
	
	public String text_output( Resources res )
	{
		// Host and port fill {0} and {1}; the port is turned into a string first so that
		// MessageFormat does not add digit grouping.
		return res.getStringWithDefault( "Main.error.connection_failed",
		                                 "Connection failed :{0}:{1}",
		                                 new Object[]{ this.host, Integer.toString( this.port ) } );
	}

	public String raw_output( String start )
	{
		// Raw output is a single line, the prefix followed by a fixed ERROR record.
		return start + "ERROR;Connection Failed\n";
	}
}
