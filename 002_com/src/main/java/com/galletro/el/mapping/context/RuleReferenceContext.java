package com.galletro.el.mapping.context;

import com.galletro.el.mapping.RuleContext;

/**
 * Links a rule context to the context that encloses it.
 */
public interface RuleReferenceContext extends RuleContext {

	
	/**
	 * 
	 * @param context the parent context
	 */
	public void setParentContext(RuleContext context);
	
	/*
	 * Get the parent context.
	 */
	public RuleContext getParentContext();
	
}
