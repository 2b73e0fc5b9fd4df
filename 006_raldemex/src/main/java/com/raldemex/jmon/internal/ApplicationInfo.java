package com.raldemex.jmon.internal;

import com.raldemex.jmon.internal.xml.DeploymentDescriptor;
import com.raldemex.jmon.internal.xml.EnvEntryElement;
import com.raldemex.jmon.internal.xml.EventElement;
import com.raldemex.jmon.internal.xml.MonitorElement;
import com.raldemex.jmon.internal.xml.PluginElement;
import com.raldemex.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Convenient wrapper for the multiple hash maps/arrays of various plugin and event names/classes.  
 * If interrogated about any code that is unknown to it, this class will immediately return a 
 * <code>Null</code> reference to the caller. 
 */
public class ApplicationInfo implements Serializable
{
	private final static Logger logger = Logger.getLogger(ApplicationInfo.class);
	// variables for holding the key data; when parsing deployment descriptor, we'll place information in here
	private HashMap eventNamesToClassNames;
	private HashMap eventClassNamesToNames;
	private HashMap pluginNamesToClassNames;
	private HashMap pluginClassNamesToNames;
	private HashMap pluginNamesToDescriptions;
	private HashMap monitorNamesToClassNames;
	private HashMap monitorClassNamesToNames;
	private HashMap fullyQualifiedEnvEntryNamesToValues;
	private HashMap fullyQualifiedEnvEntryNamesToTypes;
	private DeploymentDescriptor deploymentDescriptor; // released by destroySelf()
	private final static String DELETED_ENV_ENTRY_VALUE = "";
	
	
	/**
	 * Creates a new instance of an <code>ApplicationInfo</code> class.  The InputStream should be
	 * something like the result from a call to:
	 * <br>
	 * <code>
	 * InputStream is = <i>ClassLoaderInstance</i>.getResourceAsStream("META-INF/jmon-jar.xml");
	 * </code>
	 * 
	 * @param descriptorInputStream the InputStream to the deployment descriptor XML file
	 */
	public ApplicationInfo(InputStream descriptorInputStream) throws JMonInternalException
	{
		logger.debug("ApplicationInfo.ApplicationInfo() - creating new instance");
		
		// Linked maps keep descriptor order, so the name arrays returned below list items in the
		// order they were declared.
		this.eventNamesToClassNames = new LinkedHashMap();
		this.eventClassNamesToNames = new LinkedHashMap();
		this.pluginNamesToClassNames = new LinkedHashMap();
		this.pluginClassNamesToNames = new LinkedHashMap();
		this.pluginNamesToDescriptions = new LinkedHashMap();
		this.monitorNamesToClassNames = new LinkedHashMap();
		this.monitorClassNamesToNames = new LinkedHashMap();
		this.fullyQualifiedEnvEntryNamesToValues = new LinkedHashMap();
		this.fullyQualifiedEnvEntryNamesToTypes = new LinkedHashMap();
				
		// attempt to parse deployment descriptor
		try 
		{
	        BufferedInputStream bis = new BufferedInputStream(descriptorInputStream);
	                    
	        // When debug logging is on the stream is read to the end for logging, so it must be
	        // re-wrapped over the buffered bytes before parsing; otherwise the parser would see an
	        // exhausted stream.
	        if (logger.debugEnabled()) 
	        {
	            // buffer the descriptor so it can be both logged and parsed
	            StringBuilder sb = new StringBuilder();
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            byte[] buffer = new byte[1024];
	            int r;
	            
	            while ((r = bis.read(buffer)) != -1) 
	            {
	                out.write(buffer, 0, r);
	                // Each 1024-byte chunk is decoded separately, so a multi-byte UTF-8 character
	                // split across a chunk boundary shows garbled in the log; the bytes handed to
	                // the parser are unaffected.
	                sb.append(new String(buffer, 0, r, "UTF-8"));
	            }
	            
	            bis = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
	            logger.debug("ApplicationInfo.ApplicationInfo() - Completed reading deployment descriptor:\n" + sb);
	        }

			this.deploymentDescriptor = new DeploymentDescriptor(bis);
		}
		catch (IOException ioe)
		{
			String msg = "IOException while reading deployment descriptor: ";
			logger.warnWithDebugStackTrace(msg, ioe);
			throw new JMonInternalException(msg + ioe.getMessage(), ioe);
		} catch (JMonInternalException jmie) {
            String msg = "Cannot read JMON/plugin deployment descriptor: ";
            logger.warnWithDebugStackTrace(msg, jmie);
            // The original exception is rethrown unchanged so callers keep its type and message;
            // only the log line is added.
            throw jmie;
        }
		
		// These run only after the descriptor parsed, so deploymentDescriptor is never null here.
		// Monitor mappings also fill the env-entry maps.
		createPluginNameMappings();
		createEventNameMappings();
		createMonitorNameMappings();
	}

	
	/**
	 * Creates the instance map for all plugin-related data values. 
	 */
	private void createPluginNameMappings()
	{
		PluginElement evt = null;
		
		// run through the plugins specified in the deployment descriptor
		for (Iterator i = this.deploymentDescriptor.getPlugins(); i.hasNext(); )
		{
			evt = (PluginElement)(i.next());
			logger.debug("ApplicationInfo.createPluginNameMappings() - found plugin: " + evt.getPluginName()); 
			// A duplicate name or class overwrites the earlier entry in that map only, so the
			// forward and reverse maps can disagree when names repeat.
			this.pluginNamesToClassNames.put(evt.getPluginName(), evt.getPluginClass());
			this.pluginClassNamesToNames.put(evt.getPluginClass(), evt.getPluginName());
			this.pluginNamesToDescriptions.put(evt.getPluginName(), evt.getDescription());
		}
	}
	
	
	/**
	 * Creates the instance map for all event-related data values. 
	 */
	private void createEventNameMappings()
	{
		EventElement evt = null;
		
		// run through the events specified in the deployment descriptor
		for (Iterator i = this.deploymentDescriptor.getEvents(); i.hasNext(); )
		{
			evt = (EventElement)(i.next());
			logger.debug("ApplicationInfo.createEventNameMappings() - found event: " + evt.getEventName()); 
			this.eventNamesToClassNames.put(evt.getEventName(), evt.getEventClass());
			this.eventClassNamesToNames.put(evt.getEventClass(), evt.getEventName());
		}
	}
	
	
	/**
	 * Creates the instance map for all monitor-related data values. 
	 */
	private void createMonitorNameMappings()
	{
		MonitorElement mon = null;
		
		// run through the monitors specified in the deployment descriptor
		for (Iterator i = this.deploymentDescriptor.getMonitors(); i.hasNext(); )
		{
			mon = (MonitorElement)(i.next());
			logger.debug("ApplicationInfo.createMonitorNameMappings() - found monitor: " + mon.getMonitorName()); 
			this.monitorNamesToClassNames.put(mon.getMonitorName(), mon.getMonitorClass());
			this.monitorClassNamesToNames.put(mon.getMonitorClass(), mon.getMonitorName());
			
			storeMonitorEnvEntries(mon); // pick up all the environment entries for this monitor
		}
	}
	
	
	/**
	 * Private method which picks up all <code>env-entry</code> elements defined for the particular
	 * <code>monitor</code> and stores them in the appropriate HashMap for later retrieval.
	 * 
	 * @param mon a {@link MonitorElement} instance
	 */
	private void storeMonitorEnvEntries(MonitorElement mon)
	{
		EnvEntryElement env = null;
		String fqName = null; // fully qualified name
		
		// run through the environment entries specified for this monitor
		for (Iterator i = mon.getEnvEntries(); i.hasNext(); )
		{
			env = (EnvEntryElement)(i.next());
			// Env entries are keyed by monitor class plus entry name, e.g. class "a.B" and entry
			// "port" give "a.B.port", which is also the system property name set later.
			fqName = mon.getMonitorClass() + "." + env.getEnvEntryName();
			logger.debug("ApplicationInfo.storeMonitorEnvEntries() - found env-entry: " + fqName); 
			
			// put fully qualified name with the appropriate value and data type in maps for later retrieval
			this.fullyQualifiedEnvEntryNamesToValues.put(fqName, env.getEnvEntryValue());
			this.fullyQualifiedEnvEntryNamesToTypes.put(fqName, env.getEnvEntryType());
		}
	}
	
	
	/**
	 * Method which cleanly destroys all instance data members in this class.
	 */
	synchronized void destroySelf() throws JMonInternalException
	{
		logger.debug("ApplicationInfo.destroySelf() - entered");
		
		// Plugin maps are not nulled here and still answer lookups. After this, the other
		// accessors and getName() and similar throw NullPointerException because their fields are
		// null.
		try
		{
			// just let G.C. handle the rest
			this.eventNamesToClassNames = null;
			this.eventClassNamesToNames = null;
			this.monitorNamesToClassNames = null;
			this.monitorClassNamesToNames = null;
			this.fullyQualifiedEnvEntryNamesToValues = null;
			this.fullyQualifiedEnvEntryNamesToTypes = null;
			
			if (this.deploymentDescriptor != null) {
				this.deploymentDescriptor.destroySelf();
			}

			this.deploymentDescriptor = null;
		}
		catch(Throwable t)
		{
			String msg = "ApplicationInfo.destroySelf() - Exception during destruction.  Detail: " + t.getMessage();
			logger.warn(msg);
			throw new JMonInternalException(msg);
		}
	}
	
	
	/**
	 * Method which takes the env-entry information from the jmon-jar.xml deployment descriptor
	 * and stores it in system properties named by the fully qualified env-entry name.
	 * 
	 * @see #deleteSystemPropertiesForMonitorEnvEntries()
	 */
	void setSystemPropertiesForMonitorEnvEntries()
	{
		String fqName = null;
		String value = null;
		
		for (Iterator i = this.fullyQualifiedEnvEntryNamesToValues.keySet().iterator(); i.hasNext(); )
		{
			fqName = (String)(i.next());
			value = (String)(this.fullyQualifiedEnvEntryNamesToValues.get(fqName));
			logger.debug("ApplicationInfo.setSystemPropertiesForMonitorEnvEntries() - setting System property: " + fqName);
			// System properties are JVM-wide, so two applications declaring the same monitor class
			// and entry name overwrite each other's value; the last one set wins.
			System.setProperty(fqName, value);
		}
	}
	
	
	/**
	 * Method which resets (within the JVM) the system properties associated with all monitor
	 * <code>env-entry</code> elements defined in the JMon deployment descriptor, and clears
	 * the cached env-entry values and types.
	 * 
	 * @see #setSystemPropertiesForMonitorEnvEntries()
	 */
	void deleteSystemPropertiesForMonitorEnvEntries()
	{
		String fqName = null;
				
		for (Iterator i = this.fullyQualifiedEnvEntryNamesToValues.keySet().iterator(); i.hasNext(); )
		{
			fqName = (String)(i.next());
			logger.debug("ApplicationInfo.deleteSystemPropertiesForMonitorEnvEntries() - resetting System property: " + fqName);
			
			// Properties are set to the empty string rather than removed, so after this
			// System.getProperty returns "" and not the caller's default.
			System.setProperty(fqName, ApplicationInfo.DELETED_ENV_ENTRY_VALUE);
		}
		
		// The maps are cleared after the properties are reset, so a later set call will publish
		// nothing for this instance.
		this.fullyQualifiedEnvEntryNamesToValues.clear();
		this.fullyQualifiedEnvEntryNamesToTypes.clear();
	}
	
	
	/**
	 * Accessor which returns ALL <code>env-entry</code> values defined in the JMon deployment
	 * descriptor.  The returned map is indexed on the fully-qualified env-entry name.
	 *   
	 * @return	a HashMap containing 0 or more entries
	 */
	HashMap getMonitorEnvEntryValues()
	{
		// Returns the live internal map, not a copy; changes by the caller alter what set and
		// delete act on.
		return this.fullyQualifiedEnvEntryNamesToValues;
	}
	
	
	/**
	 * Visibility <code>default</code> method which simply returns the value of the environment 
	 * entry referenced by <code>fullyQualifiedEntryName</code>.
	 * 
	 * @param	fullyQualifiedEntryName a String containing the fully qualified env entry name
	 * @return	a String containing the env entry value, or <code>null</code> if the specified 
	 * 			environment entry is not defined in the JMON deployment descriptor. 
	 */
	String getMonitorEnvEntryValue(String fullyQualifiedEntryName)
	{
		return (String)(this.fullyQualifiedEnvEntryNamesToValues.get(fullyQualifiedEntryName));
	}
	
	
	/**
	 * Accessor which returns ALL <code>env-entry</code> types defined in the JMon deployment
	 * descriptor.  The returned map is indexed on the fully-qualified env-entry name.
	 *   
	 * @return	a HashMap containing 0 or more entries
	 */
	HashMap getMonitorEnvEntryTypes()
	{
		return this.fullyQualifiedEnvEntryNamesToTypes;
	}
	
	
	/**
	 * Visibility <code>default</code> method which simply returns the java class type of the value 
	 * of the environment entry referenced by <code>fullyQualifiedEntryName</code>.
	 * 
	 * @param	fullyQualifiedEntryName a String containing the fully qualified env entry name
	 * @return	a String containing the env entry type, or <code>null</code> if the specified 
	 * 			environment entry is not defined in the JMON deployment descriptor. 
	 */
	String getMonitorEnvEntryType(String fullyQualifiedEntryName)
	{
		return (String)(this.fullyQualifiedEnvEntryNamesToTypes.get(fullyQualifiedEntryName));
	}
	
