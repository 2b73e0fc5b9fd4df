package com.galletro.el.mapping;

import com.galletro.mapping.conditionalRule.model.RuleStrategy;

/**
 * This class is used to define multiple instances of same rule. 
 * Instances of rules that will be resolved at runtime. ex: For each.
 */
public interface RuleSet extends RuleStrategy {
}
