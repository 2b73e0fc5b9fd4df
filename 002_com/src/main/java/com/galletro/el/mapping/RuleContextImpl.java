/*
 * Keeps per-rule objects in a hash map under keys the caller picks, and holds a reference to a
 * parent rule context. The context-object methods work only on this instance's map, and the parent
 * is just stored and returned.
 */
package com.galletro.el.mapping;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.mapping.context.RuleReferenceContext;
import com.galletro.el.util.MappingConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of RuleContext.
 *
 */
public class RuleContextImpl implements RuleContext, RuleReferenceContext {

    /**
     * Null values are accepted, so a get that returns null cannot tell an absent key from a stored
     * null.
     */
    private Map<Object, Object> contextObjects = new HashMap<Object, Object>();

    private Logger LOG;

    private RuleContext parent = null;

    /**
     * {@inheritDoc}
     */
    public void addContextObject(Object contextKey, Object context) {
        // A null key is dropped with only a debug message and no error, so a later lookup with
        // that key returns null.
        if (contextKey != null) {
            contextObjects.put(contextKey, context);
        } else {
            if (getLog().debugEnabled()) {
                getLog().debug(MessageFormatter.formatMessage(null,
                            "MAP0028", null,
                            MappingConstants.MAP_MESSAGES));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object getContextObject(Object contextKey) {
        return contextObjects.get(contextKey);
    }

    /**
     * {@inheritDoc}
     */
    public Object removeContextObject(Object contextKey) {
        return contextObjects.remove(contextKey);
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        contextObjects.clear();
    }

    /**
     * Lazy init of Logger instance.
     *
     * @return A Logger instance.
     */
    private Logger getLog() {
        // Created on first use; getClass() gives the runtime class, so a subclass logs under its
        // own name.
        if (LOG == null) {
            LOG = Logger.getLogger(getClass());
        }
        return LOG;
    }

    /**
     * Set the parent context reference.
     *
     * @param ruleContext A parent context.
     */
    public void setParentContext(RuleContext ruleContext) {
        // Stored as given, null included; getContextObject never falls back to the parent.
        this.parent = ruleContext;
    }

    /**
     * Get the parent context reference.
     *
     * @return A parent context.
     */
    public RuleContext getParentContext() {
        return this.parent;
    }
}
