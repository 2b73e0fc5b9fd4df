package com.galletro.adapters.services.resolver.helper;

import com.galletro.el.mapping.MappingContext;

import javax.el.ELException;

/**
 * A helper for the JSON,XML and Date resolvers
 */
public interface ResolverHelper {

	
	/**
	 * Performs getValue on ELResolver's on getValue
	 * 
	 * @param context
	 *            the mapping context
	 * @param base
	 *            the base object
	 * @param property
	 *            the property string
	 * @return the property
	 */
	public Object getValue(MappingContext context, Object base, Object property);
	
	/**
	 * Performs setValue on ELResolver's setValue
	 * 
	 * @param context
	 *            the mapping context
	 * @param base
	 *            the base object
	 * @param property
	 *            the property string
	 * @param convertedValue
	 *            the converted value of the object
	 * @exception ELException
	 *                thrown if thrown during an EL Resolution phase
	 */
	public void setValue(MappingContext context, Object base, Object property,
			Object convertedValue)throws ELException;
}
