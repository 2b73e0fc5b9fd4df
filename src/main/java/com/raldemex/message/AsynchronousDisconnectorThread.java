package com.raldemex.message;

import com.raldemex.util.Logger;

/**
 * Disconnects a receiver or sender proxy on a thread of its own, for callers that hold locks the
 * disconnection waits for.
 */
public class AsynchronousDisconnectorThread extends Thread
{
	private static final Logger logger = Logger.getLogger(AsynchronousDisconnectorThread.class);

	private final Object proxy;
	private final ComponentIDTuple ids;
	private final long connectionId;
	private final boolean clean;
	private final String reason;
	private final boolean notifyRemote;

	/**
	 * @param proxy a MessageReceiver_Proxy or a MessageSender_Proxy
	 * @param notifyRemote whether the remote end is told to disconnect too
	 */
	public AsynchronousDisconnectorThread(Object proxy, ComponentIDTuple ids, long connectionId, boolean clean, String reason, boolean notifyRemote)
	{
		super("Raldemex messaging disconnector " + ids);
		// A daemon thread, so a pending disconnection never keeps the JVM from exiting.
		setDaemon(true);
		this.proxy = proxy;
		this.ids = ids;
		this.connectionId = connectionId;
		this.clean = clean;
		this.reason = reason;
		this.notifyRemote = notifyRemote;
	}

	@Override
	public void run()
	{
		try {
			// Any other kind of proxy is ignored, and the thread ends without doing anything.
			if (proxy instanceof MessageReceiver_Proxy) {
				// A receiver proxy is held by the sender side, so MessageSenderImpl disconnects
				// it. The reverse holds for a sender proxy.
				MessageSenderImpl.disconnectReceiver(ids, connectionId, clean, reason, notifyRemote);
			} else if (proxy instanceof MessageSender_Proxy) {
				MessageReceiverImpl.disconnectSender(ids, connectionId, clean, reason, notifyRemote);
			}
		} catch (MessagingException e) {
			// A failure is only logged at debug level and reaches no caller.
			logger.debug("AsynchronousDisconnectorThread: could not disconnect " + ids + ": " + e.getMessage());
		}
	}
}
