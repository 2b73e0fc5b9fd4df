package com.raldemex.engine.beans.interfaces;

/**
 * Decides whether an engine client may (re)connect at a given moment.
 * @see EngineClientInterface#setReconnectPolicy(ReconnectPolicyInterface)
 */
public interface ReconnectPolicyInterface
{
	/**
	 * Asked before each connection attempt.
	 * @param reconnectable the client about to connect
	 * @return true if the client may connect now
	 */
	public boolean canConnectNow(EngineClientInterface reconnectable);

	/**
	 * Tells the policy that the client no longer uses it.
	 * @param reconnectable the client that replaced this policy
	 */
	public void deregister(EngineClientInterface reconnectable);
}
