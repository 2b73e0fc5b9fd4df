package com.galletro.el.expression;

import com.raldemex.util.Logger;
import com.galletro.el.mapping.MappingAction;
import com.galletro.el.mapping.MappingActionException;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.RuleContext;
import com.galletro.el.mapping.context.GroupContext;
import com.galletro.el.mapping.context.GroupContextMap;
import com.galletro.el.mapping.context.RuleReferenceContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;

import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

/**
 * Class that provides execution of the actions from EL-expression.
 *
 */
public class ExpressionActionExecutor
{
    /**
     * Logs a warning when no group context is found.
     */
    private static Logger LOG = Logger.getLogger(ExpressionActionExecutor.class);
    
    /**
     * A method to set a thread local context we start to execute
     * each rule.
     * 
     * @param _elCtx expression context
     */
    public static void setThreadLocalELContext( final ExpressionContext _elCtx )
    {
        ThreadLocalContexts.setThreadLocalContext("EXPRESSION_CONTEXT", _elCtx);
    }
    
    /**
     * Runs any action string from within an expression
     * @param value the value to run action on
     * @param actionStr the action string 
     * @param resource the action specific string e.g. xpath or xslt 
     * @return value of the action, may be a list
     * @throws MappingActionException
     */        
    public static Object runAction(Object value, String actionStr, String resource)
        throws MappingActionException
    {
        // A missing expression context for the thread makes this fail with a NullPointerException,
        // because it is dereferenced without a check.
        ExpressionContext exprCtx = getThreadLocalELContext();

        MappingContext mapCtx = (MappingContext)exprCtx.getContext( MappingContext.class );
        MappingAction action = 
            MappingActionFactory.getMappingAction(actionStr);
        Object actionValue = null; 
        // The resource is passed as a single-element argument array.
        actionValue = action.doAction(value, new String[]{resource}, mapCtx);
        return actionValue;
    }
    
    /**
     * Runs xpath action from within an expression
     * @param value the value to run action on 
     * @param resource the xpath string
     * @return value of the action (may be a collection) -- we get a collection
     * if there is a matched node on an element or list of elements, but that
     * we want to recognize and be able to handle.
     * @throws MappingActionException
     */                
    public static Object xpath(Object value, String resource)  
            throws MappingActionException
    {
        Object returnValue = value;
        
        // Only the first element of a non-empty collection is processed. An empty collection is
        // passed to the action as it is.
        if (value instanceof Collection)
        {
            Collection collection = (Collection) value;
            Iterator iterator = collection.iterator();
            if (iterator.hasNext())
                returnValue = runAction(iterator.next(), "XPATH", resource); // first element only
            else
                returnValue = runAction(value, "XPATH", resource);
        }
        else {
            returnValue = runAction(value, "XPATH", resource);
        }
        
        // TODO force all maps to be modeled the same in Mapping Model
        // XMLResourceHelper will be expecting a collection and MapResourceHelper
        // will be expecting the map itself
        if (returnValue != null && returnValue instanceof Collection)
        {
            Collection collection = (Collection) returnValue;
            Iterator iterator = collection.iterator();
            // A single-element result is unwrapped unless the mapping context's Properties contain
            // an XpathReturnsCollection entry. Any value of that entry, even "false", keeps the
            // collection.
            if (collection.size() == 1)
            {
                // TODO should we get from MappingContext instead? 
            	ExpressionContext exprCtx = getThreadLocalELContext();
            	MappingContext mapCtx = (MappingContext)exprCtx.getContext( MappingContext.class );
            	Properties properties = (Properties)mapCtx.getObject(Properties.class);
                String returnType = (properties == null ? null : properties.getProperty("XpathReturnsCollection",null));
                
                // Results with zero or several elements are always returned as the collection.
                return returnType == null ? iterator.next() : returnValue;
            }
            else 
                return returnValue;
        }
        return returnValue;
    }

    
    /**
     * Runs xslt action from within an expression
     * @param value the value to run action on 
     * @param resource the xslt string
     * @return value of the action --- we get a collection of one element here so extract it
     * @throws MappingActionException
     */                
    public static Object xslt(Object value, String resource)  
            throws MappingActionException
    {
        Object returnValue = value;
        
        if (value instanceof Collection)
        {
            Collection collection = (Collection) value;
            Iterator iterator = collection.iterator();
            if (iterator.hasNext())
                returnValue = runAction(iterator.next(), "XSLT", resource); // first element only
            else
                returnValue = runAction(value, "XSLT", resource);
        }
        else {
            returnValue = runAction(value, "XSLT", resource);
        }
        
        // TODO force all maps to be modeled the same in Mapping Model
        // XMLResourceHelper will be expecting a collection and MapResourceHelper
        // will be expecting the map itself
        if (returnValue != null && returnValue instanceof Collection)
        {
            Collection collection = (Collection) returnValue;
            Iterator iterator = collection.iterator();
            return iterator.next(); 
        }
        return returnValue;
    }

