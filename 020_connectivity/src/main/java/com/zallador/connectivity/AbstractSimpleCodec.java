package com.zallador.connectivity;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Convenience abstract implementation for codec plug-ins that transform one message at a time.
 */
public abstract class AbstractSimpleCodec extends AbstractCodec {

    /**
     * Constructs a <code>AbstractSimpleCodec</code> instance.
     * 
     * @param logger       the logger instance
     * @param params       configuration parameters for this plug-in
     * 
     * @throws IllegalArgumentException if config properties are incorrect.
     * @throws Exception  If some other exception occurs.
     */
    public AbstractSimpleCodec(Logger logger, PluginConstructorParameters.CodecConstructorParameters params) throws IllegalArgumentException, Exception {
        super(logger, params);
    }

    /**
     * Transform the message arriving from the host to the format required by the transport.
     * 
     * @param m the <code>Message</code> object that contains the data to be transformed.
     * @return The result of the transformation.
     * @throws Exception if the transformation fails for any reason.
     */
    public abstract Message transformMessageTowardsTransport(Message m) throws Exception;
    
    /**
     * Transform the message arriving from the transport to the format required by the host.
     * 
     * @param m the <code>Message</code> object that contains the data to be transformed.
     * @return The result of the transformation.
     * @throws Exception if the transformation fails for any reason.
     */
    public abstract Message transformMessageTowardsHost(Message m) throws Exception;
    
    
    /**
     * Transforms each message in order and forwards the survivors as a single batch; an empty
     * input still forwards an empty list.
     */
    @Override
    public void sendBatchTowardsTransport(List<Message> messages) {
        List<Message> output = new ArrayList<Message>(messages.size());        
    	for (Message m : messages) {
    	    Message result = null;
	        try {
	            // Messages with a null payload go to a separate hook so subclasses can handle them
	            // without special-casing null in the main transform.
	            if (m.getPayload() != null)
	                result = transformMessageTowardsTransport(m);
	            else
	                result = transformNullPayloadTowardsTransport(m);
			} catch (Exception rte) {
			    // A failure on one message does not abort the batch; whatever handleException
			    // returns takes the failed message's place, and the default of null drops it.
			    result = handleException(rte, m, true);
			}
            
            // A null result is not sent any further.
            if (result != null)
                output.add(result);
    	}
    	// Exactly one downstream call is made per incoming batch, whatever number of messages were
    	// dropped.
    	transportSide.sendBatchTowardsTransport(output);
    }
    
    /**
     * Mirror of the transport-bound path: transform in order, drop null results, forward one batch
     * towards the host.
     */
    @Override
    public void sendBatchTowardsHost(List<Message> messages) {
        List<Message> output = new ArrayList<Message>(messages.size());        
        for (Message m : messages) {
            Message result = null;
            try {
                if (m.getPayload() != null)
                    result = transformMessageTowardsHost(m);
                else
                    result = transformNullPayloadTowardsHost(m);
            } catch (Exception rte) {
                // The false flag tells handleException the message was heading towards the host.
                result = handleException(rte, m, false);
            }
            
            // A null result is not sent any further.
            if (result != null)
                output.add(result);
        }
        hostSide.sendBatchTowardsHost(output);
        
    }
    
    /**
     * Default implementation for handling null payloads meant to go towards the transport.  Just
     * sends them through.  Subclasses should override this method if they
     * need to use protocol ack functionality.
     *
     * @param m null payload message moving towards the transport
     * @return Null payload to continue to move towards the transport, or a different Message if desired, or null if the system should not continue any further.
     */
    public Message transformNullPayloadTowardsTransport(Message m) throws Exception {
        // Passing the message through unchanged keeps null-payload messages flowing to the next
        // element.
        return m;
    }
    
    /**
     * Default implementation for transforming null payloads meant to go towards the host.  Just
     * sends them through.  Subclasses should override this method if they
     * need to use protocol ack functionality.
     *
     * @param m null payload message moving towards the host
     * @return Null payload to continue to move towards the host, or a different Message if desired, or null if the system should not continue any further.
     */
    public Message transformNullPayloadTowardsHost(Message m) throws Exception {
        return m;
    }

    /**
     * Handles an exception that occurred, when processing a <code>Message</code> that was destined towards the transport or the host.
     * Default implementation just logs the exception and message and returns.
     *
     * @param throwable The <code>Exception</code> that occurred.
     * @param m The message that was being transformed
     * @param towardsTransport Whether the message was heading towards the transport (true) or host (false)
     *
     * @return The message to be sent, or null if nothing is to be sent.
     */
    public Message handleException(Exception throwable, Message m, boolean towardsTransport) {
        // Uses the concrete subclass name and the message's truncated toString so the warning
        // points at the failing codec and input.
        String msg = "Codec plug-in " + this.getClass().getSimpleName() + " failed to transform message " + m + ": ";
        logger.warn(msg + throwable.toString());
        // The full stack trace appears only at debug level; the warning above carries just the
        // exception text.
        logger.debug(msg, throwable); //log stack trace only for debug
        return null;
    }
    
}
