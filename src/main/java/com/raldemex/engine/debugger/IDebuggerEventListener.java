package com.raldemex.engine.debugger;

/**
 * Receives the changes of the debug state of a debugger.
 */
public interface IDebuggerEventListener
{
	/** What happened. */
	enum DebuggerEvent
	{
		/**
		 * Renaming or reordering these constants changes name() and ordinal() for any code that
		 * stores or compares them.
		 */
		ENABLED,
		DISABLED,
		RESUMED,
		RESUMED_STEP,
		SUSPENED,
		SUSPENDED_USER_BREAKPOINT,
		SUSPENDED_ERROR_BREAKPOINT,
		SUSPENDED_STEP_BREAKPOINT
	}

	/**
	 * Called when the debug state changes.
	 *
	 * @param e what happened
	 * @param d the debugger it happened to
	 */
	void handleEvent(DebuggerEvent e, IDebugger d);
}
