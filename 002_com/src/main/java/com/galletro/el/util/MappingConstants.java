/*
 * Shared string constants: a message bundle name list, rule attribute names, keys for thread-local
 * and query-context entries, a Saxon log name, and mapping namespace URIs.
 */
package com.galletro.el.util;

public class MappingConstants {

	/**
	 * Passed as the bundle list to MessageFormatter.formatMessage when building error messages, as
	 * in NamespaceContextImpl.
	 */
	public static final String MAP_MESSAGES[] = { "com.raldemex.mapping.MappingMessages" };

	public static final String QName = "QName";

	public static final String ruleId = "ruleId";
	public static final String ruleType = "ruleType";
	public static final String sourceString = "sourceString";
	public static final String targetString = "targetString";
	public static final String actionString = "actionString";
	public static final String actionResource = "actionResource";

	public static final String NAMESPACE_MAP = "NAMESPACE_MAP";
	public static final String GLOBAL_NAMESPACE_MAP = "GLOBAL_NAMESPACE_MAP";
	public static final String TRUE = "true";
	public static final String COMMON_RESOLVERS = "common_resolvers";
	public static final String PROCESSING_FOREACH = "processing_foreach";
	public static final String CHILD_PROCESSING_FOREACH = "child_processing_foreach";
	public static final String DONE_PROCESSING_FOREACH = "done_processing_foreach";

	public static final String SAXON_LOG_NAME = "com.raldemex.caf.saxon";

	/**
	 * Serves both as the thread-local context key and as the LRU cache name for cached DOM nodes.
	 */
	public static final String XML_NODE_CACHE = "XML_NODE_CACHE";
        /**
         * Same dual role as XML_NODE_CACHE, but for the per-thread cache of parsed Saxon NodeInfo
         * trees.
         */
        public static final String SAXON_NODE_CACHE = "SAXON_NODE_CACHE";
	
        public static final String LOG_MESSAGE_QUEUE_MAP = "LogMessageQueueMap";

	// these are keys for properties set on queryContext for resolution.
	public static final String MAPPING_PROPERTIES = "MappingProperties";
	public static final String XPATH_RETURNS_COLLECTION = "XpathReturnsCollection";
        // mapping and complex mapping namespaces, each in a current and an old form
        public static final String NS_MAPPING = "http://www.raldemex.com/schema/mapping/1.0";
        public static final String NS_MAPPING_OLD = "http://www.galletro.com/caf/mapping1.0";
        public static final String NS_COMPLEX_MAPPING = "http://www.raldemex.com/schema/mapping/complex/1.0";
        public static final String NS_COMPLEX_MAPPING_OLD = "http://www.galletro.com/caf/mapping1.0/complex";
}
