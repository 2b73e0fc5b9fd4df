package com.galletro.el.expression;

import com.raldemex.util.Logger;
import com.raldemex.util.ObjectPair;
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
import javax.el.ELResolver;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;

/**
 * Factory for expression contexts with resolvers, variables and methods.
 * 
 */
public class ExpressionContextFactory
{
    private static Logger LOG = Logger.getLogger(ExpressionContextFactory.class);
    
    /**
     * Guard for lazy one-time initialisation. It is read without the lock and checked again inside
     * populateUniversalContextObjects under syncObj.
     */
    private static boolean populateUniversalContextObjects = false;
    private static Object syncObj = new Object();
    private static AdaptersCompositeELResolver universalResolvers;
    /**
     * The registry resolver list without the default resolvers. It is used when a composite is
     * built with no resolver types.
     */
    private static List<ELResolver> registryResolvers;
    private static Map<ObjectPair<String, String>, Method> universalFunctions;
    private static Map<String, Object> universalVariables;
    
    /**
     * Shared, non-read-only default resolvers. They are appended last to every new composite so
     * that registry and local resolvers come first.
     */
    private static ELResolver arrayELResolver = 
        new ArrayELResolver(false);
    private static ELResolver listELResolver = 
        new ListELResolver(false);
    private static ELResolver mapELResolver = 
        new MapELResolver(false);
    private static ELResolver bundleELResolver = 
        new ResourceBundleELResolver();
    private static ELResolver beanELResolver = 
        new BeanELResolver(false);

    /**
     * Returns a static expression context that will support application 
     * and/or JVM-wide expressions.
     * 
     * @return a JVM-wide expression context
    */
    public static ExpressionContext getStaticExpressionContext()
    {
        return ExpressionContextFactory.getUniversalExpressionContext();
    }
    
    /** 
     * Returns an expression context with the given variable, 
     * methods and resolvers available for use. If an empty array is provided, 
     * nothing is associated with that type. If a null value is provided, we 
     * use the application/universal or built in resolvers/methods/variables
     * 
     * @param _resolverTypes - array element types that are being used for the ELResolver
     * @param _variableTypes - array element types that are being used to map variables
     * @param _methodTypes - array element types that are being used to map methods
     * 
     * @return ExpressionContect - generated expression context based on the previous
     *  inputs
     */
    public static ExpressionContext getExpressionContext(
            String[] _resolverTypes, String[] _variableTypes, String[] _methodTypes)
    {
        //TODO - not 100% sure this is correct.  I would assume leave it null
        // meaning all resolvers are there
        return createExpressionContext(_resolverTypes, _variableTypes, _methodTypes);
    }
    
    /** 
     * This method updates the existing ExpressionContext with the resolver, 
     * methods and variables that are passed in as parameters. If the 
     * same keys are otherwise found, they will be overridden.  All other
     * existing will be preserved.
     * 
     * If a helper is passed in that contains a subset of the
     * resolvers/methods/variables for the indicated types, those are used
     * before the registry.
     * 
     * @param _context
     * @param _resolverTypes
     * @param _variableTypes
     * @param _methodTypes
     * @param _helper
     */
    public static void updateExpressionContext(ExpressionContext _context,
            String[] _resolverTypes, String[] _variableTypes, String[] _methodTypes,
            ExpressionContextFactoryHelper _helper)
    {
        // Without a helper, only registry and universal objects are used. With a helper, its
        // per-type entries replace the registry for matching types.
        if (_helper != null)
        {
            // add any resolvers, variables and methods 
            Map<String,List<?>> localResolvers = _helper.getResolvers();
            addResolvers(_context, _resolverTypes, localResolvers);
            
            Map<String,Map<String, Object>> localVariables = _helper.getVariables();
            addVariables(_context, _variableTypes, localVariables);
            
            Map<String,Map<String, Method>> localMethods = _helper.getMethods();
            addMethods(_context, _methodTypes, localMethods);
        }
        else 
        {
            updateExpressionContext(_context, _resolverTypes, _variableTypes, _methodTypes);
        }
    }
    
