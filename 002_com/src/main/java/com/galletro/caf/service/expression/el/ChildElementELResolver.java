package com.galletro.caf.service.expression.el;

import com.raldemex.util.Logger;
import com.galletro.caf.service.expression.el.modelobjects.ChildElementModelObject;
import com.galletro.caf.util.MessageFormatter;
import com.galletro.el.expression.BaseELResolver;
import com.galletro.el.util.MappingConstants;

import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;
import javax.xml.namespace.QName;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * ChildElementELResolver is used to get the child elements of an XML element
 * from a message.
 * 
 * The property "ChildElement" wraps the base in a ChildElementModelObject; the
 * following property names the child elements to return, either as
 * EVENT.Body.ChildElement.name or EVENT.Body.ChildElement.name,other
 * (only the part before the comma is used as the name).
 * The name is either a local name or a qualified name of the form {namespace}name.
 * 
 * The result is a list of all matching child nodes; if there is no match an
 * empty list is returned and no error is generated.
 */
public class ChildElementELResolver extends BaseELResolver {

	protected Logger LOG;
	public final String ChildElement= "ChildElement";
	
	public ChildElementELResolver() {
		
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
		
		// The ChildElement property wraps the base first; this branch then resolves the element
		// name against that wrapper.
		if (base != null && base instanceof ChildElementModelObject) {
			ChildElementModelObject mo = (ChildElementModelObject)base;
			Object obj = mo.getElement();
			
			if (property instanceof String) {
				String propertyString = (String) property;
				int commaIndex = propertyString.indexOf(',');
				// Without a comma the name is matched under the node itself, or under the first
				// item when the element is a list.
				if (commaIndex == -1) {
					// get the child element nested within the current node, 
					// if the expression does not have the comma notation.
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
							result = getElementList(nodeObj, propertyString);
						}else {
							// Non-node elements go through getChildElement, which returns them
							// unchanged.
							result = getChildElement(context, obj, propertyString);
						}
					}
				} else {
					// The comma form takes the name before the comma, so "a,b" looks up children
					// named "a".
					result = getChildElement(context, obj, propertyString);
				}
				// Marked resolved even when the element is null and the result stays null, so no
				// later resolver sees this property.
				context.setPropertyResolved(true);
			}	
		} else if (base != null && property instanceof String) {
			// if expression is of the form, Body.ChildElement.element,
			// the property ChildElement is wrapped into a ChildElementModelObject,
			// so the following property is resolved against it.
			String propertyString = (String) property;
			// The match ignores case, so "childelement" also starts a child lookup.
			if (ChildElement.equalsIgnoreCase(propertyString) ) {
				result = new ChildElementModelObject(base);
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

	
	protected Object getElementList(Node value, String elementName) {
		List<Object> list = new ArrayList<Object>();
		
		if (elementName != null && elementName.length() > 0){
			QName qname = getQName(elementName);
			// An unparsable name, such as one with only "{" and no "}", returns the node itself
			// rather than a list.
			if (qname == null)
				return value;
			NodeList nodeList = value.getChildNodes();
			int len = nodeList.getLength();
	
			for(int i=0;i < len;i++){
				Node nodei = nodeList.item(i);
				String nodeName = nodei.getLocalName();
				String namespace = nodei.getNamespaceURI();
				// A child without a namespace matches on local name alone, so an unqualified child
				// matches "{ns}name" for any ns.
				if((namespace == null || (namespace != null && namespace.equals(qname.getNamespaceURI()))) && nodeName != null && nodeName.equals(qname.getLocalPart())){
					list.add(nodei);
				}
			}
		}
		return list;
	}
	
	/*
	 * getChildElement gets the child element
	 * Arguments ....  value=the base object, this would typically be a DOM node
	 *                 elementInfo=the childElement name followed by a comma; the name could be
	 *                              a QName specified as "{namespace}elementName".
	 *                 If value is not a DOM node it is returned unchanged.
	 */
	protected Object getChildElement(ELContext context, Object value, String elementInfo) {
		Object convertedValue = null;
		if (value instanceof Node){
			int commaIndex = elementInfo.indexOf(',');
			// Called from getValue only when the property holds a comma, so commaIndex is never -1
			// there.
			String elementName = elementInfo.substring(0, commaIndex);
			convertedValue = getElementList((Node)value, elementName);
		}
		else {
			convertedValue = value; 
		}
		return convertedValue;
	}
	
	private QName getQName(String elementName){
		QName qname = null;
		int openIndex = elementName.indexOf('{');
		int closeIndex = elementName.indexOf('}');
		// A name with neither brace becomes a QName with no namespace.
		if (openIndex == -1 && closeIndex == -1){
			qname = new QName(elementName);
		}
		else if (openIndex != -1 && closeIndex != -1 && closeIndex < elementName.length() ){
			// {namespace}elementName
			String namespace = elementName.substring(openIndex+1, closeIndex);
			// For "{urn:x}item" the namespace is "urn:x" and the local part is "item".
			String localname = elementName.substring(closeIndex+1);
			qname = new QName(namespace, localname);
		}
		return qname;
	}
}
