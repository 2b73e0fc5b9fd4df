package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.mapping.MappingContext;
import com.galletro.el.util.MappingConstants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.el.ELContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * ChildElementMapELResolver is used to get the map of child elements from a complex list
 * 
 * This ELResolver is used when processing an event conveyed by an XML message. 
 * Expression of the form EVENT.Body.Attrs.ChildElementMap indicate that map of key-value pairs corresponding
 * to the elements, extracted from a list of nodes, should be returned to the caller.
 * The local names of the elements used as key and as value are read from the properties
 * XmlNodeNameForKey and XmlNodeNameForValue of the mapping context.
 *  		 
 * For e.g. 
 * 		<Body>
 *
 *			<and>
 *  			<op>lt</op>
 *  			<literal>AppId</literal>
 *			</and>
 *
 *	 		<and>
 *  			<op>eq</op>
 *  			<literal>ApeId</literal>
 *			</and>
 *
 *		</Body>
 *  With op as key name and literal as value name, the <op> text will be key and the
 *  <literal> text will be value in the map.
 *  
 */
public class ChildElementMapELResolver extends BaseELResolver {

	protected Logger LOG;
	public final String ChildElement= "ChildElementMap";
	public final String XmlNodeNameForKey= "XmlNodeNameForKey";
	public final String XmlNodeNameForValue= "XmlNodeNameForValue";
	
	public ChildElementMapELResolver() {
		
		LOG = Logger
		.getLogger(this.getClass());
		
	}
	
	@Override
	protected boolean isResolvable(Object base) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.el.ELResolver#getValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object)
	 */
	public Object getValue(ELContext context, Object base, Object property) {
		Object result = null;
		
		// Log debug message
		if (LOG.debugEnabled()) {

			String[] args = new String[2]; // message parameters for format
			args[0] = (property == null) ? null : property.toString();
			args[1] = (base == null) ? null : base.toString();

			LOG.debug(MessageFormatter.formatMessage(null,
					"MAP010", args,
					MappingConstants.MAP_MESSAGES));
		}
		
		// Only a List base is mapped; a single Node leaves nodeList null and the result null.
		if (base != null && (property instanceof String)) {
			List<?> nodeList = null;
			
			if (base instanceof List){
				nodeList = (List<?>)base;
			}
			else if (base instanceof Node){
				// a single node is not handled; only lists of nodes are mapped
			}
			String propertyString = (String) property;
			if (nodeList != null && ChildElement.equalsIgnoreCase(propertyString) 
					) {
				// The key and value element names come from the Properties in the MappingContext;
				// a missing MappingContext or Properties throws NullPointerException here.
				MappingContext mappingCtx = (MappingContext) context.getContext(MappingContext.class);
				Properties properties = (Properties) mappingCtx.getObject(Properties.class);
				String keyNameStr = properties.getProperty(XmlNodeNameForKey);
				String valueNameStr = properties.getProperty(XmlNodeNameForValue);
				// LinkedHashMap keeps the entries in the order of the list items.
				Map<String,String> attributeMap = new LinkedHashMap<String, String>();
				
				// Items that are not Nodes are skipped.
				for (Object obj:nodeList){
					if (obj instanceof Node){
						Node nodeObj = (Node)obj;
						getElementMap(nodeObj, attributeMap, keyNameStr, valueNameStr);
					}
				}
				
				result = attributeMap;
				context.setPropertyResolved(true);
			}
		} 
		
		return result;
	}

	protected void getElementMap(Node value, Map<String,String> attributeMap,
			String keyNameStr, String valueNameStr){
		
		NodeList nodeList	 = value.getChildNodes();
		int len = nodeList.getLength();
		String xmlKeyVal = null;
		String xmlValueVal = null;
					
		// When several children share the key name or the value name, the last one wins.
		for(int i=0;i < len;i++){
			Node nodei = nodeList.item(i);
			String nodeName = nodei.getLocalName();
			nodei.getNamespaceURI();
				
			if (nodeName != null ){
				if ( nodeName.equals(keyNameStr) ){
					xmlKeyVal = nodei.getTextContent();
				}
				else if (nodeName.equals(valueNameStr) ){
					xmlValueVal = nodei.getTextContent();
				}
			}
		}
			
		// An item lacking either the key or the value child adds nothing, and a repeated key
		// replaces the earlier value.
		if (xmlKeyVal != null && xmlValueVal != null)
			attributeMap.put(xmlKeyVal, xmlValueVal);
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.el.ELResolver#setValue(javax.el.ELContext, java.lang.Object,
	 * java.lang.Object, java.lang.Object)
	 */
	public void setValue(ELContext context, Object base, Object property,
			Object value) {
		// not implementing because this resolver is getting value only
	}

	
		
	private QName getQName(String elementName){
		QName qname = null;
		
		qname = QName.valueOf(elementName);
		return qname;
	}
}
