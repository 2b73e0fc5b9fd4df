package com.galletro.el.mapping;

/**
 * Keyed objects kept while one rule executes.
 */
public interface RuleContext {

	/**
	 * DefaultSimpleRule reads PROCESSING_FOREACH from here to decide whether to run the rule
	 * again.
	 */
	void addContextObject(Object contextKey, Object context);

	Object getContextObject(Object contextKey);

	Object removeContextObject(Object contextKey);

	void clear();
}
