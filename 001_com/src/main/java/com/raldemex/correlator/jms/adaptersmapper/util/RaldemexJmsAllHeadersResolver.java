package com.raldemex.correlator.jms.adaptersmapper.util;

import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.galletro.adapters.services.jms.JmsAllHeadersELResolver;
import com.galletro.el.mapping.MappingContext;

import java.util.Map;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.Destination;

/**
 * Resolver that converts Destination values of the JMSDestination and JMSReplyTo headers
 * into their string form using the JmsReceiverMapperContext.
 */
public class RaldemexJmsAllHeadersResolver extends JmsAllHeadersELResolver {

	private final Logger LOG = Logger.getLogger(RaldemexJmsAllHeadersResolver.class);

	public RaldemexJmsAllHeadersResolver() {
		super();
	}

	@Override
    protected boolean isResolvable(ELContext context, Object base, Object property) {
        return super.isResolvable(context, base, property);
    }
	
	/**
	 * Gets the value of the JMS headers.
	 * 
	 * If this resolver does not understand "base", null is returned.
	 * Otherwise the headers are resolved by the superclass. If the result is a map,
	 * any Destination values of the JMSDestination and JMSReplyTo entries are replaced
	 * by their string form.
	 * 
	 * @param context the EL context, which must provide a MappingContext
	 * @param base the base object
	 * @param property the property to resolve
	 * @return null if the property could not be resolved, otherwise the resolved headers.
	 */
	public Object getValue(ELContext context, Object base, Object property) {
	        
	    	Object resultFromBase = null;
	    	// The mapping context is looked up even when base is not resolvable; an EL context
	    	// without a MappingContext fails with a NullPointerException only once the resolvable
	    	// branch dereferences it.
	    	MappingContext mapContext = (MappingContext)context.getContext(MappingContext.class);
	    	
	    	if (this.isResolvable(context, base, property)) {
	    		// May be null; that only matters if a header actually holds a Destination, since
	    		// processDestinationHeader throws on a null context before it reads the map.
	    		JmsReceiverMapperContext jmsMsgRcvrMaCntxt = (JmsReceiverMapperContext) mapContext.getObject(JmsReceiverMapperContext.class);
	    		// Try and create an object for this property
	    		resultFromBase = super.getValue(context, base, property);
	    		
	    		// The map is rewritten in place, so the superclass's map itself ends up holding
	    		// strings instead of Destination objects.
	    		if ((null != resultFromBase) && (resultFromBase instanceof Map) && context.isPropertyResolved()) {
	    			// Check if we need to resolve any of the destinations
	    			processDestinationHeader("JMSDestination", (Map<String,Object>) resultFromBase, jmsMsgRcvrMaCntxt);
		    		processDestinationHeader("JMSReplyTo", (Map<String, Object>)resultFromBase, jmsMsgRcvrMaCntxt);
	    		}
	    	}
	    	
	    	// A result is returned only while the property is still marked resolved, so a value
	    	// left after the superclass cleared the flag is dropped as null.
	    	if ((null != resultFromBase) && context.isPropertyResolved()) {
	    		// resultFromBase has been set and the super.getValue did not cause any exceptions
	    		return resultFromBase;
	    	} else {
	    		return null;
	    	}

	}
	
	/** Method to resolve destination headers for the JMSDestination and JMSReplyTo
	 * 
	 * @param headerName the name of the header to convert
	 * @param headersMap the headers, updated in place
	 * @param jmsContext the context used to convert the destination
	 */
	private void processDestinationHeader(String headerName, Map<String,Object> headersMap, JmsReceiverMapperContext jmsContext) {
		// Check if it is a Destination object, if so then replace it by its string form
		if (null == jmsContext) {
			// Thrown for either header, even when neither holds a Destination, because the null
			// check comes before the map lookup.
			throw new RuntimeException("The JmsMessageReceiverMapperContext should not be null.");
		}
		Object value = headersMap.get(headerName);
		// A missing header or one already held as a string is left unchanged; instanceof is false
		// for null.
		if ((value instanceof Destination)) {
			LOG.debug("Invoking JmsMessageReceiverMapperContext.destinationToString() to resolve the value of " + headerName);
			try {
				value = jmsContext.destinationToString((Destination)value);
				headersMap.put(headerName, value);
			} catch (Exception e) {
				// Any conversion failure is wrapped as an ELException so the EL caller sees the
				// header name and the cause.
				throw new ELException("Failed to map header '" + headerName + "': " + ExceptionUtil.getMessageFromException(e), e);
			}
		}
	}

	/**
	 * Sets the value of the headers.
	 *
	 * If this resolver does not understand "base", it returns immediately.
	 * Otherwise the call is passed on to the superclass.
	 * @param context the EL context
	 * @param base decides if the call is handled
	 * @param property the property to set
	 * @param value the value to set
	 */
	@Override
	public void setValue(ELContext context, Object base, Object property,
			Object value) {
       if (!isResolvable(context, base, property)) {
            return;
        } else {
            super.setValue(context,base,property,value);
        }	
	}

	
}
