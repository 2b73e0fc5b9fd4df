package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.service.expression.el.modelobjects.FirstChildElementModelObject;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.util.MappingConstants;

import java.util.List;

import javax.el.ELContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * FirstChildElementELResolver is used to get the value of an XML element from a message.
 * The firstChildElement is so called because it returns the first element 
 *  among the siblings that match the name specified. 
 * 
 * This ELResolver is used when processing an event conveyed by an XML message. 
 * Expression of the form EVENT.Body.FirstChildElement.name indicate that 
 * the child element named name, within the Body of message should be 
 * returned to the caller. 
 * Expression of the form EVENT.Body.FirstChildElementText.name indicate that 
 * the text content of the child element named name, within the Body of message should be 
 * returned to the caller. 
 * The name is either a local name or a qualified name of the form {namespace}name.
 * 
 */
public class FirstChildElementELResolver extends BaseELResolver {

	protected Logger LOG;
	public final String ChildElement= "FirstChildElement";
	public final String ChildElementText= "FirstChildElementText";
	public FirstChildElementELResolver() {
		LOG = Logger.getLogger(this.getClass());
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
		
		if (base != null && base instanceof FirstChildElementModelObject) {
			FirstChildElementModelObject mo = (FirstChildElementModelObject)base;
			Object obj = mo.getElement();
			
			if (property instanceof String) {
				String propertyString = (String) property;
				if (obj != null){
					Node nodeObj = null;
					if (obj instanceof Node){
						nodeObj = (Node)obj;
					}else if (obj instanceof List){
						// Only the first list item is searched; an empty list resolves to null.
						Object listi = ((List<?>)obj).isEmpty() ? null : ((List<?>)obj).get(0);
						if (listi != null && listi instanceof Node){
							nodeObj = (Node)listi;
						}
					}
						
					if (nodeObj != null){
						result = getFirstElement(nodeObj, propertyString);
						// With the Text variant the text content of the match is returned; no
						// match gives null.
						if (mo.returnText() && result != null){
							// return text content of the node
							result = ((Node)result).getTextContent();
						}
					}else {
						if (LOG.debugEnabled()){
							LOG.debug("Base value expected to be instance of Node or List<Node>, got "+obj.getClass());
						}
					}
				}
				// Marked resolved even when nothing matched, so the property ends as null and is
				// not passed to other resolvers.
				context.setPropertyResolved(true);
			}	
		} else if (base != null && property instanceof String) {
			// if expression is of the form, Body.FirstChildElementText.element or Body.FirstChildElement.element,
			// the property is wrapped into a FirstChildElementModelObject, so the
			// following property is resolved against it.
			String propertyString = (String) property;
			// Both marker properties are matched ignoring case.
			if (ChildElement.equalsIgnoreCase(propertyString) ) {
				result = new FirstChildElementModelObject(base);
				context.setPropertyResolved(true);
			}else if(ChildElementText.equalsIgnoreCase(propertyString)){
				result = new FirstChildElementModelObject(base,true);
				context.setPropertyResolved(true);
			}
		}	
		return result;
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

	
	protected Object getFirstElement(Node value, String elementName){
		Object element = null;
		if (elementName != null && elementName.length() > 0){
			QName qname = getQName(elementName);
			// The name is parsed with QName.valueOf, which accepts "{ns}local" and plain local
			// names.
			if (qname == null)
				return value;
			NodeList nodeList = value.getChildNodes();
			int len = nodeList.getLength();
			
			for(int i=0;i < len;i++){
				Node nodei = nodeList.item(i);
				String nodeName = nodei.getLocalName();
				String namespace = nodei.getNamespaceURI();
				// A child without a namespace matches on local name alone; the first match in
				// document order wins.
				if((namespace == null || (namespace != null && namespace.equals(qname.getNamespaceURI()))) && nodeName != null && nodeName.equals(qname.getLocalPart())){
					element = nodei;
					// Stops at the first match, unlike ChildElementELResolver, which collects all
					// matches.
					break;
				}
			}
		}
		return element;
	}
	
	private QName getQName(String elementName){
		QName qname = null;
		qname = QName.valueOf(elementName);
		return qname;
	}
}
