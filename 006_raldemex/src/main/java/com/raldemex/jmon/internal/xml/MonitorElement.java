/*
 * Wraps one monitor element, reading its name, class and description and indexing its nested
 * env-entry elements by name. The element constructor wraps a parsed element and runs buildModel,
 * which fills in missing children and then builds an EnvEntryElement for each env-entry child. The
 * no-argument constructor clones Elements.EMPTY_MONITOR, which has no env-entry children, so its
 * map stays empty.
 */
package com.raldemex.jmon.internal.xml;

import com.raldemex.util.Logger;
import com.raldemex.xml.jdom.AbstractObservableJDOMElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class MonitorElement extends AbstractObservableJDOMElement {
    private static final Logger logger = Logger.getLogger(MonitorElement.class);
    
    /**
     * Keyed by getEnvEntryName. Because this is a HashMap, getEnvEntries returns entries in no
     * defined order, unlike the insertion-ordered maps in DeploymentDescriptor.
     */
    private Map envEntries = new HashMap();
    
    /**
     * Default Constructor
     */
    public MonitorElement() {
        super((Element)Elements.EMPTY_MONITOR.clone());
    }
    
    /**
     * Constructor to create a MonitorElement from an Element
     * @param element
     */
    public MonitorElement(Element element) {
        super(element);
        buildModel();
    }
    
    public String getMonitorName() {
        return root.getChildTextTrim(Elements.ELEMENT_MONITOR_NAME);
    }
    
    public String getMonitorClass() {
        return root.getChildTextTrim(Elements.ELEMENT_MONITOR_CLASS);
    }
    
    public String getDescription() {
        return root.getChildTextTrim(Elements.ELEMENT_DESCRIPTION);
    }
    
    
    /**
     * Return an Iterator of all of the env entries for this monitor.
     * 
     * @return An Iterator of EnvEntryElement objects.
     */
    public Iterator getEnvEntries() {
        return envEntries.values().iterator();
    }
    
    
    public EnvEntryElement getEnvEntry(String envEntryName) {
        return (EnvEntryElement)envEntries.get(envEntryName);
    }
    
    
    private void buildModel() {
        logger.debug("MonitorElement.buildModel() - processing document...");
        
        if (root.getChild(Elements.ELEMENT_MONITOR_NAME) == null) {
            root.addContent(new Element(Elements.ELEMENT_MONITOR_NAME));
        }
        if (root.getChild(Elements.ELEMENT_MONITOR_CLASS) == null) {
            root.addContent(new Element(Elements.ELEMENT_MONITOR_CLASS));
        }
        if (root.getChild(Elements.ELEMENT_DESCRIPTION) == null) {
            root.addContent(new Element(Elements.ELEMENT_DESCRIPTION));
        }
        
        EnvEntryElement envElement = null;
        
        // Only direct env-entry children are read. If two entries share a name, or both lack one
        // and so map to an empty string, the later one replaces the earlier in the map while both
        // stay in the XML.
        for (Iterator i = root.getChildren(Elements.ELEMENT_ENV_ENTRY).iterator(); i.hasNext(); ) {
            envElement = new EnvEntryElement((Element)i.next());
            envEntries.put(envElement.getEnvEntryName(), envElement);
        }
    }
}
