/*
 * Callback a RuleHandler receives to execute a rule with its mapping and rule contexts.
 */
package com.galletro.el.mapping;

import com.galletro.el.mapping.model.MappingRule;

/**
 * Executes one mapping rule.
 */
public interface MappingRuleExecutor {

	void execute(MappingRule mappingRule, MappingContext mappingContext, RuleContext ruleContext) throws MappingException;
}
