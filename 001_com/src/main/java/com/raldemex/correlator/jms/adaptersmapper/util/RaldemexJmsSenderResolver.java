package com.raldemex.correlator.jms.adaptersmapper.util;

import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperContext;
import com.raldemex.util.Logger;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.mapping.MappingContext;

import javax.el.ELContext;

/**
 * Resolver to handle ${jmsSender.connectionId} and ${jmsSender.senderId} values
 */
public class RaldemexJmsSenderResolver  extends BaseELResolver {

    private final String JMS_SENDER = "jmsSender";
    private final String JMS_SENDER_ID = "senderId";
    private final String JMS_CONNECTION_ID = "connectionId";
    /**
     * This logger is registered under the receiver resolver's class, so sender messages appear
     * under that name.
     */
    private static final Logger LOGGER = Logger.getLogger(RaldemexJmsReceiverResolver.class);

    /**
     * Determines whether this resolver understands the given base object.
     * @param base -object to test
     * @return true if {@code base} is an instance of {@code JmsSenderMapperContext}
     */
    protected boolean isResolvable(Object base) {
        return (base != null && base instanceof JmsSenderMapperContext);
    }

    /**
     * Determines whether the given base, property pair refers to a value 
     * controlled by this resolver.
     * @param base need be null
     * @param property must equal "jmsSender"
     * @return true if the base is null and the property is "jmsSender"
     */
     protected boolean isResolvable(Object base, Object property) {
        // Throws a NullPointerException on a null property because equals is called on it.
        return (base == null && property.equals(JMS_SENDER));
    }


    /**
     * Gets the JmsSenderMapperContext from the mapping context if {@code base} is null and {@code property} equals {@code JMS_SENDER}.<br/>
     * Gets the value associated with the JMS connection id if the {@code property} equals {@code JMS_CONNECTION_ID}.<br/>
     * Gets the value associated with the JMS sender id if the {@code property} equals JMS_SENDER_ID
     * @param context must not be null 
     * @param base null, or an instance of JmsSenderMapperContext
     * @param property {@code JMS_SENDER}, {@code JMS_CONNECTION_ID} or {@code JMS_SENDER_ID}
     * @return null if the property could not be resolved, otherwise an object representing the property value   
     */
    public Object getValue(ELContext context, Object base, Object property) {
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("getValue called for property "
                    + property + " on base " + (base == null ? null : base.toString()));
        }

        Object result = null;
        // The bare ${jmsSender} identifier resolves to the sender context, which is then the base
        // for connectionId or senderId.
        if (isResolvable(base, property)) {
            //handle ${jmsSender} in targetIds
            MappingContext mappingContext = (MappingContext)context.getContext(MappingContext.class); 
            
            //the JmsSenderMapperContext is taken from the mapping context
            result = mappingContext.getObject(JmsSenderMapperContext.class);
            // Set even if no JmsSenderMapperContext is in the mapping context, so ${jmsSender}
            // resolves to null and stops the resolver chain.
            context.setPropertyResolved(true);
           
        } else if (isResolvable(context, base, property)) {
            //handle ${jmsSender.connectionId} and ${jmsSender.senderId}
            JmsSenderMapperContext jsmcontext = (JmsSenderMapperContext)base;

            // Properties other than connectionId and senderId are left unresolved and return null.
            if (property.equals(JMS_CONNECTION_ID)) {
                result = jsmcontext.getConnectionId();
                context.setPropertyResolved(true);
            } else if (property.equals(JMS_SENDER_ID)) {
                result = jsmcontext.getSenderId();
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
