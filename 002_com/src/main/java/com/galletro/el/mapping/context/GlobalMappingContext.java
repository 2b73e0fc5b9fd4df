package com.galletro.el.mapping.context;

/**
 * This context represents the context which is good for the entire mapping.
 */
public interface GlobalMappingContext {

	
}
