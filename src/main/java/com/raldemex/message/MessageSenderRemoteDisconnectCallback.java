package com.raldemex.message;

/**
 * Implemented by a sender that wants to know when its remote receiver has gone.
 */
public interface MessageSenderRemoteDisconnectCallback
{
	/**
	 * Called by MessageSenderImpl.disconnectReceiver after the receiver proxy has been
	 * disconnected.
	 */
	void onSenderRemoteDisconnect(MessageReceiverRemoteInterface receiver, boolean clean, String reason);
}
