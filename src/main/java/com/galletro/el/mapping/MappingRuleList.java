package com.galletro.el.mapping;

import com.galletro.el.mapping.model.MappingRule;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rules of one mapping manager, in the order added.
 */
public class MappingRuleList {

	private final List<MappingRule> rules = new ArrayList<MappingRule>();

	public void addRule(MappingRule rule) {
		rules.add(rule);
	}

	public Iterator<MappingRule> getRules() {
		// Iterates the live list. Adding a rule during iteration makes the next step throw
		// ConcurrentModificationException.
		return rules.iterator();
	}
}
