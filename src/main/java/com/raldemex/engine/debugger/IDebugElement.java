package com.raldemex.engine.debugger;

/**
 * An object that belongs to a debug session.
 */
public interface IDebugElement
{
	/**
	 * Returns the debugger this element belongs to.
	 */
	IDebugger getDebugger();
}