    /**
     * String concatenation.
     * 
     * @param prefix string to prefix
     * @param value value to concatenate
     * @param suffix string to suffix
     * @return String value of the concatenation.
     */        
    public static Object strConcat(String prefix, Object value, String suffix)   
    {
        // A null prefix or suffix becomes empty, but a null value is appended as the text "null".
        return (prefix != null ? prefix : "") + value + (suffix != null ? suffix : "");
    }
    
    /**
     * Function called from within the mapping rule to retrieve a 
     * GroupContext that may have been stored as part of a rule set or rule
     * context.  The logic will walk up through the hierarchical rule execution
     * to find the first available groupContext and return.  If a groupContext
     * is not found, we return null
     * 
     * @param name - Name of the group context.  If null, we assume the unnamed groupContext
     * @return Object - the value of the group context, or null
     */
    public static Object getGroupContext(String name) 
    {
        Object grpValue = null;
        
        // A null name is looked up as the unnamed group "".
        String groupName = name == null ? "" : name;
        RuleContext currentRuleContext = 
            ThreadLocalContexts.getThreadLocalContext("RULE_CONTEXT", RuleContext.class);
        // Without a RuleReferenceContext on this thread, no lookup happens and the result is null.
        if (currentRuleContext != null && currentRuleContext instanceof RuleReferenceContext)
        {
            RuleContext ruleContext = (RuleReferenceContext)currentRuleContext;
            // Walks up the parent chain and stops at the first rule context whose GROUP_CONTEXT
            // map holds the name. The walk ends with null when a context is not a
            // RuleReferenceContext or has no parent.
            while (ruleContext != null)
            {
                Object context = 
                    ruleContext.getContextObject("GROUP_CONTEXT");
                if (context instanceof GroupContextMap)
                {
                    GroupContextMap grpCtxtMap = (GroupContextMap)context;
                    GroupContext grpCtxt = grpCtxtMap.getGroupContext(groupName);
                    if (groupName != null && grpCtxt != null)
                    {
                        grpValue = grpCtxt.getContext();
                        break;
                    }
                    else 
                    {
                        // now walk up the list to see if next valid group context
                        ruleContext = getParentContext(ruleContext);
                    }
                }
                else
                {
                    // we were unable to find the group context object so 
                    // walk up the list to see if next valid group context
                    ruleContext = getParentContext(ruleContext);
                }
            }
        }
        // A missing group context, or one whose stored value is null, both return null and log the
        // warning.
        if (grpValue == null && LOG.warnEnabled())
        {
            if (name == null)
                LOG.warn("Unable to retrieve GroupContext.");
            else LOG.warn("Unable to retrieve groupcontext named " + groupName);
        }
        return grpValue;
    }
    
    /**
     * Returns null for anything that is not a RuleReferenceContext, which ends the upward walk.
     */
    private static RuleContext getParentContext(RuleContext ruleContext)
    {
        RuleContext parentContext = null;
        if (ruleContext instanceof RuleReferenceContext)
            parentContext = 
                ((RuleReferenceContext)ruleContext).getParentContext();
        return parentContext;
    }
    /**
     * Get the expression from the thread local.
     * 
     * @return ELContext the el context.
     */
    public static ExpressionContext getThreadLocalELContext()
    {
        return ThreadLocalContexts.getThreadLocalContext("EXPRESSION_CONTEXT", ExpressionContext.class);
    }  
}
