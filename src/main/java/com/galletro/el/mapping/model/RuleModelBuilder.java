/*
 * Turns a DOM rule element into a MappingRule model, with the mapping context available while
 * building.
 */
package com.galletro.el.mapping.model;

import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;

import org.w3c.dom.Element;

/**
 * Builds rule models from rule elements.
 */
public interface RuleModelBuilder {

	MappingRule build(Element ruleElement, MappingContext mappingContext) throws MappingException;
}
