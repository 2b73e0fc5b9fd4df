package com.galletro.el.mapping;

import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleModelBuilder;

/**
 * Parses rule elements of one kind into rule models and executes those rules.
 */
public interface RuleHandler {

	/**
	 * Both variants report a malformed element as MappingRuleParserException.
	 */
	MappingRule createModel(Object ruleElem, RuleModelBuilder ruleModelBuilder) throws MappingRuleParserException;

	MappingRule createModel(Object ruleElem, MappingContext mappingContext, RuleModelBuilder ruleModelBuilder)
			throws MappingRuleParserException;

	void init();

	/**
	 * Execution failures are reported as MappingRuleExecutionException, which keeps the cause.
	 */
	void executeRule(MappingRule mappingRule, MappingContext mappingContext, RuleContext ruleContext,
			MappingRuleExecutor mappingRuleExecutor) throws MappingRuleExecutionException;
}
