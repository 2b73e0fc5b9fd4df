package com.raldemex.engine.debugger;

/**
 * A variable of a monitor or a stack frame.
 */
public interface IMember
{
	/**
	 * Returns the name of the variable.
	 */
	String getName() throws DebugException;

	/**
	 * Returns the name of the type of the variable.
	 */
	String getTypeName() throws DebugException;

	/**
	 * Returns the value of the variable.
	 */
	IValue getValue() throws DebugException;

	/**
	 * Returns whether the variable has been given a value.
	 */
	boolean isInitialized() throws DebugException;
}
