/*
 * Holds the element names and template documents used to read and build deployment descriptor XML.
 * DeploymentDescriptor and the element wrapper classes look up children by these tag names. The
 * static templates are cloned by the wrappers' no-argument constructors and by
 * DeploymentDescriptor.clear(), so each instance works on its own copy. The static block fills the
 * templates when the class is first initialized, before any code can clone them.
 */
package com.raldemex.jmon.internal.xml;

import org.jdom.Comment;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Collection of static definitions for the Deployment Descriptor.
 * 
 */
public class Elements {
    static final String COMMENT_BANNER = "Raldemex JMon application deployment descriptor";
    
    static final String ELEMENT_JMON_JAR = "jmon-jar";
    static final String ELEMENT_NAME = "name";
    static final String ELEMENT_VERSION = "version";
    static final String ELEMENT_AUTHOR = "author";
    static final String ELEMENT_COMPANY = "company";
    static final String ELEMENT_DESCRIPTION = "description";

    static final String ELEMENT_CLASSPATH = "classpath";
    
    static final String ELEMENT_APPLICATION_CLASSES = "application-classes";
    static final String ELEMENT_EVENT = "event";
    static final String ELEMENT_EVENT_NAME = "event-name";
    static final String ELEMENT_EVENT_CLASS = "event-class";
    
    static final String ELEMENT_PLUGIN = "plugin";
    static final String ELEMENT_PLUGIN_NAME = "plugin-name";
    static final String ELEMENT_PLUGIN_CLASS = "plugin-class";
    
    static final String ELEMENT_MONITOR = "monitor";
    static final String ELEMENT_MONITOR_NAME = "monitor-name";
    static final String ELEMENT_MONITOR_CLASS = "monitor-class";
    
    static final String ELEMENT_ENV_ENTRY = "env-entry";
    static final String ELEMENT_ENV_ENTRY_NAME = "env-entry-name";
    static final String ELEMENT_ENV_ENTRY_TYPE = "env-entry-type";
    static final String ELEMENT_ENV_ENTRY_VALUE = "env-entry-value";
    
    /**
     * The root alias is used for both the root element and the DOCTYPE, so the declared root name
     * matches the element actually created.
     */
    static final String ELEMENT_ROOT = ELEMENT_JMON_JAR;
    
    /**
     * These templates are shared, mutable JDOM objects. Callers clone them rather than edit them,
     * because a change here would appear in every later clone. EMPTY_DOCUMENT gets no classpath or
     * application-classes children, so a descriptor built only from it lacks those until something
     * adds them.
     */
    static final Document EMPTY_DOCUMENT = new Document();
    static final Element EMPTY_EVENT = new Element(ELEMENT_EVENT);
    static final Element EMPTY_PLUGIN = new Element(ELEMENT_PLUGIN);
    static final Element EMPTY_MONITOR = new Element(ELEMENT_MONITOR);
    static final Element EMPTY_ENV_ENTRY = new Element(ELEMENT_ENV_ENTRY);
    
    static final String PUBLIC_ID = "-//Raldemex, Inc.//DTD Java Monitors 1.2//EN";
    static final String SYSTEM_ID = "http://www.dtd-host.example/dtd/jmon-jar_1_2.dtd";
    /**
     * Built from the root name and the two identifiers above, then attached to EMPTY_DOCUMENT in
     * the static block.
     */
    static final DocType DOC_TYPE = new DocType(ELEMENT_ROOT, PUBLIC_ID, SYSTEM_ID);
    
    static {
        // The banner comment is added before the root element is set, so it sits ahead of the root
        // in the document's content.
        EMPTY_DOCUMENT.addContent(new Comment(COMMENT_BANNER));
        Element root = new Element(ELEMENT_ROOT);
        EMPTY_DOCUMENT.setRootElement(root);
        EMPTY_DOCUMENT.setDocType(DOC_TYPE);
        
        root.addContent(new Element(ELEMENT_NAME));
        root.addContent(new Element(ELEMENT_VERSION));
        root.addContent(new Element(ELEMENT_AUTHOR));
        root.addContent(new Element(ELEMENT_COMPANY));
        root.addContent(new Element(ELEMENT_DESCRIPTION));
        
        // Each child template gets empty name, class and description children in the order a fresh
        // element lists them. EMPTY_ENV_ENTRY instead puts description second, before type and
        // value.
        EMPTY_EVENT.addContent(new Element(ELEMENT_EVENT_NAME));
        EMPTY_EVENT.addContent(new Element(ELEMENT_EVENT_CLASS));
        EMPTY_EVENT.addContent(new Element(ELEMENT_DESCRIPTION));
        
        EMPTY_PLUGIN.addContent(new Element(ELEMENT_PLUGIN_NAME));
        EMPTY_PLUGIN.addContent(new Element(ELEMENT_PLUGIN_CLASS));
        EMPTY_PLUGIN.addContent(new Element(ELEMENT_DESCRIPTION));
        
        EMPTY_MONITOR.addContent(new Element(ELEMENT_MONITOR_NAME));
        EMPTY_MONITOR.addContent(new Element(ELEMENT_MONITOR_CLASS));
        EMPTY_MONITOR.addContent(new Element(ELEMENT_DESCRIPTION));
        
        EMPTY_ENV_ENTRY.addContent(new Element(ELEMENT_ENV_ENTRY_NAME));
        EMPTY_ENV_ENTRY.addContent(new Element(ELEMENT_DESCRIPTION));
        EMPTY_ENV_ENTRY.addContent(new Element(ELEMENT_ENV_ENTRY_TYPE));
        EMPTY_ENV_ENTRY.addContent(new Element(ELEMENT_ENV_ENTRY_VALUE));
    }
    
    private Elements() { }
}
