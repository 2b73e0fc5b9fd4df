package com.galletro.el.mapping.impl;

import com.raldemex.util.Logger;
import com.galletro.caf.util.ClassUtils;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.caf.util.PropertiesUtils;
import com.galletro.el.mapping.RuleHandler;
import com.galletro.el.mapping.RuleHandlerNotFoundException;
import com.galletro.el.mapping.RuleHandlerResolver;
import com.galletro.el.util.MappingConstants;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

/**
 * Resolves a default instance of the rule handler to a namespace.  Default
 * instances are loaded using a properties file on the class path found
 * at <code>DEFAULT_HANDLER_MAPPINGS_LOCATION</code>.
 */
public class DefaultRuleHandlerResolver implements RuleHandlerResolver {
	
	/** Fixed default rule handler mappings location. */
	public static final 
		String DEFAULT_HANDLER_MAPPINGS_LOCATION =
			"META-INF/com/raldemex/1padapters/rule.handlers";
	
	/** Logger. */
	protected final Logger logger =
		Logger.getLogger(this.getClass());
	
	/** Class loader. */
	private final ClassLoader classLoader;	
	
	/** Handler mappings location. */
	private final String handlerMappingsLocation;
	
	/** Handler mappings. */
	private volatile Map<QName, Object> handlerMappings;
	
	/** Default. */
	private static RuleHandlerResolver resolver = new DefaultRuleHandlerResolver();
	
	/** Construct with the context class loader and the default mappings location. */
	private DefaultRuleHandlerResolver() {
		// A null loader falls back to the thread's context class loader in the main constructor.
		this(null /* classLoader */, DEFAULT_HANDLER_MAPPINGS_LOCATION);
	}
	
	/**
	 * Construct.
	 * @param classLoader Class loader to use.
	 */
	private DefaultRuleHandlerResolver(final ClassLoader classLoader) {
		this(classLoader, DEFAULT_HANDLER_MAPPINGS_LOCATION);
	}
		
	
	/**
	 * Construct.
	 * @param classLoader Class loader to use.
	 * @param handlerMappingsLocation Handler mappings location.
	 */
	private DefaultRuleHandlerResolver(final ClassLoader classLoader, final String handlerMappingsLocation) {
		// The context class loader is read once, on the thread creating the instance; for the
		// static default that is the thread that first initialises this class.
		this.classLoader = classLoader != null ? classLoader : Thread.currentThread().getContextClassLoader();
		this.handlerMappingsLocation = handlerMappingsLocation;
		
		// Handlers are loaded eagerly, so every handler class is instantiated and initialised when
		// the resolver is constructed.
		loadHandlers();
	}

	// ------------------------------------------------------------------------
	// Interface implementation
	// ------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RuleHandler resolve(final QName qName) throws RuleHandlerNotFoundException {
		
		// A null QName is a caller error, distinct from an unknown QName, which yields null.
		if (qName == null) {
			throw new RuleHandlerNotFoundException(
					MessageFormatter.formatMessage(null,"MAP0256",
							null, MappingConstants.MAP_MESSAGES));
		}

	    // Null here means the mappings file could not be read when the resolver was built.
	    if (handlerMappings == null) {
	    	throw new RuleHandlerNotFoundException(
	    			MessageFormatter.formatMessage(null,"MAP0258", null, MappingConstants.MAP_MESSAGES));
	    }
	    		
		/* Look up the class name corresponding to this URI */
    	if (logger.debugEnabled()) {
    		logger.debug(MessageFormatter.formatMessage(null, "MAP0210",
    				new Object[] {qName}, MappingConstants.MAP_MESSAGES));
    	}
    	final Object handlerOrClassName = handlerMappings.get(qName);
    	
    	if (logger.debugEnabled()) {
    		logger.debug(MessageFormatter.formatMessage(null, "MAP0212",
    				new Object[] {handlerOrClassName == null ? null : handlerOrClassName.getClass().getName()},
    				MappingConstants.MAP_MESSAGES));
    	}
    	
    	// An unknown QName returns null rather than throwing; callers decide how to report it.
    	if (handlerOrClassName == null) {
    		/* URI not found */
              return null;
    	}
	
  	    /* first check if the class is already loaded */
        if (handlerOrClassName instanceof RuleHandler) {
              return (RuleHandler)handlerOrClassName;
        }
        
