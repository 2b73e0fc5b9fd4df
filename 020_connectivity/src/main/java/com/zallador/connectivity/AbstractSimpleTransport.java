package com.zallador.connectivity;

import java.util.List;

import org.slf4j.Logger;

/**
 * Convenience implementation for simple transports, which deliver one message at a time and
 * don't need to deal with protocol ACKs, startup, or other complications.  The
 * only methods an implementor needs to write are <code>deliverMessageTowardsTransport(Message)</code>,
 * <code>start()</code>, and possibly <code>shutdown()</code> if additional cleanup is needed.
 */
public abstract class AbstractSimpleTransport extends AbstractTransport {

    /**
     * Constructs a <code>AbstractSimpleTransport</code>.
     * 
     * @param logger       the logger instance
     * @param params       configuration parameters for this plug-in
     *
     * @throws IllegalArgumentException if config props are incorrect.
     * @throws Exception  If some other exception occurs.
     */
    public AbstractSimpleTransport(Logger logger, PluginConstructorParameters.TransportConstructorParameters params) throws IllegalArgumentException, Exception {
        super(logger, params);
    }
    

    /**
     * Delivers each message in order; there is no further element towards the transport, so
     * nothing is forwarded on.
     */
    @Override
    public void sendBatchTowardsTransport(List<Message> messages) {
    	for (Message m : messages) {
	        try {
	            // Null-payload messages go to a separate hook, which ignores them by default.
	            if (m.getPayload() != null)
	                deliverMessageTowardsTransport(m);
	            else
	                deliverNullPayloadTowardsTransport(m);
			} catch (Exception ex) {
			    // A failure is handled per message so the rest of the batch is still delivered;
			    // the failed message is not retried.
			    handleException(ex, m, true);
			}
    	}
    }

    /**
     * Deliver the message to the transport.
     * 
     * @param m the <code>Message</code> object that contains the data to be transformed.
     * @throws Exception if the message delivery fails for any reason.
     */
    public abstract void deliverMessageTowardsTransport(Message m) throws Exception;
    
    /**
     * Default implementation for delivering null payload towards the transport.  Doesn't do anything by default.
     * Subclasses should override this method if they
     * need to use protocol ack functionality.
     *
     * @param m null payload message moving towards the transport
     * @throws Exception If exception occurred while sending message.
     */
    public void deliverNullPayloadTowardsTransport(Message m) throws Exception { /* Do nothing by default */ }
    
    
    /**
     * Handles an exception that occurred on the transport side when processing a <code>Message</code>.
     * Default implementation just logs the exception and message and returns.
     *
     * @param throwable The <code>Exception</code> that occurred.
     * @param m The message that was being processed.
     * @param towardsTransport True if the message was heading towards the transport, false if it was heading towards the host.
     */
    public void handleException(Exception throwable, Message m, boolean towardsTransport) {
        // Includes the concrete subclass name and the message so the warning identifies the
        // failing transport and input.
        String msg = "Transport plug-in " + this.getClass().getSimpleName() + " failed to deliver message " + m + ": ";
        logger.warn(msg + throwable.toString());
        logger.debug(msg, throwable);
    }
 
}
