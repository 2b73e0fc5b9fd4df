package com.galletro.el.expression;

import com.raldemex.util.Logger;
import com.galletro.caf.service.mapping.ResolverLoader;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.el.ELResolver;

/**
 * Registry of the {@linkplain ELResolver el resolvers}, variables and methods used in the evaluation of the
 * {@linkplain com.galletro.el.expression.ELExpression ELExpressions}
 *
 */
public class ELRegistry {
    private static Logger LOG = Logger.getLogger(ELRegistry.class);
    /**
     * Keys in all three maps are lower-cased, so registration and lookup are case-insensitive on
     * the type name.
     */
    private static ConcurrentMap<String, List<ELResolver>> resolvers;
    private static ConcurrentMap<String, Map<String, Object>> variables;
    private static ConcurrentMap<String, Map<String, Method>> methods;

    static{
        resolvers = new ConcurrentHashMap<>();
        variables = new ConcurrentHashMap<>();
        methods = new ConcurrentHashMap<>();
    }

    /**
     * Load all the {@linkplain ELResolver ELResolvers} and methods
     * and register them with the internal registry. The
     * properties should be present as resources in the following locations
     * <ul>
     * <li>"META-INF/com/raldemex/1padapters/elresolvers.properties"</li>
     * <li>"META-INF/com/raldemex/1padapters/elmethods.properties"</li>
     * </ul>
     *
     * the format of these properties is described in
     * {@linkplain com.galletro.caf.service.mapping.ResolverLoader ResolverLoader}
     *
     */
    public static void loadAll() {
        ResolverLoader loader = new ResolverLoader();
        // Resolvers are registered before methods. Each register call resets the expression
        // context.
        Map<String, List<ELResolver>> resolvers = loader.loadResolvers();

        for (Map.Entry<String, List<ELResolver>> entry : resolvers.entrySet()) {
            registerResolvers(entry.getKey(), entry.getValue());
        }

        Map<String, Map<String, Method>> methods = loader.loadMethods();
        for (Map.Entry<String, Map<String, Method>> entry : methods.entrySet()) {
            registerMethods(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Registers the given {@linkplain ELResolver ELResolvers} against the given
     * <code>resolverType</code>
     * <p>
     * <code>resolverType</code> is the entity against which the expression is
     * evaluated.<br><br>
     * <i>
     * <b>Example:</b><br><br>
     * <u>Mapping Configuration</u>: <br><br>
     * <b>json :</b><br><br>
     * <code>&nbsp;&nbsp;resolverFactories = custom </code><br>
     * <code>&nbsp;&nbsp;resolverFactories.custom = com.apamax.util.el.CustomValueResolver, java.nio.file.Path, src/test/resources/json.json </code><br><br>
     * <b>test.csv.json :</b><br><br>
     * <code>&nbsp;&nbsp;csv = ${json.checkcsv('file')}</code>
     * </i>
     * </p>  In the above example <i>json</i> is the <b><code>resolverType</code></b>.
     *
     *
     * @param resolverType
     *            The name of the entity used in the context of evaluation of
     *            the ELExpressions
     * @param resolverList
     *            The List of {@linkplain ELResolver ELResolvers} to register
     *            against the <code>resolverType</code>
     */
    public static void registerResolvers(String resolverType, List<ELResolver> resolverList) {
        if (LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null, "MAP104", new String[] {resolverType}, MappingConstants.MAP_MESSAGES));
        }
        // The first registration stores the caller's list itself. Later registrations for the same
        // type append to that list, so the caller's list must be mutable.
        String lcase_resolverType = resolverType.toLowerCase();
        List<ELResolver> list = resolvers.get(lcase_resolverType);
        if (list == null) {
            resolvers.put(lcase_resolverType, resolverList);
        } else {
            for (ELResolver resolver : resolverList) {
                // Duplicates by equals() are rejected with a warning and are not added a second
                // time.
                if (!list.contains(resolver)) {
                    list.add(resolver);
                } else {
                    if (LOG.warnEnabled()) {
                        LOG.warn(MessageFormatter.formatMessage(null, "MAP110", new Object[] {resolver, resolverType}, MappingConstants.MAP_MESSAGES));
                    }
                }
            }
        }

        /*
         * as resolvers are added, the context has to be reset to pick up the
         * resolvers
         */
        ExpressionContextFactory.reset();
    }

    /**
     * Unregister the given {@linkplain ELResolver ELResolvers} against the
     * given <code>resolverType</code>
     *
     * @param resolverType
     *            The name of the entity used in the context of evaluation of
     *            the ELExpressions
     */
    public static void unregisterResolver(String resolverType) {
        if (LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null, "MAP108", new String[] {resolverType}, MappingConstants.MAP_MESSAGES));
        }
        String lcase_resolverType = resolverType.toLowerCase();
        resolvers.remove(lcase_resolverType);
        ExpressionContextFactory.reset();
    }

    /**
     * Returns the {@linkplain ELResolver ELResolvers} for the given
     * <code>resolverType</code>
     *
     * @param resolverType
     *            The name of the entity used in the context of evaluation of
     *            the ELExpressions
     * @return list of ElResolvers available for the specific resolver type.
     */
    public static List<ELResolver> getResolvers(String resolverType) {
        // Returns the live registered list, or null for an unknown type.
        List<ELResolver> list = resolvers.get(resolverType.toLowerCase());
        return list;
    }

    /**
     *
     * @return List of ElResolvers available in the resolvers registry.
     */
    public static List<ELResolver> getResolvers() {
        List<ELResolver> list = new ArrayList<>();
        Set<String> keys = resolvers.keySet();
        for (String key : keys) {
            List<ELResolver> value = resolvers.get(key);
            // Resolvers from all types are flattened into one list in hash order. A resolver
            // registered under two types appears twice.
            list.addAll(value);
        }
        return list;
    }

    /**
     * Registers the given variables against the given
     * <code>variableType</code>
     * <p>
     * <code>variableType</code> is the entity against which the expression is
     * evaluated.<br><br>
     * <i>
     * <b>Example:</b><br><br>
     * <u>Mapping Configuration</u>: <br><br>
     * <b>json :</b><br><br>
     * <code>&nbsp;&nbsp;map : csv_entry</code><br>
     * <code>&nbsp;&nbsp;variables.csv_entry = json = ${json}</code><br><br>
     * <b>test.csv.json :</b><br><br>
     * <code>&nbsp;&nbsp;x = ${csv_entry.id}</code>
     * </i>
     * </p>  In the above example <i>csv_entry</i> is the <b><code>variableType</code></b>.
     *
     *
     * @param variableType
     *            The name of the entity used in the context of evaluation of
     *            the ELExpressions
     * @param variableMap
     *            The variableMap to register against the
     *            <code>variableType</code>
     */
    public static void registerVariables(String variableType, Map<String, Object> variableMap) {
        if (LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null, "MAP105", new String[] {variableType}, MappingConstants.MAP_MESSAGES));
        }
        String lc_variableType = variableType.toLowerCase();
        Map<String, Object> regVarMap = variables.get(lc_variableType);
        if (regVarMap == null) {
            // The caller's map is stored as it is, and later registrations write into it.
            variables.put(lc_variableType, variableMap);
        } else {
            Set<String> keys = variableMap.keySet();
            for (String key : keys) {
                // Both branches put the value, so a new value always replaces an existing one.
                if (regVarMap.containsKey(key) == false) {
                    regVarMap.put(key, variableMap.get(key));
                } else {
                    regVarMap.put(key, variableMap.get(key));
                }
            }
        }

        /*
         * as variables are added, the context has to be reset to pick up the
         * variables
         */
        ExpressionContextFactory.reset();
    }

    /**
     * Returns the variables for the given <code>variableType</code>
     *
     * @param variableType
     *            The name of the entity used in the context of evaluation of
     *            the ELExpressions
     * @return variables available for the specific variable type.
     */
    public static Map<String, Object> getVariables(String variableType) {
        return variables.get(variableType.toLowerCase());
    }

    /**
     *
     * @return All the variables available in the variables registry.
     */
    public static Map<String, Object> getVariables() {
        Map<String, Object> allVariables = new HashMap<>();
        for (String methodType : variables.keySet()) {
            // Variables with the same name under different types overwrite each other, and which
            // one wins follows hash order.
            allVariables.putAll(variables.get(methodType));
        }
        return allVariables;
    }

    /**
     * Registers the given methods against the given
     * <code>methodType</code>
     * <p>
     * <code>methodType</code> is the entity against which the expression is
     * evaluated.<br><br>
     * <i>
     * <b>Example:</b><br><br>
     * <u>Mapping Configuration</u>: <br><br>
     * <b>raldemex :</b><br><br>
     * <code>&nbsp;&nbsp;methods = raldemex.cast </code><br>
     * <code>&nbsp;&nbsp;methods.raldemex.cast = com.galletro.caf.raldemex.RaldemexEventCaster, addField, java.lang.String, java.lang.String, java.lang.String </code>
     * <br><br>
     * <b>test.xml.raldemex :</b><br><br>
     * <code>&nbsp;&nbsp;creator_id = ${raldemex.cast('sample.event.SimpleEvent', 'creatorId', creatorId)}</code>
     * </i>
     * </p>  In the above example <i>raldemex</i> is the <b><code>methodType</code></b>.
     *
     * @param methodType
     *            The name of the entity used in the context of evaluation of
     *            the ELExpressions
     * @param methodMap
     *            The methodMap to register against the <code>methodType</code>
     */
    public static void registerMethods(String methodType, Map<String, Method> methodMap) {
        if (LOG.debugEnabled()) {
            LOG.debug(MessageFormatter.formatMessage(null, "MAP106", new String[] {methodType}, MappingConstants.MAP_MESSAGES));
        }
        String lc_methodType = methodType.toLowerCase();
        Map<String, Method> regMethodMap = methods.get(lc_methodType);
        if (regMethodMap == null) {
            methods.put(lc_methodType, methodMap);
        } else {
            Set<String> keys = methodMap.keySet();
            for (String key : keys) {
                // A later registration always replaces a method of the same name.
                if (regMethodMap.containsKey(key) == false) {
                    regMethodMap.put(key, methodMap.get(key));
                } else {
                    regMethodMap.put(key, methodMap.get(key));
                }
            }
        }

        /*
         * as methods are added, the context has to be reset to pick up the
         * methods
         */
        ExpressionContextFactory.reset();
    }

    /**
     * Returns the methods for the given <code>methodType</code>
     *
     * @param methodType
     *            The name of the entity used in the context of evaluation of
     *            the ELExpressions
     * @return methods available for the specific method type.
     */
    public static Map<String, Method> getMethods(String methodType) {
        return methods.get(methodType.toLowerCase());
    }

    /**
     *
     * @return All the methods available in the methods registry.
     */
    public static Map<String, Method> getMethods() {
        Map<String, Method> allMethods = new HashMap<>();
        for (String methodType : methods.keySet()) {
            // Method names shared across types collide, and the last one in hash order wins.
            allMethods.putAll(methods.get(methodType));
        }
        return allMethods;
    }


    /**
     *  Clears the entire registry.
     */
    public static void clearAll() {
        // The reset after clearing makes existing contexts drop the removed entries.
        resolvers.clear();
        variables.clear();
        methods.clear();
        ExpressionContextFactory.reset();
    }
}
