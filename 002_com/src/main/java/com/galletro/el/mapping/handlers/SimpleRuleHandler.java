/*
 * Turns a rule DOM element into a SimpleRule model and later runs such a model. createModel checks
 * that the input is an Element named rule in one of two accepted namespaces. It gathers the
 * element's attributes plus the values found for seven known names, requires source and target,
 * and fills defaults for a missing id and action. It then builds a DefaultSimpleRule carrying a
 * RuleInfoImpl and the attribute map. executeRule repeats the name check, requires the rule to be
 * both executable and simple, and hands execution to the rule itself with the given contexts.
 */
package com.galletro.el.mapping.handlers;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingRuleExecutionException;
import com.galletro.el.mapping.MappingRuleExecutor;
import com.galletro.el.mapping.MappingRuleParserException;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.ExecutableRule;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.MappingRuleUtils;
import com.galletro.el.mapping.model.RuleModelBuilder;
import com.galletro.el.mapping.model.SimpleRule;
import com.galletro.el.mapping.model.impl.DefaultSimpleRule;
import com.galletro.el.mapping.model.impl.RuleInfoImpl;
import com.galletro.el.util.MappingConstants;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Rule handler implementation that parses and executes a simple rule.
 */
public class SimpleRuleHandler implements RuleHandler {

	/** Logger. */
    protected Logger LOG = Logger.getLogger(this.getClass());

    /** Local name for the rule element. */
    public static final String localName = "rule";

    /** Fully qualified name for the rule element. */
	public static final QName QNAME = new QName("http://www.raldemex.com/schema/mapping/1.0", "rule");
	
