package com.galletro.el.mapping;

import javax.xml.namespace.QName;

/**
 * <code>RuleHandlerResolver</code> is used by MappingRule to resolve rule handler
 * based on global qualified name or QName of the DOM element within the r:rule
 * node in the wxs. QName can be used as key for binding a rule handler in the
 * repository.
 */
public interface RuleHandlerResolver {
	/**
	 * Resolves rule handler for a given <code>QName</code>.
	 * @param qname qname of the rule element to be resolved from the entry
	 * in the repository
	 * @return RuleHandler instance
	 * @throws RuleHandlerNotFoundException exception thrown when rule handler
	 * is not found for a given <code>QName</code>. 
	 */
	RuleHandler resolve(QName qname) throws RuleHandlerNotFoundException;
}
