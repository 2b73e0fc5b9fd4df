package com.raldemex.correlator.jms.adaptersmapper.util;

import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;
import com.raldemex.util.Logger;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.mapping.MappingContext;

import javax.el.ELContext;

/**
 * Resolver to handle ${jmsReceiver.connectionId} and ${jmsReceiver.receiverId} values
 */
public class RaldemexJmsReceiverResolver extends BaseELResolver {

    private final String JMS_RECEIVER = "jmsReceiver";
    private final String JMS_RECEIVER_ID = "receiverId";
    private final String JMS_CONNECTION_ID = "connectionId";
    private static final Logger LOGGER = Logger.getLogger(RaldemexJmsReceiverResolver.class);

    /**
     * Determines whether this resolver understands the given base object.
     * @param base -object to test
     * @return true if {@code base} is an instance of {@code JmsReceiverMapperContext}
     */
    protected boolean isResolvable(Object base) {
        return (base != null && base instanceof JmsReceiverMapperContext);
    }

    /**
     * Determines whether the given base, property pair refers to a value 
     * controlled by this resolver.
     * @param base need be null
     * @param property must equal "jmsReceiver"
     * @return true if the base is null and the property is "jmsReceiver"
     */
    protected boolean isResolvable(Object base, Object property) {
        // The property is dereferenced directly, so a null property throws a NullPointerException
        // here.
        return (base == null && property.equals(JMS_RECEIVER));
    }

    /**
     * Gets the JmsReceiverMapperContext from the mapping context if {@code base} is null and {@code property} equals {@code JMS_RECEIVER}.<br/>
     * Gets the value associated with the JMS connection id if the {@code property} equals {@code JMS_CONNECTION_ID}.<br/>
     * Gets the value associated with the JMS receiver id if the {@code property} equals JMS_RECEIVER_ID
     * @param context must not be null 
     * @param base null, or an instance of JmsReceiverMapperContext
     * @param property {@code JMS_RECEIVER}, {@code JMS_CONNECTION_ID} or {@code JMS_RECEIVER_ID}
     * @return null if the property could not be resolved, otherwise an object representing the property value   
     */
    public Object getValue(ELContext context, Object base, Object property) {
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("getValue called for property "
                    + property + " on base " + (base == null ? null : base.toString()));
        }

        Object result = null;
        // First step: the bare ${jmsReceiver} identifier resolves to the context object, which
        // becomes the base for the next lookup.
        if (isResolvable(base, property)) {
            //handle ${jmsReceiver} in targetIds
            MappingContext mappingContext = (MappingContext)context.getContext(MappingContext.class); 
            
            //the JmsReceiverMapperContext is taken from the mapping context
            result = mappingContext.getObject(JmsReceiverMapperContext.class);
            // Marked resolved even when the mapping context holds no JmsReceiverMapperContext, so
            // ${jmsReceiver} then evaluates to null instead of falling to other resolvers.
            context.setPropertyResolved(true);
            
        } else if (isResolvable(context, base, property)) {
            //handle ${jmsReceiver.connectionId} and ${jmsReceiver.receiverId}
            JmsReceiverMapperContext jrmcontext = (JmsReceiverMapperContext)base;

            // Any other property on a JmsReceiverMapperContext leaves the flag unset and returns
            // null, so another resolver may still handle it.
            if (property.equals(JMS_CONNECTION_ID)) {
                result = jrmcontext.getConnectionId();
                context.setPropertyResolved(true);
            } else if (property.equals(JMS_RECEIVER_ID)) {
                result = jrmcontext.getReceiverId();
                context.setPropertyResolved(true);
            }
        }

        return result;
    }

    /**
     * Empty method, setting values is not supported by this resolver.
     * @param context not used
     * @param base not used
     * @param property not used
     * @param value not used
     */

    public void setValue(ELContext context, Object base, Object property, Object value) {
    }
}
