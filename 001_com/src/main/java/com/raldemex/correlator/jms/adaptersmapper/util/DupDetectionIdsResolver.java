package com.raldemex.correlator.jms.adaptersmapper.util;

import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.DefaultParameter;
import com.galletro.caf.service.mapping.Parameter;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.mapping.MappingContext;

import javax.el.ELContext;

/**
 *The DupDetectionIdsResolver is responsible for attempting to resolve the keyword jmsDupDetection.<br/>
 * ${jmsDupDetection} resolves to the parameter map of the mapping context.
 * ${jmsDupDetection.*.PARAM} resolves to the String object stored under the name PARAM in the mapping context.
 * 
 * If no such object exists, or it is not a String, the property resolves to null.<br/>
 */
public class DupDetectionIdsResolver extends BaseELResolver {

	private static final Logger LOGGER = Logger.getLogger(DupDetectionIdsResolver.class);
    
    /**
     * Determines whether this resolver understands the given base object.
     *
     * @param base - object to test
     * @return true if <code>base</code> is an instance of <code>ParameterMap</code>
     */
    protected boolean isResolvable(Object base) {
        
        boolean result = (base != null && base instanceof ParameterMap);       

        return result;
    }

    /**
     * Determines whether the given base, property pair refers to a value 
     * controlled by this resolver.
     *
     * @param base - must be null
     * @param property - must be "jmsDupDetection"
     * @return true if the pair refers to the ${jmsDupDetection} value
     */
    protected boolean isResolvable(Object base, Object property) {
        // A null property throws a NullPointerException here.
        return (base == null && property.equals("jmsDupDetection"));
    }

   /**
     * Gets the value associated with the base object for the specified property.
     * 
     * ${jmsDupDetection} resolves to the parameter map. ${jmsDupDetection.*.PARAM} resolves to
     * the String object stored under the name PARAM in the mapping context.
     * 
     * If no such object exists, or it is not a String, the result is null.
     *
     * @param context must not be null 
     * @param base one of two values is valid
     *        first: null, with the property "jmsDupDetection", which will resolve to the parameter map
     *        second: an instance of ParameterMap
     * @param property is the name of the parameter to resolve
     * @return the resolved value, or null if nothing was resolved
     */
    public Object getValue(ELContext context, Object base, Object property) {      
        Object result = null;
        //handle ${jmsDupDetection}
        if (isResolvable(base, property)) {            
        	MappingContext mappingContext = (MappingContext) context.getContext(MappingContext.class);
    		// Null if the mapping context has no ParameterMap; the property is still marked
    		// resolved.
    		ParameterMap paramMap = (ParameterMap) mappingContext.getObject(ParameterMap.class);
    		result = paramMap; //resolve parameter map
    		context.setPropertyResolved(true);  
        }       
        //handle ${jmsDupDetection.*.PARAM}
        if (isResolvable(context, base, property)) {
        	MappingContext mappingContext = (MappingContext)context.getContext(MappingContext.class);
                
            if (property instanceof String) {
                String name = (String)property;
                // The value is read from the mapping context by name, not from the ParameterMap
                // passed as base, so a value written with setValue is not what this returns.
                Object value = mappingContext.getObject(name);
                // Non-string values, such as numbers, are dropped and give null, while the
                // property is still reported as resolved.
                if ((value != null) && (value instanceof String)) {                	
                    result = value; 
                }               
            }
            // we always resolve our top level
            context.setPropertyResolved(true);
        }
        return result;
    }

    /**
     * Sets/adds a parameter value
     *
     * If the property is a String, a parameter with that name is added to the 
     * parameter map given as {@code base}. If a parameter with the same name
     * is already present, its value will be updated. 
     * 
     * @param context must not be null 
     * @param base shall be an object instance of ParameterMap
     * @param property the name of the parameter
     * @param value the value of the parameter
     */
    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
        if (LOGGER.debugEnabled()) {
            LOGGER.debug("setValue called for property " + property + " on base "
                    + (base == null ? null : base.toString()) + " with value "
                    + (value == null ? null : value.toString()));
        }
        if (isResolvable(context, base, property)) {
        	ParameterMap paramMap = (ParameterMap) base;
        	// Non-string property names are ignored and the flag stays unset.
        	if (property instanceof String) {        		
               String name = (String)property;               
               Parameter param = paramMap.getParameter(name);
               // Adds a new parameter on first use; a repeated name only overwrites the value, so
               // each name appears at most once when added through this method.
               if (param == null) {
            	   param = new DefaultParameter();
            	   param.setParameterName(name);
            	   param.setParameterValue(value);
            	   paramMap.addParameter(param);
               } else {
            	   param.setParameterValue(value);
               }
         
              // Set only after the map was updated, so a caller that sees the flag knows the value
              // was stored.
              context.setPropertyResolved(true);     
            } 
        }
    }
}
