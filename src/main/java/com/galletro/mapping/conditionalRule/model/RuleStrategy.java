package com.galletro.mapping.conditionalRule.model;

/**
 * Marker for a strategy that groups rules.
 */
public interface RuleStrategy {
}
