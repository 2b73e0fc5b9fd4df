/*
 * Builds JMS sender and receiver mappers that convert between Raldemex events and JMS messages,
 * driven by mapping-rule XML supplied as a String or a MappingRulesBean. init() first fills a
 * per-instance ExpressionContextFactoryHelper with named groups of EL resolvers and reflected
 * methods: the built-in groups first, then those from the provider extensions, then those from
 * ResolverLoader. It also registers the XMLDecode mapping action once per loaded class. The rules
 * are parsed against three named MappingContexts, which pick their source and target groups by
 * name, into a ConditionalExecutionHelper. Each create…Mapper call repeats that parse and pairs
 * the result with an event parser, so init() must run before any mapper is created.
 */
package com.raldemex.correlator.jms.config;

import com.raldemex.adapters.el.MappingRulesBean;
import com.raldemex.adapters.el.config.ELMappingExtensionProviderList;
import com.raldemex.adapters.el.config.ExpressionContextMappingExtentionManager;
import com.raldemex.adapters.el.methods.RaldemexToXmlMethods;
import com.raldemex.adapters.el.methods.BlobELMethods;
import com.raldemex.adapters.el.methods.XMLDecodeELMethod;
import com.raldemex.adapters.el.resolvers.RaldemexDictionaryELResolver;
import com.raldemex.adapters.el.resolvers.RaldemexEventELResolver;
import com.raldemex.adapters.el.resolvers.RaldemexFieldELResolver;
import com.raldemex.adapters.el.resolvers.RaldemexSequenceELResolver;
import com.raldemex.adapters.mapping.action.XMLDecodeAction;
import com.raldemex.correlator.jms.adaptersmapper.AdaptersRaldemexToJMSMessageMapper;
import com.raldemex.correlator.jms.adaptersmapper.AdaptersJMSToRaldemexMessageMapper;
import com.raldemex.correlator.jms.adaptersmapper.ConditionalExecutionHelper;
import com.raldemex.correlator.jms.adaptersmapper.MappingParser;
import com.raldemex.correlator.jms.adaptersmapper.util.RaldemexJmsAllHeadersResolver;
import com.raldemex.correlator.jms.adaptersmapper.util.RaldemexJmsHeaderResolver;
import com.raldemex.correlator.jms.adaptersmapper.util.RaldemexJmsReceiverResolver;
import com.raldemex.correlator.jms.adaptersmapper.util.RaldemexJmsSenderResolver;
import com.raldemex.correlator.jms.adaptersmapper.util.DupDetectionIdsResolver;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapper;
import com.raldemex.correlator.jms.config.api.mapper.JmsReceiverMapperFactory;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapper;
import com.raldemex.correlator.jms.config.api.mapper.JmsSenderMapperFactory;
import com.raldemex.event.Event;
import com.raldemex.event.parser.EventParser;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.galletro.adapters.services.jms.JmsAllPropertiesELResolver;
import com.galletro.adapters.services.jms.JmsBaseELResolver;
import com.galletro.adapters.services.jms.JmsBodyELResolver;
import com.galletro.adapters.services.jms.JmsBodyTypeELResolver;
import com.galletro.adapters.services.jms.JmsMapMessageBodyELResolver;
import com.galletro.adapters.services.jms.JmsPropertyELResolver;
import com.galletro.adapters.services.jms.JmsXPropertyELResolver;
import com.galletro.adapters.services.jms.JmsxAllPropertiesELResolver;
import com.galletro.caf.service.expression.el.ConstantExpressionResolver;
import com.galletro.caf.service.expression.el.EachELResolver;
import com.galletro.caf.service.mapping.ResolverLoader;
import com.galletro.el.expression.ExpressionActionExecutor;
import com.galletro.el.expression.ExpressionContextFactoryHelper;
import com.galletro.el.expression.MappingContextResolver;
import com.galletro.el.mapping.MappingActionFactory;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.mapping.MappingException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;

import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides mapping between Raldemex and JMS messages, according to the XML mapping rules
 * supplied as mappingRules. If eventParserBean is unspecified, eventTypeDefinitions should be set
 * and contain the XML to define the EventTypes.
 * 
 */
