package com.galletro.el.mapping.model;

import java.util.Map;

/**
 * A rule that reads one source expression and writes one target expression.
 */
public interface SimpleRule extends MappingRule {

	void setAttributeMap(Map<String, String> attributeMap);

	Map<String, String> getAttributeMap();

	/**
	 * Marks a rule whose collection value is written element by element.
	 */
	void setIsCollection(boolean isCollection);

	boolean getIsCollection();
}
