package com.raldemex.engine.debugger;

/**
 * Indicates an object whose execution can be stepped.
 */
public interface IStep
{
	/**
	 * Returns whether a step into is possible now.
	 */
	boolean canStepInto() throws DebugException;

	/**
	 * Returns whether a step over is possible now.
	 */
	boolean canStepOver() throws DebugException;

	/**
	 * Returns whether a step out of the current action is possible now.
	 */
	boolean canStepReturn() throws DebugException;

	/**
	 * Steps to the next statement, entering called actions.
	 */
	void stepInto() throws DebugException;

	/**
	 * Steps to the next statement of the current action.
	 */
	void stepOver() throws DebugException;

	/**
	 * Steps out of the current action.
	 */
	void stepReturn() throws DebugException;
}
