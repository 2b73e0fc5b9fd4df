package com.raldemex.epl.plugin;

/**
 * Static methods used for interaction with the correlator.
 */
public class Correlator {

	/**
	 * Sends an event to a channel, either by channel name or by context.
	 * @param evt event to send, serialized as a string
	 * @param c channel to send event to
	 */
	public static void sendTo(String evt, Channel c)
	{
		// A named channel takes precedence; only a Channel without a name is routed by its
		// context.
		if (c.getName()!=null) sendTo(evt, c.getName());
		else                   sendTo(evt, c.getCtx());
	}
	
	/** Enqueues an event.
	 * @param event Event to enqueue, serialized as a string.
	 */
	public native static void enqueue(String event);
	
	/** Enqueues an event to a single Context.
	 * @param event Event to enqueue, serialized as a string.
	 * @param ctx Context for which to enqueue the event.
	 */
	public native static void enqueueTo(String event, Context ctx);

	/** Sends an event to a single Context.
	 * @param event Event to send, serialized as a string.
	 * @param ctx Context to send the event to.
	 */
	public native static void sendTo(String event, Context ctx);

	/** Sends an event to a named channel.
	 * @param event Event to send, serialized as a string.
	 * @param ctx Name of the channel to send the event to.
	 */
	public native static void sendTo(String event, String ctx);


	/** Sends an event to multiple contexts.
	 * @param event Event to send, serialized as a string.
	 * @param contexts Contexts to send the event to.
	 */
	public native static void sendTo(String event, Context... contexts);
	
	/** Subscribes to input events on specified channels.
	 * @param handler Handler to call with the matched event. 
	 * @param channel Channels to subscribe to.
	 */
	public native static void subscribe(EventHandler handler, String... channel);
	
	/** Unsubscribes from a specific previously subscribed handler on the specified channels.
	 * @param handler Previously subscribed handler.
	 * @param channel Channels to unsubscribe from.
	 */
	public native static void unsubscribe(EventHandler handler, String... channel);
	
	/** Unsubscribes a previously subscribed handler from all channels.
	 * @param handler Previously subscribed handler.
	 */
	public native static void unsubscribe(EventHandler handler);
	
	/** Implemented in native code. */
	public native static void pluginMethodBlocking();
	
	/** Private constructor to prevent creation of a Correlator. */
	private Correlator() { }
}
