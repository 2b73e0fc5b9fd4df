/*
 * Declares a rule context that also knows its parent and keeps one child context per mapping rule,
 * so each nested rule's context can be stored and fetched by its rule.
 */
package com.galletro.el.mapping.context;

import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.model.MappingRule;

import java.util.Collection;
import java.util.Map;

public interface ComplexRuleContext extends RuleContext, RuleReferenceContext {
	
	public void setChildContext(MappingRule rule, RuleContext context);
	public void setChildContexts(Map<MappingRule, RuleContext> childContexts);
	public Collection<RuleContext> getChildContexts();
	public RuleContext getChildContext(MappingRule rule);
}
