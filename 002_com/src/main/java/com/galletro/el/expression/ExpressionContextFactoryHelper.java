package com.galletro.el.expression;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.util.MappingConstants;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELResolver;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;

/**
 * <code>ExpressionContextFactoryHelper</code> is a helper class that helps
 * register resolvers, variables, and functions. The ExpressionContextFactoryHelper
 * apply the resolvers, variables, and functions on the context object.
 */
public class ExpressionContextFactoryHelper {

    private Logger LOG = Logger.getLogger(getClass());

    /**
     * Hold the resolvers.
     */
    private Map<String, List<?>> l_resolvers;

    /**
     * Hold the variables.
     */
    private Map<String, Map<String, Object>> l_variables;

    /**
     * Hold the functions.
     */
    private Map<String, Map<String, Method>> l_methods;

    /**
     * Sets the resolvers.
     *
     * @param resolvers A Map of resolvers.
     */
    public void setResolvers(Map<String, List<?>> resolvers) {
        l_resolvers = resolvers;
    }

    /**
     * Get the resolvers.
     *
     * @return A map of resolvers.
     */
    public Map<String, List<?>> getResolvers() {
        return l_resolvers;
    }

    /**
     * Adds a List of ELResolver of type resolverType.
     *
     * @param resolverType
     * @param resolverList
     */
    public void addResolvers(String resolverType, List<ELResolver> resolverList) {
        if (resolverList == null)
            return;
        for (ELResolver resolver: resolverList) {
            addResolver(resolverType, resolver);
        }
    }

    /**
     * Add ELResolver to a list of resolver of a given type.
     * A resolver already registered for the type is not added again.
     *
     * @param resolverType ELResolver type.
     * @param resolver ELResolver instance to be added to the resolver types
     *                 list.
     */
    public void addResolver(String resolverType, ELResolver resolver) {
        // The map is created on first add, so a helper built without setResolvers still accepts
        // registrations.
        if (l_resolvers == null) {
            l_resolvers = new HashMap<String, List<?>>();
        }

        if (LOG.debugEnabled()) {
            LOG.debug("Registring resolver " + resolver +
                    " of type " + resolverType);
        }

        // The map is declared with List<?> so setResolvers can take any list; this cast assumes
        // lists reached here hold ELResolver entries.
        @SuppressWarnings("unchecked")
        List<ELResolver> list =
            (List<ELResolver>) l_resolvers.get(resolverType);

        if (list == null) {
            list = new ArrayList<ELResolver>();
            list.add(resolver);
            l_resolvers.put(resolverType, list);
        } else {
            // Duplicate check uses equals; a resolver already present is reported with a warning
            // instead of being added twice.
            if (!list.contains(resolver)) {
                list.add(resolver);
            } else {
                if (LOG.warnEnabled()) {
                    LOG.warn(
                        MessageFormatter.formatMessage(null, "MAP110",
                        new Object[] { resolver, resolverType },
                        MappingConstants.MAP_MESSAGES));
                }
            }
        }
    }

