package com.galletro.el.mapping;

import com.galletro.el.expression.ExpressionContextFactoryHelper;
import com.galletro.el.mapping.log.RulesLogMessageMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>MappingContext</code> is passed from engine to mapping services.
 *
 */
public class MappingContext {
    /**
     * Constant representing optimization for multi-threaded environment.
     */
    public static final String OptimizeForMultiThreadedEnvironment =
        "OptimizeForMultiThreadedEnvironment";

    /**
     * This flag determines whether log messages of rules are collected
     * in a RulesLogMessageMap instead of being logged directly.
     */
    private boolean enableLogMessageQueue = false;

    /**
     * Persists the object among all rules
     */
    private Map<Object, Object> m_cachedObjects = new HashMap<Object, Object>();

    /*
     * array of sources resolvers used for value expression
     */
    private String[] sourceResolvers = null;

    /*
     * array of source variables used for value expression
    */
    private String[] sourceVariables = null;

    /*
     * array of source functions used for value expression
     */
    private String[] sourceMethods = null;

    /*
     * array of target resolvers used for value expression
     */
    private String[] targetResolvers = null;

    /*
     * array of target variables used for value expression
     */
    private String[] targetVariables = null;

    /*
     * array of target functions used for value expression
     */
    private String[] targetMethods = null;

    /*
     * class that populates source and target resolvers, variables,
     * and functions
     */
    private ExpressionContextFactoryHelper helper = null;

    private RulesLogMessageMap ruleLogMap = null;

    private RulesLogMessageMap currentRuleLogMap = null;

    /**
     * Keys whose thread-local entries are cleared after each rule-list run.
     */
    private List<Object> threadLocalKeys = new ArrayList<Object>();


    /**
     * The two node caches are always registered for clearing; clearAll removes them too.
     */
    public MappingContext() {
        threadLocalKeys.add("SAXON_NODE_CACHE");
        threadLocalKeys.add("XML_NODE_CACHE");
    }

    /**
     * With the queue disabled, getLogMapForRules stays null and rule messages are logged directly.
     */
    public MappingContext(boolean enableLogMessageQueue) {
        this();
        this.enableLogMessageQueue = enableLogMessageQueue;
    }

    /**
     * Sets the source resolvers.
     *
     * @param resolvers An array of resolvers.
     */
    public void setSourceResolvers(String[] resolvers) {
        sourceResolvers = resolvers;
    }

    /**
     * Gets the source resolvers.
     *
     * @return An source array of resolvers.
     */
    public String[] getSourceResolvers() {
        return sourceResolvers;
    }

    /**
     * Sets the source variables.
     *
     * @param variables An array of variables.
     */
    public void setSourceVariables(String[] variables) {
        sourceVariables = variables;
    }

    /**
     * Gets the source variables.
     *
     * @return An array of source variables.
     */
    public String[] getSourceVariables() {
        return sourceVariables;
    }

    /**
     * Sets the source methods.
     *
     * @param methods An array of methods.
     */
    public void setSourceMethods(String[] methods) {
        sourceMethods = methods;
    }

    /**
     * Gets the source methods.
     *
     * @return An array of source methods.
     */
    public String[] getSourceMethods() {
        return sourceMethods;
    }

    /**
     * Sets the target resolvers.
     *
     * @param resolvers An array of target resolvers.
     */
    public void setTargetResolvers(String[] resolvers) {
        targetResolvers = resolvers;
    }

    /**
     * Gets the target resolvers.
     *
     * @return An array of target resolvers.
     */
    public String[] getTargetResolvers() {
        return targetResolvers;
    }

    /**
     * Sets the target variables.
     *
     * @param variables An array of target variables.
     */
    public void setTargetVariables(String[] variables) {
        targetVariables = variables;
    }

    /**
     * Gets the target variables.
     *
     * @return An array of target variables.
     */
    public String[] getTargetVariables() {
        return targetVariables;
    }

    /**
     * Sets the target methods.
     *
     * @param methods array of target methods.
     */
    public void setTargetMethods(String[] methods) {
        targetMethods = methods;
    }

    /**
     * Gets the target methods.
     *
     * @return An array of target methods.
     */
    public String[] getTargetMethods() {
        return targetMethods;
    }

    /**
     * Sets the expression context factory helper.
     *
     * @param helper An instance of ExpressionContextFactoryHelper.
     */
      public void setExpressionContextFactoryHelper(
              ExpressionContextFactoryHelper helper) {
        this.helper = helper;
      }

    /**
     * Gets the expression context factory helper.
     *
     * @return An instance of ExpressionContextFactoryHelper.
     */
    public ExpressionContextFactoryHelper getExpressionContextFactoryHelper() {
        return helper;
    }

    /**
     * Add the object into the map, so it can
     * be reused by engine and mapping services.
     * @param key
     * @param value
     */
    public void addObject(Object key, Object value) {
        m_cachedObjects.put(key, value);
    }

    /**
     * Removes and Returns object from the map.
     * @param key
     * @return Object
     */
    public Object delObject(Object key) {
        return m_cachedObjects.remove(key);
    }

    /**
     * Return Object associated with given key.
     * @param key
     * @return Object
     */
    public Object getObject(Object key) {
        return m_cachedObjects.get(key);
    }

    /**
     * Returns a copy of object map
     * @return Map<Object, Object>
     */
    public Map<Object, Object> getObjectMap() {
        // A shallow copy: changing this map does not affect the cache, but the values are shared.
        Map<Object, Object> map = new HashMap<Object, Object>();
        for(Object key : m_cachedObjects.keySet()) {
            map.put(key, m_cachedObjects.get(key));
        }

        return map;
    }

    public RulesLogMessageMap getLogMapForRules() {
        // Created on first request only when queueing is enabled.
        if (enableLogMessageQueue && ruleLogMap == null) {
            ruleLogMap = new RulesLogMessageMap();
        }

        return ruleLogMap;
    }

    public RulesLogMessageMap getLogMapForCurrentRules() {
        // Defaults the current map to the rule-wide map until setLogMapForCurrentRules picks
        // another.
        if (currentRuleLogMap == null &&
            getLogMapForRules() != null) {
            currentRuleLogMap = getLogMapForRules();
        }

        return currentRuleLogMap;
    }

    public void setLogMapForCurrentRules(RulesLogMessageMap logMap) {
        // Ignored when queueing is disabled, so the current map stays null.
        if (enableLogMessageQueue) {
            currentRuleLogMap = logMap;
        }
    }

    public void resetLogMap() {
        ruleLogMap = null;
        currentRuleLogMap = null;
        // Recreates an empty rule map right away when queueing is enabled.
        getLogMapForRules();
    }

    public void addThreadLocalKeyToClear(Object key) {
        threadLocalKeys.add(key);
    }

    public List<Object> getThreadLocalKeyToClear() {
        return threadLocalKeys;
    }

    /**
     * clean up.
     */
      public void clearAll() {
          m_cachedObjects.clear();
          // This also drops the default cache keys, so later runs no longer clear those caches
          // unless the keys are added again.
          threadLocalKeys.clear();
          helper = null;
          sourceResolvers = null;
          sourceVariables = null;
          sourceMethods = null;
          targetResolvers = null;
          targetVariables = null;
          targetMethods = null;
          resetLogMap();
      }
}
