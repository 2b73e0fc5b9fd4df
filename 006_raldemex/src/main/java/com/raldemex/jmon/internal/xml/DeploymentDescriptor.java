package com.raldemex.jmon.internal.xml;

import com.raldemex.jmon.internal.JMonInternalException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;
import com.raldemex.xml.jdom.JDOMUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Holds a parsed deployment descriptor as a JDOM tree together with name-keyed indexes of its
 * events, plugins and monitors, in document order.
 */
public class DeploymentDescriptor implements Serializable {
    private static final Logger logger = Logger.getLogger(DeploymentDescriptor.class);
    
    private Document document;
    private Element root;
    
    private Map events = new LinkedHashMap();
    private Map monitors = new LinkedHashMap();
    private Map plugins = new LinkedHashMap();
    
    /**
     * Default constructor.  Creates an empty deployment descriptor.
     *
     */
    public DeploymentDescriptor() {
        logger.debug("DeploymentDescriptor.DeploymentDescriptor() - created empty object.");
        clear();
    }
    
    public DeploymentDescriptor(InputStream sourceInputStream) throws JMonInternalException {
        if (sourceInputStream == null) {
            String msg = "DeploymentDescriptor.DeploymentDescriptor() - The provided input stream for the Deployment Descriptor is null";
            logger.warn(msg);
            throw new JMonInternalException(msg);
        }
        
        // Resets the fields before parsing, so a failed read leaves the empty template in place
        // and not a partial tree.
        clear();
        
        try {
            // The second argument is passed as true, and a JDOMException is reported below as a
            // schema mismatch. A document that fails that check never reaches buildModel.
            document = JDOMUtilities.read(sourceInputStream, true);
            root = document.getRootElement();
        } catch (IOException e) {
            throw new JMonInternalException("IOException while reading deployment descriptor: " + ExceptionUtil.getMessageFromException(e), e);
        } catch (JDOMException e) {
            throw new JMonInternalException("Deployment descriptor XML is invalid or does not match schema: " + ExceptionUtil.getMessageFromException(e), e);
        }
        
        // Runs only after a successful parse, so the root here is always the one read from the
        // stream.
        buildModel();
    }
    
    public void clear() {
        // Works on a clone so that building the model never changes the shared template in
        // Elements. Adding children to the template itself would leak them into every later
        // descriptor.
        document = (Document)Elements.EMPTY_DOCUMENT.clone();
        root = document.getRootElement();
        
        events = new LinkedHashMap();
        plugins = new LinkedHashMap();
        monitors = new LinkedHashMap();
    }
    
    /**
     * Adds any missing standard children, so the getters below always find their element and
     * return text, possibly empty, and not null for a missing child.
     */
    private void buildModel() {
        logger.debug("DeploymentDescriptor.buildModel() - processing document...");
        // Add any missing standard elements, then index the application classes by name
        Element element;
        if ((element = root.getChild(Elements.ELEMENT_NAME)) == null) {
            root.addContent(new Element(Elements.ELEMENT_NAME));
        }
        if ((element = root.getChild(Elements.ELEMENT_VERSION)) == null) {
            root.addContent(new Element(Elements.ELEMENT_VERSION));
        }
        if ((element = root.getChild(Elements.ELEMENT_AUTHOR)) == null) {
            root.addContent(new Element(Elements.ELEMENT_AUTHOR));
        }
        if ((element = root.getChild(Elements.ELEMENT_COMPANY)) == null) {
            root.addContent(new Element(Elements.ELEMENT_COMPANY));
        }
        // The empty template has no classpath element, so it is added here for parsed documents. A
        // descriptor from the default constructor does not have one, and getClasspath returns null
        // for it.
        if ((element = root.getChild(Elements.ELEMENT_CLASSPATH)) == null) {
            root.addContent(new Element(Elements.ELEMENT_CLASSPATH));
        }
        if ((element = root.getChild(Elements.ELEMENT_DESCRIPTION)) == null) {
            root.addContent(new Element(Elements.ELEMENT_DESCRIPTION));
        }
        
        // Only an existing application-classes element is indexed. A newly added one is empty, so
        // the maps stay empty.
        if ((element = root.getChild(Elements.ELEMENT_APPLICATION_CLASSES)) == null) {
            root.addContent(new Element(Elements.ELEMENT_APPLICATION_CLASSES));
        } else {
            EventElement evtElement = null;
            
            // Keys are the trimmed names. When two entries share a name, the later one replaces
            // the earlier in the map but stays in the tree. A missing name element is added empty
            // by the child constructor, so the key is an empty string and not null.
            for (Iterator i = element.getChildren(Elements.ELEMENT_EVENT).iterator(); i.hasNext(); ) {
                evtElement = new EventElement((Element)i.next());
                events.put(evtElement.getEventName(), evtElement);
            }
            
            PluginElement plgElement = null;
            
            for (Iterator i = element.getChildren(Elements.ELEMENT_PLUGIN).iterator(); i.hasNext(); ) {
                plgElement = new PluginElement((Element)i.next());
                plugins.put(plgElement.getPluginName(), plgElement);
            }
            
            MonitorElement monElement = null;
            
            for (Iterator i = element.getChildren(Elements.ELEMENT_MONITOR).iterator(); i.hasNext(); ) {
                monElement = new MonitorElement((Element)i.next());
                monitors.put(monElement.getMonitorName(), monElement);
            }
        }
    }
    
