package com.galletro.caf.service.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.ClassUtils;
import com.galletro.caf.util.PropertiesUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.el.ELResolver;

/**
 * a utility to load the EL Resolvers implementations from the properties file
 * described by the {@value #RESOLVER_PROPERTIES_FILE} , the methods used by the
 * EL expressions from the properties file described by the
 * {@value #METHOD_PROPERTIES_FILE}. The properties file format for resolver
 * entries is: <br>
 * [<Resolver Type>]:[<Class describing the Resolver Object(including the optional parameters)>]<br>
 * For eg., json = com.apamax.util.el.CustomValueResolver,java.nio.file.Path, abc/xyz/pqr.json<br>
 * The method imported properties file format:<br>
 * [<Methodname>]:[<enclosing class>, <method name>, <method parameter types>]<br>
 * EL usage expression
 * <b>Resolver Type</b>.[<b>Method Exported</b>]:[<b>method parameters</b>] The
 * {@linkplain javax.el.Expression el expression} <b><code>bulb.on()</code></b>
 * will call the <code>on</code> method in the enclosing class named first in
 * the method entry
 */
public class ResolverLoader {

    /**
     * Resources at this path are looked up through a class loader, so every resource with this
     * name on the loader's path is read and merged.
     */
    public static final String RESOLVER_PROPERTIES_FILE = "META-INF/com/raldemex/1padapters/elresolvers.properties";
    public static final String METHOD_PROPERTIES_FILE = "META-INF/com/raldemex/1padapters/elmethods.properties";
    public static final String VARIABLE_PROPERTIES_FILE = "META-INF/com/raldemex/1padapters/elvariables.properties";
    public static final String GROUPS_STR = "groups";
    /**
     * Splits on commas and also eats the whitespace around each comma, so "a , b" gives "a" and
     * "b". Text before the first comma and after the last comma is not trimmed.
     */
    private static final String SPLIT_REGEX = "\\s*,\\s*";

    private Logger LOG = Logger.getLogger(ResolverLoader.class);

    /**
     * Loads the {@linkplain ELResolver EL resolvers} from the properties file
     * described by the {@linkplain #RESOLVER_PROPERTIES_FILE
     * RESOLVER_PROPERTIES_FILE} <br>
     *
     * @return {@link Map} the Map containing EL resolvers mapped against their
     *         resolver types.
     */
    public Map<String, List<ELResolver>> loadResolvers() {
        return loadResolvers(RESOLVER_PROPERTIES_FILE);
    }

    /**
     * Copies the map into one with a wildcard value type. The lists are the same objects as in the
     * typed map, not copies.
     */
    public Map<String, List<?>> loadResolversGenericMap(){
        Map<String, List<ELResolver>> resolvers = loadResolvers();
        Map<String, List<?>> genericMap = new HashMap<>();
        for (Map.Entry<String, List<ELResolver>> entry : resolvers.entrySet()) {
            genericMap.put(entry.getKey(), entry.getValue());
        }
        return genericMap;
    }
    /**
     * Loads the {@linkplain ELResolver EL resolvers} from the properties file
     * described by the {@linkplain #RESOLVER_PROPERTIES_FILE
     * RESOLVER_PROPERTIES_FILE}
     *  <br>
     *
     * @param elResolvers
     *            the {@link String} describing the file path to the properties
     *            file
     * @return {@link Map} the Map containing EL resolvers mapped against their
     *         resolver types.
     */
    public Map<String, List<ELResolver>> loadResolvers(final String elResolvers) {

        // null selects the thread context class loader
        List<Properties> propertiesList = loadELProperties(elResolvers, null);
        Map<String, List<ELResolver>> allResolvers = new HashMap<>();
        for (Properties p : propertiesList) {
            Map<String, List<ELResolver>> resolvers = loadResolvers(p);
            // merge the groups
            for (Map.Entry<String, List<ELResolver>> entry : resolvers.entrySet()) {
                // The first file that names a group keeps its own list, and later files append to
                // that list in place. A resolver that is already present by equals() is not added
                // a second time.
                List<ELResolver> list = allResolvers.get(entry.getKey());
                if (list == null) {
                    allResolvers.put(entry.getKey(), entry.getValue());
                } else {
                    List<ELResolver> resolverList = entry.getValue();
                    for (ELResolver resolver : resolverList) {
                        if (!list.contains(resolver)) {
                            list.add(resolver);
                        }
                    }
                }
            }

        }
        return allResolvers;
    }