public class AdaptersMessageMapper implements JmsSenderMapperFactory, JmsReceiverMapperFactory {

	/** Logger object */
	private static final Logger LOGGER = Logger
			.getLogger(AdaptersMessageMapper.class);

	/** The mapping rules, either a String or a MappingRulesBean */
	private Object mappingRules;
	
	/**
	 * Optional; when set, its parser serves every mapper and eventTypeDefinitions is never
	 * consulted.
	 */
	private EventParserBean eventParserBean;

	/**
	 * Holds the named resolver and method groups; replaced by a fresh instance on each init() and
	 * handed to the parser, so parsing rules before init() passes null here.
	 */
	private ExpressionContextFactoryHelper expressionContextFactoryHelper;

	/**
	 * Fallback event type XML, read only when eventParserBean is null; if both are null, init()
	 * throws IllegalArgumentException.
	 */
	private String eventTypeDefinitions;
	
	/**
	 * The field shares its type's simple name; in expressions such as the null check in
	 * registerCustomMappingExtensions the name refers to this field, which stays null when no
	 * provider list is wired.
	 */
	private ELMappingExtensionProviderList ELMappingExtensionProviderList;
	
	/**
	 * Mapping rules to be used for converting between Raldemex and JMS messages.
	 * This should contain either the mapping rules XML as a string, or an instance of MappingRulesBean.
	 * 
	 * @param mappingRules
	 */
	public void setMappingRules(Object mappingRules) {
		this.mappingRules = mappingRules;
	}
	
	/**
	 * 
	 * @return the mappingRules set in the bean
	 */
	public Object getMappingRules() {
		return mappingRules;
	}
	
	/**
	 * Gets the mapping rules as a string, regardless of their original format
	 * @return The string that contains mappingRules in XML format
	 */
	public String getMappingRulesString() {
		String mappingXml="";
		// Both accepted types end in trim(), so the returned XML has no leading or trailing
		// whitespace; null or any other type falls to the exception, e.g. an unset property gives
		// 'Invalid mapping XML: null'.
		if (mappingRules instanceof MappingRulesBean) {
			mappingXml = ((MappingRulesBean) mappingRules)
					.getMappingRulesString();
		} else if (mappingRules instanceof String) {
			mappingXml = (String) mappingRules;
		} else {
			throw new IllegalArgumentException("Invalid mapping XML: "
					+ mappingRules);
		}
		return mappingXml.trim();
	}

	/**
	 * @return the eventParserBean used in parsing events
	 */
	public EventParserBean getEventParserBean() {
		return eventParserBean;
	}

	/**
	 * Sets the event parser used in parsing events
	 * @param eventParserBean
	 */
	public void setEventParserBean(EventParserBean eventParserBean) {
		this.eventParserBean = eventParserBean;
	}

	/**
	 * XML specifying the format of events packaged in JMS messages.
	 * @return the event type definitions
	 */
	public String getEventTypeDefinitions() {
		return eventTypeDefinitions;
	}

	/** XML specifying the format of events packaged in JMS messages.<p>
	 * Example: <pre><blockquote>
     * &lt;PADTD&gt;
	 *  &lt;EVENT name="Event.E"&gt;
	 *    &lt;ELEMENT name="body" backing="JAVA" type="java.lang.String"/&gt;
	 *    &lt;ELEMENT name="id" backing="JAVA" type="java.lang.Long"/&gt;
	 *  &lt;/EVENT&gt;
	 *&lt;/PADTD&gt;
     * </blockquote></pre>
     * Used only if the eventParserBean property is not set.
     * See  {@link EventParserBean#setEventTypeXML} for further information about the XML format.
     * The value is trimmed if it contains '&lt;' after its first character.
     * 
	 * @param eventTypeDefinitions
	 */
	public void setEventTypeDefinitions(String eventTypeDefinitions) {
		// Trims only when the first '<' is past index 0: '  <PADTD>…' (index 2) is trimmed, while
		// '<PADTD>…  ' (index 0), text with no '<', and null are stored unchanged.
		if (eventTypeDefinitions!=null&&eventTypeDefinitions.indexOf('<')>0) {
			eventTypeDefinitions = eventTypeDefinitions.trim();
		}
		this.eventTypeDefinitions = eventTypeDefinitions;
	}
	


