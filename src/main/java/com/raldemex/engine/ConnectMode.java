package com.raldemex.engine;

/**
 * How receive connections between engines are managed: LEGACY sends all changes in one request,
 * PARALLEL one request per channel, so that connections can be added and removed in parallel.
 */
public enum ConnectMode
{
	/**
	 * One request carries every change, so connections are not changed in parallel.
	 */
	LEGACY,
	PARALLEL
}
