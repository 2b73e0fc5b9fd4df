/*
 * Holds a complex mapping rule: a source object, a compiled target EL expression, an action with
 * its resources, a map of nested rules, and optional named group-context expressions. A
 * constructor given a MappingContext builds a target expression context from the target resolvers,
 * variables and methods, and a group context from source and target combined. Without one, the
 * universal context is used as a fallback. Each non-default constructor ends by building a pseudo
 * simple rule from the fields as they are at that moment. getGroupContext evaluates every group
 * expression against a copy of the group context, using the thread-local mapping and rule
 * contexts, and collects the non-null results into a GroupContextMap.
 */
package com.galletro.el.mapping.model.impl;

import com.raldemex.util.Logger;
import com.galletro.adapters.util.dom.DOMUtils;
import com.galletro.el.expression.ELExpression;
import com.galletro.el.expression.ELExpressionFactory;
import com.galletro.el.expression.ExpressionContext;
import com.galletro.el.expression.ExpressionContextFactory;
import com.galletro.el.expression.foreach.ForEachProcessor;
import com.galletro.el.expression.foreach.ForEachProcessorList;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.GroupContextMap;
import com.galletro.el.mapping.context.ThreadLocalContexts;
import com.galletro.el.mapping.context.impl.GroupContextImpl;
import com.galletro.el.mapping.handlers.SimpleRuleHandler;
import com.galletro.el.mapping.model.ComplexRule;
import com.galletro.el.mapping.model.MappingRule;
import com.galletro.el.mapping.model.RuleInfo;
import com.galletro.el.mapping.model.SimpleRule;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class DefaultComplexRule implements ComplexRule {
    protected QName                         qName;

    protected Object                        source;
    protected ELExpression                  target;

    /**
     * Keyed by group context name as parsed in setGroupELExpression; it is created together with
     * groupELContext.
     */
    protected Map<String, ELExpression>     groupELExpressions;
    /**
     * Compiles the group expressions and is passed to the pseudo simple rule as its source
     * context.
     */
    protected ExpressionContext             groupELContext;

    protected MappingAction                 action;
    protected String[]                      actionResources;
    protected String                        ruleType;
    protected Map<String, MappingRule>      ruleMap;
    /**
     * Snapshot built at construction; later setters other than setRuleInfo do not update it.
     */
    protected MappingRule                   simpleRule;
    protected String                        ruleID;
    protected ExpressionContext             targetContext;
    protected RuleInfo                      ruleInfo;
    protected Map<String, String>           attributeMap;
    /**
     * Namespace definitions from the global map plus any found in attributeMap; published as
     * NAMESPACE_MAP while group expressions run.
     */
    protected Map<String, String>           namespaceMap;
    /**
     * Cached result of toString.
     */
    protected String ruleInfoString;
    protected boolean                       isCollection;
    protected Logger LOG = Logger.getLogger (DefaultComplexRule.class);

    public DefaultComplexRule(QName qName, String ruleID, String ruleType, Object souce, String target, MappingAction action, String[] actionResources, Map<String, MappingRule> map,
            MappingContext mapContext) {
        // Both contexts are set before init, so createELContexts inside init keeps them and the
        // target string is compiled against the target context. createSimpleRule runs last because
        // it copies the fields that init sets.
        if (mapContext != null) {
            updateNamespaceMap(mapContext);
            targetContext = ExpressionContextFactory.createExpressionContext(mapContext.getTargetResolvers(),
                    mapContext.getTargetVariables(), mapContext.getTargetMethods(),
                    mapContext.getExpressionContextFactoryHelper());
            groupELExpressions = new HashMap<String, ELExpression>();

            // Source entries come first, then target entries; if one side is null, the other array
            // is used as is.
            String[] groupResolvers = concat(mapContext.getSourceResolvers(), mapContext.getTargetResolvers());
            String[] groupVariables = concat(mapContext.getSourceVariables(), mapContext.getTargetVariables());
            String[] groupMethods = concat(mapContext.getSourceMethods(), mapContext.getTargetMethods());

            groupELContext = ExpressionContextFactory.createExpressionContext(groupResolvers, groupVariables,
                    groupMethods, mapContext.getExpressionContextFactoryHelper());
        }
        init(qName, ruleID, ruleType, souce, target, action, actionResources, map);
        simpleRule = createSimpleRule();
    }

    /**
     * Copies the global map so that entries merged later by setAttributeMap do not change it. If
     * the key is missing, namespaceMap stays null.
     */
    protected void updateNamespaceMap(MappingContext mapContext) {
        @SuppressWarnings("unchecked")
        Map<String, String> nsMap = (Map<String, String>) mapContext.getObject("GLOBAL_NAMESPACE_MAP");
        if (nsMap != null) {
            namespaceMap = new HashMap<String, String>();
            namespaceMap.putAll(nsMap);
        }
    }

    /**
     * With no mapping context, the contexts fall back to the universal context inside init.
     */
    public DefaultComplexRule(QName qName, String ruleID, String ruleType, Object souce, String target,
            MappingAction action, String[] actionResources, Map<String, MappingRule> map) {
        init(qName, ruleID, ruleType, souce, target, action, actionResources, map);
        simpleRule = createSimpleRule();
    }

    /**
     * Unlike the String-target constructors, this path does not call createELContexts, so
     * targetContext, groupELContext and groupELExpressions stay null until a later setter creates
     * them, and the pseudo simple rule receives null contexts.
     */
    public DefaultComplexRule(QName qName, String ruleID, String ruleType, Object souce, ELExpression target,
            MappingAction action, String[] actionResources, Map<String, MappingRule> map) {
        init(qName, ruleID, ruleType, souce, target, action, actionResources, map);
        simpleRule = createSimpleRule();
    }

    /**
     * No pseudo simple rule is created here, so getSimpleRule returns null and setRuleInfo skips
     * propagation.
     */
    public DefaultComplexRule() {
        createELContexts();
    }

    private void init(QName qName, String ruleID, String ruleType, Object souce, String target,
            MappingAction action, String[] actionResources, Map<String, MappingRule> map) {
        // Makes sure a target context exists before the target string is compiled against it.
        createELContexts();
        ELExpression targetExpr = ELExpressionFactory.createExpression(targetContext, target);
        init(qName, ruleID, ruleType, souce, targetExpr, action, actionResources, map);
    }

    private void init(QName qName, String ruleID, String ruleType, Object souce, ELExpression target,
            MappingAction action, String[] actionResources, Map<String, MappingRule> map) {
        this.qName = qName;
        this.ruleID = ruleID;
        this.ruleType = ruleType;
        this.source = souce;
        this.action = action;
        this.actionResources = actionResources;
        this.ruleMap = map;
        this.target = target;
        // Every init resets the collection flag to false.
        this.isCollection = false;
    }


    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#getSource()
     */
    @Override
    public Object getSource() {
        return source;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#getTarget()
     */
    @Override
    public ELExpression getTarget() {
        return target;
    }

    public ExpressionContext getTargetContext() {
        return targetContext;
    }

    /**
     * Gets the mapping action resources.
     *
     * @return the mapping action resources
     *
     * @see com.galletro.el.mapping.model.ComplexRule#getMappingActionResources()
     */
    @Override
    public String[] getMappingActionResources() {
        return this.actionResources;
    }

    /**
     * Like the other plain setters, this does not reach the pseudo simple rule built at
     * construction.
     */
    public void setSource(Object mapRuleSource) {
        this.source = mapRuleSource;
    }

    public void setTarget(String expressionString) {
        // createELContexts runs first so that a rule built with the default constructor compiles
        // against the universal context.
        createELContexts();
        this.target = ELExpressionFactory.createExpression(targetContext, expressionString);
    }

    public void setTarget(ELExpression targetEXpression) {
        this.target = targetEXpression;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#getRuleMap()
     */
    @Override
    public Map<String, MappingRule> getRuleMap() {
        return ruleMap;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#setRuleMap(java.util.Map)
     */
    @Override
    public void setRuleMap(Map<String, MappingRule> rules) {
        this.ruleMap = rules;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#getRuleType()
     */
    @Override
    public String getRuleType() {
        return ruleType;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#setRuleType(java.lang.String)
     */
    @Override
    public void setRuleType(String type) {
        ruleType = type;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#getQName()
     */
    @Override
    public QName getQName() {
        return qName;
    }
    
    @Override
    public String getRuleId() {
        return ruleID;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#setRuleId(java.lang.String)
     */
    @Override
    public void setRuleId(String ruleId) {
        this.ruleID = ruleId;
    }


    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#setAction(com.galletro.el.mapping.MappingAction)
     */
    @Override
    public void setAction(MappingAction action) {
        this.action = action;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#setAction(java.lang.String)
     */
    @Override
    public void setAction(String actionStr) {
        // Resolves the action by name through the factory.
        this.action = MappingActionFactory.getMappingAction(actionStr);
    }

    /**
     * Sets the mapping action resources.
     *
     * @param actionResources action resources to set
     *
     * @see com.galletro.el.mapping.model.ComplexRule#setMappingActionResources(java.lang.String[])
     */
    @Override
    public void setMappingActionResources(String[] actionResources) {
        this.actionResources = actionResources;
    }

    /* (non-Javadoc)
     * @see com.galletro.el.mapping.model.ComplexRule#getMappingAction()
     */
    @Override
    public MappingAction getMappingAction() {
        return action;
    }

    /**
     * Null for a rule made with the default constructor.
     */
    public MappingRule getSimpleRule() {
        return simpleRule;
    }

    // Falls back to the universal expression context where no context was set up yet
    private void createELContexts() {
        // Each context is filled only when missing. The expression map is recreated only together
        // with groupELContext, so expressions already compiled against an existing context are
        // kept.
        if(targetContext == null) {
            targetContext = ExpressionContextFactory.getUniversalExpressionContext();
        }

        if(groupELContext == null) {
            groupELExpressions = new HashMap<String, ELExpression>();
            groupELContext = ExpressionContextFactory.getUniversalExpressionContext();
        }
    }


    @Override
    public void setQName(QName qName) {
        this.qName = qName;
    }

    @Override
    public void setRuleInfo(RuleInfo info) {
        ruleInfo = info;
        // Rule info is the only field passed on to the pseudo rule after construction.
        if (simpleRule != null)
            simpleRule.setRuleInfo(ruleInfo);
    }

    @Override
    public RuleInfo getRuleInfo() {
        return ruleInfo;
    }


    /**
     * Copies the current target, action, resources and both contexts into a new rule with
     * DEFAULT_RULE_ID and the simple-rule QName. The combined group context becomes its source
     * context.
     */
    private SimpleRule createSimpleRule() {
        DefaultSimpleRule     simpleRule = new DefaultSimpleRule();

        simpleRule.setRuleId(DEFAULT_RULE_ID);
        simpleRule.setRuleType(ruleType);
        simpleRule.setTargetContext(targetContext);
        simpleRule.setTarget(target);
        simpleRule.setSourceContext(groupELContext);

        simpleRule.setMappingActionResources(actionResources);
        simpleRule.setAction(action);

        simpleRule.setQName(SimpleRuleHandler.QNAME);

        Map<String, String>     ruleInfoMap = new HashMap<String, String>();
        ruleInfoMap.put("ruleId", "Pseudo rule for complex rule with ruleId="+ruleID);

        // ruleInfo is still null during construction; setRuleInfo fills it in later.
        simpleRule.setRuleInfo(getRuleInfo());

        return simpleRule;
    }

    @Override
    public String toString() {
        // Caches the first non-null rendering, so a later setRuleInfo does not change the result;
        // returns null while ruleInfo is null.
        if(ruleInfoString == null)
            if(this.ruleInfo != null)
                ruleInfoString = this.ruleInfo.toString();
        return ruleInfoString;
    }

    @Override
    public void setAttributeMap(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
        // Namespace definitions found among the attributes are merged into namespaceMap and
        // replace global entries under the same key. The attribute map itself is stored as given.
        if (attributeMap != null) {
            Map<String,String> nsMap = DOMUtils.getNamespaceDefinitions(attributeMap);
            if (namespaceMap == null)
                namespaceMap = new HashMap<String, String>();
            if (nsMap != null && !nsMap.isEmpty())
                namespaceMap.putAll(nsMap);
        }
    }

    @Override
    public Map<String, String> getAttributeMap() {
        // Created lazily so callers never get null.
        if(attributeMap == null) {
            attributeMap = new HashMap<String, String>();
        }
        return attributeMap;
    }

    public void setGroupELExpression(String groupContextELString) {
        createELContexts();
        // The format is entries separated by ';', each either "expr" or "name::expr". For
        // "ctxA::exprA;exprB", exprA is stored under "ctxA" and exprB under an empty name. A
        // repeated name replaces the earlier expression, and any parts after a second "::" are
        // ignored.
        String[] groupStrings = groupContextELString.split(";");
        // Happens only when the string consists of separators alone, such as ";;"; then nothing is
        // added.
        if(groupStrings.length == 0) {
            if (LOG.errorEnabled())
                LOG.warn ("No group contexts defined for rule " + getRuleInfo());
        }

        for(int i = 0; i < groupStrings.length; i++) {
            String[] stringPair = groupStrings[i].split("::");
            String groupELContextName;
            String groupELString;
            if(stringPair.length == 1) {
                groupELContextName = "";
                groupELString = stringPair[0];
            } else {
                groupELContextName = stringPair[0];
                groupELString = stringPair[1];
            }

            // Added to any expressions already present rather than replacing them.
            ELExpression elExpression = ELExpressionFactory.createExpression(groupELContext, groupELString);
            groupELExpressions.put(groupELContextName, elExpression);
        }

    }

    /**
     * Returns null when there are no group expressions or when every one of them evaluates to
     * null.
     */
    public Object getGroupContext() {
        Object groupContext = null;
        GroupContextMap gcMap =  null;

        boolean clearNamespaceMap = false;

        int expressionCount = 0;

        if(groupELExpressions != null && !groupELExpressions.isEmpty()) {

            // A copy is used so the per-call putContext calls do not change the shared
            // groupELContext.
            ExpressionContext expressionContext = ExpressionContextFactory.createELContextCopy(groupELContext);

            MappingContext mappingContext = ThreadLocalContexts.getThreadLocalContext("MAPPING_CONTEXT", MappingContext.class);

            if(mappingContext != null) {
                // NAMESPACE_MAP is added only when non-empty, and the flag makes sure it is
                // removed afterwards only if this call added it.
                if(namespaceMap != null &&!namespaceMap.isEmpty()) {
                    mappingContext.addObject("NAMESPACE_MAP", namespaceMap);
                    clearNamespaceMap = true;
                }

                // The attribute map and its action_output_format entry are visible to the
                // expressions and are removed after the loop.
                mappingContext.addObject("RuleAttributeMap", getAttributeMap());
                mappingContext.addObject("action_output_format", getAttributeMap().get("action_output_format"));
            }


            // mappingContext may be null here and is stored as such.
            expressionContext.putContext(MappingContext.class, mappingContext);

            RuleContext ruleContext = ThreadLocalContexts.getThreadLocalContext("RULE_CONTEXT", RuleContext.class);
            expressionContext.putContext(RuleContext.class, ruleContext);

            expressionCount = groupELExpressions.size();

            // With more than one expression, a ForEachProcessorList sized to the count is stored
            // in the rule context once and reused on later calls.
            maybeInitForEachList(expressionCount, ruleContext);

            Set<Map.Entry<String, ELExpression>> elExpressions = groupELExpressions.entrySet();

            Iterator<Map.Entry<String, ELExpression>> iter = elExpressions.iterator();
            int index = 0;
            while(iter.hasNext()) {
                Map.Entry<String, ELExpression> entry = iter.next();
                String groupELContextName = entry.getKey();
                ELExpression groupELExpression = entry.getValue();
                // The index is the entry's position in the map's iteration order. It is set before
                // evaluation so that each expression sees its own processor.
                setForEachProcessor(expressionCount, index++, ruleContext);
                Object groupValue = groupELExpression.getValue(expressionContext);
                // Null results are dropped, and the GroupContextMap is created only on the first
                // non-null value.
                if(groupValue != null) {
                    if(gcMap == null) {
                        gcMap = new GroupContextMap();
                    }

                    gcMap.addGroupContext(groupELContextName, new GroupContextImpl(groupELContextName, groupValue, groupELExpression.toString()));
                }
            }


            if(mappingContext != null) {
                if(clearNamespaceMap)
                    mappingContext.delObject("NAMESPACE_MAP");
                mappingContext.delObject("action_output_format");
                mappingContext.delObject("RuleAttributeMap");
            }

            groupContext = gcMap;
        }

        return groupContext;
    }

    private void setForEachProcessor(int expressionCount, int index,
            RuleContext ruleContext) {
        // Relies on maybeInitForEachList having stored the list under the same conditions; with a
        // single expression no processor is set.
        if(expressionCount > 1 && ruleContext != null) {
            ForEachProcessorList list = (ForEachProcessorList) ruleContext.getContextObject(ForEachProcessorList.class);
            ForEachProcessor processor = list.getProcessorAt(index);
            ruleContext.addContextObject(ForEachProcessor.class, processor);
        }
    }

    private void  maybeInitForEachList(int expressionCount,
            RuleContext ruleContext) {
        if(expressionCount > 1 && ruleContext != null) {
            ForEachProcessorList list = (ForEachProcessorList) ruleContext.getContextObject(ForEachProcessorList.class);
            if(list == null) {
                list = new  ForEachProcessorList(expressionCount);
                ruleContext.addContextObject(ForEachProcessorList.class, list);
            }
        }
    }

    @Override
    public void setIsCollection(boolean isCollection) {
        this.isCollection = isCollection;
    }

    @Override
    public boolean getIsCollection() {
        return isCollection;
    }

    /**
     * put two arrays together, handling the case where one or the other is null;
     * returns null if both are null
     */
    public <T> T[] concat(T[] first, T[] second) {
        // Example: [a, b] with [c] gives [a, b, c], with the runtime array type of first. When
        // only one array is non-null, that same array is returned rather than a copy.
        if(first != null && second != null) {
            T[] result = Arrays.copyOf(first, first.length + second.length);
            System.arraycopy(second, 0, result, first.length, second.length);
            return result;
        } else if (first != null) {
            return first;
        } else {
            return second;
        }
    }

}
