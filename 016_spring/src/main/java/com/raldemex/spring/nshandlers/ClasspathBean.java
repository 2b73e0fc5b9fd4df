package com.raldemex.spring.nshandlers;

/**
 * Used by {@link com.raldemex.spring.nshandlers.ClasspathElementParser} class to
 * allow classpath configuration to be specified from within Spring configuration. 
 */
public class ClasspathBean 
{
    // Implementation notes:
	// we need a bean here that gets instantiated into the context
	// in doParse, hence why this class must exist and cannot be internal
}
