/*
 * Reads values out of DOM elements of a mapping definition and names the elements and attributes
 * such a definition uses. All helpers are static and keep no state. getTextContent collects an
 * element's own text. getValueForAttrOrElem and getValueMapForAttrOrElem first try an attribute of
 * the given name and, if it is absent, fall back to the text of a same-named child element, so a
 * value can be written either way in the mapping file. getValueMapForAttrOrElem does the same for
 * many names with a single pass over the children.
 */
package com.galletro.el.mapping.model;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class MappingRuleUtils declares all of the following things:
 * - names of the elements and attributes of mapping rules
 * - Utility methods for parsing mapping rule elements.
 *
 */
public class MappingRuleUtils {

    // Element and attribute names used in mapping definitions
    public static final String  INPUT_MAPPING_NODE_NAME         = "mapInput";
    public static final String  OUTPUT_MAPPING_NODE_NAME        = "mapOutput";
    public static final String  FAULT_MAPPING_NODE_NAME         = "mapFault";
    public static final String  MAPPING_TYPE_NAME               = "name";
    public static final String  MAPPING_PROPERTY_NODE_NAME      = "property";
    public static final String  MAPPING_PROPERTY_NAME           = "name";
    public static final String  MAPPING_PROPERTY_VALUE          = "value";

    public static final String  MAPPING_RULE_NODE_NAME          = "rule";
    public static final String  RULE_SOURCE                     = "source";
    public static final String  RULE_TARGET                     = "target";
    public static final String  RULE_ACTION                     = "action";
    public static final String  RULE_ACTION_RESOURCE            = "resource";
    public static final String  RULE_TYPE                       = "type";
    public static final String  RULE_ID                         = "id";


    // The following are used to parse group context info from the mapping file
    public static final String GROUP_CONTEXT = "groupcontext";


    /**
     * Joins only the direct text and CDATA children and does not descend into nested elements.
     * Text nodes are trimmed but CDATA is kept verbatim: children "  a ", CDATA " b " and "c" give
     * "a bc".
     */
    public static String getTextContent(Element elem)
    {
        StringBuilder sb = new StringBuilder();

        NodeList childNodes = elem.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node n = childNodes.item(i);
            int type = n.getNodeType();
            // Any other node type, such as a comment or a child element, adds this empty default.
            String value = "";
            switch(type) {
            case Node.TEXT_NODE:
                value =  n.getNodeValue().trim();
                break;
            case Node.CDATA_SECTION_NODE:
                value = n.getNodeValue();
                break;
            }
            sb.append(value);
        }

        return sb.toString();
    }

    /**
     * Uses getAttributeNode rather than getAttribute, so an absent attribute gives null and can be
     * told apart from one that is present but empty.
     */
    public static String getAttribute(Element elem, String attrName)
    {
        Attr attributeNode = elem.getAttributeNode(attrName);
        String val = null;
        if (attributeNode != null)
            val = attributeNode.getValue();
        return val;
    }



    /**
     * Compares the local name only and ignores namespaces; returns the first match in document
     * order, or null.
     */
    public static Element getFirstChildElement(Element elem, String childName) {
        Element childElem = null;
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            if (n.getLocalName().equals(childName)) {
                childElem = (Element) n;
                break;
            }
        }
        return childElem;
    }

    /**
     * A null namespace argument is compared as the empty string; returns the first matching
     * element child or null.
     */
    public static Element getFirstChildElement(Element elem, String name, String namespace) {
        namespace = namespace == null ? "" : namespace;
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;

            String eNs = elem.getNamespaceURI() == null ? "" : elem.getNamespaceURI();

            if (n.getLocalName().equals(name)
                    && eNs.equals(namespace))
                return (Element) n;
        }
        return null;
    }



    /**
     * An attribute wins over a child element of the same name: for <rule
     * target="x"><target>y</target></rule> the result is "x". When neither exists the result is
     * the empty string, never null.
     */
    public static String getValueForAttrOrElem(Element elem, String name)
    {
        String val = getAttribute(elem, name);
        if (val == null) {
            Element childElem = getFirstChildElement(elem, name, elem.getNamespaceURI());
            if (childElem != null)
                val = getTextContent(childElem);
            else
                val = "";
        }
        return val;
    }

    // A more optimized way to get the values of multiple attributes and element children of elem named in names array
    public static Map<String, String> getValueMapForAttrOrElem(Element elem, String ... names)
    {
        // Indexes the children once, so each name then costs one hash lookup instead of a sibling
        // scan. Only element children in elem's own namespace (null counted as empty) are indexed,
        // and for a repeated local name the last child wins.
        Map<String, String> valueMap = new HashMap<String, String>();
        Map<String, Element> childNodesMap = new HashMap<String, Element>();

        String eNs = elem.getNamespaceURI() == null ? "" : elem.getNamespaceURI();

        for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;
            String cNs = child.getNamespaceURI() == null ? "" : child.getNamespaceURI();
            if (! eNs.equals(cNs))
                continue;
            childNodesMap.put(child.getLocalName(), (Element)child);
        }

        // Every requested name gets a key. Unlike getValueForAttrOrElem, a name with neither an
        // attribute nor a child maps to null, not to the empty string.
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String val = getAttribute(elem, name);
            if (val == null) {
                Element childElem = childNodesMap.get(name);
                if (childElem != null)
                    val = getTextContent(childElem);
            }
            valueMap.put(name, val);
        }
        return valueMap;
    }



}
