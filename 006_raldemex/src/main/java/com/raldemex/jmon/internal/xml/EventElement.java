/*
 * Wraps one event element from the application-classes section and reads its name, class and
 * description as trimmed child text. A new instance clones Elements.EMPTY_EVENT. A parsed element
 * goes through buildModel first, so DeploymentDescriptor can key its event map by getEventName
 * right after construction.
 */
package com.raldemex.jmon.internal.xml;

import com.raldemex.util.Logger;
import com.raldemex.xml.jdom.AbstractObservableJDOMElement;

import org.jdom.Element;

public class EventElement extends AbstractObservableJDOMElement {
    private static final Logger logger = Logger.getLogger(EventElement.class);
    
    /**
     * Default Constructor
     */
    public EventElement() {
        super((Element)Elements.EMPTY_EVENT.clone());
    }
    
    /**
     * Constructor to create an EventElement from an Element
     * @param element
     */
    public EventElement(Element element) {
        super(element);
        buildModel();
    }
    
    public String getEventName() {
        return root.getChildTextTrim(Elements.ELEMENT_EVENT_NAME);
    }
    
    public String getEventClass() {
        return root.getChildTextTrim(Elements.ELEMENT_EVENT_CLASS);
    }
    
    public String getDescription() {
        return root.getChildTextTrim(Elements.ELEMENT_DESCRIPTION);
    }
    
    
    /**
     * Adds each missing child as an empty element, so an event with no event-name reports an empty
     * string as its name rather than null. Several such events share that one key in
     * DeploymentDescriptor's map, and the last one read is kept.
     */
    private void buildModel() {
        logger.debug("EventElement.buildModel() - processing document...");
        
        if (root.getChild(Elements.ELEMENT_EVENT_NAME) == null) {
            root.addContent(new Element(Elements.ELEMENT_EVENT_NAME));
        }
        if (root.getChild(Elements.ELEMENT_EVENT_CLASS) == null) {
            root.addContent(new Element(Elements.ELEMENT_EVENT_CLASS));
        }
        if (root.getChild(Elements.ELEMENT_DESCRIPTION) == null) {
            root.addContent(new Element(Elements.ELEMENT_DESCRIPTION));
        }
    }
}