	/** {@inheritDoc} */
	public void init() throws Exception {
		LOGGER.debug("init() called for AdaptersMessageMapper bean");

		// Order matters: the helper and its groups must exist before the two create calls. Their
		// results are discarded, so a missing event type setting or unparsable rules throw here at
		// startup rather than when the first mapper is requested.
		initialize1PAdaptersMapperLayer();
		
		createEventParser();
		
		createMappingRulesExecutionHelper();
	}
	
	private EventParser createEventParser() {
		// Without a parser bean, a new EventParserBean is built from the same XML on each call, so
		// every mapper created this way gets its own parser.
		if (getEventParserBean() == null) {
			if (getEventTypeDefinitions() == null) {
				throw new IllegalArgumentException("eventTypeDefinitions property must be specified");
			}
			EventParserBean b = new EventParserBean();
			b.setEventTypeXML(getEventTypeDefinitions());
			// Called by hand because this bean is created with new rather than by the container.
			b.afterPropertiesSet();
			return b.getEventParser();
		} else {
			return getEventParserBean().getEventParser();
		}
	}

	private ConditionalExecutionHelper createMappingRulesExecutionHelper() {
		// The keys name the mapping sections the parser looks up, and each array entry must match
		// a group name passed to addResolvers or addMethods during init(). 'raldemex-third-party'
		// is not one of the groups this class registers itself; the extension providers and
		// ResolverLoader are the only other registration steps here.
		Map<String, MappingContext> contextMap = new HashMap<String, MappingContext>();
		MappingContext value = new MappingContext();
		value.setSourceResolvers(new String[] { 
				"RALDEMEX_RESOLVERS",
				"GROUP_MAPPING_RESOLVER",
				"raldemex-third-party"});
		value.setTargetResolvers(new String[] { 
				"JMS_RESOLVERS",
				"CONSTANT_EXPRESSION_RESOLVER",
				"raldemex-third-party",
				"blob-methods" 
				
		});
		value.setSourceMethods(new String[] {
				"raldemex",
				"raldemex-xml",
				"group-mapping-methods",
				"blob-methods", "raldemex-third-party" });
		value.setExpressionContextFactoryHelper(expressionContextFactoryHelper);
		// Raldemex to JMS: sources resolve against Raldemex events and targets against JMS messages. The
		// target list also includes "blob-methods", which the reverse direction lists only under
		// methods.
		contextMap.put("mapInput", value);

		// JMS to Raldemex. One context object is stored under both "mapOutput" and "mapFault", so any
		// change to it affects both keys.
		value = new MappingContext();
		value.setSourceResolvers(new String[] { "JMS_RESOLVERS" ,
		"GROUP_MAPPING_RESOLVER",
		"raldemex-third-party"});
		value.setTargetResolvers(new String[] { "RALDEMEX_RESOLVERS" ,
				"CONSTANT_EXPRESSION_RESOLVER",
				"raldemex-third-party"});
		// Only this direction sets target methods, and its source methods omit 'raldemex', which
		// the Raldemex-to-JMS context lists as a source method.
		value.setTargetMethods(new String[] {
				"raldemex",
				"raldemex-xml",
				"blob-methods", "raldemex-third-party"	});
		
		value.setSourceMethods(new String[] {
				"raldemex-xml",
				"group-mapping-methods",
				"blob-methods", "raldemex-third-party"});
		value.setExpressionContextFactoryHelper(expressionContextFactoryHelper);
		contextMap.put("mapOutput", value);
		contextMap.put("mapFault", value);
		
		if (LOGGER.debugEnabled()) {
			LOGGER.debug("Parsing of mapping xml begins");
		}
		// The same trimmed rules text is parsed against all three contexts. Because this runs on
		// every call, each mapper receives its own ConditionalExecutionHelper.
		ConditionalExecutionHelper result = MappingParser.parseConditional(getMappingRulesString(), contextMap, expressionContextFactoryHelper);
		LOGGER.debug("Parsing of Mapping xml complete!");
		return result;
	}

