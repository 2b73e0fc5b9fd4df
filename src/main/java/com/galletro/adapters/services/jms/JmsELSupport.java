package com.galletro.adapters.services.jms;

import com.galletro.caf.service.mapping.DefaultParameter;
import com.galletro.caf.service.mapping.Parameter;
import com.galletro.caf.service.mapping.ParameterMap;
import com.galletro.el.expression.foreach.EachValueHolder;
import com.galletro.el.mapping.MappingContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.el.ELContext;
import javax.el.ELException;
import javax.jms.Message;

/**
 * What the JMS resolvers share: the words of the <code>jms</code> vocabulary, the message being
 * read and the parameters being written.
 * <p>
 * <code>${jms}</code> is the root; under it <code>header.NAME</code>, <code>headers</code>,
 * <code>property.NAME</code>, <code>properties</code>, <code>jmsx.NAME</code>,
 * <code>jmsxProperties</code>, <code>body</code>, <code>mapBody.KEY</code> and
 * <code>bodyType</code>. Reading takes the received message (mapping-context object
 * "JMSMessageFromProcessor"); writing fills the ParameterMap from which the sender builds the
 * message (parameters "jms_header", "jms_property", the body parameters) and the Properties
 * entry "MessageType".
 */
final class JmsELSupport {

	static final String ROOT = "jms";
	static final String HEADER = "header";
	static final String HEADERS = "headers";
	static final String PROPERTY = "property";
	static final String PROPERTIES = "properties";
	static final String JMSX = "jmsx";
	static final String JMSX_PROPERTIES = "jmsxProperties";
	static final String BODY = "body";
	static final String MAP_BODY = "mapBody";
	static final String BODY_TYPE = "bodyType";

	static final String JMS_MESSAGE_FROM_PROCESSOR = "JMSMessageFromProcessor";
	static final String JMS_HEADER_PARAM = "jms_header";
	static final String JMS_PROPERTY_PARAM = "jms_property";
	static final String MESSAGE_TYPE = "MessageType";

	/** A step of a jms expression: the root or one of the words that take a name after them. */
	static final class Token {
		/**
		 * Compared by identity in toString, so it must be one of the constants above.
		 */
		final String word;

		private Token(String word) {
			this.word = word;
		}

		@Override
		public String toString() {
			// Identity works because ROOT_TOKEN is built from ROOT itself; gives "jms" for the
			// root and e.g. "jms.header" otherwise.
			return word == ROOT ? ROOT : ROOT + "." + word;
		}
	}

	/**
	 * Tokens are singletons matched with ==; a new Token with an equal word would match nothing.
	 */
	static final Token ROOT_TOKEN = new Token(ROOT);
	static final Token HEADER_TOKEN = new Token(HEADER);
	static final Token PROPERTY_TOKEN = new Token(PROPERTY);
	static final Token JMSX_TOKEN = new Token(JMSX);
	static final Token MAP_BODY_TOKEN = new Token(MAP_BODY);

	private JmsELSupport() {
	}

	static boolean isRootWord(Object base, Object property, String word) {
		// The base must be ROOT_TOKEN itself; the property is compared by equals, so any String
		// "body" matches.
		return base == ROOT_TOKEN && word.equals(property);
	}

	static MappingContext mappingContext(ELContext context) {
		return (MappingContext) context.getContext(MappingContext.class);
	}

	/** @return the received message, or null when there is none (e.g. while sending) */
	static Message message(ELContext context) {
		MappingContext mc = mappingContext(context);
		// An absent entry or any non-Message object gives null.
		Object m = mc == null ? null : mc.getObject(JMS_MESSAGE_FROM_PROCESSOR);
		return m instanceof Message ? (Message) m : null;
	}

	/**
	 * @return the element of a for-each holder, the single element of a one-element list (an XPath
	 *         action gives a list even for one result), else the value
	 */
	static Object unwrap(Object value) {
		if (value instanceof EachValueHolder) {
			value = ((EachValueHolder) value).getValue();
		}
		// Only a list of exactly one element is unwrapped: [x] gives x, while [] and [x, y] stay
		// lists. The holder is unwrapped first, so a holder of [x] also gives x.
		if (value instanceof List && ((List<?>) value).size() == 1) {
			value = ((List<?>) value).get(0);
		}
		return value;
	}

	static ParameterMap parameterMap(ELContext context) {
		MappingContext mc = mappingContext(context);
		ParameterMap map = mc == null ? null : (ParameterMap) mc.getObject(ParameterMap.class);
		if (map == null) {
			// Only writing needs a ParameterMap; reading works without one.
			throw new IllegalStateException("No ParameterMap in the mapping context to write " + ROOT + " values to");
		}
		return map;
	}

	static void setParameter(ELContext context, String name, Object value) {
		ParameterMap map = parameterMap(context);
		Parameter p = map.getParameter(name);
		// Created on first write; later writes replace the value of the same Parameter.
		if (p == null) {
			p = new DefaultParameter();
			p.setParameterName(name);
			map.addParameter(p);
		}
		p.setParameterValue(value);
	}

	/** @return the Map parameter of the name, created when missing */
	@SuppressWarnings("unchecked")
	static Map<String, Object> mapParameter(ELContext context, String name) {
		ParameterMap map = parameterMap(context);
		Parameter p = map.getParameter(name);
		// A parameter holding a non-Map value is replaced by a new empty map, and its old value is
		// dropped.
		if (p == null || !(p.getParameterValue() instanceof Map)) {
			Map<String, Object> value = new LinkedHashMap<String, Object>();
			setParameter(context, name, value);
			return value;
		}
		return (Map<String, Object>) p.getParameterValue();
	}

	/**
	 * Puts every entry of a Map value into the Map parameter of the name.
	 * @param what the expression written, for the error a value other than a map gives
	 */
	static void putAll(ELContext context, String name, Object value, String what) {
		Object v = unwrap(value);
		if (v instanceof Map) {
			Map<String, Object> target = mapParameter(context, name);
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				// Keys become strings, e.g. Integer 1 becomes "1". Existing entries with the same
				// key are overwritten and the others are kept, so writes merge.
				target.put(String.valueOf(e.getKey()), e.getValue());
			}
		} else if (v != null) {
			// A null value writes nothing.
			throw new ELException(what + " takes a map, not " + v.getClass().getName());
		}
	}

	/**
	 * @return the Properties of this message's mapping: a layer of its own over the block's
	 *         shared properties, so what one message writes does not reach the next
	 */
	static Properties writableProperties(ELContext context) {
		MappingContext mc = mappingContext(context);
		Properties current = (Properties) mc.getObject(Properties.class);
		// The entry under JmsELSupport.class marks the layer this class created. If it is the
		// current Properties, this message already has its own layer.
		if (current != null && mc.getObject(JmsELSupport.class) == current) {
			return current;
		}
		// The current Properties become the defaults: reads fall through to them, while
		// setProperty stays in the new layer.
		Properties props = new Properties(current);
		mc.addObject(Properties.class, props);
		mc.addObject(JmsELSupport.class, props);
		return props;
	}
}
