/*
 * Builds a ConditionalExecutionHelper from mapping rules XML. parseChildren walks the element tree
 * depth first, collecting namespace declarations on the way down, and hands each mapInput,
 * mapOutput or mapFault block to parseBlock for the entry in force: the default entry at top
 * level, or the Entry of the enclosing conditional rule. parseBlock registers the block's
 * properties and compiles its rules through the MappingManager of that direction. A conditional
 * rule gets its own Entry; its condition text is compiled once per direction it has a block for,
 * with that block's template context, and the entry is added in document order.
 */
package com.raldemex.correlator.jms.adaptersmapper;

import com.raldemex.correlator.jms.adaptersmapper.AdaptersConstants.MAP_TYPE;
import com.galletro.adapters.util.dom.DOMUtils;
import com.galletro.el.expression.ELExpressionFactory;
import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.expression.ExpressionContextFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;
import com.galletro.el.mapping.MappingManager;
import com.galletro.el.mapping.model.MappingRuleUtils;
import com.galletro.el.util.MappingConstants;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses mapping rules XML.
 * <p>
 * The blocks <code>mapInput</code> (event to JMS message), <code>mapOutput</code> (JMS message
 * to event) and <code>mapFault name=".."</code> hold <code>property</code> elements (name,
 * value) and <code>rule</code> elements. A block may stand inside a conditional rule:
 *
 * <pre>
 * &lt;c:rule name="..."&gt;&lt;c:condition&gt;&lt;c:expression&gt;${...}&lt;/c:expression&gt;&lt;/c:condition&gt;
 *   &lt;mapping:mapOutput&gt;...&lt;/mapping:mapOutput&gt;
 * &lt;/c:rule&gt;
 * </pre>
 *
 * (c: the conditional namespace; the condition may also be an <code>expression</code> or
 * <code>condition</code> attribute). The condition is evaluated with the source resolvers of
 * the blocks it guards. Conditional rules are tried in document order; the blocks outside any
 * conditional rule apply when none holds.
 */
public class MappingParser {

	private MappingParser() {
	}

	/**
	 * @param xml the mapping rules
	 * @param contextByElementName the template mapping context of each block name
	 * @param helper the resolvers and methods of the expressions
	 * @return the parsed mapping
	 * @throws IllegalArgumentException when the XML or a rule is invalid
	 */
	public static ConditionalExecutionHelper parseConditional(String xml, Map<String, MappingContext> contextByElementName,
			com.galletro.el.expression.ExpressionContextFactoryHelper helper) {
		Element root;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Namespace awareness is needed because conditional rules are recognized by namespace
			// URI and blocks by local name.
			root = dbf.newDocumentBuilder().parse(new org.xml.sax.InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid mapping XML: " + e.getMessage(), e);
		}
		ConditionalExecutionHelper result = new ConditionalExecutionHelper();
		// Parsing starts on the default entry, so every block outside a conditional rule goes into
		// the unconditional mapping.
		parseChildren(root, result, result.getDefaultEntry(), contextByElementName, new HashMap<String, String>());
		return result;
	}

	private static void parseChildren(Element parent, ConditionalExecutionHelper result, ConditionalExecutionHelper.Entry entry,
			Map<String, MappingContext> contexts, Map<String, String> inheritedNs) {
		// A copy, so declarations on this element reach its descendants but not its siblings.
		Map<String, String> ns = new HashMap<String, String>(inheritedNs);
		ns.putAll(DOMUtils.getNamespaceDefinitions(attributes(parent)));
		// The children of a block are not searched further, so a conditional rule placed inside a
		// block is not recognized.
		if (isBlock(parent)) {
			parseBlock(parent, entry, contexts, ns);
			return;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			if (isConditionalRule(e)) {
				// Nesting shows through the entry passed down, which inside a conditional rule is
				// that rule's own Entry.
				if (entry.conditional) {
					throw new IllegalArgumentException("Invalid mapping XML: conditional rules cannot be nested");
				}
				String name = e.getAttribute(AdaptersConstants.NAME);
				ConditionalExecutionHelper.Entry conditional = new ConditionalExecutionHelper.Entry(name, true);
				// Children are parsed before the condition is compiled, so conditional.directions
				// is complete below; a rule with no blocks is still added but never chosen, as it
				// has no directions.
				parseChildren(e, result, conditional, contexts, ns);
				String condition = conditionText(e);
				if (condition == null) {
					throw new IllegalArgumentException("Invalid mapping XML: conditional rule '" + name + "' has no condition expression");
				}
				for (MAP_TYPE type : conditional.directions) {
					// Not null here: parseBlock has already thrown for a block name without a
					// template.
					MappingContext template = contexts.get(ConditionalExecutionHelper.blockName(type));
					ExpressionContext ctx = ExpressionContextFactory.createExpressionContext(template.getSourceResolvers(),
							template.getSourceVariables(), template.getSourceMethods(), template.getExpressionContextFactoryHelper());
					conditional.conditionContexts.put(type, ctx);
					conditional.conditions.put(type, ELExpressionFactory.createExpression(ctx, condition));
				}
				result.addConditional(conditional);
			} else if (!AdaptersConstants.CONDITION.equals(e.getLocalName()) || !isConditionalNs(e)) {
				parseChildren(e, result, entry, contexts, ns);
			}
		}
	}

