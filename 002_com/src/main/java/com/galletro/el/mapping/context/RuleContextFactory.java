/*
 * Creates a fresh rule context matching a mapping rule's kind: a ComplexRuleContextImpl for
 * complex rules and a RuleContextImpl for simple rules.
 */
package com.galletro.el.mapping.context;

import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleContextImpl;
import com.galletro.el.mapping.context.impl.ComplexRuleContextImpl;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.SimpleRule;

public class RuleContextFactory {

	/**
	 * A null rule or any other rule type also gets a RuleContextImpl, and a new instance is built
	 * on every call.
	 */
	public static RuleContext getRuleContext(MappingRule rule) {
		RuleContext ruleContext = null;
		
		if (rule instanceof SimpleRule) {
			ruleContext = new RuleContextImpl();
		} else if (rule instanceof ComplexRule) {
			ruleContext = new ComplexRuleContextImpl();
		} else {
			// Default to SimpleRule..
			ruleContext = new RuleContextImpl();
		}
		return ruleContext;
	}
}