	/** Fully qualified name for the rule element, old namespace. */
	public static final QName QNAME_OLD = new QName("http://www.galletro.com/caf/mapping1.0", "rule");
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public MappingRule createModel(final Object ruleElem, final RuleModelBuilder ruleModelBuilder)
			throws MappingRuleParserException {
		// Delegates with no mapping context, so the built rule holds a null context.
		return createModel(ruleElem, null /* mappingContext */, ruleModelBuilder);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MappingRule createModel(final Object ruleObj, 
			final MappingContext mappingContext, final RuleModelBuilder ruleModelBuilder)
			throws MappingRuleParserException {
		
		// Only DOM elements can be parsed; any other input, null included, fails here before the
		// cast.
		if (!(ruleObj instanceof Element)) {
			throw new MappingRuleParserException(MessageFormatter.formatMessage(null,
					"MAP0226", new Object[] {
							ruleObj, Element.class }, MappingConstants.MAP_MESSAGES));
		}
		final Element ruleElem = (Element) ruleObj;
		
		final NamedNodeMap nodeMap = ruleElem.getAttributes();
		
		// Starts with every raw DOM attribute keyed by name; a null attribute map from the element
		// leaves it empty.
		final Map<String, String> attributeMap = new HashMap<String, String>();
		if (nodeMap != null) {
			
			int len = nodeMap.getLength();
			for (int x = 0; x < len; x++) {
				final Attr attr = (Attr) nodeMap.item(x);
				attributeMap.put(attr.getName(), attr.getValue());
			}
		}

		// QName equality compares namespace and local name only, so the element's prefix has no
		// effect on the check below.
		QName ruleQname = new QName(ruleElem.getNamespaceURI(), ruleElem
				.getLocalName(), ruleElem.getPrefix());

		// Sanity check
		if (!QNAME.equals(ruleQname) && !QNAME_OLD.equals(ruleQname)) {
			throw new MappingRuleParserException(MessageFormatter.formatMessage(null,
					"MAP0250", new Object[] {
							ruleQname, QNAME, SimpleRuleHandler.class }, MappingConstants.MAP_MESSAGES));
		}

		// Values the utility returns for the seven known names overwrite same-named raw attributes
		// in attributeMap, and only valueMap feeds the checks below.
		final Map<String, String> valueMap = 
			MappingRuleUtils.getValueMapForAttrOrElem(ruleElem, "collection", "source", "target", "action", "resource", "type", "id");
			
		for (final Map.Entry<String, String> entry : valueMap.entrySet())
			attributeMap.put(entry.getKey(), entry.getValue());
		
		// Extract and validate attributes from rule

		final String source;
		final String target;
		final String actionName;
		final String[] actionResources;
		final String type;
		final String id;

		/*
		 * src
		 */
		source = valueMap.get("source");
		// Source and target are the only required values; each absence throws with the missing
		// name in the message.
		if (source == null) {
			throw new MappingRuleParserException(MessageFormatter.formatMessage(null,
					"MAP0216", new Object[] {
							ruleObj, "source" }, MappingConstants.MAP_MESSAGES));
		}

		/*
		 * target
		 */
		target = valueMap.get("target");
		if (target == null) {
			throw new MappingRuleParserException(MessageFormatter.formatMessage(null,
					"MAP0216", new Object[] {
							ruleObj, "target" }, MappingConstants.MAP_MESSAGES));
		}
		
		/*
		 * action
		 */
		actionName = valueMap.get("action");
		// A missing action, resource or id is only logged at debug level, and a missing type only
		// as a warning; none of them stops parsing.
		if (actionName == null) {
			if (LOG.debugEnabled()) {
				LOG.debug(MessageFormatter.formatMessage(null,
						"MAP0314", new Object[] {
								"action", ruleElem }, MappingConstants.MAP_MESSAGES));
			}
		}
		
		/*
		 * resource
		 */
		
		final String actionResource = valueMap.get("resource");
		if (actionResource == null) {
			if (LOG.debugEnabled()) {
				LOG.debug(MessageFormatter.formatMessage(null,
						"MAP0314", new Object[] {
								"resource", ruleElem }, MappingConstants.MAP_MESSAGES));
			}
			

		}


		/*
		 * type
		 */
		type = valueMap.get("type");
		if (type == null) {
			if (LOG.warnEnabled()) {
				LOG.warn(MessageFormatter.formatMessage(null,
						"MAP0312", new Object[] {
								"type", ruleElem }, MappingConstants.MAP_MESSAGES));
			}
		}

		/*
		 * id 
		 */
		id = valueMap.get("id");
		if (id == null) {
			if (LOG.debugEnabled()) {
				LOG.debug(MessageFormatter.formatMessage(null,
						"MAP0314", new Object[] {
								"id", ruleElem }, MappingConstants.MAP_MESSAGES));
			}
		}

		// Create and return SimpleRule model

		// Compensate for missing id
		final String finalId = ((id == null) || id.equals("") ? "DEFAULT_RULE_ID" : id);

		// Missing action becomes the empty action name
		final String finalActionName = (actionName == null ? "" : actionName);

		// The array always has exactly one slot, which holds null when no resource was given.
		actionResources = new String[] {actionResource};
				
		// A missing action was turned into the empty name above, so the factory is never asked
		// with null.
		final MappingAction mappingAction = MappingActionFactory.getMappingAction(finalActionName);
		
		// The model is always tagged with QNAME, even for an element in the old namespace, so the
		// name check in executeRule passes for it; the element's actual name is kept only in the
		// rule info.
		final SimpleRule simpleRule =  new DefaultSimpleRule(QNAME, finalId, type,
				source, target, mappingAction, actionResources, mappingContext);

		// The same attributeMap instance is handed to both the rule info and the rule.
		final RuleInfoImpl ruleInfo = new RuleInfoImpl(ruleQname, source, target, finalActionName, attributeMap);
		simpleRule.setRuleInfo(ruleInfo);
		
		simpleRule.setAttributeMap(attributeMap);
		
		final String collAttrValue = valueMap.get("collection");
		// Only a case-insensitive "true" sets the flag: "TRUE" gives true, while "yes" or an
		// absent value gives false.
		final boolean isCollection = 
			collAttrValue != null && collAttrValue.equalsIgnoreCase("true") ;
		
		simpleRule.setIsCollection(isCollection);
		
		if (LOG.debugEnabled()) {
			LOG.debug(MessageFormatter.formatMessage(null,
					"MAP0320", new String[] {simpleRule.getRuleInfo().toString()}, MappingConstants.MAP_MESSAGES));	
		}
		
		return simpleRule;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void executeRule(final MappingRule mappingRule, final MappingContext mappingContext,
			final RuleContext ruleContext, final MappingRuleExecutor mappingRuleExecutor) throws MappingRuleExecutionException {

		// Accepts rules named in either namespace, matching the check made while parsing.
		if (!QNAME.equals(mappingRule.getQName()) && !QNAME_OLD.equals(mappingRule.getQName())) {
			throw new MappingRuleExecutionException(MessageFormatter.formatMessage(null,
					"MAP0250", new Object[] {
							mappingRule.getQName(), QNAME, SimpleRuleHandler.class }, MappingConstants.MAP_MESSAGES));
		}
		
		// Both interfaces are required; a rule that is executable but not simple, or simple but
		// not executable, is rejected.
		if (!(mappingRule instanceof ExecutableRule && mappingRule instanceof SimpleRule)) {
			throw new MappingRuleExecutionException(MessageFormatter.formatMessage(null,
					"MAP0218", new Object[] {
							mappingRule.getRuleInfo(), this.getClass(),
							ComplexRule.class }, MappingConstants.MAP_MESSAGES));
		}

		final ExecutableRule exeRule = (ExecutableRule) mappingRule;
			
		// Execution is delegated entirely to the rule with the mapping and rule contexts.
		exeRule.executeRule(mappingContext, ruleContext);
	}

}
