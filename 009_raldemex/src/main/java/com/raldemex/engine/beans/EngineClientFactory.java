package com.raldemex.engine.beans;

import com.raldemex.EngineException;
import com.raldemex.engine.beans.interfaces.EngineClientInterface;

/**
* Factory to construct EngineClientInterface objects.
*/
public class EngineClientFactory
{
	private EngineClientFactory()
	{
		// Not meant to be instantiated
	}
	
	/**
	* Constructs an unconnected EngineClientBean.
	*/
	public static EngineClientInterface createEngineClient()
	throws EngineException
	{
		// The bean is returned unconnected with no host, port or process name set, so the caller
		// must set them before any connect method is invoked.
		return new EngineClientBean();
	}
	
	/**
	* Constructs an EngineClientBean object configured with the given connection parameters.
	* 
	* @param host The host
	* @param port The port
	* @param processName The unique name of this client connection to be shown to the correlator
	*/
	public static EngineClientInterface createEngineClient(String host, int port, String processName)
	throws EngineException
	{
		// The setters run before the bean is returned, while it is still unconnected, because each
		// one throws EngineException once the client has connected or is connecting.
		EngineClientInterface bean = new EngineClientBean();
		bean.setHost(host);
		bean.setPort(port);
		bean.setProcessName(processName);
		return bean;
	}
	/**
	* Constructs an EngineClientBean object configured with the given connection parameters.
	* 
	* @param host The host
	* @param port The port
	* @param processName The unique name of this client connection to be shown to the correlator
	* @param disconnectSlowReceiver If true the correlator is instructed to disconnect this client immediately if it 
	* fails to send a response to a publication event, even if it starts communicating again before the timeout
	*/
	public static EngineClientInterface createEngineClient(String host, int port, String processName, boolean disconnectSlowReceiver)
	throws EngineException
	{
		// The slow-receiver flag can only be given at construction and has no setter here, which
		// is why this overload exists rather than reusing the three-argument one.
		EngineClientInterface bean = new EngineClientBean(disconnectSlowReceiver);
		bean.setHost(host);
		bean.setPort(port);
		bean.setProcessName(processName);
		return bean;
	}
}
