package com.raldemex.spring.strategy;

import org.w3c.dom.Node;

/**
 * Strategy for XML based substitution.  Allows an implementing class to preprocess a document 
 * before being passed to spring for interpretation and processing
 */
public interface StrategyProcessor
{
	/**
	 * Implementations change the DOM in place; Spring reads the modified tree after this returns.
	 */
	public void preprocess(Node root);
}
