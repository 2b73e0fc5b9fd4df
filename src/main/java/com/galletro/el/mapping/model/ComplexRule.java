/*
 * Describes a rule that owns child rules keyed by string, alongside a source, a target expression,
 * an optional action with its resources, the rule's attributes and a collection flag.
 */
package com.galletro.el.mapping.model;

import com.galletro.el.expression.ELExpression;
import com.galletro.el.mapping.MappingAction;

import java.util.Map;

/**
 * A rule with child rules.
 */
public interface ComplexRule extends MappingRule {

	Object getSource();

	ELExpression getTarget();

	String[] getMappingActionResources();

	void setMappingActionResources(String[] actionResources);

	Map<String, MappingRule> getRuleMap();

	void setRuleMap(Map<String, MappingRule> rules);

	void setAction(MappingAction action);

	/**
	 * Lets the action be given by a string instead of a MappingAction instance.
	 */
	void setAction(String action);

	MappingAction getMappingAction();

	void setAttributeMap(Map<String, String> attributeMap);

	Map<String, String> getAttributeMap();

	void setIsCollection(boolean isCollection);

	boolean getIsCollection();
}
