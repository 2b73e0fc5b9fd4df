/*
 * Holds one parsed source-to-target rule and executes it. The constructor compiles both expression
 * strings against contexts built from the mapping context's resolvers, variables and methods, and
 * copies the global namespace map. setAttributeMap merges the rule's own namespace definitions
 * into that copy. executeRule publishes namespaces and attributes in the mapping context,
 * evaluates the source, applies the action and writes through the target. It repeats while the
 * rule context reports a for-each in progress, and removes the published entries in every case.
 */
package com.galletro.el.mapping.model.impl;

import com.galletro.adapters.util.dom.DOMUtils;
import com.galletro.el.expression.ELExpression;
import com.galletro.el.expression.ELExpressionFactory;
import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.expression.ExpressionContextFactory;
import com.galletro.el.expression.foreach.EachValueHolder;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingRuleExecutionException;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.model.ExecutableRule;
import com.galletro.el.mapping.model.RuleInfo;
import com.galletro.el.mapping.model.SimpleRule;
import com.galletro.el.util.MappingConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A rule that evaluates its source expression, runs its action (if any) on the value and writes
 * the result through its target expression. A source using <code>.each</code> repeats the rule
 * for every element; a rule marked as collection writes every element of a collection value.
 */
public class DefaultSimpleRule implements SimpleRule, ExecutableRule {

	private QName qName;
	private String ruleId;
	private String ruleType;
	private ELExpression source;
	private ELExpression target;
	private MappingAction action;
	private String[] actionResources;
	private ExpressionContext sourceContext;
	private ExpressionContext targetContext;
	private RuleInfo ruleInfo;
	private Map<String, String> attributeMap;
	/**
	 * May be null or empty; executeRule publishes it only when it holds entries.
	 */
	private Map<String, String> namespaceMap;
	private boolean isCollection;

	public DefaultSimpleRule() {
	}

	public DefaultSimpleRule(QName qName, String ruleId, String ruleType, String source, String target,
			MappingAction action, String[] actionResources, MappingContext mapContext) {
		this.qName = qName;
		this.ruleId = ruleId;
		this.ruleType = ruleType;
		this.action = action;
		this.actionResources = actionResources;
		if (mapContext != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> nsMap = (Map<String, String>) mapContext.getObject(MappingConstants.GLOBAL_NAMESPACE_MAP);
			if (nsMap != null) {
				// A new HashMap, so namespaces merged in by setAttributeMap stay out of the global
				// map.
				namespaceMap = new HashMap<String, String>(nsMap);
			}
			sourceContext = ExpressionContextFactory.createExpressionContext(mapContext.getSourceResolvers(),
					mapContext.getSourceVariables(), mapContext.getSourceMethods(),
					mapContext.getExpressionContextFactoryHelper());
			targetContext = ExpressionContextFactory.createExpressionContext(mapContext.getTargetResolvers(),
					mapContext.getTargetVariables(), mapContext.getTargetMethods(),
					mapContext.getExpressionContextFactoryHelper());
		} else {
			sourceContext = ExpressionContextFactory.getUniversalExpressionContext();
			targetContext = ExpressionContextFactory.getUniversalExpressionContext();
		}
		this.source = ELExpressionFactory.createExpression(sourceContext, source);
		this.target = ELExpressionFactory.createExpression(targetContext, target);
	}

