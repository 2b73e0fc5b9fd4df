/*
 * Handle for one created chain, holding its id, the endpoint plugin returned by the native layer
 * and the host that made it. start and destroy pass that plugin to the host, and getTransport
 * returns the plugin cast to the requested type.
 */
package com.zallador.connectivity.impl.raldemex;

import com.zallador.connectivity.AbstractTransport;
import com.zallador.connectivity.ConnectivityPlugin;
import com.zallador.connectivity.chainmanagers.Chain;

public class ChainImpl implements Chain
{
	private final String chainId;
	private final ConnectivityPlugin plugin;
	private final ChainManagerHostImpl host;
	
	public ChainImpl(String chainId, ConnectivityPlugin plugin, ChainManagerHostImpl host)
	{
		this.chainId = chainId;
		this.plugin = plugin;
		this.host = host;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends AbstractTransport> T getTransport()
	{
		// Unchecked cast, so a wrong T only fails with ClassCastException where the caller uses
		// the result.
		return (T)plugin;
	}
	
	@Override
	public <T extends AbstractTransport> T getTransport(Class<T> transportClass)
	{
		// Class.cast checks the type at this call and throws ClassCastException if it does not
		// match.
		return transportClass.cast(plugin);
	}

	@Override
	public Chain start()
	{
		host.startChain(plugin);
		return this;
	}

	@Override
	public void destroy()
	{
		host.destroyChain(plugin);
	}

	@Override
	public String toString()
	{
		return "Chain<"+chainId+">";
	}

}