    /**
     * Populate the ELContext.
     *
     * @param resolverTypes An array of resolver types.
     * @param variableTypes An array of variable types.
     * @param methodTypes An array of method types.
     * @param context The ELContext.
     */
    @SuppressWarnings("unchecked")
    public void populateContext(String[] resolverTypes,
                                String[] variableTypes,
                                String[] methodTypes,
                                ExpressionContext context) {

        // Resolvers are consulted in the order they are added, so the requested types come first
        // and can shadow the default resolvers added after them.
        CompositeELResolver customResolver = new CompositeELResolver();


        // A null resolverTypes array still yields a context with only the default resolvers.
        if (resolverTypes != null) {
            for (int i = 0; i < resolverTypes.length; i++) {
                List<ELResolver> resolverList = null;
                // A type registered on this helper wins over the same type in ELRegistry; the
                // registry is consulted only when the helper has no entry for that type.
                if (l_resolvers != null &&
                    l_resolvers.containsKey(resolverTypes[i])){
                    if (resolverList == null) {
                        resolverList = new ArrayList<ELResolver>();
                    }

                    List<?> t_list = l_resolvers.get(resolverTypes[i]);

                    // Entries that are not ELResolver instances are skipped with an info message
                    // instead of failing the whole context.
                    for (Object o : t_list) {
                        if (o instanceof ELResolver) {
                            resolverList.add((ELResolver) o);
                        } else {
                            LOG.info(
                                MessageFormatter.formatMessage(null, "MAP0050",
                                new Object[] { o }, MappingConstants.MAP_MESSAGES));
                        }
                    }
                } else {
                    // May return null for an unknown type; the null check below then adds nothing
                    // for that type.
                    resolverList = ELRegistry.getResolvers(resolverTypes[i]);
                }

                if (resolverList != null) {
                    Iterator<ELResolver> itr = resolverList.iterator();
                    while (itr.hasNext()) {
                        ELResolver resolver = itr.next();
                        customResolver.add(resolver);
                    }
                }
            }
        }

        //add default resolvers
        customResolver.add(new ArrayELResolver(true));
        customResolver.add(new ListELResolver(true));
        customResolver.add(new MapELResolver(true));
        customResolver.add(new ResourceBundleELResolver());
        // The bean resolver is added last of all, after every other resolver.
        customResolver.add(new BeanELResolver(true));

        context.setELResolver(customResolver);

        //set variables to the context
        if (variableTypes != null) {
            for (int i = 0; i < variableTypes.length; i++) {
                Map<String, Object> varMap = null;
                // Local variables replace, rather than merge with, the registry variables for the
                // same type.
                if (l_variables != null &&
                    l_variables.containsKey(variableTypes[i])) {
                    varMap = l_variables.get(variableTypes[i]);
                } else {
                    varMap = ELRegistry.getVariables(variableTypes[i]);
                }
                if (varMap != null) {
                    Collection<String> collection = (Collection<String>)varMap.keySet();
                    Iterator<String> itr = collection.iterator();
                    // When two variable types define the same name, the later type in
                    // variableTypes overwrites the earlier one in the context.
                    while (itr.hasNext()) {
                        String varName = itr.next();
                        context.setVariable(varName,
                            ELExpressionFactory.createValueExpression(varMap.get(varName)));
                    }
                }
            }
        }

        //set functions to the context
        if (methodTypes != null) {

            for (int i = 0; i < methodTypes.length; i++) {
                Map<String, Method> funMap = null;
                if (l_methods != null &&
                    l_methods.containsKey(methodTypes[i])) {
                    funMap = l_methods.get(methodTypes[i]);
                } else {
                    funMap = ELRegistry.getMethods(methodTypes[i]);
                }

                if (funMap != null) {
                    Collection<String> collection = (Collection<String>)funMap.keySet();
                    Iterator<String> itr = collection.iterator();
                    while (itr.hasNext()) {
                        String funName = itr.next();
                        // A name "fn:trim" gives prefix "fn" and local name "trim"; "trim" alone
                        // gets an empty prefix. Anything after a second colon is dropped.
                        String[] parts = funName.split(":");
                        String prefix = null;
                        String localName = null;
                        if (parts.length == 1) {
                            prefix = "";
                            localName = parts[0];
                        } else {
                            prefix = parts[0];
                            localName = parts[1];
                        }
                        context.setFunction(prefix, localName, funMap.get(funName));
                    }
                }
                // Resets the map for the next type; the value is reassigned at the top of each
                // iteration anyway.
                funMap = null;
            }
        }
    }

    /**
     * Sets the variables.
     *
     * @param variables A Map of variables.
     */
    public void setVariables(Map<String, Map<String, Object>> variables) {
        l_variables = variables;
    }

    /**
     * Get the variables.
     *
     * @return A map of variables.
     */
    public Map<String, Map<String, Object>> getVariables() {
        return l_variables;
    }

    /**
     * Sets the functions.
     *
     * @param methods A Map of functions.
     */
    public void setMethods(Map<String, Map<String, Method>> methods) {
        l_methods = methods;
    }

    /**
     * Get the functions.
     *
     * @return A map of functions.
     */
    public Map<String, Map<String, Method>> getMethods() {
        return l_methods;
    }

    /**
     * Add methods to a map of methods of a given type.
     *
     * @param methodType Map key value or resolver type by which the methods
     *                   need to be registered.
     * @param methodMap methods that need to be added.
     */
    public void addMethods(String methodType, Map<String, Method> methodMap) {
        if (methodMap == null) {
            return;
        }

        // Each entry goes through addMethod, so duplicates follow its override rule.
        for (Map.Entry<String, Method> entry : methodMap.entrySet()) {
            addMethod(methodType, entry.getKey(), entry.getValue());
        }
    }

    /**
     * Add method to a Map of methods. An existing method with the same
     * name is overridden.
     *
     * @param methodType Map key value or resolver type by which the method
     *                   needs to be registered.
     * @param methodName the name of the function that needs to be added.
     * @param method method instance to be added.
     */
    public void addMethod(String methodType, String methodName, Method method) {
        // Created on first add, as with the resolver map.
        if (l_methods == null) {
            l_methods = new HashMap<String, Map<String, Method>>();
        }

        if (LOG.debugEnabled()) {
            LOG.debug("Registring method " + methodName +
                    " of type " + methodType);
        }

        Map<String, Method> regMethodMap = l_methods.get(methodType);

        if (regMethodMap == null) {
            regMethodMap = new HashMap<String, Method>();
            regMethodMap.put(methodName, method);
            l_methods.put(methodType, regMethodMap);
        } else {
            // Unlike resolvers, a repeated method name replaces the earlier Method; the warning is
            // only logged.
            if (regMethodMap.containsKey(methodName) && LOG.warnEnabled()) {
                LOG.warn("Method with name " + methodName +
                    " already exists. Overriding it.");
            }

            regMethodMap.put(methodName, method);
        }
    }
}