    /**
     * Get the name of the JMon application as declared in the deployment descriptor.
     *
     * @return  The name of the application.
     */
    public String getName() {
        return root.getChildTextTrim(Elements.ELEMENT_NAME);
    }
    
    /**
     * Get the version of the JMon application as declared in the deployment descriptor.
     *
     * @return  The version of the application.
     */
    public String getVersion() {
        return root.getChildTextTrim(Elements.ELEMENT_VERSION);
    }
    
    /**
     * Get the author of the JMon application as declared in the deployment descriptor.
     *
     * @return The author of the application.
     */
    public String getAuthor() {
        return root.getChildTextTrim(Elements.ELEMENT_AUTHOR);
    }
    
    /**
     * Get the company that produced the JMon application as declared in the deployment descriptor.
     *
     * @return  The company that produced the application.
     */
    public String getCompany() {
        return root.getChildTextTrim(Elements.ELEMENT_COMPANY);
    }
    
    /**
     * Get the description of the JMon application as declared in the deployment descriptor.
     *
     * @return The description of the application.
     */
    public String getDescription() {
        return root.getChildTextTrim(Elements.ELEMENT_DESCRIPTION);
    }
    
    /**
     * Get the list of classpath entries 
     *
     * @return The classpath of the application.
     */
    public String getClasspath() {
        return root.getChildTextTrim(Elements.ELEMENT_CLASSPATH);
    }
    
    
  /**
     * Return an Iterator of all of the events in the deployment descriptor.
     * 
     * @return An Iterator of EventElement objects.
     */
    public Iterator getEvents() {
        // Iteration follows the order of the event elements in the document, because the map is a
        // LinkedHashMap.
        return events.values().iterator();
    }
    
    
    /**
     * Returns null when no event has this name. The lookup matches the trimmed name text exactly.
     */
    public EventElement getEvent(String eventName) {
        return (EventElement)events.get(eventName);
    }
    
    
    /**
     * Return an Iterator of all of the plugins in the deployment descriptor.
     * 
     * @return An Iterator of PluginElement objects.
     */
    public Iterator getPlugins() {
    	return plugins.values().iterator();
    }
    
    
    /**
     * Get the plugin element with the given name.
     * 
     * @param pluginName The name of the plugin to return.
     * @return           The PluginElement representation of this plugin.
     */
    public PluginElement getPlugin(String pluginName) {
    	return (PluginElement)plugins.get(pluginName);
    }
    
    /**
     * Return an Iterator of all of the monitors in the deployment descriptor.
     * 
     * @return An Iterator of MonitorElement objects.
     */
    public Iterator getMonitors() {
        return monitors.values().iterator();
    }
    
    
    /**
     * Get the monitor element with the given name.
     * 
     * @param monitorName    The name of the monitor to return.
     * @return              The MonitorElement representation of this monitor.
     */
    public MonitorElement getMonitor(String monitorName) {
        return (MonitorElement)monitors.get(monitorName);
    }
    
    /**
     * Nullify references and attributes to allow for garbage collection.
     * 
     */
    public synchronized void destroySelf() throws JMonInternalException {
        // Clears references only. The plugins map is left as it is. Calling a getter afterwards on
        // a cleared field throws NullPointerException.
        logger.debug("DeploymentDescriptor.destroySelf() - entered");
        
        try {
            document = null;
            root = null;

            events = null;
            monitors = null;
        } catch (Throwable t) {
            String msg = "DeploymentDescriptor.destroySelf() - Exception during destruction.  Detail: " + t.getMessage();
            logger.warn(msg);
            throw new JMonInternalException(msg);
        }
    }
}
