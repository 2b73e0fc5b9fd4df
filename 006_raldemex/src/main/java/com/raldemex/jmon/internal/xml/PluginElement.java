/*
 * Wraps one plugin element from the application-classes section and reads its name, class and
 * description as trimmed child text. The no-argument constructor clones Elements.EMPTY_PLUGIN. The
 * element constructor wraps a parsed element and runs buildModel, so DeploymentDescriptor can key
 * its plugin map by getPluginName.
 */
package com.raldemex.jmon.internal.xml;

import com.raldemex.util.Logger;
import com.raldemex.xml.jdom.AbstractObservableJDOMElement;

import org.jdom.Element;

public class PluginElement extends AbstractObservableJDOMElement {
    private static final Logger logger = Logger.getLogger(PluginElement.class);
    
    /**
     * Default Constructor
     */
    public PluginElement() {
        super((Element)Elements.EMPTY_PLUGIN.clone());
    }
    
    /**
     * Constructor to create a PluginElement from an Element
     * @param element
     */
    public PluginElement(Element element) {
        super(element);
        buildModel();
    }
    
    public String getPluginName() {
        return root.getChildTextTrim(Elements.ELEMENT_PLUGIN_NAME);
    }
    
    public String getPluginClass() {
        return root.getChildTextTrim(Elements.ELEMENT_PLUGIN_CLASS);
    }
    
    public String getDescription() {
        return root.getChildTextTrim(Elements.ELEMENT_DESCRIPTION);
    }
    
    
    /**
     * Appends an empty child for each of the three that is absent and leaves present ones
     * untouched. A plugin with only plugin-class ends up with empty plugin-name and description
     * after it.
     */
    private void buildModel() {
        logger.debug("PluginElement.buildModel() - processing document...");
        
        if (root.getChild(Elements.ELEMENT_PLUGIN_NAME) == null) {
            root.addContent(new Element(Elements.ELEMENT_PLUGIN_NAME));
        }
        if (root.getChild(Elements.ELEMENT_PLUGIN_CLASS) == null) {
            root.addContent(new Element(Elements.ELEMENT_PLUGIN_CLASS));
        }
        if (root.getChild(Elements.ELEMENT_DESCRIPTION) == null) {
            root.addContent(new Element(Elements.ELEMENT_DESCRIPTION));
        }
    }
}
