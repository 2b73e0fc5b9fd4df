package com.galletro.el.expression;

import com.galletro.caf.service.mapping.ResolverLoader;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.context.ThreadLocalContexts;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Utility class to support expression language evaluation from Java code.
 * Builds the expression context used for the evaluation from the mapping
 * context, if one is given.
 * 
 */
public class ELUtils
{
    /**
     * Global helper filled from the ResolverLoader when the class loads; updateHelper copies its
     * resolvers and methods into mapping contexts. reset() sets it to null, after which
     * updateHelper does nothing until loadProperties runs again.
     */
    private static ExpressionContextFactoryHelper helper = null;
    
    static 
    {
        loadProperties();
    }
    /**
     * Replaces the global helper with a new one carrying freshly loaded methods and resolvers.
     * Callers already holding the old helper keep it, since updateHelper only assigns a reference.
     */
    public static void loadProperties()
    {
        ResolverLoader loader = new ResolverLoader();
        helper = new ExpressionContextFactoryHelper();
        helper.setMethods(loader.loadMethods());
        helper.setResolvers(loader.loadResolversGenericMap());
    }

    /**
     * Resets the internal helper.
     */
    public static void reset()
    {
        helper = null;
    }
    
    /**
     * Evaluates against the universal context only, so no mapping context is attached and no
     * MAPPING_CONTEXT thread local is set.
     */
    public static Object evaluateExpression( String expression )
    {
        final ExpressionContext context
            = ExpressionContextFactory.getUniversalExpressionContext();
        final ELExpression e
            = ELExpressionFactory.createExpression( context, expression );
        return e.getValue( context );
    }

    /**
     * This evaluates an expression.
     * TODO replace the 2 args in the expression with a single one
     * 
     * @param _expression
     *            the expression to evaluate.
     * @param _mappingContext
     *            the context
     */
    public static Object evaluateExpression( Object _expression,
            final MappingContext _mappingContext )
    {
        ELExpression expression = null;
        // Records whether this call put the mapping context into the thread local, so that only
        // the outermost call clears it. Nested evaluations reuse the context set by their caller.
        boolean localSet = false;
        
        // check if the thread local is already set, else set and remove later
        if (ThreadLocalContexts.
                getThreadLocalContext( "MAPPING_CONTEXT" ) == null)
        {
            ThreadLocalContexts.setThreadLocalContext( 
                    "MAPPING_CONTEXT", _mappingContext );
            localSet = true;
        }
        
        // The thread local is set before this try, so the finally block clears it even when
        // context creation, parsing or evaluation throws.
        try
        {
            // get the context
            final ExpressionContext context = createExpressionContext( _mappingContext );
            
            // create an expression
            if( _expression instanceof String )
            {
                expression = ELExpressionFactory.createExpression( context,
                    (String) _expression );
            }
            else if( _expression instanceof ELExpression )
            {
                expression = (ELExpression) _expression;
            }
            // Any other input type, including null, yields null rather than an error, and no
            // evaluation happens.
            if( expression == null )
            {
                return null;
            }
    
            // Evaluate expression
            return expression.getValue( context );
        }
        finally
        {
            // remove it if we have set it.
            if (localSet)
            {
                ThreadLocalContexts.clearThreadLocalContext( "MAPPING_CONTEXT" );
            }
        }
    }
    /**
     * This creates an expression.
     * 
     * @param _expression
     *            the expression to create, or an existing expression.
     * @param _mappingContext
     *            the context
     * @return the expression, or the passed object if it is neither a
     *            string nor an expression.
     */
    public static Object createELExpression( 
            final Object _expression, final MappingContext _mappingContext )
    {
        ELExpression expression = null;
        // A context is built only for string input. An existing ELExpression is returned as it is,
        // and any other object, including null, is passed back unchanged.
        if( _expression instanceof String )
        {
            // get the context
            final ExpressionContext context
                = createExpressionContext( _mappingContext );
            expression = ELExpressionFactory.createExpression( context,
                (String) _expression );
        }
        else if( _expression instanceof ELExpression )
        {
            expression = (ELExpression) _expression;
        }
        
        if( expression == null )
            return _expression;
        else
            return expression;
    }

    /**
     * get the expression context.
     * 
     * @param _mappingContext
     *            the context.
     * @return ExpressionContext the generated context.
     */
    protected static ExpressionContext createExpressionContext(
            final MappingContext _mappingContext)
    {
        ExpressionContext context = null;

        updateHelper(_mappingContext);

        // contexts without sources or targets will be treated as static
        if (_mappingContext == null || !isMappingContextOk(_mappingContext))
        {
            if (_mappingContext != null && 
                    _mappingContext.getExpressionContextFactoryHelper() != null)
            {
                // Null type arrays make the factory use every entry in the helper plus the
                // universal registry entries, instead of selecting by type.
                context = ExpressionContextFactory.
                createExpressionContext(null, null, null,
                    _mappingContext.getExpressionContextFactoryHelper());
            }
            else
            {
                context = ExpressionContextFactory.
                    getUniversalExpressionContext();
            }
        }
        else
        {
            // Target entries come before source entries in each array, so target resolvers are
            // added to the composite first and take precedence.
            final String[] resolvers = concat( _mappingContext
                    .getTargetResolvers(), _mappingContext.getSourceResolvers() );
            final String[] vars = concat( _mappingContext
                    .getTargetVariables(), _mappingContext.getSourceVariables() );
            final String[] methods = concat( _mappingContext
                    .getTargetMethods(), _mappingContext.getSourceMethods() );

    
            context = ExpressionContextFactory.createExpressionContext( 
                    resolvers, vars, methods, 
                    _mappingContext.getExpressionContextFactoryHelper());
        }
        
        // Runs on every path, including a null mapping context, so later lookups of
        // MappingContext.class on the context can find it, though it may be null.
        context.putContext( MappingContext.class, _mappingContext );

        return context;
    
    }
    
