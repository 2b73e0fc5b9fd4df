package com.galletro.el.mapping.impl;

import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;
import com.galletro.el.mapping.MappingRuleExecutor;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.RuleHandlerNotFoundException;
import com.galletro.el.mapping.RuleHandlerResolver;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.util.MappingConstants;

import javax.xml.namespace.QName;

/**
 * Default implementation of a mapping rule executor that resolves the 
 * handler for a rule and passes itself to the handler so that the 
 * handler can execute child rules.
 */
public class DefaultMappingRuleExecutor implements MappingRuleExecutor {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute(final MappingRule mappingRule, 
			final MappingContext mappingContext, final RuleContext ruleContext) throws MappingException {
	
		// Resolution goes through the shared resolver singleton on every call, so all executors
		// see the same handlers.
		final RuleHandler ruleHandler = getRuleHandler(mappingRule);
		// A null handler means the QName has no mapping or its class could not be loaded; both are
		// reported as not found.
		if (ruleHandler == null) {
			final QName qName = mappingRule.getQName();
			
			
			throw new RuleHandlerNotFoundException(MessageFormatter.formatMessage(null,
					"MAP0224", new Object[] {
							qName }, MappingConstants.MAP_MESSAGES));
		}
		// Passing this executor lets handlers of complex rules run their child rules through the
		// same resolution.
		ruleHandler.executeRule(mappingRule, mappingContext, ruleContext, this);
	}
	
	
	/**
	 * Get rule handler.
	 * @param mappingRule Rule whose QName selects the handler.
	 * @return Handler for the rule's QName.
	 */
	public RuleHandler getRuleHandler(final MappingRule mappingRule) throws RuleHandlerNotFoundException {
		final RuleHandlerResolver ruleHandlerResolver = 
				getRuleHandlerResolver();

		return ruleHandlerResolver.resolve(mappingRule.getQName());
	}	
	
	/**
	 * Get rule handler resolver.
	 * @return Rule handler resolver.
	 */
	private RuleHandlerResolver getRuleHandlerResolver() {
		
		return DefaultRuleHandlerResolver.getInstance();
	}
	
}
