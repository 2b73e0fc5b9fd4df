/*
 * Turns placeholders in a string into values looked up in given properties.
 */
package com.raldemex.spring.strategy;

import java.util.Properties;

/**
 * Strategy for property substitution.
 */
public interface PropertySubstitutionStrategy
{
	public String substitute(Properties properties, String string);
}
