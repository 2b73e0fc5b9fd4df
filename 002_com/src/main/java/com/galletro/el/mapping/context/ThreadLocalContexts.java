/*
 * Gives each thread its own map of named context objects, keyed by the constants here or any other
 * object, so mapping, rule and expression contexts can be reached without passing them along. Each
 * thread's map is created empty on first access. Callers store entries with setThreadLocalContext,
 * read them with the getters and remove them with the clear methods when done.
 */
package com.galletro.el.mapping.context;

import com.raldemex.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadLocalContexts {

	public final static String GLOBAL_MAPPING_CONTEXT = "GLOBAL_MAPPING_CONTEXT";
	public final static String MAPPING_CONTEXT = "MAPPING_CONTEXT";
	public final static String RULE_CONTEXT = "RULE_CONTEXT";
	public final static String EXPRESSION_CONTEXT = "EXPRESSION_CONTEXT";

	
	protected static Logger LOG = Logger.getLogger(ThreadLocalContexts.class);
	
	private static ThreadLocal<Map<Object,Object>> threadLocalContexts = new ThreadLocal<Map<Object,Object>>() {
        @Override protected Map<Object,Object> initialValue() {
            return new HashMap<Object,Object>();
        }
    };
    
    public static void setThreadLocalContext(Object ctxName, Object ctx) {
    	Map<Object,Object> localMap = threadLocalContexts.get();
    	localMap.put(ctxName, ctx);
    }
    
    public static Object getThreadLocalContext(Object ctxName) {
    	Map<Object,Object> localMap = threadLocalContexts.get();
    	return localMap.get(ctxName);
    }
    
    /**
     * Returns the value only when it is an instance of the requested class; a missing key or a
     * value of another type yields null, with a warning when warnings are enabled.
     */
    public static <T> T getThreadLocalContext(Object ctxName, Class<T> c) {
    	Map<Object,Object> localMap = threadLocalContexts.get();
    	Object value = localMap.get(ctxName);
    	if (c.isInstance(value)) {
			return c.cast(value);
		} else {
			if (LOG.warnEnabled()) {
				if (value != null) {
					LOG.warn("object is of class " + value.getClass() + " on threadlocal, cannot cast to " + c);
				} else {
					LOG.warn("Context object with key " + ctxName + "is null on threadlocal");
				}
			}
		}
    	return null;
    }
    
    public static void clearThreadLocalContext(Object ctxName) {
    	Map<Object,Object> localMap = threadLocalContexts.get();
    	localMap.remove(ctxName);
    }
    
    public static void clearThreadLocalContext(List<Object> contextNames) {
    	Map<Object,Object> localMap = threadLocalContexts.get();
    	for (Object ctxName: contextNames) {
    		localMap.remove(ctxName);
    	}
    }
    
    /**
     * Empties the current thread's map but keeps the map itself, so later calls on this thread
     * reuse it.
     */
    public static void clearAll() {
    	Map<Object,Object> localMap = threadLocalContexts.get();
    	localMap.clear();
    }
    
}