	    return null;
	}

	
	// ------------------------------------------------------------------------
	// Utility methods
	// ------------------------------------------------------------------------


	/**
	 * Pre-loads the rule handlers. 
	 */
	private void loadHandlers(){  
	  	Map<QName, Object> handlerMappings;
		
		// Reads and caches the mappings; the loop below replaces values in this same map object.
		handlerMappings = getHandlerMappings();
		
		/* mappings could not be read; resolve reports this */
		if (handlerMappings == null) {
			return;
		}
		
		// Only values of existing keys are replaced during the loop, which is no structural
		// change, so iterating the key set stays valid.
		for (final QName qName : handlerMappings.keySet()) {
			final Object handlerOrClassName = handlerMappings.get(qName);

 	    	if (logger.debugEnabled()) {
 	    		logger.debug(MessageFormatter.formatMessage(null, "MAP0212",
 	    				new Object[] {handlerOrClassName.getClass().getName()}, MappingConstants.MAP_MESSAGES));
 	    	}			
 	    	
 	        		   
 	        if (handlerOrClassName == null) {
 	        	
 	        	if (logger.warnEnabled()) {
 	        		logger.warn(MessageFormatter.formatMessage(null, "MAP0252",
 	        				null, MappingConstants.MAP_MESSAGES));
 	        	}
		    }
		    
		    else if (handlerOrClassName instanceof String) {
		    	
		    	final String className = (String) handlerOrClassName;
		    
		    	/* found class name, load it now */
		    	if (logger.debugEnabled()) {
		    		logger.debug(MessageFormatter.formatMessage(null, "MAP0214",
		    				new Object[] {className}, MappingConstants.MAP_MESSAGES));
		    	}
	    	    
	    	    try {
		            // Initialising the class here runs its static initialisers with the resolver's
		            // class loader.
		            final Class<?> handlerClass = Class.forName(className, true, classLoader);
		            final RuleHandler ruleHandler = 
		            	(RuleHandler) ClassUtils.instantiateClass(handlerClass);
		            // Each handler is initialised once, before it is stored, so resolved handlers
		            // are always initialised.
		            ruleHandler.init();
	
		            /* replace the class name with an instance of the handler            */
		            handlerMappings.put(qName, ruleHandler);            
	
		        } catch (final ClassNotFoundException ex) {
		        	
		        	// A class that cannot be found leaves the class name in the map; that QName
		        	// then resolves to null.
		        	if (logger.warnEnabled()) {
		        		logger.warn(MessageFormatter.formatMessage(
		        				null, "MAP0310", new Object[] {
		        						className, qName.getNamespaceURI() }, MappingConstants.MAP_MESSAGES),ex);
		        	}
		        } catch (final LinkageError err) {
		        	
		        	// Linkage errors are logged and swallowed so one broken handler does not stop
		        	// the others from loading.
		        	if (logger.warnEnabled()) {
		        		logger.warn(MessageFormatter.formatMessage(
		        				null, "MAP0308", new Object[] {
		        						className, qName.getNamespaceURI() }, MappingConstants.MAP_MESSAGES), err);
		        	}
		        } catch (final RuntimeException ex) {
		        	
		        	// Handlers of the wrong type, or that fail to instantiate or initialise, are
		        	// logged and skipped so the others still load.
		        	if (logger.warnEnabled()) {
		        		logger.warn(MessageFormatter.formatMessage(
		        				null, "MAP0308", new Object[] {
		        						className, qName.getNamespaceURI() }, MappingConstants.MAP_MESSAGES), ex);
		        	}
		        }
	        } else {
	    		/* invalid handler type                                                 */
	    		if (logger.debugEnabled()) {
	    			logger.debug(MessageFormatter.formatMessage(null, "MAP0254",
	    					new Object[] {handlerOrClassName.getClass()}, MappingConstants.MAP_MESSAGES));
	    		}
	        }
        }
	}

	/**
	 * Get handler mappings.
	 * @return Handler mappings.
	 */
	private Map<QName, Object> getHandlerMappings() {
		
		final Map<QName, Object> handlerMappings;
		
		// Loads only once; later calls return the cached map.
		if (this.handlerMappings == null) {
			try {
				final Properties mappings = 
					PropertiesUtils.loadAllProperties(handlerMappingsLocation, classLoader);
				handlerMappings = getQNameBasedMap(mappings);
				this.handlerMappings = handlerMappings;
			} catch (final IOException ex) {				
				// On a read failure the field stays null, which resolve reports as missing
				// mappings.
				logger.error(MessageFormatter.formatMessage(null,"MAP0306",
						new Object[] {this.handlerMappingsLocation},
						MappingConstants.MAP_MESSAGES), ex);
			}
		}
		return this.handlerMappings;
	}

	/**
	 * Convert a Key/Value URI/Class name map into a Key/Value URI/Object map.
	 * @param props Properties to convert.
	 * @return New Key/Value URI/Object map.
	 */
	private Map<QName, Object> getQNameBasedMap(final Properties props) {
		final Map<QName, Object> map = new HashMap<QName, Object>();

		if (props != null) {
            final Enumeration<?> en = props.propertyNames();
			while (en.hasMoreElements()) {
				final String key = (String)en.nextElement();
				// getProperty returns only String values; the fallback to get keeps non-String
				// values so they reach the invalid-type branch.
				Object value = props.getProperty(key);
				
				if (value == null) {
					value = props.get(key);		
				}
				
	            final int colonIndex = key.lastIndexOf(":");

	            final String nameSpaceURI;
	            final String localName;
	            // A key without any colon cannot name a QName and is dropped.
	            if (colonIndex == -1) {
	                // no namespace separator, skip the entry
	            	continue;
	            }
	            else {
	                nameSpaceURI = key.substring(0, colonIndex);
	                localName = key.substring(colonIndex + 1);
	            }

				final QName qName = new QName(nameSpaceURI, localName);
				map.put(qName, value);
			}
		}

		return map;
	}

	// ------------------------------------------------------------------------
	// Access methods
	// ------------------------------------------------------------------------

	public static RuleHandlerResolver getInstance() {
		// The instance is created when this class is initialised, so its mappings are fixed from
		// then on.
		return resolver;
	}

	

}
