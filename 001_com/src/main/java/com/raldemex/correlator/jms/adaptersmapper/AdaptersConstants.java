/*
 * Holds string names shared by the mapping code, together with the MAP_TYPE enum. They cover keys
 * for objects in the mapping context, names of mapping sections, attributes and resolvers, and
 * namespace values for conditional mapping.
 */
package com.raldemex.correlator.jms.adaptersmapper;

public final class AdaptersConstants
{
	/**
	 * Key under which the JMS-to-event mapper stores the incoming JMS message in the mapping
	 * context.
	 */
	public static final String JMS_MESSAGE_FROM_PROCESSOR = "JMSMessageFromProcessor";//$NON-NLS-1$

	public static final String JMS_RESOLVERS = "JMS_RESOLVERS"; //$NON-NLS-1$

	public static final String RALDEMEX_RESOLVERS = "RALDEMEX_RESOLVERS"; //$NON-NLS-1$

	/**
	 * The private constructor means the class holds only constants and is never instantiated.
	 */
	private AdaptersConstants()
	{

	}

	/**
	 * AdaptersMappingHelper uses value() as an index into a three-slot Properties array, so these
	 * values must stay 0, 1 and 2.
	 */
	public enum MAP_TYPE
	{
		INPUT(0), OUTPUT(1), FAULT(2);
		private final int value;

		MAP_TYPE(int v)
		{
			value = v;
		}

		public int value()
		{
			return value;
		}
	}

	public static final String MAP_FAULT = "mapFault";

	public static final String MAP_OUTPUT = "mapOutput";

	public static final String MAP_INPUT = "mapInput";

	public static final String EXPRESSION = "expression";

	public static final String CONDITION = "condition";

	public static final String NS_CONDITIONAL_OLD = "http://www.galletro.com/1PAdapters/conditional/1.0";

	public static final String NS_CONDITIONAL = "http://www.raldemex.com/schema/mapping/conditional/1.0";

	public static final String TYPE = "type";

	public static final String RESOURCE = "resource";

	public static final String SOURCE = "source";

	public static final String ACTION = "action";

	public static final String TARGET = "target";

	public static final String VALUE = "value";

	public static final String PROPERTY = "property";

	public static final String RULE = "rule";

	public static final String NAME = "name";

	public static final String RALDEMEX_EL_METHODS = "raldemex";

	public static final String XML_EL_METHODS = "raldemex-xml";

	public static final String BLOB_METHODS = "blob-methods";

	public static final String MAPPING_CONTEXT_RESOLVER = "MAPPING_CONTEXT_RESOLVER";

	public static final String CONSTANT_EXPRESSION_RESOLVER = "CONSTANT_EXPRESSION_RESOLVER";

	public static final String GROUP_MAPPING_RESOLVER = "GROUP_MAPPING_RESOLVER";

	public static final String GROUP_MAPPING_METHODS = "group-mapping-methods";

}