    /** 
     * Returns an expression context with the given variable, 
     * methods and resolvers available for use. If an empty array is provided, 
     * nothing is associated with that type. If a null value is provided, we 
     * use the application/universal or built in resolvers/methods/variables
     * 
     * @param _resolverTypes - array element types that are being used for the ELResolver
     * @param _variableTypes - array element types that are being used to map variables
     * @param _methodTypes - array element types that are being used to map methods
     * 
     * @return ExpressionContext - context pulling together all of the different
     * entities.
     */
    public static ExpressionContext createExpressionContext(
            String[] _resolverTypes, String[] _variableTypes, String[] _methodTypes, 
            ExpressionContextFactoryHelper _helper)
    {
        ExpressionContext context = new ExpressionContext();
        updateExpressionContext(context, _resolverTypes, _variableTypes, _methodTypes, 
                _helper);
        return context;
    }
    
    /**
     * Create new instance of ExpressionContext reusing ELResolver object from 
     * passed instance.
     * @param _elContext EL context to copy from
     * @return ExpressionContext
     */
    public static ExpressionContext createELContextCopy(ExpressionContext _elContext)
    {
    	// Only the resolver is shared with the original; its variables, functions and attached
    	// contexts are not copied.
    	ExpressionContext newContext = new ExpressionContext();
    	if (_elContext != null)
        {
    		newContext.setELResolver(_elContext.getELResolver());
        }
    	return newContext;
    }
    
    /**
     * Helper method to perform generic update of the provided expression context, 
     * adding the resolvers, variables and methods based on the type.
     * 
     * @param _context The context that is being updated
     * @param _resolverTypes The resolver types of objects that will be added
     * @param _variableTypes The variable types that will be added
     * @param _methodTypes The methods to add to the existing expression context
     */
    private static void updateExpressionContext(
    		ExpressionContext _context,
    		String[] _resolverTypes,
    		String[] _variableTypes,
    		String[] _methodTypes)
    {
        // add any resolvers, variables and methods 
        addResolvers(_context, _resolverTypes, null);
        addVariables(_context, _variableTypes, null);
        addMethods(_context, _methodTypes, null);
    }
    
    /**
     * Helper method to perform generic creation of an expression context,
     * adding the resolvers, variables and methods based on the type.
     * 
     * @param _resolverTypes The types of resolvers to add to the context
     * @param _variableTypes The variable types that will be added
     * @param _methodTypes The type of methods that will be added to the context
     * @return the new context
     */
    private static ExpressionContext createExpressionContext(
            String[] _resolverTypes, String[] _variableTypes, String[] _methodTypes)
    {
        ExpressionContext context = new ExpressionContext();

        // add any resolvers, variables and methods 
        addResolvers(context, _resolverTypes, null);
        addVariables(context, _variableTypes, null);
        addMethods(context, _methodTypes, null);

        return context;
    }
    
