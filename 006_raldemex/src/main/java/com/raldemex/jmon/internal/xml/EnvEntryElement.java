/*
 * Wraps one env-entry element of a monitor and reads its name, description, type and value as
 * trimmed child text. The no-argument constructor starts from a clone of Elements.EMPTY_ENV_ENTRY,
 * which already has all four children. The element constructor wraps a parsed element and calls
 * buildModel to add any missing child, so the getters then find every child.
 */
package com.raldemex.jmon.internal.xml;

import com.raldemex.util.Logger;
import com.raldemex.xml.jdom.AbstractObservableJDOMElement;

import org.jdom.Element;

public class EnvEntryElement extends AbstractObservableJDOMElement {
    private static final Logger logger = Logger.getLogger(EnvEntryElement.class);
    
    /**
     * Default Constructor
     */
    public EnvEntryElement() {
        super((Element)Elements.EMPTY_ENV_ENTRY.clone());
    }
    
    /**
     * Constructor to create an EnvEntryElement from an Element
     * @param element
     */
    public EnvEntryElement(Element element) {
        super(element);
        buildModel();
    }
    
    public String getEnvEntryName() {
        return root.getChildTextTrim(Elements.ELEMENT_ENV_ENTRY_NAME);
    }
    
    public String getDescription() {
        return root.getChildTextTrim(Elements.ELEMENT_DESCRIPTION);
    }
    
    public String getEnvEntryType() {
        return root.getChildTextTrim(Elements.ELEMENT_ENV_ENTRY_TYPE);
    }
    
    public String getEnvEntryValue() {
        return root.getChildTextTrim(Elements.ELEMENT_ENV_ENTRY_VALUE);
    }
    
    
    /**
     * Appends only absent children, in template order. For example, an entry holding just
     * env-entry-name gains empty description, env-entry-type and env-entry-value after it, and
     * getEnvEntryValue then returns an empty string.
     */
    private void buildModel() {
        logger.debug("EnvEntryElement.buildModel() - processing document...");
        
        if (root.getChild(Elements.ELEMENT_ENV_ENTRY_NAME) == null) {
            root.addContent(new Element(Elements.ELEMENT_ENV_ENTRY_NAME));
        }
        if (root.getChild(Elements.ELEMENT_DESCRIPTION) == null) {
            root.addContent(new Element(Elements.ELEMENT_DESCRIPTION));
        }
        if (root.getChild(Elements.ELEMENT_ENV_ENTRY_TYPE) == null) {
            root.addContent(new Element(Elements.ELEMENT_ENV_ENTRY_TYPE));
        }
        if (root.getChild(Elements.ELEMENT_ENV_ENTRY_VALUE) == null) {
            root.addContent(new Element(Elements.ELEMENT_ENV_ENTRY_VALUE));
        }
    }
}
