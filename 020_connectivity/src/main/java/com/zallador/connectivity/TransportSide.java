package com.zallador.connectivity;

import java.util.List;

/**
 * An interface used by codecs to send messages towards the transport.
 */
public interface TransportSide {

    /**
     * Sends a batch of messages through to the transport.
     * <br>
     * <br>The messages are sent in the order in which they appear in the list.
     * 
     * @param messages the <code>List</code> that contains the messages to be sent.
     */
    void sendBatchTowardsTransport(List<Message> messages);
    
}
