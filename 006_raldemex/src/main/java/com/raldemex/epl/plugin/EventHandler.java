package com.raldemex.epl.plugin;

/** Event handler interface, used for receiving events from the correlator.
 */
public interface EventHandler
{
	/** Method called when a matching event is received.
	 * The event will be serialized as a string for the Java side to parse.
	 * @param channel Channel that sent the event.
	 * @param event An input event.
	 */
	public void handleEvent(String channel, String event);
}