	private static void parseBlock(Element block, ConditionalExecutionHelper.Entry entry, Map<String, MappingContext> contexts,
			Map<String, String> ns) {
		String blockName = block.getLocalName();
		// Only reached for elements isBlock accepted, so any name other than mapInput or mapOutput
		// is mapFault.
		MAP_TYPE type = blockName.equals(AdaptersConstants.MAP_INPUT) ? MAP_TYPE.INPUT
				: blockName.equals(AdaptersConstants.MAP_OUTPUT) ? MAP_TYPE.OUTPUT : MAP_TYPE.FAULT;
		// At most one block per direction per entry: two mapFault blocks in one entry throw even
		// when their names differ.
		if (entry.directions.contains(type)) {
			throw new IllegalArgumentException("Invalid mapping XML: more than one " + blockName + " block"
					+ (entry.conditional ? " in conditional rule '" + entry.name + "'" : " outside conditional rules"));
		}
		entry.directions.add(type);
		MappingContext template = contexts.get(blockName);
		if (template == null) {
			throw new IllegalArgumentException("Invalid mapping XML: no mapping context for " + blockName);
		}
		// The collected namespace map is put on the shared template only while this block's rules
		// are created, and removed again after the loop.
		template.addObject(MappingConstants.GLOBAL_NAMESPACE_MAP, ns);
		String faultName = type == MAP_TYPE.FAULT ? block.getAttribute(MappingRuleUtils.MAPPING_TYPE_NAME) : null;
		if (type == MAP_TYPE.FAULT) {
			entry.faultName = faultName;
		}

		Properties props = new Properties();
		for (Node n = block.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			if (MappingRuleUtils.MAPPING_PROPERTY_NODE_NAME.equals(e.getLocalName())) {
				// A later property with the same name overwrites an earlier one.
				props.setProperty(MappingRuleUtils.getValueForAttrOrElem(e, MappingRuleUtils.MAPPING_PROPERTY_NAME),
						MappingRuleUtils.getValueForAttrOrElem(e, MappingRuleUtils.MAPPING_PROPERTY_VALUE));
			} else if (MappingRuleUtils.MAPPING_RULE_NODE_NAME.equals(e.getLocalName())) {
				String ruleType = MappingRuleUtils.getValueForAttrOrElem(e, MappingRuleUtils.RULE_TYPE);
				// The rule type selects the manager of this entry's helper for the block's
				// direction, and for faults also the fault name.
				MappingManager manager = type == MAP_TYPE.INPUT ? entry.helper.getInputMappingManager(ruleType)
						: type == MAP_TYPE.OUTPUT ? entry.helper.getOutputMappingManager(ruleType)
								: entry.helper.getFaultMappingManager(faultName, ruleType);
				try {
					manager.createMap(e, template);
				} catch (MappingException | RuntimeException ex) {
					// Wraps the failure with the rule's source and target, read from attribute or
					// child element, so the bad rule can be found.
					throw new IllegalArgumentException("Invalid mapping rule in " + blockName + ": "
							+ MappingRuleUtils.getValueForAttrOrElem(e, "source") + " -> "
							+ MappingRuleUtils.getValueForAttrOrElem(e, "target") + ": " + ex.getMessage(), ex);
				}
			}
		}
		template.delObject(MappingConstants.GLOBAL_NAMESPACE_MAP);
		// Properties are handed over once, after all of the block's rules have been created.
		entry.helper.setProperties(props, type);
	}

	private static String conditionText(Element conditionalRule) {
		// Precedence: the rule's expression attribute, then its condition attribute, then the
		// first condition child in the conditional namespace, which gives its expression
		// attribute, else the text of its expression child, else its own text.
		String text = attribute(conditionalRule, AdaptersConstants.EXPRESSION);
		if (text == null) {
			text = attribute(conditionalRule, AdaptersConstants.CONDITION);
		}
		for (Node n = conditionalRule.getFirstChild(); text == null && n != null; n = n.getNextSibling()) {
			if (n instanceof Element && isConditionalNs((Element) n) && AdaptersConstants.CONDITION.equals(n.getLocalName())) {
				Element condition = (Element) n;
				text = attribute(condition, AdaptersConstants.EXPRESSION);
				if (text == null) {
					Element expression = MappingRuleUtils.getFirstChildElement(condition, AdaptersConstants.EXPRESSION);
					text = MappingRuleUtils.getTextContent(expression != null ? expression : condition);
				}
			}
		}
		// Blank text counts as no condition, so the caller rejects the rule.
		return (text == null || text.trim().isEmpty()) ? null : text.trim();
	}

	private static String attribute(Element e, String name) {
		return MappingRuleUtils.getAttribute(e, name);
	}

	private static boolean isBlock(Element e) {
		String name = e.getLocalName();
		return AdaptersConstants.MAP_INPUT.equals(name) || AdaptersConstants.MAP_OUTPUT.equals(name)
				|| AdaptersConstants.MAP_FAULT.equals(name);
	}

	private static boolean isConditionalNs(Element e) {
		// Either of the two conditional namespace URIs is accepted.
		return AdaptersConstants.NS_CONDITIONAL.equals(e.getNamespaceURI())
				|| AdaptersConstants.NS_CONDITIONAL_OLD.equals(e.getNamespaceURI());
	}

	private static boolean isConditionalRule(Element e) {
		return isConditionalNs(e) && AdaptersConstants.RULE.equals(e.getLocalName());
	}

	private static Map<String, String> attributes(Element e) {
		Map<String, String> map = new HashMap<String, String>();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			// Keyed by qualified name such as "xmlns:c", the form the namespace declarations are
			// read from.
			map.put(a.getName(), a.getValue());
		}
		return map;
	}
}