    /**
     * Helper method to set an AdaptersCompositeELResolver on the context that
     * holds all the ELResolvers of the provided types or the global resolvers
     * if no types are given.
     * 
     * @param _context - the context to set the resolver on
     * @param _resolverTypes - the types of resolvers to look up and add to the adapter
     * @param _localResolvers - resolvers by type that take precedence over the registry
     */
    private static void addResolvers(ExpressionContext _context, String[] _resolverTypes, 
            Map<String, List<?>> _localResolvers)
    {        
    	ELResolver epr = _context.getELResolver();
    	// Default resolvers are appended only when a new composite is created. When the context
    	// already has its own (non-universal) composite, more resolvers are added to it without
    	// appending the defaults again.
    	Boolean isNewResolver = false;
    	AdaptersCompositeELResolver customResolver;
    	// if we had a previous set of resolvers set it
    	if (epr instanceof AdaptersCompositeELResolver && epr != universalResolvers)
    	{
    		customResolver = (AdaptersCompositeELResolver) epr;
	    }
    	else
    	{
    		isNewResolver = true;

    		// if no types or local list is specified, 
    		if (_resolverTypes == null && !containsLocalResolvers(_localResolvers))
    		{
    			if (!populateUniversalContextObjects)
    				populateUniversalContextObjects();
    			
    			// just set it to the universal
    			if (universalResolvers != null)
    			{
    				_context.setELResolver( universalResolvers );
    			}

    			// If the universal resolvers are null, for example while reset is running, the
    			// context is left with the resolver it already had.
    			return;
    		}
    		else
    		{
    			customResolver = new AdaptersCompositeELResolver();
    			// keep the registry resolvers the universal composite already provided
    			if (epr != null && epr == universalResolvers && _resolverTypes != null
    			        && registryResolvers != null)
    			    populateWithRegistryResolvers(customResolver, registryResolvers);
    		}
    	}

    	// if there are types specified, create a list of resolvers and add them 
		// from the local list if available, else from the registry; otherwise
		// use the local and the registry resolvers
		if (_resolverTypes != null)
		{
			// add any resolvers that were registered by type            
			for( int i = 0; i < _resolverTypes.length; i++ )
			{
				List<ELResolver> resolverList = null;
                // For each type, the helper's resolvers replace the registry's resolvers; they are
                // not merged. Entries that are not ELResolvers are skipped and logged.
                if (_localResolvers != null && 
                        _localResolvers.containsKey(_resolverTypes[i]))
                {
                    if( resolverList == null )
                    {
                        resolverList = new ArrayList<ELResolver>();
                    }
                    List<?> resolvers = _localResolvers.get(_resolverTypes[i]);
                    for (Object o : resolvers)
                    {
                        if (o instanceof ELResolver)
                        {
                            resolverList.add((ELResolver)o);
                        }
                        else
                        {
                            if (LOG.infoEnabled())
                                LOG.info(MessageFormatter.formatMessage(null, "MAP0050", new Object[]{o}, MappingConstants.MAP_MESSAGES));
                        }
                    }
                }
                else
				    resolverList = ELRegistry.getResolvers( _resolverTypes[i] );
				if( resolverList != null )
				{
					final Iterator<ELResolver> itr = resolverList.iterator();
					while( itr.hasNext() )
					{
						final ELResolver resolver = itr.next();
						customResolver.add( resolver );
					}
				}
			}
		}
		else
        {    
			// Local resolvers are added before the registry ones, so they take precedence. This
			// branch is reached only when local resolvers exist or a composite already exists;
			// a null local map adds no local resolvers.
			if (_localResolvers != null)
				populateWithLocalResolvers(customResolver, _localResolvers);
            // add the global ones also that may exist
			if (!populateUniversalContextObjects)
				populateUniversalContextObjects();
			
			if (registryResolvers != null)
                populateWithRegistryResolvers(customResolver, registryResolvers);
        }
    
		if (isNewResolver)
			addDefaultELResolvers(customResolver);
        _context.setELResolver(customResolver );
    }

    private static boolean containsLocalResolvers(Map<String, List<?>> _localResolvers)
    {
        return _localResolvers != null && !_localResolvers.isEmpty();
    }

    private static void populateWithRegistryResolvers(
            AdaptersCompositeELResolver _customResolver, List<?> _resolvers)
    {
        for (Object resolver : _resolvers) {
            if (resolver instanceof ELResolver) {
                _customResolver.add((ELResolver)resolver);
            }
        }
    }

    private static void populateWithLocalResolvers( 
            AdaptersCompositeELResolver _customResolver,
            Map<String, List<?>> _localResolvers) 
    {
        // populate with the local list that was passed in
        for (List<?> resolvers : _localResolvers.values()) {
            for (Object resolver : resolvers)
            {
                if (resolver instanceof ELResolver)
                {
                    _customResolver.add((ELResolver)resolver);
                }
            }
        }
    }

    /**
     * Helper method to add default ELResolvers to the provided CompositeELResolver.
     * 
     * @param _resolver Resolver to add the object to
     */
    private static void addDefaultELResolvers( AdaptersCompositeELResolver _resolver )
	{
    	if (_resolver != null)
        {
            // by default, we will add the base resolvers list.  This will be 
            // added last in the resolver list.  Resolvers in existing list 
            // will be checking precedence
            _resolver.add( arrayELResolver );
            _resolver.add( listELResolver );
            _resolver.add( mapELResolver );
            _resolver.add( bundleELResolver );
            _resolver.add( beanELResolver );
        }
    }
    
