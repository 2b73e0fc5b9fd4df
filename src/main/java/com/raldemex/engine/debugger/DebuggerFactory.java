package com.raldemex.engine.debugger;

import com.raldemex.engine.debugger.internal.Debugger;

/**
 * Creates debuggers connected to an engine.
 */
public class DebuggerFactory
{
	/**
	 * No instances; use the static method.
	 */
	private DebuggerFactory()
	{
	}

	/**
	 * Connects a debugger to the engine at host and port.
	 *
	 * @param host the host of the engine
	 * @param port the port of the engine
	 * @param clientName the name the debugger gives itself
	 * @return the connected debugger
	 * @throws DebugException if the engine cannot be reached
	 */
	public static IDebugger getDebugger(String host, int port, String clientName) throws DebugException
	{
		// Every call makes a new debugger; none is shared or cached.
		return new Debugger(host, port, clientName);
	}
}
