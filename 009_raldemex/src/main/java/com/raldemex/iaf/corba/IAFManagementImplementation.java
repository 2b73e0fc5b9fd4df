package com.raldemex.iaf.corba;

import com.raldemex.iaf.IAFManagement;
import com.raldemex.iaf.IAFManagementException;
import com.raldemex.iaf.IAFManagementFactory;
import com.raldemex.iaf.IAFStatus;
import com.raldemex.transport.TransportException;
import com.raldemex.transport.management.RaldemexResponse;
import com.raldemex.transport.management.HTTPClientConnector;
import com.raldemex.util.Logger;
import com.raldemex.xml.stax.StaxMap;
import com.raldemex.xml.stax.StaxReaderHelper;

import javax.xml.stream.XMLStreamException;

/**
 * IAFManagement implementation class which provides the core IAFManagement
 * operations over an HTTP connection to the adapter.
 */
public class IAFManagementImplementation implements IAFManagement
{
	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = IAFManagementFactory.DEFAULT_ADAPTER_PORT;
	public static final String [] DEFAULT_ARGS = new String[0];

	private static final Logger logger = Logger.getLogger(IAFManagementImplementation.class);
	
	protected String m_ior = null;
	protected String m_version = null;
	protected String m_host = null;
	protected Integer m_port = null;

	/** String array of arguments passed to adapter executable */
	protected String[] m_args = null;

	protected final HTTPClientConnector connector;

	/**
	 * Create an adapter management instance using the default host
	 * (<b>"localhost"</b>) and port.
	 * 
	 * @throws IAFManagementException if an error occurred
	 */
	public IAFManagementImplementation() throws IAFManagementException
	{
		this(DEFAULT_HOST, DEFAULT_PORT);
	}

	/**
	 * Create an adapter management instance.
	 * 
	 * @param host Host where the remote adapter being managed is installed.
	 * @param port Port on remote host where remote adapter can be contacted.
	 * @throws IAFManagementException if an error occurred
	 */
	public IAFManagementImplementation(String host, Integer port) throws IAFManagementException
	{
		// Unboxing means a null port throws NullPointerException here, before any host defaulting.
		this(host, port.intValue());
	}
	/**
	 * Create an adapter management instance.
	 * 
	 * @param host Host where the remote adapter being managed is installed.
	 * @param port Port on remote host where remote adapter can be contacted.
	 * @param args string array of arguments passed to adapter executable
	 * @throws IAFManagementException if an error occurred
	 */
	public IAFManagementImplementation(String host, Integer port, String[] args) throws IAFManagementException
	{
		this(host, port.intValue(), args);
	}

	/**
	 * Create an adapter management instance.
	 * 
	 * @param host Host where the remote adapter being managed is installed.
	 * @param port Port on remote host where remote adapter can be contacted.
	 * @throws IAFManagementException if an error occurred
	 */
	public IAFManagementImplementation(String host, int port) throws IAFManagementException
	{
		this(host, port, null);
	}

	/**
	 * Create an adapter management instance.
	 * 
	 * @param host Host where the remote adapter being managed is installed.
	 * @param port Port on remote host where remote adapter can be contacted.
	 * @param args string array of arguments passed to adapter executable
	 * @throws IAFManagementException if an error occurred
	 */
	public IAFManagementImplementation(final String host, final int port, final String[] args) throws IAFManagementException
	{
		String h = host;
		// A null or empty host falls back to "localhost".
		if (h==null || "".equals(h))
		{
			h = DEFAULT_HOST;
		}

		String[] a = args;
		// Null args become an empty array so m_args is never null after construction.
		if (a==null)
		{
			a = DEFAULT_ARGS;
		}

		m_host = h;
		m_port = new Integer(port);
		m_args = a;
		
		// The connector is built from the defaulted host but the raw port, so a port of zero or
		// below is passed through unchecked.
		connector = new HTTPClientConnector(h, port);
		// Construction pings the adapter, so an unreachable adapter makes the constructor throw
		// rather than yield an unusable instance.
		connect();
	}

	private void iafPing() throws IAFManagementException
	{
		try
		{
			// Only reachability matters; the response is closed at once so the connection is
			// released.
			connector.requestResponse("/iaf/ping").close();
		}
		catch (TransportException e)
		{
			logger.debug("Ping failed: "+e.getMessage());
			throw new IAFManagementException("Ping failed: "+e.getMessage(), e);
		}
	}

    public IAFStatus getStatus() throws IAFManagementException
    {
    	final String errorString = "getStatus() failed: ";
    	try
    	{
    		RaldemexResponse response = this.connector.requestResponse("/iaf/status");
    		try
    		{
    			// The response stays open while the status map is parsed from its reader, and the
    			// finally block closes it on success or parse failure.
    			StaxMap map = StaxReaderHelper.parseMap(response.getReader());
        		return new IAFStatusImplementation(map);
    		}
    		finally
    		{
    			response.close();
    		}
    	}
    	catch (XMLStreamException e)
    	{
    		throw new IAFManagementException(errorString+e.getMessage(),e);
    	}
    	catch (TransportException e)
    	{
    		throw new IAFManagementException(errorString+e.getMessage(),e);
    	}
    }

	public void reload() throws IAFManagementException
	{
	    try
		{
			connector.requestResponse("/iaf/reload", HTTPClientConnector.Method.PUT).close();
		}
		catch (TransportException e)
		{
			throw new IAFManagementException("reload() failed: "+e.getMessage(), e);
		}
	}

	public void shutdown() throws IAFManagementException
	{
	    try
		{
			// Shutdown is sent one way, since the adapter may stop before it could answer a
			// request/response call.
			connector.sendOnewayRequest("/iaf/shutdown", HTTPClientConnector.Method.PUT, null, HTTPClientConnector.TIMEOUT_DEFAULT);
		}
		catch (TransportException e)
		{
			throw new IAFManagementException("shutdown() failed: "+e.getMessage(), e);
		}
	}

	public void suspend() throws IAFManagementException
	{
	    try
		{
			connector.requestResponse("/iaf/suspend", HTTPClientConnector.Method.PUT).close();
		}
		catch (TransportException e)
		{
			throw new IAFManagementException("suspend() failed: "+e.getMessage(), e);
		}
	}

	public void resume() throws IAFManagementException
	{
	    try
		{
			connector.requestResponse("/iaf/resume", HTTPClientConnector.Method.PUT).close();
		}
		catch (TransportException e)
		{
			throw new IAFManagementException("resume() failed: "+e.getMessage(), e);
		}
	}

	public void ping() throws IAFManagementException
	{
	    try
		{
			// This hits "/ping" rather than the "/iaf/ping" path used during construction.
			connector.requestResponse("/ping").close();
		}
		catch (TransportException e)
		{
			throw new IAFManagementException("Failed to ping IAF: "+e.getMessage(), e);
		}
	}

	
	/**
	 * Synchronized so concurrent connection checks on one instance run one at a time.
	 */
	private synchronized void connect() throws IAFManagementException
	{
        iafPing();
	}
}
