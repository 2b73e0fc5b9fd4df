package com.raldemex.jmon;

/**
 * RemoveListener for <code>EventExpression</code>.
 * The methods in this interface are invoked if the listener is removed
 * without first receiving a match.
 *
 */
public interface RemoveListener extends MatchListener {
	
	/**
	 * Called when this listener is removed.
	 * @param eventExpression the {@link EventExpression} the listener was removed from
	 */
	public void removed(EventExpression eventExpression);
}
