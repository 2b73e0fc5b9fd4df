/*
 * Lets a rule model run itself against the mapping context and the per-rule context, reporting
 * failures as MappingRuleExecutionException.
 */
package com.galletro.el.mapping.model;

import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingRuleExecutionException;
import com.galletro.el.mapping.RuleContext;

/**
 * A rule that executes itself.
 */
public interface ExecutableRule {

	void executeRule(MappingContext mappingContext, RuleContext ruleContext) throws MappingRuleExecutionException;
}
