package com.raldemex.correlator.jms.adaptersmapper.util;

import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperContext;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.galletro.adapters.services.jms.JmsHeaderELResolver;
import com.galletro.el.mapping.MappingContext;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.Destination;

/** This resolver is responsible for resolving JMS headers. If the header value is an instance of Destination
 * then the code converts the Destination into a string using the JmsReceiverMapperContext and this string is returned. 
 */
public class RaldemexJmsHeaderResolver extends
		JmsHeaderELResolver {

	private final Logger LOG = Logger.getLogger(RaldemexJmsHeaderResolver.class);

	/**
	 * Creates the resolver. The JmsReceiverMapperContext used to convert destinations
	 * is taken from the MappingContext of the EL context when a value is resolved.
	 */
	public RaldemexJmsHeaderResolver() {
		super(true);
	}

    /**
     * Tests whether {@code base} could be resolved by this resolver.
     */
    protected boolean isResolvable(ELContext context, Object base, Object property) {
        return super.isResolvable(context, base, property);
    }

	/**
	 * Gets the value of the JMS header.
	 * <br/>
	 * If the header value is a Destination, it is converted into a string using the
	 * JmsReceiverMapperContext. If the conversion fails, an exception is thrown.
	 * <br/>
	 * 
	 * If this resolver does not understand "base", it returns {@code null}.
	 * Otherwise, it will attempt to retrieve the JMS header,
	 * returning either the JMS header or {@code null}.
	 * 
	 * 
	 * @return the Object representing the given JMS header, if found. {@code null} otherwise
	 * @throws ELException if a Destination value could not be converted
	 */
	public Object getValue(ELContext context, Object base, Object property) {
	        
	    	Object result = null;
	    	Object resultFromBase = null;
	    	// Fetched before the resolvable check; only the resolvable branch dereferences it, so
	    	// that branch needs a MappingContext in the EL context.
	    	MappingContext mapContext = (MappingContext)context.getContext(MappingContext.class);
	    	
	    	if (this.isResolvable(context, base, property)) {
	    		JmsReceiverMapperContext jmsMsgRcvrMaCntxt = (JmsReceiverMapperContext) mapContext.getObject(JmsReceiverMapperContext.class);
	    		// Try and create an object for this property
	    		resultFromBase = super.getValue(context, base, property);
	    		
	    		// Only Destination values are converted; strings and other header types fall
	    		// through and are returned unchanged from resultFromBase.
	    		if ((null != resultFromBase) && (resultFromBase instanceof Destination) && context.isPropertyResolved()  ) {
	    			// It is a Destination object, so convert it into a string
	    			LOG.debug("The header " + property + " value is an instance of " + Destination.class);
	    			if (null == jmsMsgRcvrMaCntxt) {
	    				// Raised only when a Destination actually needs converting, unlike the
	    				// all-headers resolver, which checks up front.
	    				throw new RuntimeException("The JmsMessageReceiverMapperContext should not be null.");
	    			}
					LOG.debug("Invoking JmsMessageReceiverMapperContext.destinationToString() to resolve the value of " + property);
					try {
						result = jmsMsgRcvrMaCntxt.destinationToString((Destination)resultFromBase);
						
					} catch (Exception e) {
						// The resolved flag is cleared before throwing so the failed header is not
						// taken as resolved by a caller that catches the exception.
						context.setPropertyResolved(false);
						throw new ELException("Failed to map header '" + property + "': " + ExceptionUtil.getMessageFromException(e), e);
					}
	    		}
	    	}
	    	// A converted string wins over the raw Destination; the flag is set again in case the
	    	// conversion reset it.
	    	if (null != result) {
	    		// The destination was converted
	    		context.setPropertyResolved(true);
	    		return result;
	    	} else if ((null != resultFromBase) && context.isPropertyResolved()){
	    		// resultFromBase has been set and the super.getValue did not cause any exceptions
	    		// this will include the case where the header value is a string.
	    		return resultFromBase;
	    	} else {
	    		// Also reached when the conversion returned null, so a Destination that maps to
	    		// null yields null rather than the raw object.
	    		return null;
	    	}

	}
	
	/**
	 * Sets the value of the JMS headers to a new value.
	 *<br/>
	 * <br/>
	 * If this resolver does not understand {@code base}, it returns
	 * immediately. Otherwise the call is passed on to the superclass.
	 * @param context the EL context
	 * @param base is used to determine if the call is handled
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