    /**
     * Instantiates the {@linkplain ELResolver EL resolvers} described in the
     * properties
     *
     * @param properties
     *            properties containing the properties in the format
     *            <code>[<Resolver Type>]:[<Class describing the Resolver Object(including the optional parameters)>]</code><br>
     *            For eg.,
     *            <code>json = com.apamax.util.el.CustomValueResolver,java.nio.file.Path, abc/xyz/pqr.json</code>
     *
     * @return {@link Map} the Map containing EL resolvers mapped against their
     *         resolver types.
     */
    public Map<String, List<ELResolver>> loadResolvers(final Properties properties) {
        // Objects are cached by their implementation string. Two groups that name the same class
        // in one file share one instance, but separate files each get their own cache.
        Map<String, List<ELResolver>> resolverMap = new HashMap<>();
        Map<Object, Object> objCache = new HashMap<>();
        String groupString = properties.getProperty(GROUPS_STR);
        // A file without a "groups" key yields an empty map. Each name in "groups" is then used as
        // a key to look up its comma-separated members.
        String[] groups = (groupString != null) ? groupString.split(SPLIT_REGEX) : new String[0];

        for (String g : groups) {
            String group = properties.getProperty(g);
            // Group names that have no property of their own are skipped entirely. A group whose
            // members all fail is still mapped, to an empty list.
            if (group != null) {
                List<ELResolver> list = new ArrayList<>();
                String[] groupResolvers = group.split(SPLIT_REGEX);
                for (String r : groupResolvers) {
                    try {
                        // The entry string is used as both the type and the implementation. Its
                        // property, if present, supplies the constructor arguments.
                        ELResolver resolver = (ELResolver) instantiateObject(r, r, properties, objCache);
                        list.add(resolver);
                    } catch (ClassNotFoundException e) {
                        logResolverWarn(r, e);
                    } catch (SecurityException e) {
                        logResolverWarn(r, e);
                    } catch (NoSuchMethodException e) {
                        logResolverWarn(r, e);
                    } catch (IllegalArgumentException e) {
                        logResolverWarn(r, e);
                    } catch (Throwable e) {
                        logResolverWarn(r, e);
                    }
                }
                resolverMap.put(g, list);
            }
        }

        return resolverMap;
    }

    protected void logResolverWarn(String r, Throwable e) {
        if (LOG.warnEnabled()) {
            LOG.warn("Error instantiating resolver for EL:" + r, e);
        }
    }

    protected void logMethodWarn(String m, Throwable e) {
        if (LOG.warnEnabled()) {
            LOG.warn("Error accessing method for EL:" + m, e);
        }
    }

    protected void logVariableWarn(String v, Throwable e) {
        if (LOG.warnEnabled()) {
            LOG.warn("Error instantiating variable for EL: " + v, e);
        }
    }

    /**
     * Loads the {@linkplain Method methods} from the properties file described
     * by the {@linkplain #METHOD_PROPERTIES_FILE METHOD_PROPERTIES_FILE} <br>
     *
     * @return {@link Map} the Map containing the methods mapped against their
     *         method groups.
     */
    public Map<String, Map<String, Method>> loadMethods() {
        return loadMethods(METHOD_PROPERTIES_FILE);
    }
    /**
     * Loads the {@linkplain Method methods} from the properties file described
     * by the {@linkplain #METHOD_PROPERTIES_FILE METHOD_PROPERTIES_FILE}
     * <br>
     *
     * @param elMethods
     *            the {@link String} describing the path to the properties file
     *
     * @return {@link Map} the Map containing the methods mapped against their
     *         method groups.
     */
    public Map<String, Map<String, Method>> loadMethods(final String elMethods) {
                List<Properties> propertiesList = loadELProperties(elMethods, null);

        Map<String, Map<String, Method>> allMethods = new HashMap<>();
        for (Properties p : propertiesList) {
            Map<String, Map<String, Method>> methods = loadMethods(p);
            // merge the groups
            for (Map.Entry<String, Map<String, Method>> entry : methods.entrySet()) {
                Map<String, Method> map = allMethods.get(entry.getKey());
                if (map == null) {
                    allMethods.put(entry.getKey(), entry.getValue());
                } else {
                    Map<String, Method> methodMap = entry.getValue();
                    map.putAll(methodMap);
                }
            }

        }
        return allMethods;
    }