    /**
     * Helper method to populate the provided ExpressionContext with the set of 
     * variables defined in the passed type value.
     * 
     * @param _context - the context to add the variables to
     * @param _variableTypes - the variable types
     * @param _localVariables - variables by type that take precedence over the registry
     */
    private static void addVariables(ExpressionContext _context, String[] _variableTypes,
            Map<String,Map<String, Object>> _localVariables)
    {
        // For a listed type, the helper's variables replace the registry's. With no types, all
        // local variables are set first and the universal variables are set after them, overriding
        // any local variable with the same name.
        if (_variableTypes != null)
        {
            for( int i = 0; i < _variableTypes.length; i++ )
            {
            	Map<String, Object> varMap = null;
            	if (_localVariables != null && _localVariables.containsKey(_variableTypes[i]))
            	{
            		varMap = _localVariables.get(_variableTypes[i]);            		
            	}
            	else
            	{
            		varMap = ELRegistry.getVariables( _variableTypes[i] );
            	}
            	populateContextWithVariables(_context, varMap);
            }
        }
        else
        {
        	if (_localVariables != null && !_localVariables.isEmpty())
        	{
        		// populate from the local variables list if it is passed in
        		for (Map<String, Object> vars : _localVariables.values())
        		{
        			populateContextWithVariables(_context, vars);
        		}
        	}
            if (!populateUniversalContextObjects)
                populateUniversalContextObjects();
            // populate the universal ones
            populateContextWithVariables(_context, universalVariables);
        }
    }
    
    private static void populateContextWithVariables(ExpressionContext _context, Map<String, Object> _varMap)
    {
    	if (_varMap != null)
    	{
	        Collection<String> collection = _varMap.keySet();
	        final Iterator<String> itr = collection.iterator();
	        while( itr.hasNext() )
	        {
	          final String varName = itr.next();
	          _context.setVariable( varName, 
	             ELExpressionFactory.createValueExpression( _varMap.get( varName ) ) );
	        }
    	}
    }
    
    /**
     * Helper method to add methods to the passed in ExpressionContext based
     * on the provided list of method types
     * 
     * @param _context The ExpressionContext to add the methods to
     * @param _methodTypes The types of methods that will be added to the context
     * @param _localMethods methods by type that take precedence over the registry
     */
    private static void addMethods(ExpressionContext _context, String[] _methodTypes,
            Map<String,Map<String, Method>> _localMethods)
    {
        // Same per-type rule as for variables. With no types, the universal functions are set
        // after the local ones, overriding any that share a prefix and local name.
        if (_methodTypes != null)
        {
            // add the functions
            for( int i = 0; i < _methodTypes.length; i++ )
            {
            	Map<String, Method> funMap = null;
            	if (_localMethods != null && _localMethods.containsKey(_methodTypes[i]))
            	{
            		funMap = _localMethods.get(_methodTypes[i]);            		
            	}
            	else
            	{
            		funMap = ELRegistry.getMethods( _methodTypes[i] );
            	}    
            	populateWithMethods(_context, funMap);
            	funMap = null;
            }
        }
        else
        {
        	if (_localMethods != null && !_localMethods.isEmpty())
        	{
        		// populate from the local methods list if it is passed in
        		for (Map<String, Method> methods : _localMethods.values())
        		{
        			populateWithMethods(_context, methods);
        		}
        	}
            if (!populateUniversalContextObjects)
                populateUniversalContextObjects();
            if (universalFunctions != null)
            {
                Collection<ObjectPair<String, String>> collection = universalFunctions.keySet();
                final Iterator<ObjectPair<String, String>> funItr = collection.iterator();
                // our behavior here is to OVERRIDE existing functions when provided
                while( funItr.hasNext() )
                {				
                    final ObjectPair<String, String> funName = funItr.next();
                    _context.setFunction( funName.object1, 
                                    funName.object2, universalFunctions.get( funName ) );
                }
            }        
        }
    }

    /** TODO Move this somewhere else as a utils class since this 
     * is not specific to this function
     * @param context
     * @param functionMap
     */
    private static void populateWithMethods(ExpressionContext context,
            Map<String, Method> functionMap)
    {
        if (functionMap != null)
        {
            Collection<String> collection = functionMap.keySet();
            final Iterator<String> itr = collection.iterator();
            while( itr.hasNext() )
            {
              final String funName = itr.next();
              // A "prefix:localName" key is split into its two parts. A key without a colon goes
              // under the empty prefix, and anything after a second colon is dropped.
              String[] parts = funName.split(":");
              String prefix = null;
              String localName = null;
              if (parts.length == 1)
              {
                  prefix = "";
                  localName = parts[0];
              }
              else
              {
                  prefix = parts[0];
                  localName = parts[1];
              }
              context.setFunction( prefix, localName, functionMap.get( funName ) );
            }
        }       
    }
    