	/** {@inheritDoc} */
	public JmsReceiverMapper createJmsReceiverMapper() {
		// Reads expressionContextFactoryHelper, so init() must have run; the rules are parsed
		// afresh and the event parser is chosen as createEventParser decides.
		return new AdaptersJMSToRaldemexMessageMapper(createMappingRulesExecutionHelper(), createEventParser());
	}

	/** {@inheritDoc} */
	public JmsSenderMapper createJmsSenderMapper() {
		// Built the same way as the receiver mapper, with its own fresh parse and its own parser
		// lookup.
		return new AdaptersRaldemexToJMSMessageMapper(createMappingRulesExecutionHelper(), createEventParser());
	}

	/**
	 * Static, so the XMLDecode registration happens once per loaded class however many instances
	 * call init(); the flag is set only after registration returns.
	 */
	private static boolean staticInitializationDone = false;
	
	private void initialize1PAdaptersMapperLayer() {
		if (!staticInitializationDone) {
			// Warns when commons logging and Raldemex logging disagree on whether DEBUG is on, which
			// covers both directions of the mismatch. The assert below then fails under -ea.
			if (LogFactory.getLog(AdaptersMessageMapper.class).isDebugEnabled() != Logger.getLogger(AdaptersMessageMapper.class).debugEnabled()) {
				LOGGER.warn("Raldemex is configured to suppress DEBUG log messages, but 1padapters (commons logging) has debug logging enabled - may impact performance");
			}
			assert(LogFactory.getLog(AdaptersMessageMapper.class).isDebugEnabled() == Logger.getLogger(AdaptersMessageMapper.class).debugEnabled());
			registerRaldemexMappingActions();
			staticInitializationDone=true;
		}
				
		// Unlike the guarded step above, this runs on every init() and replaces any earlier
		// helper. Built-in groups go in first, then provider extensions, then ResolverLoader
		// entries.
		expressionContextFactoryHelper = new ExpressionContextFactoryHelper();
		registerRaldemexResolvers(expressionContextFactoryHelper);
		registerJMSResolvers(expressionContextFactoryHelper);
		registerConstantExpressionResolver(expressionContextFactoryHelper);
		registerMappingContextResolver(expressionContextFactoryHelper);
		
		registerRaldemexElMethods(expressionContextFactoryHelper);
		registerBlobELMethods(expressionContextFactoryHelper);
		
		registerGroupMappingResolver(expressionContextFactoryHelper);
		registerGroupMappingMethod(expressionContextFactoryHelper);
				
		registerCustomMappingExtensions(expressionContextFactoryHelper);
		registerMappingExtensionsFromPropertiesFile(expressionContextFactoryHelper);
	}

	private void registerRaldemexResolvers(
			ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering Raldemex Resolvers for Mapping");
		List<ELResolver> resolvers = new ArrayList<ELResolver>();
		// List order here is the order handed to the helper for the 'RALDEMEX_RESOLVERS' group.
		resolvers.add(new RaldemexEventELResolver());
		resolvers.add(new RaldemexFieldELResolver());
		resolvers.add(new RaldemexDictionaryELResolver());
		resolvers.add(new RaldemexSequenceELResolver());
		resolvers.add(new DupDetectionIdsResolver());
		resolvers.add(new RaldemexJmsSenderResolver());
		
		expressionContextFactoryHelper.addResolvers("RALDEMEX_RESOLVERS", resolvers);
	}