    /**
     * Loads the {@linkplain Method methods} described in the properties <br>
     *
     * @param properties
     *            properties containing the properties in the format
     *            <code>[<Methodname>]:[<enclosing class>, <method name>, <method parameter types>]</code><br>
     *
     * @return {@link Map} the Map containing the methods mapped against their
     *         method groups.
     */
    public Map<String, Map<String, Method>> loadMethods(final Properties properties) {
        Map<String, Map<String, Method>> resolverMap = new HashMap<>();
        String groupString = properties.getProperty(GROUPS_STR);
        String[] groups = (groupString != null) ? groupString.split(SPLIT_REGEX) : new String[0];

        for (String g : groups) {
            String group = properties.getProperty(g);
            if (group != null) {
                Map<String, Method> methodMap = new HashMap<>();
                String[] groupMethods = group.split(SPLIT_REGEX);
                for (String m : groupMethods) {
                    try {
                        // getMethod may return null when the entry is missing or short, and that
                        // null is stored under the name.
                        Method method = getMethod(m, properties);
                        // The key is the whole entry string, not the Java method name.
                        methodMap.put(m, method);
                    } catch (SecurityException e) {
                    } catch (IllegalArgumentException e) {
                        logMethodWarn(m, e);
                    } catch (ClassNotFoundException e) {
                        logMethodWarn(m, e);
                    } catch (NoSuchMethodException e) {
                        logMethodWarn(m, e);
                    } catch (Throwable e) {
                        logMethodWarn(m, e);
                    }
                }
                resolverMap.put(g, methodMap);
            }
        }
        return resolverMap;
    }

    /**
     * Returns a {@link Method} instance given the method name and the properties.
     *
     * @param m
     *            the {@link String} name of the method to return.
     * @param properties
     *            properties containing the properties in the format
     *            <code>[<Methodname>]:[<enclosing class>, <method name>, <method parameter types>]</code><br>
     *
     * @return {@link Method} the method with the given name, if any.
     */
    public Method getMethod(String m, Properties properties) throws ClassNotFoundException, SecurityException, NoSuchMethodException {
        // Entry format is "class, methodName, paramType...". For example, "a.B, f, int,
        // java.lang.String" looks up B.f(int, String).
        Method method = null;
        String methodProp = properties.getProperty(m);
        if (methodProp != null && methodProp.length() > 0) {
            String[] methodInfo = methodProp.split(SPLIT_REGEX);
            // With fewer than two fields there is no method name, so the entry yields null rather
            // than throwing.
            if (methodInfo.length < 2) {
                LOG.debug("Method name and method enclosing class should be provided.");
                return method;
            }

            // first parameter is the enclosing method class and the second is the method name.
            Class<?> methodClass = getParameterType(methodInfo[0]);
            String methodName = methodInfo[1];
            // Fields from index 2 onward are parameter types. With exactly two fields this array
            // is empty, which selects a no-argument method.
            Class<?>[] parameterTypes = new Class[methodInfo.length-2];
            for (int i = 2; i < methodInfo.length; i++) {
                Class<?> param = getParameterType(methodInfo[i]);
                parameterTypes[i - 2] = param;
            }
            // getMethod only finds public methods, including inherited ones.
            method = methodClass.getMethod(methodName, parameterTypes);
        }
        return method;
    }

    /**
     * Variables are not loaded from properties; always returns null.
     *
     * @return null
     */
    public Map<String, Map<String, Object>> loadVariables() {
        return null;
    }