    /**
     * Returns an expression context with a universal resolver and functions
     * 
     * @return the resolver
     */
    public static ExpressionContext getUniversalExpressionContext()
    {
        // Builds a new context on each call but shares the universal composite resolver, so adding
        // to that resolver affects every universal context.
        final ExpressionContext context = new ExpressionContext();
            
        if (!populateUniversalContextObjects)
            populateUniversalContextObjects();
        if (universalResolvers != null)
        {
            context.setELResolver( universalResolvers );
        }
        // add the universal functions
        if (universalFunctions != null)
        {
            Collection<ObjectPair<String, String>> collection = universalFunctions.keySet();
            final Iterator<ObjectPair<String, String>> funItr = collection.iterator();
            while( funItr.hasNext() )
            {
              final ObjectPair<String, String> funName = funItr.next();
              context.setFunction( funName.object1, 
                              funName.object2, universalFunctions.get( funName ) );
            }
        }
        if (universalVariables != null)
        {
            Collection<String> collection = universalVariables.keySet();
            final Iterator<String> varItr = collection.iterator();
            while( varItr.hasNext() )
            {
              final String varName = varItr.next();
              context.setVariable( varName, 
                 ELExpressionFactory.createValueExpression( universalVariables.get( varName ) ) );
            }
        }
        return context;
    }

    /**
     * Helper method to perform lookup and store of universal objects such
     * as methods, variables and resolvers for use by expressions without
     * any knowledge of the type.  Note:  These will be the broadest set of
     * resolvers/methods and variables that can be used by a any expression. 
     * In other words, because we can't optimize the set of entities to look up
     * for each actual expression, we create the largest possible set and
     * store that for us by any universal expression
     * 
     * TODO need to optimize this so it doesn't pull all expression resolvers etc into one map 
     * without distinguishing them 
     */
    private static void populateUniversalContextObjects()
    {
        synchronized (syncObj)
        {
            // Checked again under the lock so that threads which raced past the unlocked check do
            // not rebuild the universal objects.
            if (populateUniversalContextObjects )
            {
                return;
            }
            universalResolvers = new AdaptersCompositeELResolver();
            List<ELResolver> resolverList = ELRegistry.getResolvers();
            final Iterator<ELResolver> itr = resolverList.iterator();
            while( itr.hasNext() )
            {
                ELResolver resolver = itr.next();
                universalResolvers.add( resolver );
            }
            universalResolvers.add( arrayELResolver );
            universalResolvers.add( listELResolver );
            universalResolvers.add( mapELResolver );
            universalResolvers.add( bundleELResolver );
            universalResolvers.add( beanELResolver );
            // Keeps the same list object that the registry returned; reset() clears it.
            registryResolvers = resolverList;
            universalFunctions = new HashMap<ObjectPair<String, String>, Method>();
    
            Map<String, Method> functions = ELRegistry.getMethods();
            
            if (functions != null && !functions.isEmpty())
            {
                // since the functions table will create the entries "prefix:localName"
                // for the prefix == "", handle it differently
                Collection<String> collection = functions.keySet();
                final Iterator<String> funItr = collection.iterator();
                while( funItr.hasNext() )
                {				
                    final String funName = funItr.next();
                    String[] parts = funName.split(":");
                    String prefix = null;
                    String localName = null;
                    if (parts.length == 1)
                    {
                        prefix = "";
                        localName = parts[0];
                    }
                    else
                    {
                        prefix = parts[0];
                        localName = parts[1];
                    }
                    universalFunctions.put(new ObjectPair<String, String>(prefix, localName), 
                            functions.get( funName ) );
                }
            }
            universalVariables = ELRegistry.getVariables();
            // Set last, so a thread that reads true through the unlocked check sees the completed
            // fields. Because the flag is not volatile, the language does not guarantee this
            // visibility.
            populateUniversalContextObjects = true;
        }
    }
    
    /**
     * Used to clear and reset any static objects in the application
     */
    public static void reset()
    {
        // Clears the shared collections in place, so contexts still referring to the universal
        // resolver lose their resolvers too. The next request rebuilds them.
        synchronized (syncObj)
        {
            if (universalResolvers != null) 
                universalResolvers.clear();
            universalResolvers = null;
            if (registryResolvers != null)
                registryResolvers.clear();
            registryResolvers = null;
            if (universalFunctions != null)
                universalFunctions.clear();
            universalFunctions = null;
            if (universalVariables != null)
                universalVariables.clear();
            universalVariables = null;
            populateUniversalContextObjects = false;
        }
    }
}