	//--------------------------------------------------------------------------------------------
	//
	// "Public" interface methods
	//
	//--------------------------------------------------------------------------------------------
	/**
	 * Returns the name of an <code>Event</code>, as specified in the 
     * deployment descriptor (jmon-jar.xml) of the "aar" file.
	 * 
	 * @param	eventClassName a String containing the fully qualified class name of the desired Event class
	 * @return	a String containing the "well known" name of an Event.
	 */
	public String getEventName(String eventClassName)
	{
		return (String)(this.eventClassNamesToNames.get(eventClassName));
	}
	
	
	/**
	 * Returns an array containing all Event names in the JMon application.
	 * 
	 * @return	an array of strings; if the JMon application contains no events,
	 *          the array will be zero-length.
	 */
	public String[] getEventNames()
	{
		// The outer cast is redundant; toArray with a String[0] already yields a correctly typed
		// array, empty when there are no events.
		return (String[])this.eventNamesToClassNames.keySet().toArray(new String[0]);
	}
	
	
	/**
	 * Returns the name of a Monitor/JEventScript, as specified in the 
     * deployment descriptor (jmon-jar.xml) of the "aar" file.
	 * 
	 * @param	monitorClassName a String containing the fully qualified class name of the desired Monitor class
	 * @return	a String containing the "well known" name of a Monitor/JEventScript.
	 */
	public String getMonitorName(String monitorClassName)
	{
		return (String)(this.monitorClassNamesToNames.get(monitorClassName));
	}
	
	
	/**
	 * Returns an array containing all Monitor/JEventScript names in the JMon application.
	 * 
	 * @return	an array of strings; if the JMon application contains no monitors,
	 *          the array will be zero-length.
	 */
	public String[] getMonitorNames()
	{
		return (String[])this.monitorNamesToClassNames.keySet().toArray(new String[0]);
	}
	
	
	/**
	 * Returns the class name of an Event, when passed the event name as specified in the 
	 * deployment descriptor.
	 * 
	 * @param	correlatorEventName a String containing the "well known" name of an Event
	 * @return	a String containing the fully qualified class name of an Event.
	 */
	public String getEventClassName(String correlatorEventName)
	{
		return (String)(this.eventNamesToClassNames.get(correlatorEventName));
	}
	
	
	/**
	 * Returns an array containing all Event class names in the JMon application.
	 * 
	 * @return	an array of strings; if the JMon application contains no events,
	 *          the array will be zero-length.
	 */
	public String[] getEventClassNames()
	{
		return (String[])this.eventClassNamesToNames.keySet().toArray(new String[0]);
	}
	
	
	/**
     * Returns the name of a Plugin, as specified in the 
     * deployment descriptor (jmon-jar.xml) of the "aar" file.
	 * 
	 * @param	pluginClassName a String containing the fully qualified class name of the desired
     *          plugin class
	 * @return	a String containing the "well known" name of a plugin.
	 */
    public String getPluginName(String pluginClassName)
    {
        return (String)(this.pluginClassNamesToNames.get(pluginClassName));
    }
	
	
	/**
	 * Returns an array containing all plugin names in the JMon application.
	 * 
	 * @return	an array of strings; if the JMon application contains no plugins,
	 *          the array will be zero-length.
	 */
	public String[] getPluginNames()
	{
		return (String[])this.pluginNamesToClassNames.keySet().toArray(new String[0]);
	}
	
	
	/**
	 * Returns the class name of a Plugin, when passed the plugin name as specified in the deployment
     * descriptor.
	 * 
	 * @param	correlatorPluginName a String containing the "well known" name of a Plugin
	 * @return	a String containing the fully qualified class name of a plugin.
	 */
	public String getPluginClassName(String correlatorPluginName)
	{
		return (String)(this.pluginNamesToClassNames.get(correlatorPluginName));
	}
	
	
    /**
     * Returns the &lt;description&gt; of a Plugin, when passed the plugin name as specified in the 
     * deployment descriptor.
     * 
     * @param   correlatorPluginName a String containing the "well known" name of a Plugin
     * @return  a String containing the &lt;description&gt; of a plugin.
     */
    public String getPluginDescription(String correlatorPluginName)
    {
        return (String)(this.pluginNamesToDescriptions.get(correlatorPluginName));
    }
    
    
	/**
	 * Returns an array containing all plugin class names in the JMon application.
	 * 
	 * @return	an array of strings; if the JMon application contains no plugins,
	 *          the array will be zero-length.
	 */
	public String[] getPluginClassNames()
	{
		return (String[])this.pluginClassNamesToNames.keySet().toArray(new String[0]);
	}
	
	
	/**
	 * Returns the class name of a JMon Monitor/JEventScript, when passed the monitor name as specified
     * in the deployment descriptor.
	 * 
	 * @param	correlatorMonitorName a String containing the "well known" name of a JMon
     *          Monitor/JEventScript
	 * @return	a String containing the fully qualified class name of the JMon monitor
	 */
	public String getMonitorClassName(String correlatorMonitorName)
	{
		return (String)(this.monitorNamesToClassNames.get(correlatorMonitorName));
	}
	
	
	/**
	 * Returns an array containing all JMon Monitor/JEventScript class names in the JMon application.
	 * 
	 * @return	an array of strings; if the JMon application contains no monitors,
	 *          the array will be zero-length.
	 */
	public String[] getMonitorClassNames()
	{
		return (String[])this.monitorClassNamesToNames.keySet().toArray(new String[0]);
	}
		
	
	/**
	 * This and the following descriptor accessors fail with NullPointerException once destroySelf
	 * has run.
	 */
	public String getName()
	{
		return this.deploymentDescriptor.getName();
	}
	
	
	public String getVersion()
	{
		return this.deploymentDescriptor.getVersion();
	}
	
	
	public String getAuthor()
	{
		return this.deploymentDescriptor.getAuthor();
	}
	
	
	public String getCompany()
	{
		return this.deploymentDescriptor.getCompany();
	}
	
	
	public String getDescription()
	{
		return this.deploymentDescriptor.getDescription();
	}
	
	
	public String getClasspath()
	{
		return this.deploymentDescriptor.getClasspath();
	}
	
	
	public DeploymentDescriptor getDeploymentDescriptor()
	{
		return this.deploymentDescriptor;
	}
}
