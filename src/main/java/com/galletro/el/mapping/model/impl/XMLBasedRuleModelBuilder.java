/*
 * Turns a rule element of the mapping XML into a MappingRule. It looks up the rule handler
 * registered in the shared resolver for the element's namespace and local name, then lets that
 * handler create the model. The builder passes itself to the handler, which can call back into
 * build for other elements.
 */
package com.galletro.el.mapping.model.impl;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.RuleHandlerNotFoundException;
import com.galletro.el.mapping.impl.DefaultRuleHandlerResolver;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleModelBuilder;
import com.galletro.el.util.MappingConstants;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Builds a rule model with the rule handler registered for the element's qualified name.
 */
public class XMLBasedRuleModelBuilder implements RuleModelBuilder {

	@Override
	public MappingRule build(Element ruleElement, MappingContext mappingContext) throws MappingException {
		// getLocalName returns null for elements parsed without namespace awareness, and the QName
		// constructor rejects a null local part. The element must therefore come from a
		// namespace-aware DOM.
		QName qName = new QName(ruleElement.getNamespaceURI(), ruleElement.getLocalName());
		RuleHandler handler = DefaultRuleHandlerResolver.getInstance().resolve(qName);
		// An unregistered element name fails with message MAP0224 naming the QName, instead of
		// returning a null rule.
		if (handler == null) {
			throw new RuleHandlerNotFoundException(MessageFormatter.formatMessage(null, "MAP0224",
					new Object[] { qName }, MappingConstants.MAP_MESSAGES));
		}
		return handler.createModel(ruleElement, mappingContext, this);
	}
}
