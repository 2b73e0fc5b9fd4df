/*
 * Stores context objects by key in a hash map, holds one parent context, and keeps child contexts
 * keyed by mapping rule. The children map is created only when the first child is set, so child
 * lookups return null until then. The logger is likewise created on first use, which happens only
 * when a null key is given.
 */
package com.galletro.el.mapping.context.impl;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.ComplexRuleContext;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.util.MappingConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ComplexRuleContextImpl implements ComplexRuleContext {

	private Map<Object, Object> contextObjects = new HashMap<Object, Object>();
	private RuleContext parent = null;
	private Map<MappingRule, RuleContext> children = null;
	private Logger LOG;
			
	@Override
	public void addContextObject(Object contextKey, Object context) {
		// A null key is not stored; the call only logs a debug message, and only when debug output
		// is enabled.
		if(contextKey != null) 
			contextObjects.put(contextKey, context);	
		else if(getLog().debugEnabled()) 
			getLog().debug(MessageFormatter.formatMessage(null, "MAP0028", null, MappingConstants.MAP_MESSAGES));
		
	}
	
	@Override
	public Object getContextObject(Object contextKey) {		
		// Returns null both for an absent key and for a key stored with a null value.
		return contextObjects.get(contextKey);
	}

	@Override
	public Object removeContextObject(Object contextKey) {
		return contextObjects.remove(contextKey);
	}

	@Override
	public void clear() {				
		contextObjects.clear();	
	}

	@Override
	public void setParentContext(RuleContext ruleContext) {
        parent = ruleContext;
	}

	@Override
	public RuleContext getParentContext() {
		return this.parent;
	}

	@Override
	public void setChildContext(MappingRule mappingRule, RuleContext ruleContext) {
		if(children == null)
			children = new HashMap<MappingRule, RuleContext>();
		// Setting a rule that is already present replaces its earlier child context.
		children.put(mappingRule, ruleContext);
	}

	@Override
	public void setChildContexts(Map<MappingRule, RuleContext> ruleContexts) {
		if(children == null)
			children = new HashMap<MappingRule, RuleContext>();		
		children.putAll(ruleContexts);		
	}

	@Override
	public Collection<RuleContext> getChildContexts() {		
		// Callers get null, not an empty collection, until some child has been set.
		if(children == null)
			return null;
		// The values view is backed by the map, so later child changes show through it.
		return children.values();
	}

	@Override
	public RuleContext getChildContext(MappingRule rule) {
		if(children!=null)
			return children.get(rule);	
		return null;
	}

	private Logger getLog() {
		if(LOG == null)
			LOG = Logger.getLogger(this.getClass());		
		return LOG;
	}

}