    /**
     * Instantiate the {@linkplain Object objects} given the properties and the
     * cache containing the already instantiated objects. Constructor arguments
     * are read from the property named by the implementation as pairs of
     * type and value.
     *
     * @param typeStr
     *            the String representing the type of the object
     * @param implStr
     *            the String representing the actual implementation or class
     * @param properties
     *            the properties file
     * @param objCache
     *            the cache of the instantiated objects
     *
     * @return {@link Object} the instance of the class requested
     *
     * @throws ClassNotFoundException
     * @throws SecurityException
     * @throws IllegalArgumentException
     * @throws NoSuchMethodException
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public Object instantiateObject(String typeStr, String implStr, Properties properties, Map<Object, Object> objCache) throws ClassNotFoundException,
            SecurityException, IllegalArgumentException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        // Trimming makes the cache key and the property key independent of surrounding whitespace.
        typeStr = (typeStr != null) ? typeStr.trim() : null;
        implStr = (implStr != null) ? implStr.trim() : null;
        // A cached instance is returned without reading its constructor property again. A null
        // cache skips this lookup, but the later put calls still need a non-null cache.
        Object resolver = (objCache != null) ? objCache.get(implStr) : null;
        if (resolver != null) {
            return resolver;
        }

        Class clazz = ClassUtils.forName(implStr, null);
        // Constructor arguments are read from a property keyed by the class name itself, as
        // alternating type and value pairs. For example, "java.nio.file.Path, a.json" gives one
        // argument.
        String consInfo = properties.getProperty(implStr);

        if (consInfo != null && consInfo.length() > 0) {
            String[] consTypes = consInfo.split(SPLIT_REGEX);
            int paramCount = consTypes.length;
            // An odd count is only logged. The loop below then reads one past the end, so an odd
            // count fails with an index exception.
            if (paramCount % 2 != 0) {
                LOG.warn("not even number of values for resolver/methods properties file");
            }

            // For example, 4 values give 2 constructor parameters: types at even indexes and
            // values at odd ones.
            Class<?>[] parameterTypes = new Class[paramCount /2];
            Object[] initargs = new Object[paramCount /2];

            for (int i = 0; i < paramCount; i += 2) {
                String itypeStr = consTypes[i];
                String ivalStr = consTypes[i + 1];

                Class<?> param = getParameterType(itypeStr);
                Object initParam = null;
                // Primitive types, their wrappers and String are parsed from the value text. Any
                // other type is built recursively, with the value string used as the class to
                // instantiate and as its own cache key.
                if (isPrimitiveType(param)) {
                    initParam = getPrimitiveParam(param, ivalStr);
                } else {
                    initParam = instantiateObject(itypeStr, ivalStr, properties, objCache);
                }
                parameterTypes[i/2] = param;
                initargs[i /2] = initParam;
            }

            resolver = createInstance(clazz, parameterTypes, initargs);
            objCache.put(implStr, resolver);
            return resolver;
        }
        resolver = createInstance(clazz, null, null);
        objCache.put(implStr, resolver);
        return resolver;
    }

    protected boolean isPrimitiveType(Class<?> param) {
        return (param == null) ? false : param.isPrimitive() || ClassUtils.isWrapperType(param);
    }

    protected Object createInstance(Class<?> clazz, Class<?>[] parameterTypes, Object[] initargs) throws SecurityException, NoSuchMethodException,
            IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Object instance = null;
        // An empty or null parameter list selects the public no-argument constructor. Only public
        // constructors that match the types exactly are found.
        if (parameterTypes != null && parameterTypes.length > 0) {
            Constructor constructor = clazz.getConstructor(parameterTypes);
            instance = constructor.newInstance(initargs);
        } else {
            Constructor constructor = clazz.getConstructor();
            instance = constructor.newInstance();
        }
        return instance;
    }

    /**
     * Parses the value for the given primitive or wrapper type; other types
     * get the string itself.
     */
    protected Object getPrimitiveParam(Class<?> clazz, String valStr) {

        // Wrapper types are parsed the same way, and a String is given as it is.
        // Parse failures throw NumberFormatException, and boolean parsing never fails because any
        // text other than "true" gives false.
        if (Boolean.class == clazz || boolean.class == clazz) {
            return Boolean.parseBoolean(valStr);
        }
        if (Byte.class == clazz || byte.class == clazz) {
            return Byte.parseByte(valStr);
        }
        if (Short.class == clazz || short.class == clazz) {
            return Short.parseShort(valStr);
        }
        if (Integer.class == clazz || int.class == clazz) {
            return Integer.parseInt(valStr);
        }
        if (Long.class == clazz || long.class == clazz) {
            return Long.parseLong(valStr);
        }
        if (Float.class == clazz || float.class == clazz) {
            return Float.parseFloat(valStr);
        }
        if (Double.class == clazz || double.class == clazz) {
            return Double.parseDouble(valStr);
        }
        return valStr;
    }

    /**
     * Types are resolved through the default class loader, while implementation classes use
     * ClassUtils with a null loader.
     */
    protected Class<?> getParameterType(String typeStr) throws ClassNotFoundException {
        Class<?> type;

        type = ClassUtils.forName(typeStr, ClassUtils.getDefaultClassLoader());
        return type;
    }

    /**
     * Load el properties and return a list of Properties (one for each matching file)
     *
     * @param elResolvers
     * @see PropertiesUtils#loadAllPropertiesAsList(String, ClassLoader)
     * @param classLoader
     */
    public List<Properties> loadELProperties(String elResolvers, ClassLoader classLoader) {
        List<Properties> mappings = null;
        try {
            ClassLoader loader = (classLoader != null) ? classLoader : Thread.currentThread().getContextClassLoader();
            mappings = PropertiesUtils.loadAllPropertiesAsList(elResolvers, loader);
        } catch (IOException ex) {
            LOG.warn("Unable to load properties file " + elResolvers, ex);
        }
        // On an IOException this returns null, and the callers then fail when they iterate over
        // it.
        return mappings;
    }
}
