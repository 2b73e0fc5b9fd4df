package com.raldemex.engine.debugger;

/**
 * The value of a variable.
 */
public interface IValue
{
	/**
	 * Returns the value as text.
	 */
	String getValueString() throws DebugException;
}