	private void registerJMSResolvers(
			ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering JMS Resolvers for Mapping");
		List<ELResolver> jmsResolvers = new ArrayList<ELResolver>();
		jmsResolvers.add(new JmsBaseELResolver());
		jmsResolvers.add(new RaldemexJmsHeaderResolver());
		jmsResolvers.add(new JmsPropertyELResolver(true) {
			
			@Override
			public void setValue(ELContext context, Object base,
					Object property, Object value) {
				// A null value for a property this resolver handles is dropped: the property is
				// marked resolved, so under standard EL chaining no later resolver acts on it, and
				// nothing is written. A mapping that yields null therefore leaves the JMS property
				// unset, while non-null values and targets this resolver cannot handle go to the
				// superclass.
				if (isResolvable(context, base, property)) {
					if (value == null) {
						// If base is resolvable and we are setting a null value, just return
						context.setPropertyResolved(true);
						return;
					}	
				}
				super.setValue(context, base, property, value);
			}	
		});
		jmsResolvers.add(new JmsXPropertyELResolver(true));
		jmsResolvers.add(new JmsBodyELResolver());
		jmsResolvers.add(new RaldemexJmsAllHeadersResolver());
		jmsResolvers.add(new JmsAllPropertiesELResolver());
		jmsResolvers.add(new JmsxAllPropertiesELResolver());
		jmsResolvers.add(new JmsMapMessageBodyELResolver());
		jmsResolvers.add(new RaldemexJmsReceiverResolver());
		jmsResolvers.add(new JmsBodyTypeELResolver() {
			
			@Override
			public void setValue(ELContext context, Object base,
					Object property, Object value) {
				// Delegates only when this resolver can handle the target; otherwise it returns
				// without setting propertyResolved, which leaves the assignment to other resolvers
				// in the chain.
				if (isResolvable(context, base, property)) {
					super.setValue(context, base, property, value);
				}
			}
			
		});
		
		// The JMS group is the target side of 'mapInput' and the source side of 'mapOutput' and
		// 'mapFault'.
		expressionContextFactoryHelper.addResolvers("JMS_RESOLVERS", jmsResolvers);		
	}
	
	private void registerConstantExpressionResolver(
			ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering Constant Expression Resolver for Mapping");
		List<ELResolver> resolverList = new ArrayList<ELResolver>();
		resolverList.add(new ConstantExpressionResolver());
		expressionContextFactoryHelper.addResolvers("CONSTANT_EXPRESSION_RESOLVER", resolverList);
	}

	private void registerMappingContextResolver(ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering the Mapping Context Resolver");
		// singletonList yields an immutable one-element list for this group.
		expressionContextFactoryHelper.addResolvers("MAPPING_CONTEXT_RESOLVER", 
				Collections.<ELResolver> singletonList(new MappingContextResolver()));
	}

	private void registerGroupMappingResolver(ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering Group Mapping resolver");
		List<ELResolver> resolvers = new ArrayList<ELResolver>();
		//This resolver will take care of the Each elname
		resolvers.add(new EachELResolver());
		
		expressionContextFactoryHelper.addResolvers("GROUP_MAPPING_RESOLVER", resolvers);
	}
	
	private void registerGroupMappingMethod(ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering Group Mapping method");
		// Each method group maps a registered name to a reflected public method. getMethod needs
		// the exact parameter types, here getGroupContext(String), and a mismatch raises
		// NoSuchMethodException, which goes to ExceptionUtil.propagateException.
		Map<String, Method> methodsMap = new HashMap<String, Method>();
		try {
			methodsMap.put("getGroupContext", ExpressionActionExecutor.class.getMethod("getGroupContext", String.class));
			expressionContextFactoryHelper.addMethods("group-mapping-methods", methodsMap);
		} catch(Exception e) {
			ExceptionUtil.propagateException(e);
		}
	}
	
	private void registerRaldemexElMethods(ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering EL methods");
		try {
			Map<String, Method> methodsMap = new HashMap<String, Method>();
			// Signatures must match exactly: eventToXml takes (Event, String, String, int), and
			// sequenceToXml takes the same with List in place of Event.
			methodsMap.put("eventToXml", RaldemexToXmlMethods.class
					.getMethod("eventToXml", new Class[] { Event.class, String.class, String.class, int.class }));
			methodsMap.put("sequenceToXml",	RaldemexToXmlMethods.class
					.getMethod("sequenceToXml",	new Class[] { List.class, String.class, String.class, int.class }));
			expressionContextFactoryHelper.addMethods("raldemex", methodsMap);
			// A new map is used so that the "raldemex-xml" entries stay separate from the "raldemex"
			// group.
			methodsMap = new HashMap<String, Method>();
			// xpath and xslt come from the library executor, while xmlDecode comes from a Raldemex
			// class; all three take (Object, String).
			methodsMap.put("xpath", ExpressionActionExecutor.class.getMethod("xpath", Object.class, String.class));
			methodsMap.put("xslt", ExpressionActionExecutor.class.getMethod("xslt", Object.class, String.class));
			methodsMap.put("xmlDecode", XMLDecodeELMethod.class.getMethod("xmlDecode", Object.class, String.class));			
			
			expressionContextFactoryHelper.addMethods("raldemex-xml", methodsMap);
		} catch (Exception e) {
			ExceptionUtil.propagateException(e);
		}
	}
	