    /** TODO is this function really used anywhere other than this class? should be re-think our need for this
     * method if not,and why we need global helper 
     * @param _mappingContext - context whose helper is set or completed from the global helper
     */
    protected static void updateHelper(MappingContext _mappingContext)
    {
        // A helper already on the mapping context is kept. Only its resolver and method maps that
        // are non-null and empty are filled from the global helper; null maps are left as they
        // are.
        if (_mappingContext != null && helper != null)
        {
            if (_mappingContext.getExpressionContextFactoryHelper() == null)
            {
                _mappingContext.setExpressionContextFactoryHelper(helper);
            }
            else
            {
                ExpressionContextFactoryHelper localHelper = 
                    _mappingContext.getExpressionContextFactoryHelper();
                
                // we will only update if the fields are empty
                if (localHelper.getResolvers() != null && 
                        localHelper.getResolvers().isEmpty())
                {
                    localHelper.setResolvers(helper.getResolvers());
                }
                
                if (localHelper.getMethods() != null && 
                        localHelper.getMethods().isEmpty())
                {
                    localHelper.setMethods(helper.getMethods());
                }
            }       
        }
    }

    /**
     * Sets the value of an expression.
     * 
     * @param _expression
     *            the expression.
     * @param _newValue the value to set
     * @param _mappingContext
     *            the context.
     */
    public static void setExpressionValue(final String _expression,
            final Object _newValue,
            final MappingContext _mappingContext)
    {
        // Same thread-local handling as evaluateExpression: only the call that set MAPPING_CONTEXT
        // removes it.
        boolean localSet = false;
 
        // check if the thread local is already set, else set and remove later
        if (ThreadLocalContexts.
                getThreadLocalContext( "MAPPING_CONTEXT" ) == null)
        {
            ThreadLocalContexts.setThreadLocalContext( 
                    "MAPPING_CONTEXT", _mappingContext );
            localSet = true;
        }

        try
        {
            // create the context
            final ExpressionContext context = createExpressionContext( _mappingContext );
            
            // create the expression
            final ELExpression expr = ELExpressionFactory
                    .createExpression( context, _expression );
    
            // set the value
            expr.setValue( context, _newValue );
        }
        finally
        {
            // remove it if we have set it.
            if (localSet)
            {
                ThreadLocalContexts.clearThreadLocalContext( "MAPPING_CONTEXT" );
            }
        }

    }
    
    /**
     * Sets the value of an expression operating on a map of objects.
     * 
     * @param _expression
     *            the expression.
     * @param _newValue the value to set
     * @param _context
     *            the set of objects on which the expression should operate.
     * @return map of objects setExpression() operated on.
     */
    public static Map<Object, Object> setExpressionValue(
            final String _expression,
            final Object _newValue,
            final Map<Object, Object> _context)
    {
        // wrap the objects in a mapping context
        MappingContext mappingContext = new MappingContext();
        // copy context 
        for (Iterator objectItr = _context.entrySet().iterator(); objectItr.hasNext();)
        {
            Entry object = (Entry) objectItr.next();
            mappingContext.addObject(object.getKey(), object.getValue());
        }
                
        ExpressionContext context =
            ExpressionContextFactory.getUniversalExpressionContext();
        
        // The universal context is used regardless of what the map holds; the mapping context is
        // attached so that resolvers can reach the wrapped objects.
        context.putContext( MappingContext.class, mappingContext );
        ELExpression expr = ELExpressionFactory.createExpression( context,
                _expression );
        expr.setValue( context, _newValue );
        
        // return actual map.
        Map<Object, Object> retMap = mappingContext.getObjectMap();
                
        return retMap;
    }

    /**
     * True if any one of the six resolver, variable or method arrays is non-null. Empty arrays
     * count as present.
     */
    private static boolean isMappingContextOk( final MappingContext mc )
    {
        boolean targetOk = (mc.getTargetResolvers() != null 
                || mc.getTargetVariables() != null
                || mc.getTargetMethods() != null);
        boolean sourceOk = (mc.getSourceResolvers() != null 
                || mc.getSourceVariables() != null
                || mc.getSourceMethods() != null);
        if (sourceOk || targetOk)
        {
            return true;
        }
        else return false;
    }

    /**
     * concatenates the two arrays.
     * 
     * @param a1 array 1.
     * @param a2 array 2.
     * @return a the concatenated array.
     */
    private static String[] concat( final String[] a1, final String[] a2)
    {
        final int l1 = a1 == null ? 0 : a1.length;
        final int l2 = a2 == null ? 0 : a2.length;
        final String[] c = new String[l1 + l2];

        for( int i = 0; i < l1; i++ )
            c[i] = a1[i];
        for( int i = 0; i < l2; i++ )
            c[l1 + i] = a2[i];        
        return c;
    }
}