	@Override
	public void executeRule(MappingContext mappingContext, RuleContext ruleContext) throws MappingRuleExecutionException {
		boolean setNamespaces = false;
		if (mappingContext != null) {
			if (namespaceMap != null && !namespaceMap.isEmpty()) {
				mappingContext.addObject(MappingConstants.NAMESPACE_MAP, namespaceMap);
				setNamespaces = true;
			}
			// Published for actions and resolvers to read during this rule only. getAttributeMap
			// never returns null, so action_output_format is simply null when the attribute is
			// absent.
			mappingContext.addObject("RuleAttributeMap", getAttributeMap());
			mappingContext.addObject("action_output_format", getAttributeMap().get("action_output_format"));
		}
		try {
			// The per-run mapping and rule contexts go into the contexts createELContextCopy
			// returns, not into the stored sourceContext and targetContext.
			ExpressionContext srcCtx = ExpressionContextFactory.createELContextCopy(sourceContext);
			ExpressionContext tgtCtx = ExpressionContextFactory.createELContextCopy(targetContext);
			srcCtx.putContext(MappingContext.class, mappingContext);
			srcCtx.putContext(RuleContext.class, ruleContext);
			tgtCtx.putContext(MappingContext.class, mappingContext);
			tgtCtx.putContext(RuleContext.class, ruleContext);
			// The rule always runs at least once. It repeats only while the rule context holds
			// Boolean.TRUE under PROCESSING_FOREACH after a pass, so the loop ends only once that
			// flag is no longer TRUE.
			do {
				// A rule without a source passes null to the action and the target.
				Object value = (source == null) ? null : source.getValue(srcCtx);
				if (action != null) {
					value = action.doAction(value, actionResources, mappingContext);
				}
				// Each element is written separately, wrapped with its zero-based position: a list
				// [a, b] gives two writes, (a, 0) then (b, 1). A non-collection value is written
				// once as is, even for a collection rule.
				if (isCollection && value instanceof Collection) {
					int index = 0;
					for (Object element : (Collection<?>) value) {
						target.setValue(tgtCtx, new EachValueHolder(element, index++));
					}
				} else {
					target.setValue(tgtCtx, value);
				}
			} while (ruleContext != null
					&& Boolean.TRUE.equals(ruleContext.getContextObject(MappingConstants.PROCESSING_FOREACH)));
		} catch (Exception e) {
			String message = e.getMessage();
			// Any failure is wrapped, including a MappingActionException from the action or an EL
			// exception; an exception without a message uses its toString instead.
			throw new MappingRuleExecutionException(message == null ? e.toString() : message, e);
		} finally {
			if (mappingContext != null) {
				// The namespace map is removed only if this call put it, so an entry the caller
				// placed survives a rule that has no namespaces.
				if (setNamespaces) {
					mappingContext.delObject(MappingConstants.NAMESPACE_MAP);
				}
				mappingContext.delObject("RuleAttributeMap");
				mappingContext.delObject("action_output_format");
			}
		}
	}

	public void setSource(ELExpression source) {
		this.source = source;
	}

	public ELExpression getSource() {
		return source;
	}

	public void setTarget(ELExpression target) {
		this.target = target;
	}

	public ELExpression getTarget() {
		return target;
	}

	public void setSourceContext(ExpressionContext sourceContext) {
		this.sourceContext = sourceContext;
	}

	public void setTargetContext(ExpressionContext targetContext) {
		this.targetContext = targetContext;
	}

	public void setAction(MappingAction action) {
		this.action = action;
	}

	public void setMappingActionResources(String[] actionResources) {
		this.actionResources = actionResources;
	}

	@Override
	public String getRuleType() {
		return ruleType;
	}

	@Override
	public void setRuleType(String type) {
		this.ruleType = type;
	}

	@Override
	public void setQName(QName qname) {
		this.qName = qname;
	}

	@Override
	public QName getQName() {
		return qName;
	}

	@Override
	public String getRuleId() {
		return ruleId;
	}

	@Override
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	@Override
	public void setRuleInfo(RuleInfo ruleInfo) {
		this.ruleInfo = ruleInfo;
	}

	@Override
	public RuleInfo getRuleInfo() {
		return ruleInfo;
	}

	@Override
	public void setAttributeMap(Map<String, String> attributeMap) {
		this.attributeMap = attributeMap;
		if (attributeMap != null) {
			// putAll overwrites entries already in the map, so when this runs after the
			// constructor an attribute-defined prefix wins over the same global prefix.
			Map<String, String> nsMap = DOMUtils.getNamespaceDefinitions(attributeMap);
			if (nsMap != null && !nsMap.isEmpty()) {
				if (namespaceMap == null) {
					namespaceMap = new HashMap<String, String>();
				}
				namespaceMap.putAll(nsMap);
			}
		}
	}

	@Override
	public Map<String, String> getAttributeMap() {
		if (attributeMap == null) {
			// Created lazily so executeRule can read from it without a null check; the empty map
			// then stays attached to the rule.
			attributeMap = new HashMap<String, String>();
		}
		return attributeMap;
	}

	@Override
	public void setIsCollection(boolean isCollection) {
		this.isCollection = isCollection;
	}

	@Override
	public boolean getIsCollection() {
		return isCollection;
	}

	@Override
	public String toString() {
		// Falls back to the id and the target expression's own toString when no RuleInfo was set.
		return ruleInfo != null ? ruleInfo.toString() : "rule id=" + ruleId + " target=" + target;
	}
}
