package com.zallador.connectivity;

import java.util.List;

/**
 * An interface used by codecs to send messages towards the host.
 */
public interface HostSide {
    
    /**
     * Sends a batch of messages through to the host.
     * <br>
     * <br>The messages are sent in the order in which they appear in the list.
     * 
     * @param messages the <code>List</code> that contains the messages to be sent.
     */
    void sendBatchTowardsHost(List<Message> messages);
    
}