	private void registerBlobELMethods(
			ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		LOGGER.debug("Registering BlobELMethods");
		Map<String,Method> methodsMap = new HashMap<String, Method>();		
		try {
			// javaObjectToByteArray is looked up with Serializable as its declared parameter type,
			// so only a method declared with exactly that type matches.
			methodsMap.put("byteArrayToBase64", 
					BlobELMethods.class.getMethod("byteArrayToBase64", new Class[] { byte[].class }));
			methodsMap.put("base64ToByteArray", 
					BlobELMethods.class.getMethod("base64ToByteArray", new Class[] { String.class }));
			methodsMap.put("javaObjectToByteArray",
					BlobELMethods.class.getMethod("javaObjectToByteArray", new Class[] { Serializable.class }));		
			methodsMap.put("byteArrayToJavaObject",
					BlobELMethods.class.getMethod("byteArrayToJavaObject", new Class[] { byte[].class }));
			expressionContextFactoryHelper.addMethods("blob-methods", methodsMap);
		} catch (Exception e) {
			ExceptionUtil.propagateException(e);
		}
	}

	/**
	 * Registers through a static call on MappingActionFactory rather than the per-instance helper,
	 * which is why it sits behind staticInitializationDone.
	 */
	private static void registerRaldemexMappingActions() {
		LOGGER.debug("Registering Raldemex mapping actions");
		try {
			MappingActionFactory.setMappingAction("XMLDecode",
					new XMLDecodeAction());
		} catch (MappingException e) {
			ExceptionUtil.propagateException(e);
		}
	}

	private void registerCustomMappingExtensions(ExpressionContextFactoryHelper expressionContextFactoryHelper) {
		
		try {
			// With no provider list, no custom extensions are added; any failure raised by a
			// provider goes to ExceptionUtil.propagateException.
			if (ELMappingExtensionProviderList != null) {
				ELMappingExtensionProviderList.registerExtensions(new ExpressionContextMappingExtentionManager(expressionContextFactoryHelper));
			}
		} catch (Exception e) {
			ExceptionUtil.propagateException(e);
		}
	}
	
	private void registerMappingExtensionsFromPropertiesFile(ExpressionContextFactoryHelper expressionContextFactoryHelper){
		// A new ResolverLoader is used on each init(). Unlike the other registration steps this
		// one has no try block, so its exceptions leave init() directly. Methods are added before
		// resolvers, with one addMethods or addResolvers call per group key.
		ResolverLoader resolverLoader = new ResolverLoader();
		Map<String, Map<String, Method>> methodsMap = resolverLoader.loadMethods();
		for(Map.Entry<String, Map<String, Method>> methods : methodsMap.entrySet()){
			expressionContextFactoryHelper.addMethods(methods.getKey(), methods.getValue());
		}
		Map<String, List<ELResolver>> resolversMap = resolverLoader.loadResolvers();
		for(Map.Entry<String, List<ELResolver>> resolvers : resolversMap.entrySet()){
			expressionContextFactoryHelper.addResolvers(resolvers.getKey(), resolvers.getValue());
		}
	}
	
	/** Sets a list of ELMappingExtensionProviders that can be used to provide new extensions (resolvers/functions)
	 * to the mapping layer.
	 * 
	 * @param provider the ELMappingExtensionProviderList which should be used, 
	 * or null to disable mapping layer extensions
	 */
	@Autowired(required=false)
	public void setELMappingExtensionProviderList(ELMappingExtensionProviderList provider) {
		// With required=false, Spring skips this setter when no matching bean exists, so the field
		// stays null.
		this.ELMappingExtensionProviderList = provider;
	}

}
